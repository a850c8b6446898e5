/*
 * Selection action that also carries a selected state, with its radio and selected flags kept
 * through AbstractExtendedAction's static helpers. On type 0 events, the parent updates enabled
 * first, and then the selected flag is set from enabled and isSelected(getSelection()). Local
 * instances are DelegateAction objects bound to one selection, each with its own enabled, radio
 * and selected values.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public abstract class AbstractSelectionToggleAction extends AbstractSelectionAction {

    public AbstractSelectionToggleAction(boolean radio) {
        setRadio(radio);
    }

    public AbstractSelectionToggleAction(SketchPanel panel, boolean radio) {
        super(panel);
        setRadio(radio);
    }

    public void setRadio(boolean radio) {
        AbstractExtendedAction.setRadio(this, radio);
    }

    public boolean isRadio() {
        return AbstractExtendedAction.isRadio(this);
    }
    
    /**
     * Returns true if this toggle action is in the selected state for the given selection object.
     */
    protected abstract boolean isSelected(Object selection);

    /**
     * Handles sketch selection changes.
     */
    public void stateChanged(SketchChangeEvent e) {
        super.stateChanged(e);
        // Runs after super.stateChanged so that isEnabled() already reflects the new selection; a
        // disabled action is left unselected.
        if (0 == e.getType()) {
            AbstractExtendedAction.setSelected(this, isEnabled() && isSelected(getSelection()));
        }
    }

    protected Action createLocalInstance(Object selection) {
        return new DelegateAction(this, selection);
    }

    protected Action createLocalInstanceIfEnabled(Object selection) {
        return isEnabledFor(selection) ? createLocalInstance(selection) : null;
    }

    private static class DelegateAction extends AbstractStateAction {

        private AbstractSelectionToggleAction delegate;
        private Object selection;

        /**
         * Snapshot of the parent for one selection: name, enabled state, radio flag and selected
         * state are all fixed here, and selected is false whenever that selection disables the
         * action.
         */
        private DelegateAction(AbstractSelectionToggleAction action, Object selection) {
            this.delegate = action;
            this.selection = selection;
            putValue(NAME, action.getValue(NAME));
            setEnabled(delegate.isEnabledFor(selection));
            setRadio(action.isRadio());
            AbstractExtendedAction.setSelected(this, isEnabled() && 
            		delegate.isSelected(selection));
        }

        public void actionPerformed(ActionEvent ignored) {
            delegate.actionPerformed(selection);
        }

    }

}
