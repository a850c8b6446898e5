package beldetia.marvin.uif.action;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * The actions of a GUI module by ID, each with an optional category.
 */
public class ActionRegistry {

    /**
     * Linked maps keep insertion order, so getActionIDs lists actions in the order first added.
     */
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    private final Map<String, String> actionCategories = new LinkedHashMap<String, String>();
    private final Map<String, Category> categories = new LinkedHashMap<String, Category>();

    public void addCategory(Category category) {
        categories.put(category.getID(), category);
    }

    public void addAction(String id, Action action, String categoryID) {
        // Adding an existing id replaces the action but keeps its place in the order.
        actions.put(id, action);
        // A null categoryID leaves any earlier category of this id in place.
        if (categoryID != null) {
            actionCategories.put(id, categoryID);
        }
    }

    public Action getAction(String id) {
        return actions.get(id);
    }

    public String[] getActionIDs() {
        return actions.keySet().toArray(new String[actions.size()]);
    }

    public String getActionCategoryID(String id) {
        return actionCategories.get(id);
    }

    /**
     * Returns the category, making one named by its ID when it was not declared.
     */
    public Category getCategory(String id) {
        Category c = categories.get(id);
        if (c == null) {
            c = new Category(id, id);
            // The new category is stored, so later calls return the same object.
            categories.put(id, c);
        }
        return c;
    }
}
