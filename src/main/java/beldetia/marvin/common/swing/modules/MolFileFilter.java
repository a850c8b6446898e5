package beldetia.marvin.common.swing.modules;

public class MolFileFilter extends javax.swing.filechooser.FileFilter {}
