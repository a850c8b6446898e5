package beldetia.marvin.common.swing.modules;

public class FontAttrPanel extends javax.swing.JPanel {}
