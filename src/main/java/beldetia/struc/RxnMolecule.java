package beldetia.struc;
public class RxnMolecule extends RgMolecule { }
