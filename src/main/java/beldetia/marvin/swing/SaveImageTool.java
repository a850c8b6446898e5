package beldetia.marvin.swing;

public class SaveImageTool {}
