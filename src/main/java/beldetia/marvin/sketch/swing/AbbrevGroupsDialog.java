package beldetia.marvin.sketch.swing;

/**
 * The dialog that lists the abbreviated groups to choose from.
 */
public interface AbbrevGroupsDialog {

    /**
     * The names to list.
     */
    void setNames(String[] names);

    void open();
}
