package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceArgument;

import java.awt.Component;
import java.util.List;

/**
 * UI component to edit {@link ServiceArgument} instances.
 * 
 *
 */
public interface ServiceArgumentEditor {
    
    /**
     * Returns the Swing component to place in a layout.
     */
    public Component getEditor();

    /**
     * Apply input arguments.
     */
    public void setServiceArguments(List<ServiceArgument<?>> argumentList);

    public List<ServiceArgument<?>> getServiceArguments();
    
    /**
     * True when the current arguments can be passed on.
     */
    public boolean hasValidArguments();
}
