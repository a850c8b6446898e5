package beldetia.marvin.swing;

public interface ExportGraphics {}
