package beldetia.struc;
public class MolAtom implements CNode, Cloneable, java.io.Serializable { public MolAtom(int z) {} public MolAtom(int z, double x, double y) {} public MolAtom(int z, double x, double y, double zz) {} }
