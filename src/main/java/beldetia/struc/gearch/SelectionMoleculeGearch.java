package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Contains search information about a {@link SelectionMolecule}.
 * See {@link MoleculeGraphGearch} for details.
 */
public class SelectionMoleculeGearch extends MoleculeGraphGearch {
	
	private MoleculeGraph molecule;
	
	public SelectionMoleculeGearch(MoleculeGraph mol) {
		super(mol);
		molecule = mol;
		
	}
	
	public SelectionMoleculeGearch(SelectionMoleculeGearch gea, MoleculeGraph mol, boolean mapping) {
		super(gea, mol, mapping);
		molecule = mol;
	}

	/* For internal use! Creates a SelectionMoleculeGearch copy if the given graph is a SelectionMolecule. */
	@Override
	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph copy, boolean mapping) {
		if (copy instanceof SelectionMolecule) {
			return new SelectionMoleculeGearch(this, copy, mapping);
		}
		return super.cloneMoleculeGraphGearch(copy, mapping);
	}
	/**
	 * Type 1 keeps multicenter Sgroups together, type 2 keeps Sgroups together.
	 * @see MoleculeGraphGearch#mergeFrags(int, int, int) */
	@Override
	public void mergeFrags(int fragmentationType) {
		switch (fragmentationType) {
			case 1:
				mergeFragsKeepingMulticenters();
				break;
			case 2:
				mergeFragsKeepingSgroups();
				break;
			default:
				break;
		}
	}

	/**
	* Merges those atoms that belong to the same multicenter Sgroup. 
	* Called from <code>mergeFrags</code>. 
	* @see MoleculeGraphGearch#mergeFrags(int, int, int) */
	private void mergeFragsKeepingMulticenters() {
		for (int k = 0; k < molecule.getAtomCount(); ++k) {
			MolAtom mc = molecule.getAtom(k);
			// multicenter atoms only
			if ( mc.getAtno() != 137 ||
				!(mc.getParent() instanceof Molecule) ) {
				continue;
			}

			Sgroup ggrp = ((Molecule)mc.getParent()).findContainingMulticenterSgroup(mc);
			if (ggrp == null || ggrp.getType() != 14) {
				continue;
			}

			for (int i = 0; i < ggrp.getAtomCount(); ++i) {
				MolAtom atom = ggrp.getAtom(i); 
				// An atom outside this selection gives -1, which mergeFrags ignores.
				int atomIndex = molecule.indexOf(atom);
				mergeFrags(k, atomIndex, 1);
			}
		}
	}

	/**
	* Merges those atoms that belong to the same Sgroup. 
	* Called from <code>mergeFrags</code>. 
	* @see MoleculeGraphGearch#mergeFrags(int, int, int) */
	private void mergeFragsKeepingSgroups() {		
		for (int i = 0; i<molecule.getAtomCount(); ++i) {
			MolAtom atom1 = molecule.getAtom(i);			
			if (atom1.getParent() instanceof Molecule) {			
				Molecule parentMolecule = (Molecule) atom1.getParent();
				Sgroup[] sgroups = parentMolecule.findAllSgroupContaining(atom1);				
				// merge those atoms that belong to the same sgroup
				for (Sgroup sg : sgroups) {					
					// An atom in several Sgroups is merged with each of them in turn.
					mergeFragsInSameSgroup(i, sg);
				}
			}
		}
	}
	
	/**
	* Merges the given atom with the atoms of the outermost parent of the given Sgroup.
	* @param selectedAtomIndex the atom index
	* @param sgroup an Sgroup containing the atom
	*/
    private void mergeFragsInSameSgroup(int selectedAtomIndex, Sgroup sgroup) {
		assert sgroup != null;
		Sgroup largestSgroup = sgroup;

		// Climbs to the top parent so atoms in nested Sgroups all land in one component.
		while (largestSgroup.getParentSgroup() != null) {
			largestSgroup = largestSgroup.getParentSgroup();
		}

		// merge connected atoms
		for (int i = 0; i<largestSgroup.getAtomCount(); ++i) {
			MolAtom atom2 = largestSgroup.getAtom(i); 
			int sgroupAtomIndex = molecule.indexOf(atom2);
			if (sgroupAtomIndex != selectedAtomIndex) {
				mergeFrags(selectedAtomIndex, sgroupAtomIndex, 2);
			}
			// Checked again for each member; after the first time the central atom is already
			// merged, so mergeFrags does nothing.
			if (largestSgroup.getType() == 14) {
				// multicenter Sgroup: its central atom is merged too
				MolAtom mc = ((MulticenterSgroup)largestSgroup).getCentralAtom();
				if (mc != null) {
				    int mcIndex = molecule.indexOf(mc);
				    mergeFrags(selectedAtomIndex, mcIndex, 2);
				}
			}
		}	
    }

	@Override
	protected boolean isGrinvCCValid() {
		// Graph-invariant-based components are reported as not valid for a selection.
		return false;
    }

}
