package beldetia.marvin.swing;

public class DelegatingAction extends javax.swing.AbstractAction {}
