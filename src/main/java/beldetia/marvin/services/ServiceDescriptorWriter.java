package beldetia.marvin.services;

import java.io.OutputStream;
import java.util.List;

/**
 * Interface defining objects capable of saving {@link ServiceDescriptor}s
 * to an {@code OutputStream}.
 */
public interface ServiceDescriptorWriter {

	/**
	 * Writes the service descriptors to an output stream. 
	 * Do not close the {@code OutputStream} after writing, it is the
	 * responsibility of the caller. 
	 * 
	 * @param descriptors the service descriptors to export/save
	 * @param os the stream where to write 
	 */
	public void writeServiceDescriptors(List<ServiceDescriptor> descriptors, OutputStream os);
	
}
