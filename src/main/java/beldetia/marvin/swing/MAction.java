package beldetia.marvin.swing;

public class MAction extends javax.swing.AbstractAction {}
