package beldetia.marvin.services.local;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceHandler;

/**
 * A service that needs no host: the public method (property {@code method}) of a Java class on
 * the class path (property {@code class}), called with the service's arguments. A static method
 * takes all of them; an instance method is called on the first argument when that is of the class,
 * otherwise on a new instance (no-argument constructor) with all of them.
 */
public class LocalServiceDescriptor extends ServiceDescriptor {

    /** The name of the property holding the qualified name of the class. */
    public static final String CLASS = "class";

    /**
     * One handler for all descriptors; LocalServiceHandler keeps no state, so it can be shared.
     */
    private static final LocalServiceHandler HANDLER = new LocalServiceHandler();

    public LocalServiceDescriptor() {
        // written as an attribute by the XML writer, which needs a value
        setURL("");
    }

    public String getClassName() {
        return getProperty(CLASS);
    }

    /**
     * Stored as the "class" property, which getClassName reads back for the handler.
     */
    public void setClassName(String className) {
        setProperty(CLASS, className);
    }

    @Override
    public String getSimpleName() {
        // The same type name for every instance, whatever class and method it names.
        return "Local Service";
    }

    @Override
    public ServiceHandler<LocalServiceDescriptor> getServiceHandler() {
        return HANDLER;
    }
}
