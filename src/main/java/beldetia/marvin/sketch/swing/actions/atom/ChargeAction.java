/*
 * Radio-style state action that sets one charge on an atom through the canvas. The list action
 * creates each instance with a fixed charge and later calls setAtom, which refreshes the enabled
 * and selected state. The value Integer.MAX_VALUE turns the instance into a prompt for a charge
 * typed in by the user.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ChargeAction extends AbstractStateAction {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(ChargeAction.class.getName());


    private SketchPanel panel;
    /**
     * Null until setAtom is called; update tests it for null before reading its charge.
     */
    private MolAtom atom;
    private int charge;


    ChargeAction(SketchPanel panel, int charge) {
        super(createName(charge));
        this.panel = panel;
        this.charge = charge;
        setRadio(true);
        // At this point atom is still null, which sets the initial enabled and selected state.
        update();
    }

    /**
     * Positive charges get an explicit plus, giving labels +2, +1, 0, -1, -2; negative values
     * already carry their sign. The custom entry takes its label from the bundle and falls back to
     * 'Custom...' if the key is missing.
     */
    private static String createName(int charge) {
        if (charge == Integer.MAX_VALUE) {
            try {
                return bundle.getString("custom.label");
            } catch (MissingResourceException e) {
                return "Custom...";
            }
        }

        String prefix = (charge > 0) ? "+" : "";
        return prefix + Integer.toString(charge);
    }

    public void actionPerformed(ActionEvent e) {
        int value = charge;
        if (charge == Integer.MAX_VALUE) {
            Integer input = MenuUtil.showIntegerInputDialog(panel,
                    bundle.getString("message"),
                    bundle.getString("title"));
            // A cancelled dialog returns null and leaves the atom unchanged.
            if (input == null) {
                return;
            }
            // The entered value is applied in place of the MAX_VALUE marker, so the action
            // prompts again each time it is chosen.
            value = input.intValue();
        }
        panel.getCanvas().setCharge(atom, value);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // Selected only when enabled, bound to an atom, and the atom's charge equals this entry's.
        // The custom entry is selected only if the charge equals Integer.MAX_VALUE.
        setSelected(isEnabled() && atom!=null && atom.getCharge() == charge);
    }
}
