package beldetia.marvin.beans;

public abstract class MarvinPane extends javax.swing.JPanel {}
