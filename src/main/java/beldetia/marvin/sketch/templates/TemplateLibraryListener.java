package beldetia.marvin.sketch.templates;

/**
 * Listens to changes of the template library.
 */
public interface TemplateLibraryListener {

    /** The templates of the set of the index changed. */
    void templateSetChanged(int id);

    /** Sets were added, removed or moved. */
    void templateSetStructureChanged();
}
