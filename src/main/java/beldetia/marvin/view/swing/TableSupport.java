package beldetia.marvin.view.swing;

public class TableSupport {}
