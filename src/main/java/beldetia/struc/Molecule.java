package beldetia.struc;
public class Molecule extends MoleculeGraph { }
