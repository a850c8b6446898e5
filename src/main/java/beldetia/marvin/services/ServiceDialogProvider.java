package beldetia.marvin.services;

import java.awt.Component;
import java.awt.Dialog;

/**
 * Interface helping to extend or alter the dialogs used for services.
 */
public interface ServiceDialogProvider {

	/**
	 * Returns a predefined dialog defined by the {@code ServiceDialogProvider}. It is up to the 
	 * developer to define a dialog for an abstract {@link ServiceDescriptor} or create 
	 * more edition components for a concrete {@code ServiceDescriptor}. If it is necessary, 
	 * implementations could use the {@code ServiceDescriptorEditorProvider} for this purpose.
	 * 
	 * @see {@link ServiceDescriptorEditorProvider}  
	 * @return the dialog to use for the specified descriptor
	 */
	public Dialog getDialog(Component parent, ServiceDescriptor descriptor);
}
