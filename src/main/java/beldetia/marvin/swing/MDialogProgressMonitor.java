/*
 * Adapts Swing's ProgressMonitor to the toolkit's monitor interface, opening a fresh dialog on
 * each initProgressMonitor call. Monitors form a chain by level: getChild hands out one cached
 * child per level until the level count is used up. A cancel anywhere up the chain is seen by
 * every monitor below it.
 */
package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Progress monitor shown in a dialog (a Swing ProgressMonitor) over the parent component. A
 * monitor made for n levels gives a child monitor for the nested task of the next level.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final Component parent;
    private final String title;
    private final int levels;
    private final int level;
    private final MDialogProgressMonitor parentMonitor;
    private ProgressMonitor monitor;
    private MDialogProgressMonitor child;
    private int maximum = 100;
    private int value = 0;
    private int millisToDecideToPopup = 500;
    /**
     * These delays are copied into each new dialog, so changing them affects only later
     * initProgressMonitor calls.
     */
    private int millisToPopup = 2000;

    public MDialogProgressMonitor(Component parent, String title) {
        this(parent, title, 1);
    }

    public MDialogProgressMonitor(Component parent, String title, int levels) {
        this(parent, title, levels, 0, null);
    }

    private MDialogProgressMonitor(Component parent, String title, int levels, int level,
            MDialogProgressMonitor parentMonitor) {
        this.parent = parent;
        this.title = title;
        this.levels = levels;
        this.level = level;
        this.parentMonitor = parentMonitor;
    }

    public void setMillisToDecideToPopup(int ms) { millisToDecideToPopup = ms; }
    public void setMillisToPopup(int ms) { millisToPopup = ms; }

    public synchronized void initProgressMonitor(String note, int minVal, int maxVal) {
        if (monitor != null) {
            // Closes the previous dialog, so calling init again does not leave one open.
            monitor.close();
        }
        maximum = maxVal;
        value = minVal;
        monitor = new ProgressMonitor(parent, title, note, minVal, maxVal);
        monitor.setMillisToDecideToPopup(millisToDecideToPopup);
        monitor.setMillisToPopup(millisToPopup);
    }

    /** Sets the progress; returns false if the user cancelled. Reaching the maximum closes it. */
    public synchronized boolean setProgressValue(int v) {
        value = v;
        if (monitor != null) {
            monitor.setProgress(v);
            if (v >= maximum) {
                // Swing's ProgressMonitor closes itself once progress reaches its maximum.
                // Dropping the reference means later calls no longer touch it, and isCanceled then
                // depends only on the parent monitors.
                monitor = null;
            }
        }
        return !isCanceled();
    }

    public synchronized int getMaximum() { return maximum; }

    public synchronized void setMaximum(int m) {
        maximum = m;
        if (monitor != null) {
            monitor.setMaximum(m);
        }
    }

    public synchronized boolean isCanceled() {
        return (monitor != null && monitor.isCanceled()) || (parentMonitor != null && parentMonitor.isCanceled());
    }

    /** The monitor of the nested task, or null on the last level. */
    public synchronized MProgressMonitor getChild() {
        // With levels set to 2, the level-0 monitor gets a child of level 1, whose own getChild
        // returns null because 2 >= 2.
        if (level + 1 >= levels) {
            return null;
        }
        // The child is created once and reused, so a nested task always reports to the same
        // monitor.
        if (child == null) {
            child = new MDialogProgressMonitor(parent, title, levels, level + 1, this);
        }
        return child;
    }

    public int getLevel() { return level; }

    public synchronized boolean isDialogVisible() {
        // False before any init and once the progress has reached the maximum.
        return monitor != null && value < maximum;
    }

    public MProgressMonitor newInstance() {
        // Returns a fresh top-level monitor with the same parent, title and levels; its delays are
        // back to 500 and 2000.
        return new MDialogProgressMonitor(parent, title, levels);
    }
}
