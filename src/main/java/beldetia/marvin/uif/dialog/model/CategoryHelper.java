/*
 * Groups the registry's action IDs by category ID and builds the category list as each category is
 * first met. It then sorts each category's IDs by action name and the categories by display name.
 * Actions whose category ID is null are left out. Null names sort before any other name, and
 * non-null names compare with String.compareTo, so case matters: "Zoom" precedes "copy".
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

class CategoryHelper {

	/**
	 * Maps each category ID to the mutable list of action IDs that getActionIDs hands out.
	 */
	private Map categoryMap;
	private List categories = new ArrayList();
	private ActionRegistry registry;

	CategoryHelper(ActionRegistry registry) {
		this.categoryMap = new HashMap();
		this.registry = registry;
		init();
		// Sorting happens after init, since init appends categories in the order their IDs are
		// first met.
		Collections.sort(categories, new CategoryComparator());
	}

	private void init() {
		String[] ids = registry.getActionIDs();
		for (int i=0;i< ids.length; i++) {
			String categoryID = registry.getActionCategoryID(ids[i]);
			if (categoryID != null) {
				getActionIDs(categoryID).add(ids[i]);
			}
		}

		Iterator it = getCategories().iterator();
		Comparator comp = new ActionComparator();
		while (it.hasNext()) {
			Category cat = (Category)it.next();
			Collections.sort(getActionIDs(cat),comp);
		}
	}

	List getCategories() {
		return categories;
	}

	List getActionIDs(Category category) {
		if (category == null) {
			throw new NullPointerException();
		}
		return getActionIDs(category.getID());
	}

	/**
	 * Creates the list on first request and appends the category to categories; a later call with
	 * a new ID adds an entry that is not sorted.
	 */
	List getActionIDs(String categoryID) {
		if (categoryID == null) {
			throw new NullPointerException();
		}
		List result = (List)categoryMap.get(categoryID);
		if (result == null) {
			result = new ArrayList();
			categories.add(registry.getCategory(categoryID));
			categoryMap.put(categoryID,result);
		}
		return result;
	}

	List convertIDsToActons(List ids) {
		if (ids == null) {
			return Collections.EMPTY_LIST;
		}
		List result =  new ArrayList(ids.size());
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			result.add(registry.getAction((String)it.next()));
		}
		return result;
	}


	private class CategoryComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Category cat1 = (Category) o1;
			Category cat2 = (Category) o2;
			String name1 = cat1.getDisplayName();
			String name2 = cat2.getDisplayName();
			return compareString(name1, name2);
		}
	}

	private class ActionComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Action a1 = registry.getAction((String)o1);
			Action a2 = registry.getAction((String)o2);
			String name1 = (String)a1.getValue(Action.NAME);
			String name2 = (String)a2.getValue(Action.NAME);
			return compareString(name1, name2);
		}
	}

	/**
	 * E.g. (null, "Edit") gives -1, ("Edit", null) gives 1 and (null, null) gives 0.
	 */
	private static int compareString(String name1, String name2) {
		if (name1 == null && name2 == null) {
			return 0;
		}
		if (name1 == null) {
			return -1;
		}
		if (name2 == null) {
			return 1;
		}
		return name1.compareTo(name2);
	}
}
