package beldetia.struc;
public class SelectionMolecule extends MoleculeGraph { }
