/*
 * Radio action for one navigation mode, driven by changes to the panel's "navmode" property.
 * getValues lists three entries of DispOptConsts.MM_MODES, at indices 0, 3 and 1 in that order.
 * setValue fixes the mode string an instance stands for and marks the action as a radio item. On
 * each property change, the action is enabled when a panel is attached and selected only when its
 * value equals the panel's current navmode. Invoking it applies that navmode.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Switches between navigation modes.
 */
@SuppressWarnings("serial")
public final class SketchNavModeAction 
    extends AbstractPropertyAction
    implements PopupActionProvider, EnumeratedAction<String> {

    private static final String NAVMODE = "navmode";
    
    private String value;

    /**
     * Creates a new instance.
     */
    public SketchNavModeAction() {
        super(NAVMODE);
    }

    public String[] getValues() {
        return new String[] {
            DispOptConsts.MM_MODES[0],
            DispOptConsts.MM_MODES[3],
            DispOptConsts.MM_MODES[1]
        };
    }

    public void setValue(String value) {
        this.value = value;
        AbstractExtendedAction.setRadio(this, true);
    }

    protected void propertyChanged() {
        setEnabled(getPanel() != null);
        AbstractExtendedAction.setSelected(this, 
            isEnabled() && value.equals(getPanel().getNavmode()));
    }

    public void actionPerformed(ActionEvent ev) {
        getPanel().setNavmode(value);
    }

    public Action createLocalInstance(Context ctx) {
        MSelectionDocument doc = lookupSelectionDocument(ctx);
        // A missing selection document omits the entry; the entry is offered only when the
        // selection is empty.
        return doc != null && doc.isEmpty() ? this : null;
    }
}
