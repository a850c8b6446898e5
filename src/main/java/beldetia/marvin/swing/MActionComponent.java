package beldetia.marvin.swing;

public interface MActionComponent {}
