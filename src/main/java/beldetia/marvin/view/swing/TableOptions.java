package beldetia.marvin.view.swing;

public class TableOptions {}
