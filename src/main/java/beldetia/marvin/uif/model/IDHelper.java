package beldetia.marvin.uif.model;

/**
 * Makes IDs for items the user adds.
 */
public class IDHelper {

    private IDHelper() {
    }

    /**
     * An ID "custom.menuN" not yet used in the group or its subgroups.
     */
    public static String createUniqueCustomMenuID(ItemGroup group) {
        // Counts up from 0 and takes the first free number. With custom.menu0 and custom.menu2
        // taken, this gives custom.menu1.
        int i = 0;
        while (contains(group, "custom.menu" + i)) {
            i++;
        }
        return "custom.menu" + i;
    }

    /**
     * Nested groups are searched too, and a null group contains nothing.
     */
    private static boolean contains(ItemGroup group, String id) {
        if (group == null) {
            return false;
        }
        for (int i = 0; i < group.getItemCount(); i++) {
            Item item = group.getItem(i);
            if (id.equals(item.getID())
                    || item instanceof ItemGroup && contains((ItemGroup) item, id)) {
                return true;
            }
        }
        return false;
    }
}
