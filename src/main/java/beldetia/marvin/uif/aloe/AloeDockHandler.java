package beldetia.marvin.uif.aloe;

import beldetia.marvin.uif.module.GUIModule;

import cb.aloe.swing.tools.DockPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Puts the toolbars of a GUI module into a dock pane, and the module's menu bar on a root pane
 * when it handles the menu bar. Listeners hear of every change of the docked toolbars.
 */
public class AloeDockHandler {

    private final DockPane dockPane;
    private final GUIModule module;
    private boolean handleMenuBar;
    private JRootPane rootPane;
    private final EventListenerList listeners = new EventListenerList();

    private final PropertyChangeListener moduleListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Both watched properties redock. Only a guiRegistry change also resets the menu bar,
            // and listeners are told after both updates.
            dockToolBars();
            if ("guiRegistry".equals(evt.getPropertyName())) {
                updateMenuBar();
            }
            fireChanged();
        }
    };

    /**
     * @param owner not used, the owner of the dock pane
     */
    public AloeDockHandler(Object owner, DockPane dockPane, GUIModule module, boolean handleMenuBar) {
        this.dockPane = dockPane;
        this.module = module;
        this.handleMenuBar = handleMenuBar;
        if (module != null) {
            module.addPropertyChangeListener("guiRegistry", moduleListener);
            module.addPropertyChangeListener("toolBars", moduleListener);
            // The listener reacts only to later changes, so the current toolbars are docked now.
            dockToolBars();
        }
    }

    /**
     * Docks the module's toolbars that the pane does not hold yet, and replaces the ones the
     * module made again.
     */
    private void dockToolBars() {
        if (dockPane == null || module == null) {
            return;
        }
        String[] ids = module.getToolBarIDs();
        for (int i = 0; i < ids.length; i++) {
            JToolBar tb = module.getToolBar(ids[i]);
            // Compared by identity, so a toolbar the module made again under the same ID is docked
            // in place of the old one.
            if (tb != null && dockPane.getToolBar(ids[i]) != tb) {
                dockPane.addToolBar(ids[i], tb, module.getToolBarPosition(ids[i]));
            }
        }
        // The pane's children changed, so layout and painting must be redone.
        dockPane.revalidate();
        dockPane.repaint();
    }

    public void setHandleMenuBar(boolean b) {
        // Turning it off leaves an already set menu bar in place.
        handleMenuBar = b;
        updateMenuBar();
    }

    public void setRootPane(JRootPane rootPane) {
        this.rootPane = rootPane;
        updateMenuBar();
    }

    private void updateMenuBar() {
        // All three must be set, so setRootPane and setHandleMenuBar may come in any order.
        if (handleMenuBar && rootPane != null && module != null) {
            rootPane.setJMenuBar(module.getMenuBar());
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void fireChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    public void dispose() {
        // Both registrations must be removed, or the module keeps this handler reachable.
        if (module != null) {
            module.removePropertyChangeListener("guiRegistry", moduleListener);
            module.removePropertyChangeListener("toolBars", moduleListener);
        }
    }
}
