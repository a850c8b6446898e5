package beldetia.struc.gearch;
public class SmoleculeGearch implements beldetia.struc.Gearch { }
