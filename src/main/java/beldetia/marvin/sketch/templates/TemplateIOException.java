/*
 * Unchecked wrapper for an IOException raised while reading a template set location; the path goes
 * into the message.
 */
package beldetia.marvin.sketch.templates;

import java.io.IOException;

public class TemplateIOException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	private static final String MESSAGE = "Error reading template set location";
	
	public TemplateIOException(IOException ex, String path) {
		super(MESSAGE + ": " + path,ex);
	}
}
