package beldetia.marvin.common.swing;

public abstract class MolPanel extends javax.swing.JPanel {}
