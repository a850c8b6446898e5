/*
 * Binds a check-box menu item to an Action. ActionMenuItem.init copies the action's command,
 * accelerator, mnemonic, icon, enabled and "selected" state, and adds the action as the item's
 * ActionListener. The item then listens to the action directly and passes each property change to
 * ActionMenuItem.propertyChange until removeFromAction detaches it. Serialization writes a version
 * byte, then the default fields, then the transient action.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 *  JCheckBoxMenuItem class with MActionComponent behavior
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem
    implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 7947549730058920376L;

    /**
     * One counter for all instances: each construction adds one and each removeFromAction call
     * subtracts one.
     */
    private static int numRefsInActions = 0;

    private transient Action action = null;
    /**
     * Optional object given by the package-local constructor; being transient, it is null after
     * deserialization.
     */
    private transient Object target;

    public ActionCheckBoxMenuItem(Action a) {
        this(a, null);
    }

    ActionCheckBoxMenuItem(Action a, Object t) {
        super((String)a.getValue(Action.NAME));
        ActionMenuItem.init(this, a);
        a.addPropertyChangeListener(this);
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
        // Calling this twice subtracts twice from the counter.
        numRefsInActions--;
        action.removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        ActionMenuItem.propertyChange(this, ev);
    }

    /**
     *  Writes a version marker, the default fields and the transient Action.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        // readObject accepts only version 0 and rejects any higher value.
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    /**
     *  Restoring serialized state, including Action
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        byte version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize menu item with future version ("+version+")");
        }
        ois.defaultReadObject();
        // The action is restored with its listener list, which holds this item again.
        action = (Action)ois.readObject();
        // Applies the platform shortcut setup again to the restored item.
        SwingUtil.initCtrlShortcutForMac(this);
    }

}
