package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The data model of a dialog that lets users configure 
 * which commands should be presented in a designated popup.
 */
public class PopupManagerModel
{
	
	/** The <code>GUIRegistry</code> to be managed */
	private GUIRegistry    guiRegistry;
	/** The <code>ItemGroupModel</code> that represents the popup to be managed */
	private ItemGroupModel selectedMenu;
	/** The <code>ActionRegistry</code> whose actions are used as the sources for the managed popup */
	private ActionRegistry actionRegistry;
	/** The <code>ComboBoxModel</code> that lets users choose the popup to be managed */
	private ComboBoxModel  popupSelector;

	/**
	 * Constructs a <code>PopupManagerModel</code> linked to the given registries.
	 * 
	 * @param guiRegistry the <code>GUIRegistry</code> to manage.
	 * @param actionRegistry the <code>ActionRegistry</code> providing the actions for the managed popup.
	 * @param categories an adapter class that is used to track categorized manageable actions. 
	 */
	public PopupManagerModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry, DialogProvider categories)
	{
		this.guiRegistry    = guiRegistry;
		this.actionRegistry = actionRegistry;
		// The models must exist before event handling is wired, because initEventHandling
		// registers on popupSelector.
		initModels(categories);
		initEventHandling();
	}
	
	/**
	 * Returns the currently selected popup for modifiation.
	 * 
	 * @return the currently selected popup for modification.
	 */
	private ItemGroup getSelectedPopup()
	{
		return (ItemGroup)popupSelector.getSelectedItem();
	}
	
	/**
	 * Registers the necessary listeners to the model.
	 */
	private void initEventHandling()
	{
		popupSelector.addListDataListener(new PopupSelectionHandler());
	}
	
	/**
	 * Initializes the managed models.
	 * 
	 * @param categories provider class for the manageable actions.
	 */
	private void initModels(DialogProvider categories)
	{
		selectedMenu  = new ItemGroupModel(actionRegistry, categories);
		// Registered popups are wrapped in a fixed root group. Only entries that are ItemGroup
		// instances, and the groups nested in them, become choices in the selector.
		popupSelector = new ItemTreeAdapter(new GroupAdapter(collectPopups()));
		// The selector constructor already picked the first popup when any exist; this pushes that
		// initial choice into the menu model, since the list data listener is not attached yet.
		updateSelection();
	}
	
	/**
	 * Collects the managed popups based on registrations in the GUI registry.
	 * 
	 * @return the list of registered popups.
	 */
	private Item[] collectPopups()
	{
		List result = new ArrayList();
		String[] ids = guiRegistry.getPopupIDs();
		for (int i = 0; i < ids.length; i++)
		{
			// Popups are added in the order the registry returns their IDs, and that order fixes
			// the order of the selector.
			result.add(guiRegistry.getPopup(ids[i]));
		}
		// The typed array is needed because GroupAdapter takes Item[]; any null popup returned by
		// the registry is kept as a null entry.
		return (Item[])result.toArray(new Item[result.size()]);
	}
	
	/**
	 * Updates the content of <code>selectedMenu</code> based on the current selection.
	 */
	private void updateSelection()
	{
		selectedMenu.setGroup(getSelectedPopup());
	}
	
	/**
	 * Returns a reference to the {@link ComboBoxModel}
	 * to let users choose which popup they want to manage.
	 * 
	 * @return the <code>ComboBoxModel</code> let users choose
	 *         which popup they manage.
	 */
	public ComboBoxModel getPopupSelector()
	{
		return popupSelector;
	}
	
	/**
	 * Returns a reference to the {@link ItemGroupModel} that
	 * is used to manage the actual popups.
	 * 
	 * @return a reference to the {@link ItemGroupModel} that
	 *         is used to manage the actual popups.
	 */
	public ItemGroupModel getMenuModel()
	{
		return selectedMenu;
	}
	
	/**
	 * Releases the resources allocated by this model. 
	 */
	public void release()
	{
		selectedMenu.release();
	}
	
	/**
	 * Handler class to update the menu model on popup selection.
	 */
	private class PopupSelectionHandler implements ListDataListener
	{
		
		/**
		 * Invoked when the selected popup has changed.
		 * 
		 * @param e the generated event.
		 */
		public void contentsChanged(ListDataEvent e)
		{
			// ItemTreeAdapter fires contentsChanged on every selection change and whenever the
			// selected group's display properties change, so the menu model can be reset with the
			// same group.
			updateSelection();
		}
		
		/**
		 * Does nothing.
		 * 
		 * @param e the generated event.
		 */
		public void intervalAdded(ListDataEvent e)
		{
			//nop
		}
		
		/**
		 * Does nothing.
		 * 
		 * @param e the generated event.
		 */
		public void intervalRemoved(ListDataEvent e)
		{
			//nop
		}
		
	}
	
	/**
	 * The <code>ItemGroup</code> adapter that is used as an adapter for
	 * the <code>GUIRegistry</code> popups that are wired to the dialog.
	 * 
	 * @see #collectPopups()
	 * @see ItemTreeAdapter
	 */
	private static class GroupAdapter implements ItemGroup
	{
		
		/** The <code>List</code> of popups registered in a <code>GUIRegistry.</code> */
		private List groups;
		
		/**
		 * Creates a new <code>GroupAdapter</code> backed by the given array.
		 * 
		 * @param groups array of <code>ItemGroup</code>s to adapt.
		 */
		public GroupAdapter(Item[] groups)
		{
			// Arrays.asList gives a fixed-size view of the array, which matches the rejection of
			// add and remove below.
			this.groups = Arrays.asList(groups);
		}
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#add(beldetia.marvin.uif.model.Item)
		 */
		public void add(Item command)
        {
			throw new UnsupportedOperationException();
        }
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#add(beldetia.marvin.uif.model.Item, int)
		 */
		public void add(Item command, int index)
        {
			throw new UnsupportedOperationException();
        }
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#addAfter(java.lang.String, beldetia.marvin.uif.model.Item)
		 */
		public void addAfter(String id, Item command)
        {
			throw new UnsupportedOperationException();
        }
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#addBefore(java.lang.String, beldetia.marvin.uif.model.Item)
		 */
		public void addBefore(String id, Item command)
        {
			throw new UnsupportedOperationException();
        }
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#addItemGroupListener(beldetia.marvin.uif.model.ItemGroupListener)
		 */
		public void addItemGroupListener(ItemGroupListener listener)
        {
			//nop
        }
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#getItem(int)
		 */
		public Item getItem(int index)
        {
			return (Item)groups.get(index);
        }
		
		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#getItem(java.lang.String)
		 */
		public Item getItem(String id)
        {
			if (id == null)
			{
				return null;
			}
	        int index = indexOf(id);
	        if (index != -1)
	        {
	        	return (Item)groups.get(index);
	        }
	        return null;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#getItemCount()
		 */
		public int getItemCount()
        {
	        return groups.size();
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#indexOf(beldetia.marvin.uif.model.Item)
		 */
		public int indexOf(Item command)
        {
	        return groups.indexOf(command);
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#indexOf(java.lang.String)
		 */
		public int indexOf(String id)
        {
			if (id == null)
			{
				return -1;
			}
			for (int i = 0; i < groups.size(); i++)
			{
				Item item = (Item)groups.get(i);
				// Entries whose ID is null never match; a null entry in the array would throw
				// here.
				if (id.equals(item.getID()))
				{
					return i;
				}
			}
			return -1;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#move(int, int)
		 */
		public void move(int from, int to)
        {
			throw new UnsupportedOperationException();
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#remove(beldetia.marvin.uif.model.Item)
		 */
		public void remove(Item command)
        {
			throw new UnsupportedOperationException();
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#remove(java.lang.String)
		 */
        public void remove(String id)
        {
	        throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see beldetia.marvin.uif.model.ItemGroup#removeAll()
         */
        public void removeAll()
        {
        	//nop
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.ItemGroup#removeItemGroupListener(beldetia.marvin.uif.model.ItemGroupListener)
		 */
        public void removeItemGroupListener(ItemGroupListener listener)
        {
	        //nop
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#getDisplayProperties()
		 */
        public DisplayProperties getDisplayProperties()
        {
	        // Null display properties let ItemTreeAdapter skip attaching its repaint listener if
	        // this root is ever selected.
	        return null;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#getID()
		 */
        public String getID()
        {
	        return null;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#getParent()
		 */
        public ItemGroup getParent()
        {
	        return null;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#isSeparator()
		 */
        public boolean isSeparator()
        {
	        return false;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#isVisible()
		 */
        public boolean isVisible()
        {
	        return false;
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#setParent(beldetia.marvin.uif.model.ItemGroup)
		 */
        public void setParent(ItemGroup parent)
        {
	        throw new UnsupportedOperationException();
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#setVisible(boolean)
		 */
        public void setVisible(boolean visible)
        {
	        throw new UnsupportedOperationException();
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#addPropertyChangeListener(java.beans.PropertyChangeListener)
		 */
        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
	        //nop
        }

		/* (non-Javadoc)
		 * @see beldetia.marvin.uif.model.Item#removePropertyChangeListener(java.beans.PropertyChangeListener)
		 */
        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
        	//nop
        }
        
        /**
         * {@inheritDoc}
         */
        public Item clone()
        {
        	try
            {
	            // This class does not implement Cloneable, so Object.clone throws and this always
	            // returns null unless a subclass implements it.
	            return (Item)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
            	return null;
            }
        }
		
	}
	
}
