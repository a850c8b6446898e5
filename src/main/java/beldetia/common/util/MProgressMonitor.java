package beldetia.common.util;

/**
 * A general progress monitor interface
 */
public interface MProgressMonitor
{
    /**
     * Initializes progress monitoring
     *
     * @param note message to be displayed to users
     * @param minVal minimum value, in general: 0
     * @param maxVal maximum value representing 100%
     */
    public void initProgressMonitor(String note, int minVal, int maxVal);

    /**
     * Sets current progress value.
     *
     * @param value must be between min. and max. values given earlier in initProgressMonitor
     *
     * @return <code>true</code> if monitoring operation continues
     */
    public boolean setProgressValue(int value);

    /**
     * @return maximum value of the progress dialog
     */
    public int getMaximum();

    /**
     * @param maximum value of the progress dialog
     */
    public void setMaximum(int maximum);

    /**
     * @return true if monitoring operation should be canceled, for instance
     * when it is already canceled by the user through the progress frame
     */
    public boolean isCanceled();

    /**
     * Creates a new monitor that can be used for monitoring the progress of a
     * sub-operation of the current one.
     *
     * @return the new monitor instance (never null)
     */
    public MProgressMonitor getChild();

    /**
     * Returns the level of the monitor in the implied hierarchy.
     *
     * @return level of the monitor; root monitor has level 0
     * @see #getChild()
     */
    public int getLevel();

    /**
     * @return true if the progress dialog is shown
     */
    public boolean isDialogVisible();

    /**
     * Creates a new instance of the progress monitor. It is guaranteed that
     * the top level progress monitor is the real one so the child instances
     * are using the service of the top-level.
     *
     * @return a new instance of the progress monitor (never null)
     */
    public MProgressMonitor newInstance();
}
