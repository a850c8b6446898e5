package beldetia.marvin.view.swing.modules;

public class MViewFrame extends javax.swing.JFrame {}
