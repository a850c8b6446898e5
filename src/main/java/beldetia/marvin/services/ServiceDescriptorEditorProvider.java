package beldetia.marvin.services;

import java.util.Set;

/**
 * Interface helping to setup pairs of {@link ServiceDescriptor}s and their
 * editors. Whenever a new {@code ServiceDescriptor} is used a new editor component 
 * should be provided with it that can edit the properties of the introduced 
 * descriptor.
 */
public interface ServiceDescriptorEditorProvider {
	
	/**
	 * The descriptor class is the lookup key for an editor.
	 */
	public <T extends ServiceDescriptor> ServiceDescriptorEditor<T> getEditor(Class<T> descriptorClass);

	public Set<Class<ServiceDescriptor>> getSupportedDescriptors();
}
