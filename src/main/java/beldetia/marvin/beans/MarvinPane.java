/*
 * Base Swing panel for the beans that wrap a single MolPanel: each subclass supplies that panel
 * through getPanel and the image export through saveImage. Nearly all bean properties, listeners
 * and dialogs are forwarded straight to the panel, so they act on it at once. Only the params
 * string, the save-settings flag and the experimental flag are also kept in fields here. exit ties
 * the parts together by saving the panel's user settings when that is enabled and then closing the
 * panel.
 */
package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Common base of the viewer and sketcher beans: wraps one MolPanel and passes the bean
 * properties on to it.
 */
public abstract class MarvinPane extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Off by default, so exit saves no settings until setSaveIniEnabled(true) is called.
     */
    private boolean saveIniEnabled = false;
    /**
     * Holds the last string given to setParams; getParams returns this field rather than asking
     * the panel.
     */
    private String params;
    private boolean experimentalEnabled = false;
    /**
     * Created on the first call of getCommonActions and reused afterwards, so every caller gets
     * the same action objects.
     */
    private CommonActions commonActions;

    /** The actions the beans offer in their File menu. */
    public class CommonActions extends Collaction {
        private final MAction saveImageAction;

        CommonActions() {
            // Being inside a non-static inner class, the anonymous action calls the enclosing
            // pane's saveImage, so the image comes from whichever subclass owns these actions; its
            // label is looked up in MolPanel.GRESOURCES under the saveImage key.
            saveImageAction = new MAction("saveImage", MolPanel.GRESOURCES.getString("saveImage")) {
                private static final long serialVersionUID = 1L;

                protected void doAction(ActionEvent ev) {
                    saveImage();
                }
            };
            // Added to this Collaction as well as kept in the field, so it is reachable both
            // through the collection and through getSaveImageAction.
            add(saveImageAction);
        }

        public MAction getSaveImageAction() {
            return saveImageAction;
        }
    }

    /** Loads the resource bundle of the named class (e.g. the program's class name). */
    public static ResourceBundle getResourceBundle(String name) {
        return MolPanel.getResourceBundle(name);
    }

    /** The panel inside this bean. */
    protected abstract MolPanel getPanel();

    /** Saves the current drawing as an image. */
    protected abstract void saveImage();

    public CommonActions getCommonActions() {
        if (commonActions == null) {
            commonActions = new CommonActions();
        }
        return commonActions;
    }

    public UserSettings getUserSettings() { return getPanel().getUserSettings(); }
    /** Parameters as "name=value" lines (see MolPanel.setParams). */
    public void setParams(String s) { params = s; getPanel().setParams(s); }
    public String getParams() { return params; }
    public boolean isSaveIniEnabled() { return saveIniEnabled; }
    public void setSaveIniEnabled(boolean b) { saveIniEnabled = b; }
    public Color getMolbg() { return getPanel().getMolbg(); }
    public void setMolbg(Color c) { getPanel().setMolbg(c); }
    /**
     * These getters and the two setters below work on the panel's painterCommon directly rather
     * than through a panel setter; the rendering and implicit-H setters follow the change with
     * repaint so the new style is drawn.
     */
    public String getColorScheme() { return getPanel().painterCommon.getColorScheme(); }
    public void setColorScheme(String s) { getPanel().setColorScheme(s); }
    public String getRendering() { return getPanel().painterCommon.getRendering(); }
    public void setRendering(String s) { getPanel().painterCommon.setRendering(s); repaint(); }
    public String getImplicitH() { return getPanel().painterCommon.getImplicitH(); }
    public void setImplicitH(String s) { getPanel().painterCommon.setImplicitH(s); repaint(); }
    public boolean getPopupMenusEnabled() { return getPanel().arePopupMenusEnabled(); }
    public void setPopupMenusEnabled(boolean b) { getPanel().setPopupMenusEnabled(b); }
    public void setAtomSetColor(int set, Color c) { getPanel().setAtomSetColor(set, c); }
    public void setDebug(int d) { getPanel().setDebug(d); }
    public boolean isExperimentalEnabled() { return experimentalEnabled; }
    public void setExperimentalEnabled(boolean b) { experimentalEnabled = b; }
    public File getFile() { return getPanel().getFile(); }
    public void setFile(File f) { getPanel().setFile(f); }

    /**
     * Listeners are registered on the panel, not on this pane, so they receive the events the
     * panel fires, such as the viewer's "file" command.
     */
    public void addActionListener(ActionListener l) { getPanel().addActionListener(l); }
    public void removeActionListener(ActionListener l) { getPanel().removeActionListener(l); }

    public void beginHourglass() { getPanel().beginHourglass(); }
    public void endHourglass() { getPanel().endHourglass(); }

    public void showErrorDialog(String msg, Throwable ex) { getPanel().showErrorDialog(msg, ex); }

    /** Saves the user settings if that is enabled, and closes the windows of the panel. */
    public void exit() {
        // A failed save is only printed to standard error; the panel is still closed below.
        if (saveIniEnabled) {
            try {
                getUserSettings().save("Marvin settings");
            } catch (java.io.IOException ex) {
                System.err.println("Cannot save settings: " + ex.getMessage());
            }
        }
        getPanel().exit();
    }

    /**
     * Answered by the panel alone; this pane keeps no exit state of its own.
     */
    public boolean isExitCanceled() { return getPanel().isExitCanceled(); }
}
