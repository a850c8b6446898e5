package beldetia.marvin.view.swing;

public class ViewPanel extends beldetia.marvin.common.swing.MolPanel {}
