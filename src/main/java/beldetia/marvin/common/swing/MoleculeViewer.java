package beldetia.marvin.common.swing;

public class MoleculeViewer extends javax.swing.JPanel {}
