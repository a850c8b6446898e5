/*
 * Plain menu item bound to an Action, and also home of the static init and propertyChange helpers
 * that the check-box and radio-button items share. This item does not register itself with the
 * action; it registers an ActionPropertyChangeListener that reaches the item through a weak
 * reference, so the action does not keep the item alive. After the item is collected, its listener
 * unregisters on the next event, or when another listener is created and drains the shared
 * reference queue. Serialization writes a version byte, the default fields and the action.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionMenuItem extends JMenuItem implements MActionComponent {

    private static final long serialVersionUID = 2939865755214258229L;

    private static int numRefsInActions = 0;

    /**
     * Deserialization runs no field initializer for this class, so the flag stays false until
     * readObject sets it true at its end.
     */
    private transient boolean notInReadObject = true;

    private transient Action action = null;
    private transient Object target;
    /**
     * Not transient, so the listener and the item it points to are serialized together.
     */
    private PropertyChangeListener listener;

    public ActionMenuItem(Action a) {
        this(a, null);
    }

    /*
     * The target object can be queried later with getCurrentTarget().
     */
    ActionMenuItem(Action a, Object t) {
        super((String)a.getValue(Action.NAME));
        init(this, a);
        listener = new ActionPropertyChangeListener(this, a);
        a.addPropertyChangeListener(listener);
        numRefsInActions++;
        action = a;
        target = t;
    }
    
    /**
     *  Returns the target object.
     */
    @Override
    public Object getCurrentTarget() {
        return target;
    }
    
    @Override
    public void removeFromAction() {
        numRefsInActions--;
        action.removePropertyChangeListener(listener);
    }

    public void propertyChange(PropertyChangeEvent ev) {
        // If this class like ToggleActionMenuItem or ActionRadioButtonMenuItem is deserialized the
        //          propertyChange will be called before readObject finish so null pointer exception occur
        if (notInReadObject) {
            propertyChange(this, ev);
        }
    }

    /**
     * Copies the action's values into the item and adds the action as its ActionListener. Missing
     * accelerator, mnemonic or icon values leave the item's own values; "selected" counts only
     * when it is Boolean true. A value of the wrong type throws ClassCastException.
     */
    static void init(JMenuItem b, Action action) {
        b.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        KeyStroke accel = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        if (accel != null) {
            b.setAccelerator(accel);
            SwingUtil.initCtrlShortcutForMac(b);
        }
        Integer mnemo = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if (mnemo != null) {
            b.setMnemonic(mnemo.intValue());
        }
        Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
        if (icon != null) {
            b.setIcon(icon);
        }
        b.setEnabled(action.isEnabled());
        Object o = action.getValue("selected");
        b.setSelected(o != null && o instanceof Boolean && ((Boolean)o).booleanValue());
        b.addActionListener(action);
    }

    /**
     * Handles only name, "selected", "enabled" and mnemonic changes; other keys, such as icon or
     * accelerator, are ignored. A non-Boolean value for "selected" or "enabled" is taken as false.
     */
    static void propertyChange(JMenuItem b, PropertyChangeEvent ev) {
        String key = ev.getPropertyName();
        Object o = ev.getNewValue();
        if (key.equals(Action.NAME)) {
            try {
                b.setText((String)o);
            }
            catch(NullPointerException ex) {
                handleNullPointerException(b, "setText('" + (String)o + "')");
            }
        } else if(key.equals("selected")) {
            boolean s = (o instanceof Boolean && ((Boolean)o).booleanValue());
            b.setSelected(s);
        } else if(key.equals("enabled")) {
            boolean s = (o instanceof Boolean && ((Boolean)o).booleanValue());
            b.setEnabled(s);
        } else if(key.equals(Action.MNEMONIC_KEY)) {
            try {
                b.setMnemonic(((Integer)o).intValue());
            }
            catch (NullPointerException ex) {
                // The new value may be null, so it is not unboxed again here.
                String c = (o == null) ? "null" : String.valueOf((char)((Integer)o).intValue());
                handleNullPointerException(b, "setMnemonic('" + c + "')");
            }
        }
    }

    private static void handleNullPointerException(Object b, String where) {
        String clname = b.getClass().getName();
        int k = clname.lastIndexOf('.');
        if (k >= 0) {
            clname = clname.substring(k+1);
        }
        System.err.println("ActionMenuItem.propertyChange: "+
                           "NullPointerException catched at "+
                           clname+"@"+Integer.toString(b.hashCode(), 16)+"."+where);
    }

    /**
     *  Writes a version marker, the default fields and the transient Action.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        /* version marker for future compatibility */
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    /**
     *  Restoring serialized state, including Action
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        /* version marker for future compatibility */
        byte version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize menu item with future version ("+version+")");
        }
        ois.defaultReadObject();
        action = (Action)ois.readObject();
        SwingUtil.initCtrlShortcutForMac(this);
        // Set last, so property changes that arrive while the fields are being read are skipped.
        notInReadObject = true;
    }

    /**
     *  Forwards action property changes to a weakly referenced menu item.
     */
    private static class ActionPropertyChangeListener
            implements PropertyChangeListener, Serializable {

        /**
         * Shared by all listeners and created on first use; collected menu items put their
         * references here.
         */
        private static ReferenceQueue queue;

        private transient OwnedWeakReference target;
        private Action action;

        private static ReferenceQueue getQueue() {
            synchronized(ActionPropertyChangeListener.class) {
                if (queue == null) {
                    queue = new ReferenceQueue();
                }
            }
            return queue;
        }

        public ActionPropertyChangeListener(JMenuItem c, Action a) {
            setTarget(c);
            action = a;
        }

        @Override
        public final void propertyChange(PropertyChangeEvent e) {
            JMenuItem target = getTarget();
            if (target == null) {
                getAction().removePropertyChangeListener(this);
            }
            else {
                actionPropertyChanged(target, getAction(), e);
            }
        }

        protected void actionPropertyChanged(JMenuItem target, Action action, PropertyChangeEvent e) {
            ActionMenuItem.propertyChange(target, e);
        }

        /**
         * First drains the queue, removing every listener whose item was collected, then makes a
         * weak reference to the new item on the same queue.
         */
        private void setTarget(JMenuItem c) {
            /* cleans queue */
            ReferenceQueue queue = getQueue();
            OwnedWeakReference r;
            while ((r = (OwnedWeakReference)queue.poll()) != null) {
                ActionPropertyChangeListener oldPCL = r.getOwner();
                Action oldAction = oldPCL.getAction();
                if (oldAction != null) {
                    oldAction.removePropertyChangeListener(oldPCL);
                }
            }

            /* makes new weakref */
            target = new OwnedWeakReference(c, queue, this);
        }

        public JMenuItem getTarget() {
            if (target == null) { // possible during deserialization
                return null;
            }
            return (JMenuItem)target.get();
        }

        public Action getAction() {
            return action;
        }

        /**
         * Writes a strong reference to the item in place of the transient weak reference;
         * readObject turns it back into a weak one.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            s.writeObject(getTarget());
        }

        private void readObject(ObjectInputStream s)
                throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            JMenuItem target = (JMenuItem)s.readObject();
            // If the item was already gone when written, target stays null, and the first property
            // change removes this listener.
            if (target != null) {
                setTarget(target);
            }
        }

    }

    /**
     *  Weak reference that knows the listener owning it.
     */
    private static class OwnedWeakReference extends WeakReference {

        /**
         * Lets queue draining in setTarget find the listener to remove from its action.
         */
        private ActionPropertyChangeListener owner;

        OwnedWeakReference(Object target,
                ReferenceQueue queue, ActionPropertyChangeListener owner) {
            super(target, queue);
            this.owner = owner;
        }

        public ActionPropertyChangeListener getOwner() {
            return owner;
        }

    }

}
