/*
 * Base for actions that supply a submenu whose items depend on the selection, rather than doing
 * work when performed. getMenuItems builds the items from getSelection() on the first request. On
 * later requests it passes the cached array to updateActions and stores whatever that returns.
 * createLocalInstance binds one fixed selection in a Delegate instead.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class AbstractDynamicAction extends AbstractSketchAction
        implements
        DynamicMenuProvider {

    private Action[] localActions;

    public AbstractDynamicAction() {
        super();
    }

    public AbstractDynamicAction(SketchPanel panel) {
        super(panel);
    }

    protected abstract Action[] createActions(Object selection);

    protected abstract Action[] updateActions(Action[] actions, Object selection);

    protected abstract Object getSelection();

    /**
     * Left empty because the action only provides menu items.
     */
    public void actionPerformed(ActionEvent e) {}

    public Action[] getMenuItems() {
        if (localActions == null) {
            localActions = createActions(getSelection());
        } else {
            localActions = updateActions(localActions, getSelection());
        }
        return localActions;
    }

    protected Action createLocalInstance(Object selection) {
        return new Delegate(this, selection);
    }

    /**
     * Keeps the selection it was created with; its items are built once from that selection with
     * the parent's createActions and then returned unchanged.
     */
    private static class Delegate extends AbstractAction implements DynamicMenuProvider {

        private AbstractDynamicAction parent;
        private Object selection;
        private Action[] actions;

        public Delegate(AbstractDynamicAction parent, Object selection) {
            this.parent = parent;
            this.selection = selection;
        }

        public void actionPerformed(ActionEvent e) {
        }

        public Action[] getMenuItems() {
            if (actions == null) {
                actions = parent.createActions(selection);
            }
            return actions;
        }
    }
}
