package beldetia.marvin.services;

import java.io.InputStream;
import java.util.List;

/**
 * Interface defining objects capable of loading {@link ServiceDescriptor}s
 * from an {@code InputStream}.
 */
public interface ServiceDescriptorReader {

	/**
	 * Load the service descriptors from the provided stream.
	 * Do not close the {@code InputStream} after reading, it is the
	 * responsibility of the caller. The list of the returned ServiceDescriptors can 
	 * never be {@code null}, should be an empty list if no serivices are found.
	 * 
	 * @param is the stream to read from
	 * @return the loaded service descriptors
	 */
	public List<ServiceDescriptor> readServiceDescriptors(InputStream is);
	
}
