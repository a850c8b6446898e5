package beldetia.marvin.services;

import beldetia.marvin.common.UserSettings;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

/**
 * Utility class for resolving all the default descriptor classes in Marvin and accessing 
 * service descriptor specific resources.
 */
public class ServiceDescriptorTools {

	/**
	 * Name of the default {@link ServiceDescriptorReader} implementation.
	 */
	public static final String DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME = "beldetia.marvin.services.config.XMLBasedServiceDescriptorReader";

	/**
	 * Name of the default {@link ServiceDescriptorWriter} implementation.
	 */
	public static final String DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME = "beldetia.marvin.services.config.XMLBasedServiceDescriptorWriter";

	/**
	 * Name of the default {@link ServiceDialogProvider} implementation.
	 */
	public static final String DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME = "beldetia.marvin.sketch.swing.modules.services.SketchBasedServiceDialogProvider";

	/**
	 * Name of the default {@link ServiceDescriptorEditorProvider} implementation.
	 */
	public static final String DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME = "beldetia.marvin.services.ui.XMLBasedServiceDescriptorEditorProvider";
	
	/**
	 * Path of the built-in xml based configuration defining available services.
	 */
	public static final String DEFAULT_SERVICE_CONFIGURATION_PATH = "/beldetia/marvin/services/config/resources/default.xml";
	
	/**
	 * Filename of the user defined xml based configuration defining available services.
	 */
	public static final String DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME = "servicesconfig.xml";
	
	/**
	 * Returns the default {@link ServiceDescriptorReader} implementation.
	 * {@link #DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME} defines the implementation class.
	 * 
	 * @return the default implementation of the {@code ServiceDescriptorReader} interface
	 */
	public static ServiceDescriptorReader getDefaultServiceDescriptorReader() {
		return ServiceDescriptorTools.getServiceDescriptorReader(DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME);
	}
	
	/**
	 * Returns the default {@link ServiceDescriptorWriter} implementation.
	 * {@link #DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME} defines the implementation class.
	 * 
	 * @return the default implementation of the {@code ServiceDescriptorWriter} interface
	 */
	public static ServiceDescriptorWriter getDefaultServiceDescriptorWriter() {
		return ServiceDescriptorTools.getServiceDescriptorWriter(DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME  );
	}
	
	/**
	 * Returns the default {@link ServiceDialogProvider} implementation.
	 * {@link #DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME} defines the implementation class.
	 * 
	 * @return the default implementation of the {@code ServiceDialogProvider} interface
	 */
	public static ServiceDialogProvider getDefaultServiceDialogProvider() {
		return ServiceDescriptorTools.getServiceDialogProvider(DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME);
	}
	
	/**
	 * Returns the default {@link ServiceDescriptorEditorProvider} implementation.
	 * {@link #DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME} defines the implementation class.
	 * 
	 * @return the default implementation of the {@code ServiceDescriptorEditorProvider} interface
	 */
	public static ServiceDescriptorEditorProvider getDefaultServiceDescriptorEditorProvider() {
		return ServiceDescriptorTools.getServiceDescriptorEditorProvider(DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME);
	}
		
	/**
	 * Loads the default services configuration file. It tries to load the file from
	 * the predefined path defined by {@link UserSettings}. If it does not exist, 
	 * it tries to load services from the built-in resource {@link #DEFAULT_SERVICE_CONFIGURATION_PATH}.
	 * 
	 * @return the default descriptor resource
	 */
	public static InputStream getServiceDescriptorConfigurationAsStream() {
		return getServiceDescriptorConfigurationAsStream(new UserSettings());
	}
	
	/**
	 * Loads the default services configuration file. It tries to load the file from
	 * the URL defined in the user's settings, or from the user's
	 * {@link #DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME} dotfile if no URL is set.<br>
	 * If it does not exist, it tries to load services from 
	 * the built-in resource {@link #DEFAULT_SERVICE_CONFIGURATION_PATH}.
	 * 
	 * @param userSettings the user's settings to load configuration files
	 * 
	 * @return the default descriptor resource
	 */
	public static InputStream getServiceDescriptorConfigurationAsStream(UserSettings userSettings) {
		String configPath = userSettings.getServicesConfigURL();
		InputStream configInputStream = null;

		// A non-empty URL in the user settings takes precedence; the dotfile is read only when no
		// URL is set.
		if (configPath!=null && !"".equals(configPath)) {
			URL url;
			try {
				url = new URL(configPath);
				// Any failure, such as a malformed URL or an unreachable host, leaves the stream
				// null, so the built-in resource is used instead.
				configInputStream = url.openStream();
			} catch (Exception e) {}
		}
		else {

			// A missing dotfile is not an error; the stream stays null and the built-in
			// configuration is used.
			File file = DotfileUtil.getDotFile(DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME);
			try {
				configInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			}
		}
		// This is the fallback for both branches above; the result is null only if the built-in
		// resource is also absent from the classpath.
		if (configInputStream==null) {
			configInputStream = ServiceDescriptorTools.class.getResourceAsStream(DEFAULT_SERVICE_CONFIGURATION_PATH);
		}
		// The caller owns the returned stream and must close it.
		return configInputStream;
	}
	
	/**
	 * Instantiates {@link ServiceDescriptorReader} implementations with their zero-arg 
	 * default constructors. The descriptor reader is a factory object which 
	 * reads {@link ServiceDescriptor}s from their serialized representations.
	 * If no public invokable no-argument constructor exists, this should 
	 * return {@code null}. 
	 * 
	 * @return the requested object or {@code null} if class is not accessible or 
	 * does not possess public no-argument constructor.
	 * 
	 * @param descriptorReaderClassName the qualified name of the {@code ServiceDescriptorReader} 
	 * 	implementation class
	 * 
	 * @see {@link ServiceDescriptorReader}
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDescriptorReader getServiceDescriptorReader(String descriptorReaderClassName) {
		ServiceDescriptorReader reader = null;
		try {
			// The unchecked cast does not check the interface; a class of the wrong type fails at
			// the assignment below, and that is swallowed into null.
			Class<ServiceDescriptorReader> sdrClass = (Class<ServiceDescriptorReader>) Class.forName(descriptorReaderClassName);
			// Every failure, including a missing class, no public no-argument constructor or a
			// constructor exception, gives null, so callers must check for null.
			reader = sdrClass.newInstance();
		} catch (Exception e) {}
		return reader;
	}
	
	/**
	 * Instantiates {@link ServiceDescriptorWriter} implementations with their zero-arg 
	 * default constructors. The descriptor writer is a factory object which 
	 * serializes {@link ServiceDescriptor}s to their representations.
	 * If no public invokable no-argument constructor exists, this should 
	 * return {@code null}. 
	 * 
	 * @return the requested object or {@code null} if class is not accessible or 
	 * does not possess public no-argument constructor.
	 * 
	 * @param descriptorWriterClassName the qualified name of the {@code ServiceDescriptorWriter} 
	 * 	implementation class
	 * 
	 * @see {@link ServiceDescriptorWriter}
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDescriptorWriter getServiceDescriptorWriter(String descriptorWriterClassName) {
		ServiceDescriptorWriter writer = null;
		try {
			Class<ServiceDescriptorWriter> sdrClass = (Class<ServiceDescriptorWriter>) Class.forName(descriptorWriterClassName);
			// As with the reader, any failure to load or construct gives null.
			writer = sdrClass.newInstance();
		} catch (Exception e) {}
		return writer;
	}

	/**
	 * Instantiates {@link ServiceDialogProvider} implementations with their zero-arg 
	 * default constructors. The dialog provider is a factory object which 
	 * creates dialogs collecting parameters for {@link ServiceDescriptor}s from their representations.
	 * If no public invokable no-argument constructor exists, this should 
	 * return {@code null}. 
	 * 
	 * @return the requested object or {@code null} if class is not accessible or 
	 * does not possess public no-argument constructor.
	 * 
	 * @param serviceDialogProviderClassName the qualified name of the {@code ServiceDialogProvider} 
	 * 	implementation class
	 * 
	 * @see {@link ServiceDialogProvider}
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDialogProvider getServiceDialogProvider(String serviceDialogProviderClassName) {
		ServiceDialogProvider provider = null;
		try {
			Class<ServiceDialogProvider> sdpClass = (Class<ServiceDialogProvider>) Class.forName(serviceDialogProviderClassName);
			// The default provider class lives in a sketch module; if it is not on the classpath,
			// this returns null.
			provider = sdpClass.newInstance();
		} catch (Exception e) {}
		return provider;
	}
	
	/**
	 * Instantiates {@link ServiceDescriptorEditorProvider} implementations with their zero-arg 
	 * default constructors. The descriptor editor provider is a factory object which 
	 * creates {@link ServiceDescriptorEditor}s from their representations.
	 * If no public invokable no-argument constructor exists, this should 
	 * return {@code null}. 
	 * 
	 * @return the requested object or {@code null} if class is not accessible or 
	 * does not possess public no-argument constructor.
	 * 
	 * @param serviceDescriptorEditorProviderClassName the qualified name of the 
	 * 	{@code ServiceDescriptorEditorProvider} implementation class
	 * 
	 * @see {@link ServiceDescriptorEditorProvider}
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDescriptorEditorProvider getServiceDescriptorEditorProvider(String serviceDescriptorEditorProviderClassName) {
		ServiceDescriptorEditorProvider provider = null;
		try {
			Class<ServiceDescriptorEditorProvider> sdepClass = (Class<ServiceDescriptorEditorProvider>) Class.forName(serviceDescriptorEditorProviderClassName);
			// Any failure to load or construct gives null, with no error reported.
			provider = sdepClass.newInstance();
		} catch (Exception e) {}
		return provider;
	}
}
