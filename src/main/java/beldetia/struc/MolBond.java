package beldetia.struc;
public class MolBond implements CEdge, Cloneable, java.io.Serializable { public MolBond(MolAtom a, MolAtom b) {} public MolBond(MolAtom a, MolAtom b, int f) {} public MolBond(MolBond b) {} }
