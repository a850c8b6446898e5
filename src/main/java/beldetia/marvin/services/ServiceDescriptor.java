package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Root element for all types of services. An object which inherits this
 * class and {@link ServiceArgument}s can be called.
 */
public abstract class ServiceDescriptor {
	
	/**
	 * {@code name} is the name of the property which describes
	 * the name of the descriptor.
	 */
	public static final String NAME = "name";
	
	/**
	 * {@code alias} is the name of the property which describes
	 * the short name of the descriptor. It will be used to identify
	 * the service when it is displayed on the UI.
	 */
	public static final String ALIAS = "alias";
	
	/**
	 * {@code description} is the name of the property which describes
	 * the description of the descriptor.
	 */
	public static final String DESCRIPTION = "description";
	
	/**
	 * {@code arguments} is the name of the property which contains
	 * the arguments of the descriptor. {@link ServiceDescriptor#getArguments()}
	 */
	public static final String ARGUMENTS = "arguments";
	
	/**
	 * {@code method} is a generic property name key to describe
	 * the called method or the way a certain service should be called.
	 */
	public static final String METHOD = "method";
	
	/**
	 * {@code url} is the name of the property which contains
	 * the url of the service call.
	 */
	public static final String URL = "url";
			
	/**
	 * PropertyChangeSupport is used for firing events. Use {@link #getPropertyChangeSupport()}
	 * to register a new {@link java.beans.PropertyChangeListener}.
	 */
	protected PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);

	/**
	 * Here we store all the properties.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();
	
	/**
	 * The arguments of the service. These can be modified. {@link ServiceArgument}. 
	 */
	private List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();
	
	/**
	 * Default service icon shared by all descriptors. Do not set this icon's properties, 
	 * or modify it directly!
	 */
	private final static Icon serviceIcon = new ImageIcon(ServiceDescriptor.class.getResource("/beldetia/icons/marvin/services/service.png"));
	
    /**
     * Creates a default and empty service descriptor. Use the corresponding property setters and 
     * {@link #addArgument(ServiceArgument)} function to setup the service description.
     */
	protected ServiceDescriptor() { 
		// Every descriptor starts with a name, so getName() is non-null until it is set to null
		// explicitly.
		properties.put(ServiceDescriptor.NAME, "Unnamed");
	}
	
	/**
	 * Sets the named property with the passed text.
	 * 
	 * @param name the name (or key) of the property
	 * @param value the new value of the property
	 */
	public void setProperty(String name, String value) {
		String oldValue = getProperty(name);
		properties.put(name, value);
		// PropertyChangeSupport fires no event when the old and new values are equal, so setting
		// the same value again is silent.
		propertyChangeSupport.firePropertyChange(name, oldValue, value);
	}
	
	/**
	 * Retuns the requested property value specified by the name.
	 * 
	 * @param name the name (or key) of the property
	 * 
	 * @return the value of the requested property or {@code null}
	 * 	if no such property exists.
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	/**
	 * Returns all the keys of this descriptor's properties.
	 * 
	 * @return the keys of the properties in no particular order
	 */
	public String[] getPropertyKeys() {
		return properties.keySet().toArray(new String[properties.size()]);
	}
	
	/**
	 * Returns the name of the service described by this instance.
	 * The name should be something technical, while the {@link #getAlias()}
	 * should be user friendly.
	 * 
	 * @return this service's name
	 */
	public String getName() {
		return getProperty(NAME);
	}
		
	/**
	 * Sets the name of this service fot this instance.
	 * 
	 * @param name the new name
	 */
	public void setName(String name) {
		setProperty(ServiceDescriptor.NAME, name);
	}
	
	/**
	 * Returns the friendly-name of the service described by this instance.
	 * This should be something that the user understands from the name.
	 * 
	 * @return this service's alias
	 */
	public String getAlias() {
		return getProperty(ALIAS);
	}
		
	/**
	 * Sets the alias of this service fot this instance.
	 * 
	 * @param alias the new alias
	 */
	public void setAlias(String alias) {
		setProperty(ServiceDescriptor.ALIAS, alias);
	}
	
	/**
	 * Returns the url of this service descriptor (or {@code null} if none exists).
	 * 
	 * @return the url property of this service of {@code null}
	 * 
	 * @see {@link #getProperty(String)}
	 * @see {@link ServiceDescriptor#URL}
	 */
	public String getURL() {
		return getProperty(URL);
	}
	
	/**
	 * Sets the URL property of this service descriptor. This is a special
	 * identifier for identifying services.
	 * 
	 * @param url the unified resource locator for this service
	 * 
	 * @see {@link #setProperty(String, String)}
	 * @see {@link ServiceDescriptor#URL}
	 */
	public void setURL(String url) {
		setProperty(URL, url);
	}
	
	/**
	 * Returns the value of the descriptor property named {@code method} 
	 * or {@code null} if this property does not exists.
	 * 
	 * @return the method name to call or {@code null}
	 */
	public String getMethodName() {
		return getProperty(METHOD);
	}
	
	/**
	 * Sets the value of the descriptor property named {@code method}.
	 * 
	 * @param methodName the method to call
	 */
	public void setMethodName(String methodName) {
		setProperty(METHOD, methodName);
	}
		
	/**
	 * Returns the PropertyChangeSupport which fires events 
	 * when a property of this descriptor changes.
	 * 
	 * @return property change support of the descriptor
	 */
	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}
	
	/**
	 * Returns all the arguments of this service's descriptor unmodifiable.
	 * 
	 * @return an unmodifiable list of the arguments
	 */
	public List<ServiceArgument<?>> getArguments() {
		return Collections.unmodifiableList(arguments);
	}

	/**
	 * Returns the number of arguments of this service.
	 * 
	 * @return the number of arguments
	 */
	public int getArgumentCount() {
		return arguments.size();
	}
	
	/**
	 * Returns the argument of the service at the given index.
	 * 
	 * @param index an index between 0 and {@link #getArgumentCount()}
	 * 
	 * @return the argument at {@code index}
	 * @throws IndexOutOfBoundsException if the index is out of range 
	 * 	{@code (index < 0 || index >= getArgumentCount())} or argument list is empty
	 */
	public ServiceArgument<?> getArgument(int index) {
		return arguments.get(index);
	}
	
	/**
	 * Appends the service with another argument. The arguments added to
	 * the service determine the ordering of the arguments.
	 * 
	 * @param argument the argument to add to this service's descriptor
	 */
	public void addArgument(ServiceArgument<?> argument) {
		// The old value is an unmodifiable copy taken before the change, so listeners get the
		// lists from before and after the change.
		List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
		arguments.add(argument);		
		propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
	}
	
	/**
	 * Replaces the argument at the given index with the given argument - so essentially 
	 * modifies one of the arguments of the service.
	 * 
	 * @param index an index between 0 and {@link #getArgumentCount()}
	 * @param argument the new argument for the service
	 */
	public void setArgument(int index, ServiceArgument<?> argument) {
		List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
		// An index outside 0 to size-1 throws IndexOutOfBoundsException and no event is fired.
		arguments.set(index, argument);		
		propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
	}
	
	/**
	 * Removes an argument of this service descriptor. So the service will need
	 * one argument less. 
	 * 
	 * @param index an index between 0 and {@link #getArgumentCount()}
	 * 
	 * @return the argument which was removed
	 */
	public ServiceArgument<?> removeArgument(int index) {
		List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
		// The event fires only after a successful remove; a bad index throws first.
		ServiceArgument<?> removed = arguments.remove(index);
		propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
		return removed;
	}

	/**
	 * Returns the default icon of this service.
	 * 
	 * @return the default icon to represent the service described by this descriptor
	 * 
	 * @see {@link #isAvailable()}
	 */
	public Icon getIcon() {
		return serviceIcon;
	}
	
	/**
	 * Sets the default description of this service descriptor. 
	 * 
	 * @param description the new description to use for this service
	 */
	public void setDescription(String description) {
		setProperty(ServiceDescriptor.DESCRIPTION, description);
	}

	/**
	 * Returns the default description of this service descriptor.
	 * If not exists some properties are returned as well.
	 * 
	 * @return the properties of this service descriptor in a formatted string
	 */
	public String getDescription() {
		// A description that is present, even as an empty string, is returned as-is; the generated
		// HTML summary is used only when the key is absent.
		if (properties.containsKey(DESCRIPTION)) {
			return getProperty(DESCRIPTION);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<html><body>");
		builder.append("<b>").append(getSimpleName()).append("</b>").append("<br>");
		// The keys are copied into a new list because Arrays.asList has a fixed size and does not
		// support remove.
		List<String> keyList = new ArrayList<String>(Arrays.asList(getPropertyKeys()));
		keyList.remove(ALIAS);
		keyList.remove(NAME);
		// The "descriptor" key is excluded from the summary alongside the alias and name.
		keyList.remove("descriptor");
		// The keys are sorted so the summary lines come out in the same order every time, whatever
		// the HashMap order.
		Collections.sort(keyList);
		for (String key : keyList) {
			// A property whose stored value is null is skipped, like a blank one.
			if (properties.containsKey(key) && getProperty(key) != null && getProperty(key).trim().length()>0) {
				builder.append("<b>")
					.append(key.toLowerCase())
					.append(":</b> ")
					.append(getProperty(key)).append("<br>");
			}
		}
		builder.append("</body></html>");
		return builder.toString();
	}
	
	/**
	 * Returns the simplified name of this service descriptor.
	 * 
	 * @return {@code "Service"}
	 */
	public String getSimpleName() {
		return "Service";
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getSimpleName());
		builder.append(" [");
		// Keys come in HashMap order, so the property order in this text can change between runs.
		String[] keys = getPropertyKeys();
		for (int i=0; i<keys.length;i++) {
			builder.append(keys[i]).append("=\"").append(getProperty(keys[i])).append("\", ");
		}
		builder.append("arguments=[");
		for (int i=0; i<getArgumentCount();i++) {
			builder.append(getArgument(i));
			if (i+1<getArgumentCount()) {
				builder.append(", ");
			}
		}
		builder.append("]]");
		return builder.toString();
	}
	
	/**
	 * Should return {@code true} if the service described by this descriptor
	 * is available by any means for calling it.
	 * 
	 * @return true, availability
	 */
	public boolean isAvailable() {
		return true;
	}
	
	/**
	 * Returns the service handler of this descriptor to call the
	 * actual service.
	 * 
	 * @return the service handler
	 */
	public abstract ServiceHandler<? extends ServiceDescriptor> getServiceHandler();
}
