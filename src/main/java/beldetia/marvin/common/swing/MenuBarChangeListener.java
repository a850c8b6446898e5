package beldetia.marvin.common.swing;

public abstract class MenuBarChangeListener {}
