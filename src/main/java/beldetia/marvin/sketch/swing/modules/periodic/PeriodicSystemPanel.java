package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.PeriodicSystem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The elements in the layout of the periodic table: 18 columns, 7 periods, and the lanthanides
 * and actinides in rows 8 and 9. A chosen element is told to the element listener.
 */
public class PeriodicSystemPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The last element shown. */
    public static final int LAST_ELEMENT = 118;

    /** First atomic numbers of the periods 1 to 7, and one past the last. */
    private static final int[] PERIOD_START = {1, 3, 11, 19, 37, 55, 87, 119};

    /**
     * Told when the user chooses an element.
     */
    public interface ElementListener {
        void elementSelected(int atno);
    }

    /**
     * Indexed by atomic number. Slot 0 and elements past the PeriodicSystem count stay null.
     */
    private final JToggleButton[] buttons = new JToggleButton[LAST_ELEMENT + 1];
    private final ButtonGroup group = new ButtonGroup();
    /**
     * Never added to the panel. Selecting it deselects every element button in the group, so no
     * element shows as chosen.
     */
    private final JToggleButton none = new JToggleButton();

    public PeriodicSystemPanel(final ElementListener listener, ElementColorizerHandler colorizer) {
        super(new GridBagLayout());
        AtomIconFactory icons = new AtomIconFactory();
        int last = Math.min(LAST_ELEMENT, PeriodicSystem.getElementCount());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        for (int z = 1; z <= last; z++) {
            // A final copy of z for the listener.
            final int atno = z;
            JToggleButton b = new JToggleButton(icons.getIcon(z, colorizer));
            b.setSelectedIcon(icons.getSelectedIcon(z, colorizer));
            b.setToolTipText(PeriodicSystem.getName(z));
            b.setName(PeriodicSystem.getSymbol(z));
            b.setMargin(new Insets(0, 0, 0, 0));
            b.setPreferredSize(new Dimension(28, 28));
            b.setFocusable(false);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    listener.elementSelected(atno);
                }
            });
            group.add(b);
            buttons[z] = b;
            c.gridx = getColumn(z) - 1;
            // Lanthanides and actinides go one grid row further down, so grid row 7 holds no
            // button.
            c.gridy = getRow(z) - 1 + (getRow(z) > 7 ? 1 : 0);
            add(b, c);
        }
        group.add(none);
    }

    /**
     * The period of the element, 8 for lanthanides and 9 for actinides.
     */
    public static int getRow(int atno) {
        if (atno >= 57 && atno <= 71) {
            return 8;
        }
        if (atno >= 89 && atno <= 103) {
            return 9;
        }
        // The period is the first p whose next start is above atno: 11 gives 3, 86 gives 6.
        for (int p = 1; p < PERIOD_START.length; p++) {
            if (atno < PERIOD_START[p]) {
                return p;
            }
        }
        return 7;
    }

    /**
     * The column (group) of the element, 1 to 18; lanthanides and actinides get 3 to 17.
     */
    public static int getColumn(int atno) {
        int row = getRow(atno);
        if (row == 8) {
            return atno - 57 + 3;
        }
        if (row == 9) {
            return atno - 89 + 3;
        }
        // i is the position within the period, from 0. Hafnium, 72, is at i = 17 in period 6 and
        // lands in column 17 - 14 + 1 = 4.
        int i = atno - PERIOD_START[row - 1];
        if (row == 1) {
            return atno == 1 ? 1 : 18;
        }
        if (row <= 3) {
            // Periods 2 and 3 skip groups 3 to 12: boron, at i = 2, goes to column 13.
            return i < 2 ? i + 1 : i + 11;
        }
        if (row <= 5) {
            return i + 1;
        }
        // periods 6 and 7: two s elements, the f elements apart, then groups 4 to 18
        return i < 2 ? i + 1 : i - 14 + 1;
    }

    /**
     * Shows the element as chosen, or none for an atomic number outside the table.
     */
    public void setSelectedElement(int atno) {
        // Numbers past the table, or without a button, select none.
        if (atno >= 1 && atno < buttons.length && buttons[atno] != null) {
            buttons[atno].setSelected(true);
        } else {
            none.setSelected(true);
        }
    }

    public int getSelectedElement() {
        for (int z = 1; z < buttons.length; z++) {
            if (buttons[z] != null && buttons[z].isSelected()) {
                return z;
            }
        }
        // 0 when nothing is selected, also after setSelectedElement with an atomic number outside
        // the table.
        return 0;
    }
}
