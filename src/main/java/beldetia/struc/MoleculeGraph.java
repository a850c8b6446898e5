package beldetia.struc;
public class MoleculeGraph implements CGraph, Cloneable, java.io.Serializable { protected MoleculeGraph parentGraph, superGraph; }
