/*
 * Presents an ItemGroup's items as a list model and keeps it current. It listens to the group for
 * additions, moves and removals, and to each item's display properties so renamed items repaint.
 * Item listeners follow the delegate list: they are removed from the old items and added to the
 * new ones whenever the list is replaced. A null group shows an empty list.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ItemListAdapter extends ListModelAdapter {

	private ItemGroupListener listener = new GroupChangeHandler();

	private PropertyChangeListener propertyListener = new PropertyChangeHandler();

	private ItemGroup group;

	public ItemListAdapter(ItemGroup group) {
		super();
		setGroup(group);
	}

	private void addListener(Item item) {
		// Removing first keeps an item from being registered twice, since setGroup adds listeners
		// to items that setDelegate already covered.
		removeListener(item);
		if (item != null &&
				item.getDisplayProperties() != null)
		{
			item.getDisplayProperties().addPropertyChangeListener(propertyListener);
		}
	}

	private void removeListener(Item item) {
		if (item != null &&
				item.getDisplayProperties() != null)
		{
			item.getDisplayProperties().removePropertyChangeListener(propertyListener);
		}
	}

	public void setGroup(ItemGroup newGroup) {
		if (group != null) {
			group.removeItemGroupListener(listener);
		}
		this.group = newGroup;
		setDelegate(getValidItems(group));
		if (group != null) {
			group.addItemGroupListener(listener);
		}
		addListeners(getDelegate());
	}

	public void setDelegate(List list) {
		// Null is ignored here, and getValidItems returns an empty list rather than null, so
		// setGroup(null) still empties the view.
		if (list == null) {
			return;
		}
		removeListeners(super.getDelegate());
		super.setDelegate(list);
		addListeners(super.getDelegate());
	}

	private void addListeners(List list) {
		if (list == null) {return;}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			addListener((Item)it.next());
		}
	}

	private void removeListeners(List list) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			removeListener((Item)it.next());
		}
	}

	private static List getValidItems(ItemGroup group) {
		if (group == null) {return Collections.EMPTY_LIST;}
		List result = new ArrayList();
		for (int i=0; i < group.getItemCount(); i++) {
			result.add(group.getItem(i));
		}
		return result;
	}

	private void rebuildList() {
		setDelegate(getValidItems(group));
	}

	private class GroupChangeHandler implements ItemGroupListener {
		public void itemAdded(GroupEvent e) {
			ItemListAdapter.this.addListener(e.getChild());
			ItemListAdapter.this.insertElement(
					e.getChild(),
					getValidItems(e.getGroup()).indexOf(e.getChild()));
		}

		public void itemMoved(GroupEvent e) {
			// A move can shift several rows, so the whole list is rebuilt.
			ItemListAdapter.this.rebuildList();
		}

		public void itemRemoved(GroupEvent e) {
			ItemListAdapter.this.removeListener(e.getChild());
			ItemListAdapter.this.removeElement(e.getChild());
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Any display-property change, such as a new name, marks the whole range changed so
			// every row repaints.
			ItemListAdapter.this.fireContentsChanged( this, 0, ItemListAdapter.this.getSize());
		}
	}
}
