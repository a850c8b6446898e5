package beldetia.marvin.view.swing;

public abstract class ViewHandler {}
