/*
 * Binds a radio-button menu item to an Action in the same way as the check-box item.
 * ActionMenuItem.init copies the action's state, and the item listens to the action directly until
 * removeFromAction. Property changes are forwarded to ActionMenuItem.propertyChange only after
 * deserialization has finished. Serialization writes a version byte, the default fields and the
 * action.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements
        PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 5384729187647889557L;

    /**
     * One counter for all instances, raised by each construction and lowered by each
     * removeFromAction.
     */
    private static int numRefsInActions = 0;

    /**
     * Field initializers do not run on deserialization, so the flag is false while the object is
     * being read and becomes true at the end of readObject.
     */
    private transient boolean notInReadObject = true;

    private transient Action action = null;
    /**
     * Optional object from the package-local constructor; null after deserialization.
     */
    private transient Object target;

    public ActionRadioButtonMenuItem(Action a) {
        this(a, null);
    }

    ActionRadioButtonMenuItem(Action a, Object t) {
        super((String) a.getValue(Action.NAME));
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
        numRefsInActions--;
        action.removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        // If this class like ToggleActionMenuItem or ActionRadioButtonMenuItem is deserialized the
        //          propertyChange will be called before readObject finish so null pointer exception occur
        if (notInReadObject) {
            ActionMenuItem.propertyChange(this, ev);
        }
    }

    /**
     *  Writes a version marker, the default fields and the transient Action.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    /**
     *  Restoring serialized state, including Action
     */
    private void readObject(ObjectInputStream ois) throws
            ClassNotFoundException, IOException {
        byte version = ois.readByte();
        // Only version 0, as written by writeObject, is accepted.
        if (version > 0) {
            throw new IOException(
                    "Cannot deserialize menu item with future version (" +
                            version + ")");
        }
        ois.defaultReadObject();
        action = (Action) ois.readObject();
        SwingUtil.initCtrlShortcutForMac(this);
        // From here on, property changes from the restored action are applied to this item.
        notInReadObject = true;
    }

}
