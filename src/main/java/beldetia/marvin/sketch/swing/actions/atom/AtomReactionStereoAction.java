/*
 * Toggle action for one reaction-stereo value of the selected atom, offered as an enumerated
 * action over 0, 1 and 2. The value given to setValue drives both the selected state and what
 * actionPerformed writes through the canvas.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public final class AtomReactionStereoAction
    extends AbstractSelectionToggleAction
    implements PopupActionProvider,
               EnumeratedAction<Integer> {


    /**
     * Value set by setValue; it is 0 until then.
     */
    private int value;


    public AtomReactionStereoAction() {
        super(true);
    }

    public void setValue(Integer value) {
        this.value = value.intValue();
    }

    public Integer[] getValues() {
        return new Integer[] {
            0,
            1,
            2
        };
    }

    protected boolean isSelected(Object object) {
        MolAtom atom = (MolAtom)object;
        // The null test is repeated inside isEnabledFor; either one stops getReactionStereo from
        // being read on null.
        return atom!=null &&
               isEnabledFor(object) &&
               atom.getReactionStereo()==value;
    }


    protected void actionPerformed(Object selection) {
        MolAtom atom = (MolAtom)selection;
        getPanel().getCanvas().setReactionStereo(atom, value);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(Object object) {
        MolAtom atom = (MolAtom)object;
        return atom!=null && isNormalAtom(atom);
    }

    public Action createLocalInstance(Context context) {
        // The atom is looked up once for the null test and again as the argument.
        return (lookupAtom(context)!=null) ? createLocalInstanceIfEnabled(lookupAtom(context)) : null;
    }
}
