package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A MEFlow is an electron flow arrow used in arrow pushing. */
public class MEFlow extends MPolyline 
{
    /**
     * Changing this value makes previously serialized instances unreadable, even though the stream
     * body written by writeObject holds only a version byte.
     */
    private static final long serialVersionUID = 891769518407563834L;
        
    public static final int E_SOURCE = 0;
    public static final int E_SINK = 1;

    public MEFlow() 
    {
        // With two electrons the head gets no half-arrow flag, so getNumElectrons returns 2.
        this(null,null,2);
    }
    
    public MEFlow(int ne)
	{
        this(null, null, ne);   
	}
	
	/**
	 * The value ne is compared with E_SINK, whose value is 1, so ne == 1 gives a half-headed
	 * single-electron arrow and any other value gives a full head for a pair. The arrow size and
	 * arc values set here are the shape defaults of every flow built this way.
	 */
	public MEFlow(MPoint p1,MPoint p2,int ne)
	{
		super(p1,p2,null,null);
		setArrowFlags(HEAD,ne == E_SINK ? ARROW_HALF_LEFT : 0);
		setArrowLength(HEAD,0.6);
		setArrowWidth(HEAD,0.5);
		setArcAngle(150);
	}
	
	/**
	 * Get the number of electrons.
	 * @return 1 for single electrons and 2 for pairs.
	 */
	public int getNumElectrons()
	{
		// The electron count is not stored separately but read back from the head style, so
		// changing the arrow flags also changes this result.
		int f = getArrowFlags(HEAD)&ARROW_HALF_MASK;
		// A half head on either side means one electron; a full head or no head means two.
		return (f == ARROW_HALF_LEFT || f == ARROW_HALF_RIGHT ? 1 : 2);
	}
	
	/**
	 * When the first point refers to exactly one atom, it is replaced by an MEFlowBasePoint bound
	 * to that atom and to the second point. The replacement is stored through setPoints, so later
	 * calls return the same base point instead of building a new one.
	 */
	public MPoint getPoint(int i)
	{
		MPoint mp = super.getPoint(i);
		if(i == 0 && mp instanceof MAtomSetPoint)
		{
			MAtomSetPoint masp = (MAtomSetPoint)mp;
			MolAtom ma[] = masp.getAtoms();
			if(ma.length == 1)
			{
				// The second point is fetched as a reference before the swap so that the new point
				// array keeps the very same sink object.
				MPoint q = getPointRef(1,null);
				mp = new MEFlowBasePoint(ma[0],q);
				MPoint ps[] = new MPoint[2];
				ps[0] = mp;
				ps[1] = q;
				setPoints(ps);
			}
		}
		return mp;
	}
        
    protected MEFlow(MEFlow l)
    {
        super(l);
    }
    
    public Object clone()
    {
        return new MEFlow(this);
    }
    
    /** Retrieves the source or the sink of a flow graphic item.
     * @param i 0 for source and 1 for sink
     * @return the source or the sink of the flow, can return the following values:<br>
     * <ul>
     * <li><B>A MolAtom</B> if a single atom is the source or the sink
     * <li><B>A MolBond</B> if the end point refers to two bonded atoms
     * <li><B>A MolAtom[] array</B> if the end point refers to several atoms that are not bonded
     * <li><code>null</code> if the end point does not refer to atoms
     * </ul> 
     */
    public Object getMolObject(int i)
    {
		// Indexes beyond getPointRefCount yield null instead of reaching the superclass.
		MPoint p = i < getPointRefCount() ? getPointRef(i,null) : null;
		if(p != null && p instanceof MAtomSetPoint)
		{
			MAtomSetPoint ap = (MAtomSetPoint) p;
			MolAtom ma[] = ap.getAtoms();
			// A one-atom set means a single atom. For larger sets only the first two atoms are
			// checked for a bond, and the whole array is returned when they are not bonded.
			if(ma.length == 1)
				return ma[0];
			Object e = ma[0].getBondTo(ma[1]);
			return e != null ? e : ma;
		}
		// A base point created by getPoint still resolves to its atom here, so a source converted
		// there keeps reporting the same atom.
		if(p != null && p instanceof MEFlowBasePoint) 
		{
			MEFlowBasePoint ap = (MEFlowBasePoint) p;
			return ap.getAtom();
		}
		return null;
    }
	
    /**
     * Every flow has exactly a source and a sink, whatever the superclass holds.
     */
    public int getPointRefCount() 
    {
        return 2;
    }

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Only a format version byte is written here; state stored by the superclass is not
		// written by this method.
		oos.writeByte(0);
	}
	
	private void readObject(ObjectInputStream ois)
		throws ClassNotFoundException, IOException
	{
		// Version 0 is the only format written by writeObject. Any higher version is rejected so
		// that a newer layout is not misread.
		int version = ois.readByte();
		if(version > 0)
			throw new IOException("Cannot deserialize EFlow object with future version ("+ version + ")");
	}	
	
    private static boolean isValidSourceAtomForMolecule(MolAtom source, Molecule m) 
    {
		// a valid source atom can be any atom of the molecule
		// using getGraphUnion will take care of any reaction-specific search, by retrieving only atoms that are in the component states
		MolAtom[] maarray = MEFlow.getValidSourceAtomsForMolecule(m);

		// Atoms are compared by identity, so an equal but distinct atom object is not accepted.
		for (int i = 0; i<maarray.length; i++)
		{
			if (source == maarray[i])
				return true;
		}
		return false;
    }    

	/** Provides the list of eligible flow source atoms for a given molecule.
	 * @param m the molecule for which the eligible flow source atoms are queried for
	 * @return all atoms for the molecule that are valid as the source of a single-atom flow
	 */
    public static MolAtom[] getValidSourceAtomsForMolecule(Molecule m) 
    {
		// a valid source atom can be any atom of the molecule
		// using getGraphUnion will take care of any reaction-specific search, by retrieving only atoms that are in the component states
		List<MolAtom> v = new ArrayList<MolAtom>();
		// The graph union gives the atoms of the component graphs, so a reaction yields the atoms
		// of its reactants and products.
		Collections.addAll(v, m.getGraphUnion().getAtomArray());

		MolAtom[] atoms = new MolAtom[v.size()];
		v.toArray(atoms);
		return atoms;
    }
    
    private static boolean isValidSourceAtomSinkAtomForMolecule(MolAtom source, MolAtom sink, Molecule m) 
    {
		// get sink atoms based on source atom
		MolAtom[] maarray = MEFlow.getValidSinkAtomsForMolecule(m, source);

		for (int i = 0; i<maarray.length; i++)
		{
			if (sink == maarray[i])
				return true;
		}
		return false;
    }

    /** Retrieves all available sink atoms of flow that can start from a given source atom of molecule.
     * @param m the molecule to look for sink atoms
     * @param source flow source atom or <code>null</code>
     * @return the atoms of molecule which are valid as the sink of a single-atom flow
     */
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule m, MolAtom source)
	{
		// A null source or molecule yields an empty array instead of an exception.
		if (source == null || m == null)
			return new MolAtom[0];

		List<MolAtom> v = new ArrayList<MolAtom>();
		// candidate sink atoms are all atoms of the molecule
		// using getGraphUnion will take care of any reaction-specific search, by retrieving only atoms that are in the component states
		Collections.addAll(v, m.getGraphUnion().getAtomArray());

		MoleculeGraph mg0 = null;
		Sgroup sg0 = null;
		
		// The atom list is taken from the original molecule; only the parent checks below use the
		// enclosing reaction.
		RxnMolecule rxn = RxnMolecule.getReaction(m);
		if (rxn != null)
			m = rxn;

		mg0 = source.getParent();
		sg0 = MEFlow.getSgroupContaining(source);

		// The loop runs backward so that v.remove(i) never shifts atoms that have not yet been
		// visited.
		for (int i = v.size() - 1; i >= 0; i--)
		{
			MolAtom a = (MolAtom)v.get(i);
			MoleculeGraph aparent = a.getParent();
			// In a plain molecule the sink must share the source's parent graph. In a reaction,
			// atoms of different components are kept only when both components belong directly to
			// this reaction.
			if (mg0 != aparent)
			{
				if (m instanceof RxnMolecule)
				{
					if (mg0.getParent() != m || aparent.getParent() != m)
					{
						v.remove(i);
						continue;
					}
				}
				else
				{
					v.remove(i);
					continue;
				}
			}

			Sgroup sg = MEFlow.getSgroupContaining(a);
			// there is a non-trivial sgroup scope for both the source and the sink atom or for only one of them
			if (sg0 != sg)
			{
				if (sg == null)
				{
					// The sink lies outside all sgroups, so the flow may leave the source's
					// superatom only from its attach atom.
					if (sg0 instanceof beldetia.struc.sgroup.SuperatomSgroup)
					{
						beldetia.struc.sgroup.SuperatomSgroup ssg0 = (beldetia.struc.sgroup.SuperatomSgroup)sg0;
						MolAtom a1 = ssg0.findAttachAtom();
						if (a1 != source)
							v.remove(i);
					}
					else
						v.remove(i);
				}
				else
				{
					// The sink lies in another sgroup, so it is kept only if it is that
					// superatom's attach atom.
					if (sg instanceof beldetia.struc.sgroup.SuperatomSgroup)
					{
						beldetia.struc.sgroup.SuperatomSgroup ssg = (beldetia.struc.sgroup.SuperatomSgroup)sg;
						MolAtom a1 = ssg.findAttachAtom();
						if (a != a1)
							v.remove(i);
					}
					else
						v.remove(i);
				}
			}
		}

		MolAtom[] atoms = new MolAtom[v.size()];
		v.toArray(atoms);
		return atoms;
	}

	/**
	 * Gets the sgroup containing a graph node, if the node's parent is a molecule.
	 * @param a the given graph node
	 * @return the sgroup containing a graph node, <code>null</code> if the node's parent is not a molecule, or if no sgroup contains the node.
	 */
	private static Sgroup getSgroupContaining(MolAtom a)
	{
		// Sgroups are looked up only when the parent graph is a Molecule; for other graph types
		// this returns null, so the atom counts as having trivial scope.
		MoleculeGraph mg = a.getParent();
		if (mg instanceof Molecule)
		{
			Molecule m = (Molecule)mg;
			Sgroup sg = m.findSgroupContaining(a);
			return sg;
		}
		else
			return null;
	}

	private static boolean isValidSourceBondSinkAtomForMolecule(MolBond source, MolAtom sink, Molecule m)
	{
		// get sink atoms based on source bond
		MolAtom[] maarray = MEFlow.getValidSinkAtomsForMolecule(m, source);

		for (int i = 0; i<maarray.length; i++)
		{
			if (sink == maarray[i])
				return true;
		}
		return false;
	}

	/** Retrieves all available sink atoms of flow that can start from a given source bond of molecule.<br>
     * Returns Two-element array, atoms of the source bond.
     * @param m the molecule the sink atoms will be searched in
     * @param source flow source bond or <code>null</code>
     * @return the atoms of molecule which are valid as the sink of a two-atom flow on a bond
     */
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule m, MolBond source)
	{
		// For a bond source the only sink atoms are the two ends of that bond. The molecule is
		// used only in the null check.
		if (source == null || m == null)
			return new MolAtom[0];

		// atoms of the source bond
		MolAtom[] atoms = new MolAtom[2];
		atoms[0] = source.getAtom1();
		atoms[1] = source.getAtom2();

		return atoms;
	}

	/**
	 * Like the other isValid helpers, this matches by object identity against the candidate array.
	 */
	private static boolean isValidSourceBondForMolecule(MolBond source, Molecule m)
	{
		// a valid source bond can be any bond of the molecule
		MolBond[] maarray = MEFlow.getValidSourceBondsForMolecule(m);

		for (int i = 0; i<maarray.length; i++)
		{
			if (source == maarray[i])
				return true;
		}
		return false;
	}

	/** Provides the list of eligible flow source bonds for a given molecule.
	 * @param m the molecule for which the eligible flow source bonds are queried for
	 * @return all bonds for the molecule that are valid as the source of a two-atom flow
	 */
	public static MolBond[] getValidSourceBondsForMolecule(Molecule m)
	{
		// a valid source bond can be any bond of the molecule
		return m.getBondArray();
	}

	private static boolean isValidSourceAtomSinkBondForMolecule(MolAtom source, MolBond sink, Molecule m)
	{
		// get sink bonds based on source atom
		MolBond[] maarray = MEFlow.getValidSinkBondsForMolecule(m, source);

		for (int i = 0; i<maarray.length; i++)
		{
			if (sink == maarray[i])
				return true;
		}
		return false;
	}

	/** Retrieves all available sink bonds of flow that can start from a given source atom of molecule.
     * @param m the molecule the sink bonds will be searched in
     * @param source flow source atom or <code>null</code>
     * @return the bonds of molecule which are valid as the sink of a two-atom flow on the same atom
     */
    public static MolBond[] getValidSinkBondsForMolecule(Molecule m, MolAtom source)
	{
		// The candidate sink bonds are exactly the bonds of the source atom, in its bond order. An
		// isolated atom yields an empty array.
		if (source == null || m == null)
			return new MolBond[0];

		// bonds of the source atom
		MolBond[] bonds = new MolBond[source.getBondCount()];
		for (int i = 0; i<bonds.length; i++)
			bonds[i] = source.getBond(i);

		return bonds;
	}

	private static boolean isValidSourceBondSinkBondForMolecule(MolBond source, MolBond sink, Molecule m)
	{
		// get sink bonds based on source bond
		MolBond[] maarray = MEFlow.getValidSinkBondsForMolecule(m, source);

		for (int i = 0; i<maarray.length; i++)
		{
			if (sink == maarray[i])
				return true;
		}
		return false;
	}

	/** Retrieves all available sink bonds of flow that can start from a given source bond of molecule.
     * @param m the molecule the sink bonds will be searched in
     * @param source flow source bond or <code>null</code>
     * @return the bonds of molecule which are valid as the sink of a two-atom flow on the same atom or on different atoms
     */
    public static MolBond[] getValidSinkBondsForMolecule(Molecule m, MolBond source)
	{
		if (source == null || m == null)
			return new MolBond[0];

		// bonds of the source bond atoms
		MolBond[] bonds = new MolBond[source.getAtom1().getBondCount() + source.getAtom2().getBondCount()];
		// the source bond is counted at both of its atoms, so it is left out twice
		bonds = new MolBond[bonds.length - 2];

		// iterate source atoms
		int count = 0;
		MolAtom[] src = new MolAtom[2];
		src[0] = source.getAtom1();
		src[1] = source.getAtom2();
		for (int i = 0; i<2; i++)
		{
			// iterate bonds of a source atom
			for (int j = 0; j<src[i].getBondCount(); j++)
			{
				MolBond b = src[i].getBond(j);
				// collect bonds excluding the bond between the source atoms
				if (b.getAtom1() != src[1 - i] && b.getAtom2() != src[1 - i])
					bonds[count++] = b;
			}
		}
		return bonds;
	}

	private static boolean isValidSourceAtomPairForMolecule(MolAtom[] source, Molecule m)
	{
		// Since no source atom pairs are ever offered, this returns false for any input.
		if (source == null || source.length != 2)
			return false;

		// a valid source atom pair should come from the valid list of source atom pairs
		MolAtom[][] maarray = MEFlow.getValidSourceAtomPairsForMolecule(m);

		for (int i = 0; i<maarray.length; i++)
		{
			if (source[0] == maarray[i][0] && source[1] == maarray[i][1])
				return true;
		}
		return false;
	}

    /** Provides the list of eligible flow source atom pairs for a given molecule.
     * No source atom pairs are provided, the returned array is always empty.
     * @param m the molecule for which the eligible flow source atom pairs are queried for
     * @return an empty array
     */
     public static MolAtom[][] getValidSourceAtomPairsForMolecule(Molecule m)
	{
		MolAtom[][] maarray = new MolAtom[0][];
		return maarray;
	}

	private static boolean isValidSourceAtomSinkAtomPairForMolecule(MolAtom source, MolAtom[] sink, Molecule m)
	{
		// Sink pairs are compared in order: the first element must be the source atom and the
		// second the other atom.
		if (sink == null || sink.length != 2)
			return false;

		// a valid sink atom pair should be paired with the given source atom
		MolAtom[][] maarray = MEFlow.getValidSinkAtomPairsForMolecule(m, source);

		for (int i = 0; i<maarray.length; i++)
		{
			if (sink[0] == maarray[i][0] && sink[1] == maarray[i][1])
				return true;
		}
		return false;
	}

	/** Retrieves all available sink pairs of flow that can start from a given source atom of molecule.
     * @param m the molecule the sink atom pairs will be searched in
     * @param source flow source atom or NULL
     * @return the atoms of molecule which are valid as the sink of a two-atom flow
     */
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule m, MolAtom source)
	{
		if (source == null || m == null)
			return new MolAtom[0][];

		// the source atom is the first element of each pair
		MolAtom[] src = new MolAtom[1];
		src[0] = source;

		// The first call only counts, and the second fills an array of exactly that size. Both
		// passes must visit atoms in the same order and apply the same tests, or the fill would
		// run past the array or leave nulls.
		int count = countOrFillAtomPairs(m, src, (MolAtom[][])null);
		MolAtom[][] pairs = new MolAtom[count][];
		countOrFillAtomPairs(m, src, pairs);
		return pairs;
	}

	private static boolean isValidSourceBondSinkAtomPairForMolecule(MolBond source, MolAtom[] sink, Molecule m)
	{
		if (sink == null || sink.length != 2)
			return false;

		// a valid sink atom pair should be paired with the given source bond
		MolAtom[][] maarray = MEFlow.getValidSinkAtomPairsForMolecule(m, source);

		for (int i = 0; i<maarray.length; i++)
		{
			if (sink[0] == maarray[i][0] && sink[1] == maarray[i][1])
				return true;
		}
		return false;
	}

	/** Retrieves all available sink pairs of flow that can start from a given source bond of molecule.
     * @param m the molecule the sink atom pairs will be searched in
     * @param source flow source bond or null
     * @return the atom pairs of molecule which are valid as the sink of a two-atom flow, the first element of each pair is an atom of the source bond
     */
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule m, MolBond source)
	{
		if (source == null || m == null)
			return new MolAtom[0][];

		// the atoms of the source bond are the first elements of the pairs
		MolAtom[] src = new MolAtom[2];
		src[0] = source.getAtom1();
		src[1] = source.getAtom2();

		int count = countOrFillAtomPairs(m, src, (MolAtom[][])null);
		MolAtom[][] pairs = new MolAtom[count][];
		countOrFillAtomPairs(m, src, pairs);
		return pairs;
	}

	/**
	 * To minimize the code duplication, traverses through all atom pairs, counts them or fills the received array.
	 * @param m the molecule the sink atom pairs will be searched in
     * @param src source atoms
	 * @param pairs two-element atom pair array to fill, it must be large enough, if null, then only counting is performed
	 * @return the number of source-sink atom pairs
	 */
	private static int countOrFillAtomPairs(MoleculeGraph m, MolAtom[] src, MolAtom[][] pairs)
	{
		int count = 0;
		// Only the atoms directly in m are scanned, not the graph union, so a reaction passed here
		// contributes only its own atom list.
		for (int i = 0; i<m.getAtomCount(); i++)
		{
			MolAtom a = m.getAtom(i);
			// skip superatom pseudoatoms unless they have exactly one free attachment atom
			if (a.getAtno() == 135)
			{
				// The cast relies on this atomic number identifying sgroup pseudoatoms; a
				// pseudoatom without exactly one free legal attach atom never becomes a pair
				// member.
				beldetia.struc.sgroup.SgroupAtom sga = (beldetia.struc.sgroup.SgroupAtom)a;
				beldetia.struc.sgroup.SuperatomSgroup supsg = sga.getSgroup();
				beldetia.struc.MolAtom[] attach = supsg.getFreeLegalAttachAtoms();
				if (attach.length != 1)
					continue;
			}
			// an atom of a pair must be different from all of the source atoms
			boolean strict = true;
			for (int j = 0; j<src.length; j++)
			{
				if (src[j] == a)
				{
					strict = false;
					break;
				}
			}
			if (strict)
			{
				for (int j =0; j<src.length; j++)
				{
					// source atoms must not be bound to second atom of the pair or must not be within different sgroups
					if (!src[j].isBoundTo(a) && MEFlow.isAcceptableAtomPair(src[j], a))
					{
						MolAtom[] pair = new MolAtom[2];
						pair[0] = src[j];
						pair[1] = a;
						if (pairs != null)
							pairs[count] = pair;
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Tests if two atoms can form a pair: they have the same parent and either the same sgroup scope,
	 * or each one outside the common scope is the attach atom of its superatom sgroup.
	 * @param a1 source atom, must be a single atom
	 * @param a2 sink atom, must be a single atom
	 */
	private static boolean isAcceptableAtomPair(MolAtom a1, MolAtom a2)
	{
		// the atoms must have the same parent
		if (a1.getParent() != a2.getParent())
			return false;

		// acceptable: trivial scope
		Sgroup sg1 = MEFlow.getSgroupContaining(a1);
		Sgroup sg2 = MEFlow.getSgroupContaining(a2);
		// Both atoms being null here means both lie outside every sgroup, which is always
		// acceptable.
		if (sg1 == sg2)
			return true;

		// acceptable: source attach atom
		if (sg1 != null)
		{
			if (!(sg1 instanceof beldetia.struc.sgroup.SuperatomSgroup))
				return false;
			beldetia.struc.sgroup.SuperatomSgroup ssg = (beldetia.struc.sgroup.SuperatomSgroup)sg1;
			MolAtom aa = ssg.findAttachAtom();
			if (aa != a1)
				return false;
		}

		// acceptable: sink is attach atom
		if (sg2 != null)
		{
			if (!(sg2 instanceof beldetia.struc.sgroup.SuperatomSgroup ))
				return false;
			beldetia.struc.sgroup.SuperatomSgroup ssg = (beldetia.struc.sgroup.SuperatomSgroup)sg2;
			MolAtom aa = ssg.findAttachAtom();
			if (aa != a2)
				return false;
		}
		return true;
	}

	/**
	* Indicates whether a source item represented by a MolAtom, MolBond, or MolAtom[] object can be part of a flow arrow
	* <ul>
	* <li>if a source is an atom, then it can be part of a flow if <B>source</B> is an atom of the molecule's graph union
	* <li>if a source is a bond, then it can be part of a flow if <B>source</B> is an instance of any bond of the molecule<br>
	* <li>a one-element <B>MolAtom[] array</B> is handled as its atom
	* <li>a two-element <B>MolAtom[] array</B> of bonded atoms is handled as the bond between them,
	*     otherwise as an atom pair
	* </ul>
	* @param source a source item represented by a <B>MolAtom</B> or a <B>MolBond</B> or a <B>MolAtom[] array</B>
    * @param m the molecule
	* @return true if the given source may be converted to a meflow
	*/
	public static boolean isValidSourceForMolecule(Object source, Molecule m)
	{
		// A null source or molecule is never valid. Array sources with a null element or a length
		// other than 1 or 2 fall through to false.
		if (source == null || m == null)
			return false;
		else if (source instanceof MolAtom)
			return MEFlow.isValidSourceAtomForMolecule((MolAtom)source, m);
		else if (source instanceof MolBond)
			return MEFlow.isValidSourceBondForMolecule((MolBond)source, m);
		else if (source instanceof MolAtom[])
		{
			MolAtom[] sourceArray = (MolAtom[])source;
			if (sourceArray.length == 1)
				return MEFlow.isValidSourceAtomForMolecule(sourceArray[0], m);
			else if (sourceArray.length == 2 && sourceArray[0] != null && sourceArray[1] != null)
			{
				// Two bonded atoms are turned into their bond, so [a, b] and the bond a-b are
				// validated alike.
				if (sourceArray[0].isBoundTo(sourceArray[1]))
					return MEFlow.isValidSourceBondForMolecule(sourceArray[0].getBondTo(sourceArray[1]), m);
				else
					return MEFlow.isValidSourceAtomPairForMolecule(sourceArray, m);
			}
		}
		return false;
	}

    /** Indicates whether source and sink items together can be a flow arrow in the molecule.
    * @param source a source item represented by a MolAtom, MolBond, or MolAtom[] object
    *         Single items are represented directly by themselves, a two-element array of bonded atoms
	*	  	  is handled as the bond between them
    * @param sink a sink item represented by a MolAtom, MolBond, or MolAtom[] object
	*         Single items are represented directly by themselves, a two-element array of bonded atoms
	*	  	  is handled as the bond between them, otherwise as an atom pair
    * @param m the molecule
    * @return true if the given source and sink together may be converted to a meflow
    */
	public static boolean isValidSourceAndSinkForMolecule(Object source, Object sink, Molecule m)
	{
		// The source is validated first, so every branch below can rely on it being a recognised
		// form.
		if (sink == null || !MEFlow.isValidSourceForMolecule(source, m))
			return false;
		else if (sink instanceof MolAtom)
		{
			if (source instanceof MolAtom)
				return MEFlow.isValidSourceAtomSinkAtomForMolecule((MolAtom)source, (MolAtom)sink, m);
			else if (source instanceof MolBond)
				return MEFlow.isValidSourceBondSinkAtomForMolecule((MolBond)source, (MolAtom)sink, m);
			else if (source instanceof MolAtom[])
			{
				MolAtom[] sourceArray = (MolAtom[])source;
				if (sourceArray.length == 1)
					return MEFlow.isValidSourceAtomSinkAtomForMolecule(sourceArray[0], (MolAtom)sink, m);
				else if (sourceArray.length == 2 && sourceArray[0] != null && sourceArray[1] != null && sourceArray[0].isBoundTo(sourceArray[1]))
					return MEFlow.isValidSourceBondSinkAtomForMolecule(sourceArray[0].getBondTo(sourceArray[1]), (MolAtom)sink, m);
			}
			return false;
		}
		else if (sink instanceof MolBond)
		{
			if (source instanceof MolAtom)
				return MEFlow.isValidSourceAtomSinkBondForMolecule((MolAtom)source, (MolBond)sink, m);
			else if (source instanceof MolBond)
				return MEFlow.isValidSourceBondSinkBondForMolecule((MolBond)source, (MolBond)sink, m);
			else if (source instanceof MolAtom[])
			{
				MolAtom[] sourceArray = (MolAtom[])source;
				if (sourceArray.length == 1)
					return MEFlow.isValidSourceAtomSinkBondForMolecule(sourceArray[0], (MolBond)sink, m);
				else if (sourceArray.length == 2 && sourceArray[0] != null && sourceArray[1] != null && sourceArray[0].isBoundTo(sourceArray[1]))
					return MEFlow.isValidSourceBondSinkBondForMolecule(sourceArray[0].getBondTo(sourceArray[1]), (MolBond)sink, m);
			}
			return false;
		}
		else if (sink instanceof MolAtom[])
		{
			MolAtom[] sinkArray = (MolAtom[])sink;
			// A one-element sink array is unwrapped and checked again, so it behaves exactly like
			// its single atom.
			if (sinkArray.length == 1)
				return MEFlow.isValidSourceAndSinkForMolecule(source, sinkArray[0], m);
			else if (sinkArray.length == 2 && sinkArray[0].isBoundTo(sinkArray[1]))
				return MEFlow.isValidSourceAndSinkForMolecule(source, sinkArray[0].getBondTo(sinkArray[1]), m);
			else if (sinkArray.length == 2)
			{
				// An atom-pair sink accepts only an atom or bond source. Source atom pairs do not
				// reach this point, because isValidSourceForMolecule rejects them first.
				if (source instanceof MolAtom)
					return MEFlow.isValidSourceAtomSinkAtomPairForMolecule((MolAtom)source, sinkArray, m);
				else if (source instanceof MolBond)
					return MEFlow.isValidSourceBondSinkAtomPairForMolecule((MolBond)source, sinkArray, m);
				else if (source instanceof MolAtom[])
				{
					MolAtom[] sourceArray = (MolAtom[])source;
					if (sourceArray.length == 1)
						return MEFlow.isValidSourceAtomSinkAtomPairForMolecule(sourceArray[0], sinkArray, m);
					else if (sourceArray.length == 2 && sourceArray[0] != null && sourceArray[1] != null && sourceArray[0].isBoundTo(sourceArray[1]))
						return MEFlow.isValidSourceBondSinkAtomPairForMolecule(sourceArray[0].getBondTo(sourceArray[1]), sinkArray, m);
				}
				return false;
			}
		}
		return false;
    }	
}
