package beldetia.marvin.uif.action;

/**
 * A named group of actions (File, Edit, Atom ...), used by the customization dialog.
 */
public class Category {

    private final String id;
    private final String displayName;

    public Category(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * List and combo boxes show a Category by this text.
     */
    public String toString() {
        return displayName;
    }
}
