package beldetia.marvin.util.codeassist.toolbar;

public abstract class AbstractFilterListModel extends javax.swing.AbstractListModel {}
