package beldetia.marvin.swing;

public class ToggleButtonAction extends MAction {}
