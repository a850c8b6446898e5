/*
 * Lists the isotopes of the selected atom's element as popup actions, rebuilt from scratch for
 * each selection. The list starts with a 'none' choice of value 0, followed by each mass number
 * below 300 that MolAtom.isotopeType rates above 0. Each entry is labelled by addIsotope. If no
 * isotope qualifies, an empty array is returned rather than a lone 'none' entry.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

public class AtomIsotopeListAction extends AbstractDynamicAction implements PopupActionProvider {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(AtomIsotopeListAction.class.getName());

    public AtomIsotopeListAction() {
    }

    public AtomIsotopeListAction(SketchPanel panel) {
        super(panel);
    }


    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] createActions(Object selection) {
        if(selection == null) {
            return new Action[0];
        }
        MolAtom atom = (MolAtom)selection;
        List result = new ArrayList();
        result.add(new IsotopeAction(getPanel(), atom, bundle.getString("noneLabel"), 0));
        int z = atom.getAtno();
        // Scans mass numbers 0 to 299; only those with a positive isotope type become entries.
        for(int i=0; i<300; i++) {
            int isoType = MolAtom.isotopeType(z, i);
            if(isoType > 0) {
                addIsotope(result, atom, i, isoType, false);
                // Hydrogen masses 2 and 3 get a second entry that is labelled with the special
                // symbol from symbolOf(z, isotope).
                if(z == 1 && (i==2 || i==3)) {
                    //IUPAC-preferred isotopic symbols
                    addIsotope(result, atom, i, isoType, true);
                }
            }
        }

        // A size of 1 means only the 'none' entry was added.
        return (result.size() > 1)
                ? (Action[])(Action[])result.toArray(new Action[result.size()])
                : new Action[0];
    }

    /**
     * Builds the label and value for one entry. A normal entry reads symbol, dash, mass, as in
     * C-13. A preferred-symbol entry shows the special symbol alone, unless that symbol equals the
     * plain one, in which case the mass is appended too. A type above 1 adds a trailing ' *'.
     */
    private void addIsotope(List result, MolAtom atom, int isotope, int isoType, boolean specSymPreferred) {
        int z = atom.getAtno();
        String sym = MolAtom.symbolOf(z);
        String specSym = MolAtom.symbolOf(z, isotope);

        StringBuffer buffer = new StringBuffer(specSymPreferred ? specSym : sym);
        if(!specSymPreferred || specSym.equals(sym)) {
            buffer.append('-');
            buffer.append(isotope);
        }

        if(isoType > 1) {
            buffer.append(" *");
        }
        // For mass 2 the value becomes 0x1002, which keeps it distinct from the plain entry's 2.
        if(specSymPreferred) {
            // flag: use the special isotope symbol
            isotope |= 0x1000;
        }
        result.add(new IsotopeAction(getPanel(), atom, buffer.toString(), isotope));
    }


    protected Action[] updateActions(Action[] actions, Object selection) {
        // Entries hold the atom and an element-specific list, so they are rebuilt rather than
        // rebound.
        return createActions(selection);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        return (atom != null) ? createLocalInstance(atom) : null;
    }

}
