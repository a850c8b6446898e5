package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/**
 * Interface helping to setup pairs of {@link ServiceDescriptor}s and their
 * editors. They can be utilized with a {@link ServiceDescriptorEditorProvider}.
 * Whenever a new {@code ServiceDescriptor} is used a new editor component 
 * should be provided with it that can edit the properties of the introduced 
 * descriptor.
 */
public interface ServiceDescriptorEditor<T extends ServiceDescriptor> {
	
	/**
	 * This property change key is used to notify about the validness
	 * of the editor once it was changed.
	 */
	public static final String PROPERTY_KEY_VALID = "EditorValid";
	
	/**
	 * This property change key is used to notify about the PreferredName of
	 * of the edited descriptor once it was changed.
	 */
	public static final String PROPERTY_KEY_PREFERRED_NAME = "PreferredName";
	
	/**
	 * This property change key is used to notify about the PreferredDescription 
	 * of the edited descriptor once it was changed.
	 */
	public static final String PROPERTY_KEY_PREFERRED_DESCRIPTION = "PreferredDescription";

	
	/**
	 * This property change key is used to notify about the user settings
	 * of the editor once they were changed.
	 */
	public static final String PROPERTY_KEY_USERSETTINGS = "UserSettings";
	
	/**
	 * Returns the component which corresponds to the editing of the {@link #getDescriptor() descriptor}.
	 * The editor component of the descriptor is the UI component through which editing descriptor
	 * details and properties can be done. When you change the properties of the descriptor using the
	 * returned UI component, you are actually modifying the {@code descriptor} of this instance.
	 * 
	 * @return the component which can be used for editing
	 */
	public JComponent getEditor();
	
	/**
	 * Returns the descriptor to be edited using the {@link #getEditor() GUI editor}.
	 * 
	 * @return the service descriptor
	 */
	public T getDescriptor();
	
	/**
	 * Sets the descriptor to be edited by the {@link #getEditor() the editor component}.
	 * 
	 * @param descriptor the new descriptor
	 */
	public void setDescriptor(T descriptor);
	
	/**
	 * A {@code ServiceDescriptorEditor} should return whether the edited
	 * descriptor's properties are valid in order to ensure correct functionality
	 * of the edited descriptor.
	 * 
	 * @return true if the descriptor is valid according to the editor's needs
	 */
	public boolean isValid();
	
	/**
	 * The editors should fire value change events 
	 * whenever there has been a change in the edited descriptor.
	 * 
	 * @return the PropertyChangeSupport of this editor
	 */
	public PropertyChangeSupport getPropertyChangeSupport();
}
