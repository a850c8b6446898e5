/*
 * Toggles the visibility of the panel's current menu bar and keeps its own selected state matching
 * it. init registers a MenuBarChandler with the panel. Each menu bar change moves the shared
 * VisibilityHandler from the old bar to the new one, then refreshes the state. That handler
 * refreshes the state again whenever the bar is shown or hidden. Both the panel constructor and
 * setSketchPanel run init, which needs the panel to be attached first.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JMenuBar;

@SuppressWarnings("serial")
public class ToggleMenuBarAction extends AbstractSketchAction {

    private JMenuBar menubar;
    private ComponentListener visibilityHandler;

    public ToggleMenuBarAction() {
        AbstractExtendedAction.setRadio(this, false);
    }

    public ToggleMenuBarAction(SketchPanel panel) {
        super(panel);
        AbstractExtendedAction.setRadio(this, false);
        init();
    }

    private void init() {
        visibilityHandler = new VisibilityHandler();
        getPanel().addMenuBarChangeListener(new MenuBarChandler());
        handleMenuBarChange();
    }

    /**
     * Detaching from the previous bar first keeps a replaced menu bar from still driving this
     * action's state.
     */
    private void handleMenuBarChange() {
        if (menubar != null) {
            menubar.removeComponentListener(visibilityHandler);
        }
        menubar = getPanel().getCurrentMenuBar();
        if (menubar != null) {
            menubar.addComponentListener(visibilityHandler);
        }
        update();
    }

    private void update() {
        // Enabled only while the panel currently has a menu bar. Selected only while the tracked
        // bar is visible, so a missing bar gives disabled and unselected.
        setEnabled(getPanel() != null 
            && getPanel().getCurrentMenuBar() != null);
        AbstractExtendedAction.setSelected(this, 
            menubar != null && menubar.isVisible());
    }

    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        init();
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().getCurrentMenuBar().setVisible(!menubar.isVisible());
        // Refreshing right after the toggle makes the selected state show the change without
        // waiting for the component event to arrive.
        update();
    }

    private class MenuBarChandler extends MenuBarChangeListener {

        @Override
        public void menuBarChanged(JMenuBar mb) {
            handleMenuBarChange();
        }
    }

    private class VisibilityHandler extends ComponentAdapter {

        @Override
        public void componentHidden(ComponentEvent e) {
            update();
        }

        @Override
        public void componentShown(ComponentEvent e) {
            update();
        }
    }
}
