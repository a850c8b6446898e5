package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;

/**
 * A {@link ComboBoxModel} implementation that is able
 * to track changes in the model object <code>ItemGroup</code> hierarchy.
 */
class ItemTreeAdapter extends ListModelAdapter implements ComboBoxModel
{
	
	/** The currently selected object, if any */
	private Object             selectedObject;
	/** The listener class responsible for refreshing the list on changes */
	private ItemGroupListener  listener      = new GroupChangeHandler();
	/** A <code>PropertyChangeListener</code> that trigers a repaint when the
	 *  selected item changes */
	private PropertyChangeListener changeHandler = new PropertyChangeHandler();
	/** The root <code>ItemGroup</code> linked to this model */
	private ItemGroup          root;
	
	/**
	 * Constructs an empty <code>ItemTreeAdapter</code>.
	 */
	public ItemTreeAdapter()
	{
		this(null);
	}
	
	/**
	 * Creates a new <code>ItemTreeAdapter</code> linked to the given item group.
	 * 
	 * @param root the root of the <code>ItemGroup</code> hierarchy.
	 */
	public ItemTreeAdapter(ItemGroup root)
	{
		setItems(root);
	}
	
	/**
	 * Sets the root of the <code>ItemGroup</code> hierarchy for this <code>ComboBoxModel</code>.
	 * The direct {@link ItemGroup} children (and grandchildren) are used as the delegate collection.
	 * 
	 * @param root the root of the <code>ItemGroup</code> hierarchy.
	 */
	public void setItems(ItemGroup root)
	{
		List all = new ArrayList();	
		collectItems(root, all);
		// A selection that no longer appears anywhere in the new hierarchy is dropped before the
		// delegate is swapped, so its display-properties listener is detached while it can still
		// be reached.
		if (!all.contains(selectedObject))
		{
			setSelectedItem(null);
		}
		// Listeners must come off the old root and old elements before root and delegate are
		// replaced, since removeListeners walks the current root and current delegate.
		removeListeners();
		this.root = root;
		setDelegate(all);
		registerListeners();
		// With an empty list the selection stays null; otherwise a missing selection falls back to
		// the first collected group.
		if (getSize() == 0)
		{
			setSelectedItem(null);
		}
		else if (getSelectedItem() == null)
		{
			setSelectedItem(getElementAt(0));
		}
	}
	
	/**
	 * Removes the listeners wired to the model. This method undoes the effect
	 * of {@link #registerListeners()}.
	 */
	private void removeListeners()
	{
		if (root != null)
		{
			root.removeItemGroupListener(listener);
		}
		// Every delegate element is cast to ItemGroup; collectItems only ever adds ItemGroup
		// instances, so the cast holds for lists built by setItems.
		for (int i = 0; i < getSize(); i++)
		{
			((ItemGroup)getElementAt(i)).removeItemGroupListener(listener);
		}
	}
	
	/**
	 * Wires up the necessary listeners to the model. This method undoes the effect
	 * of {@link #removeListeners()}.
	 */
	private void registerListeners()
	{
		if (root != null)
		{
			root.addItemGroupListener(listener);
		}
		for (int i = 0; i < getSize(); i++)
		{
			((ItemGroup)getElementAt(i)).addItemGroupListener(listener);
		}
	}
	
	/**
	 * Returns the currently selected group in the <code>ComboBoxModel</code>, if any.
	 * 
	 * @return the currently selected group in the <code>ComboBoxModel</code>
	 */
	public ItemGroup getSelectedGroup()
	{
		return (ItemGroup)getSelectedItem();
	}
	
	/**
	 * Returns the currently selected item in the <code>ComboBoxModel</code>, if any.
	 * 
	 * @return the currently selected item in the <code>ComboBoxModel</code>, if any
	 * 
	 * @see javax.swing.ComboBoxModel#getSelectedItem()
	 */
	public Object getSelectedItem()
	{
		return selectedObject;
	}
	
	/**
	 * Sets the specified item to be the selected item in the <code>ComboBoxModel</code>.
	 * 
	 * @param anObject the object to select, not necessarilly an element of the combo box.
	 * 
	 * @see javax.swing.ComboBoxModel#setSelectedItem(java.lang.Object)
	 */
	public void setSelectedItem(Object anObject)
	{
		// The listener is taken off the old selection before the field changes; otherwise the old
		// group's display properties would keep repainting this model.
		ItemGroup selected = getSelectedGroup();
		if (selected != null && selected.getDisplayProperties() != null)
		{
			selected.getDisplayProperties().removePropertyChangeListener(changeHandler);
		}
		this.selectedObject = anObject;
		if (getSelectedGroup() != null && getSelectedGroup().getDisplayProperties() != null)
		{
			getSelectedGroup().getDisplayProperties().addPropertyChangeListener(changeHandler);
		}
		// The index range -1, -1 signals a selection change rather than a change in list content,
		// as the Swing combo box model convention expects.
		fireContentsChanged(this, -1, -1);
	}
	
	/**
	 * Traverses the <code>ItemGroup</code> hierarchy collecting all found <code>ItemGroup</code> elements.
	 * 
	 * @param root the root of the <code>ItemGroup</code> hierarchy to be traversed.
	 * @param collector the list where all the <code>ItemGroup</code> elements are collected.
	 */
	private void collectItems(ItemGroup root, List collector)
	{
		if (root == null)
		{
			return;
		}
		// Groups are collected depth first: each group comes before its own nested groups.
		// Non-group items are skipped, and so are their children.
		for (int i = 0; i < root.getItemCount(); i++)
		{
			Item item = root.getItem(i);
			if (item instanceof ItemGroup)
			{
				collector.add(item);
				collectItems((ItemGroup)item, collector);
			}
		}
	}
	
	/**
	 * Rebuilds the managed <code>ItemGroup</code> list.
	 */
	private void rebuild()
	{
		// A rebuild rereads the whole hierarchy from the same root. The selection survives only if
		// it is still among the collected groups.
		setItems(root);
	}
	
	/**
	 * This is attached only to the selected group's display properties, so changes to unselected
	 * groups cause no refresh.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		
		/**
		 * Called when the selected item's display properties
		 * change.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{	
			fireContentsChanged(ItemTreeAdapter.this, -1, -1);
		}
		
	}
	
	/**
	 * The internal listener class to track changes in the <code>ItemGroup</code> hierarchy.
	 */
	private class GroupChangeHandler implements ItemGroupListener
	{
		
		/**
		 * Rebuilds the <code>ItemTreeAdapter</code> delegate collection when a new group has been entered.
		 * 
		 * @see beldetia.marvin.uif.model.ItemGroupListener#itemAdded(beldetia.marvin.uif.model.GroupEvent)
		 */
		public void itemAdded(GroupEvent e)
		{
			check(e);
		}
		
		/**
		 * Rebuilds the <code>ItemTreeAdapter</code> delegate collection when a group has been moved.
		 * 
		 * @see beldetia.marvin.uif.model.ItemGroupListener#itemMoved(beldetia.marvin.uif.model.GroupEvent)
		 */
		public void itemMoved(GroupEvent e)
		{
			check(e);
		}
		
		/**
		 * Rebuilds the <code>ItemTreeAdapter</code> delegate collection when a group has been removed.
		 * 
		 * @see beldetia.marvin.uif.model.ItemGroupListener#itemRemoved(beldetia.marvin.uif.model.GroupEvent)
		 */
		public void itemRemoved(GroupEvent e)
		{
			check(e);
		}
		
		/**
		 * Checks an event and rebuild the model as necessary.
		 * 
		 * @param e the <code>GroupEvent</code> received.
		 */
		private void check(GroupEvent e)
		{
			// Only additions, moves and removals of groups change the collected list; plain item
			// changes are ignored.
			if (e.getChild() instanceof ItemGroup)
			{
				rebuild();
			}
		}
		
	}
	
}
