package beldetia.marvin.common.swing;

public class PagesActions {}
