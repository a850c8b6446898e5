package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Typing on the canvas: letters typed one after the other form an element symbol or the name of
 * an abbreviated group or template. A full element symbol that is the start of no other name is
 * taken at once; Enter takes the typed name, Escape drops it. The key bindings of the panel hand
 * it the typed keys.
 */
public class KeyboardInput extends KeyAdapter {

    private final MolEditor editor;
    private final SketchPanel panel;
    private final StringBuilder typed = new StringBuilder();
    private AbbrevGroupCollection abbrevGroups;
    private Molecule[] myTemplates = new Molecule[0];

    public KeyboardInput(MolEditor editor, SketchPanel panel) {
        this.editor = editor;
        this.panel = panel;
    }

    public void setAbbrevGroups(AbbrevGroupCollection groups) {
        abbrevGroups = groups;
    }

    public void setMyTemplates(Molecule[] mols) {
        // Null becomes an empty array, so the loops need no null check.
        myTemplates = mols != null ? mols : new Molecule[0];
    }

    /**
     * Makes an abbreviated group molecule ready to be put down: its groups are shown contracted.
     */
    public void prepareAbbrevGroup(Molecule m) {
        m.contractSgroups();
    }

    public void clear() {
        typed.setLength(0);
    }

    public String getString() {
        return typed.toString();
    }

    /**
     * The element symbols, group and template names that start with the typed text.
     */
    public String[] getPossibleCompletions() {
        List<String> r = new ArrayList<String>();
        String s = typed.toString();
        // Empty text matches nothing.
        if (s.length() == 0) {
            return new String[0];
        }
        for (String name : allNames()) {
            // Duplicates are dropped, since a name can be an element symbol and a group or
            // template name at once.
            if (name.startsWith(s) && !r.contains(name)) {
                r.add(name);
            }
        }
        return r.toArray(new String[r.size()]);
    }

    private List<String> allNames() {
        List<String> names = new ArrayList<String>();
        // Atomic numbers run from 1 to the element count.
        for (int z = 1; z <= PeriodicSystem.getElementCount(); z++) {
            names.add(PeriodicSystem.getSymbol(z));
        }
        if (abbrevGroups != null) {
            for (int i = 0; i < abbrevGroups.getSize(); i++) {
                names.add(abbrevGroups.getAbbrevName(i));
            }
        }
        for (Molecule m : myTemplates) {
            if (m != null && m.getName() != null && m.getName().length() > 0) {
                names.add(m.getName());
            }
        }
        return names;
    }

    public void keyTyped(KeyEvent ev) {
        char c = ev.getKeyChar();
        // && binds tighter: Escape, or Backspace with at most one character typed, empties the
        // text.
        if (c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_BACK_SPACE && typed.length() <= 1) {
            clear();
        } else if (c == KeyEvent.VK_BACK_SPACE) {
            typed.setLength(typed.length() - 1);
        } else if (c == '\n' || c == '\r') {
            apply(typed.toString());
            clear();
        } else if (Character.isLetterOrDigit(c) && !ev.isControlDown() && !ev.isMetaDown()) {
            typed.append(c);
            String s = typed.toString();
            String[] compl = getPossibleCompletions();
            // A character that leaves no completion discards all the typed text, not only that
            // character.
            if (compl.length == 0) {
                clear();
            } else if (compl.length == 1 && compl[0].equals(s)) {
                apply(s);
                clear();
            }
        } else {
            return;
        }
        panel.getCanvas().repaint();
    }

    /**
     * Takes the name: an abbreviated group, a template or an element.
     */
    private void apply(String s) {
        if (s.length() == 0) {
            return;
        }
        // Lookup order is groups, then templates, then elements; a shared name goes to the first
        // match.
        if (abbrevGroups != null) {
            for (int i = 0; i < abbrevGroups.getSize(); i++) {
                if (abbrevGroups.getAbbrevName(i).equals(s)) {
                    panel.selectAbbrevGroup(s);
                    return;
                }
            }
        }
        for (Molecule m : myTemplates) {
            if (m != null && s.equals(m.getName())) {
                // A clone is placed at the pointer, so the stored template stays unchanged.
                Molecule t = m.cloneMolecule();
                t.moveTo(editor.getPointerPos());
                panel.pressButton(editor.createSM(t), false);
                return;
            }
        }
        int z = PeriodicSystem.getAtomicNumber(s);
        // Only a positive atomic number makes an atom mode; otherwise the name is dropped.
        if (z > 0) {
            panel.setSketchMode(new AtomSM(editor, new MolAtom(z)), false, false, false, true);
        }
    }
}
