package beldetia.marvin.uif.dialog.model;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Adapts a {@link List} implementation to {@link javax.swing.ListModel}. Every call to
 * this class is forwarded to the delegate <code>List</code>.
 */
class ListModelAdapter extends AbstractListModel
{
	
	private static final long serialVersionUID = 1L;
	private List              delegate;	

	/**
	 * Constructs an empty <code>ListModelAdapter</code>.
	 */
	public ListModelAdapter()
	{
		// The shared empty list is immutable, so addElement or insertElement on a
		// default-constructed adapter throws until a new delegate is set.
		this(Collections.EMPTY_LIST);
	}

	/**
	 * Creates a new <code>ListModelAdapter</code> with the given list as its delegate.
	 * 
	 * @param delegate the list of objects to be used by this list model.
	 */
	public ListModelAdapter(List delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * Sets the delegate of this list model.
	 * 
	 * @param delegate the delegate to set.
	 */
	public void setDelegate(List delegate)
	{
		int oldSize = getSize();
		// The delegate is nulled before the removal event so that listeners querying the model see
		// a size of 0 at that moment.
		this.delegate = null;
		if (oldSize != 0)
		{
			// Removal and addition are fired as two whole-range events instead of one
			// contentsChanged, so listeners that ignore interval events receive nothing here.
			fireIntervalRemoved(this, 0, oldSize - 1);
		}
		// Between the two events, listeners see the new contents only after the addition event
		// fires.
		setDelegateSilently(delegate);
		if (getSize() != 0)
		{
			fireIntervalAdded(this, 0, getSize() - 1);
		}
	}
	
	/**
	 * Returns the delegate that is linked to this <code>ListModel</code>.
	 * 
	 * @return the delegate linked to this <code>ListModel</code>.
	 */
	public List getDelegate()
	{
		return delegate;
	}
	
	/**
	 * Adds an element to the end of the model.
	 * 
	 * @param o the object to add to this list model.
	 */
	public void addElement(Object o)
	{
		insertElement(o, getSize());
	}
	
	/**
	 * Inserts the given element at the specified position in the model.
	 * 
	 * @param o the object to be inserted.
	 * @param index the position where the new object should be inserted.
	 */
	public void insertElement(Object o, int index)
	{
		delegate.add(index, o);
		fireIntervalAdded(this, index, index);
	}
	
	/**
	 * Removes the object identified by the given parameter from the model.
	 * 
	 * @param o the object to be removed.
	 * 
	 * @see #removeElement(int)
	 */
	public void removeElement(Object o)
	{
		// An object that is not present gives index -1, which is passed straight on to
		// List.remove.
		removeElement(delegate.indexOf(o));
	}
	
	/**
	 * Removes the object at the specified position from the model.
	 * 
	 * @param index the position of the object to be removed.
	 */
	public void removeElement(int index)
	{
		delegate.remove(index);
		fireIntervalRemoved(this, index, index);
	}
	
	/**
	 * Sets the given delegate without notifying the associated UI objects.
	 * 
	 * @param delegate the delegate to use.
	 */
	public void setDelegateSilently(List delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * Returns the element at the specified index.<br>
	 * If no delegate has been set, then <code>null</code> is returned.
	 * 
	 * @param index the index whose value should be fetched.
	 * 
	 * @return the element at the specified index.
	 * 
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public Object getElementAt(int index)
	{
		return (delegate != null) ? delegate.get(index) : null;
	}

	/**
	 * Returns the size of the delegate collection if it has been set: 0 otherwise.
	 * 
	 * @return the size of the delegate collection.
	 * 
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize()
	{
		return delegate != null ? delegate.size() : 0;
	}
	
}
