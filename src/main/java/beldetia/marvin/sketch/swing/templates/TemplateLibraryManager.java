package beldetia.marvin.sketch.swing.templates;

/**
 * The window that manages the template library.
 */
public interface TemplateLibraryManager {

    /**
     * Applies the given size to the template labels the window shows.
     */
    void setTemplateLabelSize(int size);
}
