package beldetia.marvin.swing.moleculeview;

public class MarkableMoleculeViewComponent extends MoleculeViewComponent {}
