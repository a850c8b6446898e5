package beldetia.marvin.services.config;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceHandler;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class represents the descriptor of a
 * service which can not be edited or interpreted.
 * 
 *
 */
final class UnavailableService extends ServiceDescriptor {
	
	/**
	 * Loaded once when the class initializes; the icon resource must be on the classpath next to
	 * the other Marvin icons.
	 */
	private static final Icon unavailableServiceIcon = new ImageIcon(UnavailableService.class.getResource("/beldetia/icons/marvin/services/unavailable.png"));

	/* (non-Javadoc)
	 * @see beldetia.marvin.services.ServiceDescriptor#getServiceHandler()
	 */
	public ServiceHandler<? extends ServiceDescriptor> getServiceHandler() {
		// No handler exists for this descriptor, so callers must check for null before invoking
		// the service.
		return null;
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.services.ServiceDescriptor#getIcon()
	 */
	public Icon getIcon() {
		return unavailableServiceIcon;
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.services.ServiceDescriptor#getDescription()
	 */
	public String getDescription() {
		return "<html><body>This service can not be used or edited, <br>service files are corrupt or missing.</body></html>";
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.services.ServiceDescriptor#isAvailable()
	 */
	public final boolean isAvailable() {
		// Final so that no subclass can report a broken service as usable.
		return false;
	}
	
	  @Override
      public String getSimpleName() {
          return "Unavailable Service";
      }

}
