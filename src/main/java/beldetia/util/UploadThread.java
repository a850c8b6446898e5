package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * UploadThread creates, executes HttpStreamToFile object and is notified while reading the stream.
 *
 */

public class UploadThread extends Thread {
	private HttpStreamToFile httpSTF;
	private boolean finished = false;
	private boolean success = false;
	/**
	 * This is the announced total length. It is the divisor in getPercent and the target that run
	 * must reach for success.
	 */
	private int StreamLength;
	private Exception error = null;

	/**
	 * Instantiates HttpStreamToFile object with the given parameters.
	 *
	 * @param type file type. (eg: java)
	 * @param length length of files content.
	 * @param is input stream.
	 */
	public void setParams(final String type, final int length, final InputStream is) {
		// A construction failure is only printed. httpSTF keeps its previous value, which is null
		// if no earlier setParams call succeeded.
		try {
            httpSTF = new HttpStreamToFile( type, length, is );
		}
		catch (Exception e) {
			System.err.println(e);
		}
		// The length is stored even when construction failed.
		StreamLength = length;
	}

	/**
	 * Instantiates HttpStreamToFile object with the given parameters.
	 *
	 * @param type file type. (eg: java)
	 * @param length length of files content.
	 * @param is input stream.
	 * @param dir location of the upload file.
	 */
	public void setParams(final String type, final int length, final InputStream is, final String dir) {
		try {
			httpSTF = new HttpStreamToFile(type, length, is, dir);
		}
		catch (Exception e) {
			System.err.println(e);
		}
		StreamLength = length;
	}

	/**
	 * Instantiates HttpStreamToFile object with the given parameters.
	 *
	 * @param type file type. (eg: java)
	 * @param length length of files content.
	 * @param is input stream.
	 * @param dir location of the target file.
	 * @param tmp location of the temporary file.
	 */
	public void setParams(final String type, final int length, final InputStream is, final String dir, final String tmp) {
		try {
			httpSTF = new HttpStreamToFile(type, length, is, dir, tmp);
		}
		catch (Exception e) {
			System.err.println(e);
		}
		StreamLength = length;
	}

	/**
	 * Returns file content.
	 *
	 * @return String, file's content.
	 */
	public String getFileContent() {
		return httpSTF.getFileContent();
	}

	/**
	 * Returns the length of saved data.
	 *
	 * @return int, number of saved bytes.
	 */
	synchronized public int getData() {
		return httpSTF.getSavedData();
	}

	/**
	 * Returns file name.
	 *
	 * @return String, name of the file.
	 */
	public String getFileName() {
		return httpSTF.getFileName();
	}

	/**
	 * Returns uploaded File object.
	 *
	 * @return File, uploaded file.
	 */
	synchronized public File getFile() {
		return httpSTF.getFile();
	}

	/**
	 * Returns file size.
	 *
	 * @return int, size of the file in bytes.
	 */
	public int getFileSize() {
		return httpSTF.getFileSize();
	}

	/**
	 * Returns name of the file on client's filesystem.
	 *
	 * @return String, original name of the file.
	 */
	public String getDefaultFileName() {
		return httpSTF.getOldFileName();
	}

	/**
	 * Returns the names of parameters.
	 *
	 * @return Enumeration, names of parameters.
	 */
	public Enumeration getParameterNames() {
		return httpSTF.getParameterNames();
	}

	/**
	 * Returns the given parameter.
	 *
	 * @return String, value of the parameter.
	 */
	public String getParameter(final String name) {
		return httpSTF.getParameter(name);
	}

	/**
	 * Returns state of the thread.
	 *
	 * @return boolean, if the thread has finished, true. Otherwise false.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Sets finished variable.
	 *
	 * @param f new value for finished.
	 */
	public void setFinished(final boolean f) {
		finished = f;
		httpSTF.setFinished(f);
	}

	/**
	 * Returns the saved part of the stream in percent, rounded up.
	 */
	synchronized public int getPercent() {
		int savedLength = httpSTF.getSavedData();
		// Rounded up, so any partial progress shows at least 1. For example, 1 of 3 bytes gives
		// 33.3, which becomes 34.
		return (int) Math.ceil(((double)savedLength / StreamLength) * 100);
	}

	/**
	 * Calls httpSTF.readAndSaveRequest() which stores the uploaded data either as File or parameter. 
	 */
	@Override
	public void run() {
		try {
			success = false;
			httpSTF.readAndSaveRequest();
			// Success needs the saved byte count to equal the announced length exactly. A short
			// read ends without error but with success still false.
			if( getData() == StreamLength ) {
				success = true;
				error = null;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			error = e;
		}
		finally {
			// Set in finally so that callers polling isFinished stop even when reading fails.
			finished = true;
		}
	}

	/**
	 * 
	 * @return true when finished without error
	 */
	public boolean getSuccess() {
		return success;
	}

	/**
	 * 
	 * @return the encountered error or null
	 */
	public Exception getError() {
		return error;
	}
}
