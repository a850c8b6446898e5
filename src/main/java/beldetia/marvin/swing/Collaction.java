/*
 * Holds the MActions and ToggleButtonActionGroups that subclasses add, and applies accelerator
 * setup, listener registration and listener removal to every one of them in the order they were
 * added. Only groups take part in cleanupActionGroups. The raw lists keep duplicates, so an action
 * added twice gets each call twice.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class Collaction {
    private ArrayList actionList = new ArrayList();
    private ArrayList groupList = new ArrayList();

    protected void add(MAction a) {
        actionList.add(a);
    }


    protected void add(ToggleButtonActionGroup a) {
        groupList.add(a);
    }


    /**
     * Only the actions are visited; toggle groups get no accelerator setup here.
     */
    public void initAccelerators(JComponent c) {
        for (int i = 0; i < actionList.size(); i++) {
            MAction a = (MAction) actionList.get(i);
            a.initAccelerators(c);
        }
    }


    /**
     * The same listener is added to every action and then to every group.
     */
    public void addActionListener(ActionListener l) {
        for (int i = 0; i < actionList.size(); i++) {
            MAction a = (MAction) actionList.get(i);
            a.addActionListener(l);
        }
        for (int i = 0; i < groupList.size(); i++) {
            ToggleButtonActionGroup a =
                    (ToggleButtonActionGroup) groupList.get(i);
            a.addActionListener(l);
        }
    }


    public void removeActionListener(ActionListener l) {
        for (int i = 0; i < actionList.size(); i++) {
            MAction a = (MAction) actionList.get(i);
            a.removeActionListener(l);
        }
        for (int i = 0; i < groupList.size(); i++) {
            ToggleButtonActionGroup a =
                    (ToggleButtonActionGroup) groupList.get(i);
            a.removeActionListener(l);
        }
    }


    public void cleanupActionGroups() {
        for (int i = 0; i < groupList.size(); i++) {
            ToggleButtonActionGroup a =
                    (ToggleButtonActionGroup) groupList.get(i);
            a.cleanup();
        }
    }
}
