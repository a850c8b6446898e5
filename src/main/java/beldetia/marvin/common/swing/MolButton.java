package beldetia.marvin.common.swing;

public class MolButton extends javax.swing.JButton {}
