package beldetia.marvin.uif.model;

/**
 * A separator line of a menu or toolbar.
 */
public class Separator extends DefaultItem {

    public Separator(String id) {
        super(id);
    }

    /**
     * A separator with an ID not yet used in the group.
     */
    public static Separator createSeparatorFor(ItemGroup group) {
        int i = 0;
        while (group.indexOf("separator" + i) >= 0) {
            i++;
        }
        return new Separator("separator" + i);
    }

    public boolean isSeparator() {
        return true;
    }

    public Item clone() {
        Separator c = new Separator(getID());
        c.setVisible(isVisible());
        return c;
    }
}
