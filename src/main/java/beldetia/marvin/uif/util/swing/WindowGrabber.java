/*
 * Watches a target window while a popup is open, and calls cancelPopup once the user acts outside
 * the popup or the window changes state. The constructor finds the popup's JRootPane and grabs at
 * once. grabWindow registers window, component, focus and mouse listeners on the target, plus one
 * application-wide AWT listener. If the toolkit refuses that listener with a SecurityException, it
 * instead attaches mouse listeners to each visible descendant and records them. Every trigger goes
 * through handleStateChange, which removes all of these listeners before the popup is cancelled.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

abstract class WindowGrabber extends WindowAdapter implements ComponentListener,
        AWTEventListener, MouseListener, MouseWheelListener, MouseMotionListener {
    private Window target;
    /**
     * The root pane that holds the popup, or null when the popup has no JRootPane ancestor. Mouse
     * events from this pane, or from within it, do not cancel the popup.
     */
    private JRootPane popupWindow;
    /**
     * Components that were given mouse listeners in fallback mode, kept so that
     * removeMouseListeners detaches exactly those.
     */
    private List components;
    /**
     * True while the toolkit-wide listener is registered; ungrabWindow uses it to choose which
     * kind of listener to remove.
     */
    private boolean globalListener;

    public WindowGrabber(Window target, Container popup) {
        this.target = target;
        components = new ArrayList(3);
        popupWindow = (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, popup);
        grabWindow();
    }

    public void grabWindow() {
        // Ungrabbing first stops a repeated grab from registering this object twice. On the first
        // call globalListener is still false, so the fallback branch runs over an empty component
        // list.
        ungrabWindow();
        target.addWindowListener(this);
        target.addComponentListener(this);
        target.addWindowFocusListener(this);
        target.addMouseListener(this);
        try {
            // The mask covers window events and all mouse events across the application, so
            // presses in other windows of the same application also reach eventDispatched.
            Toolkit.getDefaultToolkit().addAWTEventListener(this,
                    AWTEvent.WINDOW_EVENT_MASK |
                            AWTEvent.MOUSE_MOTION_EVENT_MASK |
                            AWTEvent.MOUSE_EVENT_MASK |
                            AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            globalListener = true;
        } catch (SecurityException e) {
            globalListener = false;
            installMouseListeners(target);
        }
    }

    public void ungrabWindow() {
        target.removeWindowListener(this);
        target.removeComponentListener(this);
        target.removeWindowFocusListener(this);
        target.removeMouseListener(this);

        // Removes whichever listener kind grabWindow installed. A SecurityException while removing
        // the global listener is swallowed, and the target's own listeners are already gone by
        // then.
        if (globalListener) {
            try {
                Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            } catch (SecurityException e) {}
        } else {
            removeMouseListeners();
        }
    }

    /**
     * Recursively adds mouse, motion and wheel listeners to the visible descendants of c. It skips
     * the popup's root pane with its whole subtree, and skips invisible components together with
     * their children.
     */
    private void installMouseListeners(Container c) {
        Component ignore = null;
        if (c == popupWindow) {
            return;
        }
        // A root pane's glass pane is left out only while it has no mouse, motion or wheel
        // listeners of its own.
        if (c instanceof JRootPane) {
            ignore = ((JRootPane)c).getGlassPane();
            if (ignore.getMouseListeners().length > 0 ||
                    ignore.getMouseMotionListeners().length > 0 ||
                    ignore.getMouseWheelListeners().length > 0) {
                ignore = null;
            }
        }
        // Holding the tree lock keeps the child count and the child array consistent while the
        // loop walks them.
        synchronized (c.getTreeLock()) {
            int ncomponents = c.getComponentCount();
            Component[] component = c.getComponents();
            for (int i = 0; i < ncomponents; i++) {
                Component comp = component[i];
                if (comp.isVisible()) {
                    if (comp != ignore) {
                        comp.addMouseListener(this);
                        comp.addMouseMotionListener(this);
                        comp.addMouseWheelListener(this);
                        components.add(comp);
                    }
                    if (comp instanceof Container) {
                        Container cont = (Container)comp;
                        installMouseListeners(cont);
                    }
                }
            }
        }
    }

    private void removeMouseListeners() {
        if (components.isEmpty()) {
            return;
        }

        Iterator it = components.iterator();
        while (it.hasNext()) {
            Component component = (Component)it.next();
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
            component.removeMouseWheelListener(this);
        }
        components.clear();
        components = new ArrayList();
    }

    protected abstract void cancelPopup();

    /**
     * Ungrabbing before cancelPopup detaches this object before the subclass closes the popup.
     */
    private void handleStateChange() {
        ungrabWindow();
        cancelPopup();
    }

    public void componentResized(ComponentEvent e) {
        handleStateChange();
    }

    public void componentMoved(ComponentEvent e) {
        handleStateChange();
    }

    public void componentShown(ComponentEvent e) {
        handleStateChange();
    }

    public void componentHidden(ComponentEvent e) {
        handleStateChange();
    }

    public void windowClosing(WindowEvent e) {
        handleStateChange();
    }

	public void windowClosed(WindowEvent e) {
	    handleStateChange();
	}

    /**
     * Iconifying, gaining focus and losing focus are ignored, even though the focus listener is
     * registered. Deactivation, closing, and any move, resize, show or hide of the target all
     * cancel.
     */
    public void windowIconified(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
        handleStateChange();
    }

    public void windowGainedFocus(WindowEvent e) {
    }

    public void windowLostFocus(WindowEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        handleMouseEvent(e);
    }

    private void handleMouseEvent(MouseEvent e) {
        // Only an event whose component is the popup's root pane itself passes; any other source
        // cancels.
        if (e.getComponent() != popupWindow) {
            handleStateChange();
        }
    }

    public void eventDispatched(AWTEvent ev) {
        // Mouse moves, clicks, enters, exits and window events also arrive through the mask, but
        // they match no case and are dropped.
        switch (ev.getID()) {
        case MouseEvent.MOUSE_PRESSED:
        case MouseEvent.MOUSE_RELEASED:
        case MouseEvent.MOUSE_DRAGGED:
        case MouseEvent.MOUSE_WHEEL:
            Component src = (Component)ev.getSource();
            // For example, a press on an item in a submenu whose JPopupMenu was invoked from
            // inside the popup: isInPopup follows the invoker back to popupWindow and returns
            // true.
            if (isInPopup(src)) {
                return;
            }
            handleStateChange();
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        handleMouseEvent(e);
    }

    public void mouseDragged(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Walks up from c's parent, jumping from each JPopupMenu to its invoker, and returns true on
     * reaching popupWindow. c itself is never compared, and a component with no parent gives
     * false.
     */
    private boolean isInPopup(Component c) {
        Component p;
        if (c != null && (p = c.getParent()) != null) {
            while (p != null) {
                if (p == popupWindow) {
                    return true;
                }
                if (p instanceof JPopupMenu) {
                    p = ((JPopupMenu)p).getInvoker();
                } else {
                    p = p.getParent();
                }
            }

            return false;
        } else {
            return false;
        }
    }
}
