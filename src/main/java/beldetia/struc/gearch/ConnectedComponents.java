package beldetia.struc.gearch;

import beldetia.common.util.IntVector;
import beldetia.struc.Smolecule;

import java.util.HashMap;

/**
 * The <tt>ConnectedComponents</tt> class holds information about
 * the connected components of a molecule graph.
 *
 * @see beldetia.struc.gearch.MoleculeGraphGearch
 */
public final class ConnectedComponents {

    /** the connected component ID for each node */
    private int[] connCompIds;

    /** the number of connected components */
    private int numConnComps;

    /** the number of nodes in each connected component */
    private IntVector connCompSizes;

    /** 
     * Joins the end atoms of each bond into common trees
     * (union/find algorithm).
     */
    private static void findConnections(Smolecule mol, int[] parent) {
		// We proceed from the last bond.
		for (int j = mol.getBondCount()-1; j>=0; --j) {
		    // A negative parent entry marks an atom that takes no part in joining, so any bond
		    // touching it is skipped; setComponentIds starts every entry at its own index, so this
		    // never fires there.
		    int root1 = mol.getAtom1(j);
		    if (parent[root1]<0) continue;
		    int root2 = mol.getAtom2(j);
		    if (parent[root2]<0) continue;

		    while (parent[root1]!=root1) root1 = parent[root1];
		    while (parent[root2]!=root2) root2 = parent[root2];

		    // the smaller index becomes the root
		    if (root1>root2) {
			  // Linking the larger root under the smaller one means every root is the smallest
			  // index in its tree.
			  parent[root1] = root2;
		    } else {
				parent[root2] = root1;
		    }
		}
    }

    /** Assigns component IDs to all the nodes in the graph. */
    private void setComponentIds(Smolecule mol) {
		// Each atom starts as the root of its own one-node tree.
		int[] parent = new int[mol.getAtomCount()];
		for (int i=0; i<parent.length; i++) parent[i] = i;

		findConnections(mol, parent);

		// root atom index -> component ID
		HashMap<Integer, Integer> idmap = new HashMap<>();

		// number of atoms in each component
		connCompSizes = new IntVector();
		int nextId = 0;

		for (int i=0; i<parent.length; i++) {
			// find the root of atom i
			int root;
			// Walks up to the root; the tree is never compressed during the walk, so a long chain
			// costs one step per link.
			for(root = i; parent[root] != root; root = parent[root]) {
			}
			Integer id = idmap.get(root);
			// a new root gets the next component ID
			if (id==null){
				// IDs are handed out in the order atoms are first met, so the component holding
				// atom 0 always gets ID 0. Example: parents {0,0,2,2} give IDs {0,0,1,1} and sizes
				// {2,2}.
				id = nextId;
				idmap.put(root, nextId);
				assert(connCompSizes.size()==nextId);
				connCompSizes.add(1);
				nextId++;
			} else {
				connCompSizes.set(id.intValue(), connCompSizes.get(id.intValue())+1);
			}
			// Storing the root straight away lets the next loop look up the ID without walking the
			// tree again.
			parent[i] = root;
		}
	
		// replace the roots by the component IDs
		for ( int i=0; i<parent.length; i++ ){
			parent[i] = idmap.get(parent[i]).intValue();
		}

		// The parent array is reused to hold the component IDs; no second array is allocated.
		connCompIds = parent;
		numConnComps = connCompSizes.size();
	}

    /** 
     * Constructor. 
     * Finds the connected componets of the molecule graph.
     *
     * @param mol a molecule graph.
     */
    public ConnectedComponents(Smolecule mol) {
		setComponentIds(mol);
    }

    /**
     * Copy constructor.
     * 
     * @param other the object to copy from.
     */
    public ConnectedComponents(ConnectedComponents other) {
		// Deep copy, so merging in the copy leaves the original unchanged.
		connCompIds = new int[other.connCompIds.length];
		System.arraycopy(other.connCompIds,0,connCompIds,0,other.connCompIds.length);

		connCompSizes = new IntVector(other.connCompSizes.toArray());
		numConnComps = other.numConnComps;
    }

    /** 
     * Returns the connected component identifier of the given atom 
     * in the molecule graph for which this object contains information.
     *
     * @param i the index of the atom in the graph
     * @return the connected component identifier
     */
    public int getCC(int i) {
		return connCompIds[i];
    }

    /** 
     * Returns the array of connected component identifiers of all nodes. 
     * the actual array of connected components!
     *
     * @return the component identifiers of all nodes in the graph
     */
    int[] getCCArray() {
		// Returns the internal array itself, so a caller writing to it changes this object.
		return connCompIds;
    }

    /**
     * Returns the number of connected components.
     *
     * @return the number of connected components
     */
    public int count() {
		return numConnComps;
    }

    /**
     * Returns the number of nodes that belong to the given connected component.
     *
     * @param id the component identifier
     *
     * @return the number of nodes
     */
    public int getSize(int id) {
		return connCompSizes.get(id);
    }

    /**
     * Merges two separate component IDs.  All old ids greater
     * than <i>id1</i> and <i>id2</i> will be reduced by one.
     *
     * @param id1 a component ID
     * @param id2 a component ID
     *
     * @return the changed ID
     */
    int mergeFrags(int id1, int id2) {
		// The larger ID is dropped and every ID above it moves down one, which keeps the IDs
		// running 0..count-1. Example: IDs {0,1,2,3}, merging 1 and 3 gives {0,1,2,1}; merging 1
		// and 2 instead gives {0,1,1,2}.
		int oldID = Math.max(id1, id2);
		int newID = Math.min(id1, id2);

		int[] ids = connCompIds;

		for (int j = 0; j < ids.length; j++) {
	    	if (ids[j] == oldID) {
				ids[j] = newID;
	    	} else if (ids[j] > oldID) {
				ids[j]--;
	    	}
		}

		numConnComps--;

		// Both sizes are read before the remove below, because removing shifts the later entries
		// down.
		int size1 = connCompSizes.get(id1);
		int size2 = connCompSizes.get(id2);

		connCompSizes.remove(oldID);
		// newID is the smaller of the two, so removing oldID does not move it.
		connCompSizes.set(newID, new Integer(size1 + size2));

		return newID;
    }

}
