package beldetia.marvin.swing;

public class MDialogProgressMonitor {}
