package beldetia.marvin.util;

/**
 * Helper interface class.
 * 
 * Contains operations for
 * beginning and ending the hourglass on the UI.
 */
public interface HourglassHandler {
	/**
	 * Paired with endHourglass, which should follow each begin.
	 */
	void beginHourglass();
	void endHourglass();
}
