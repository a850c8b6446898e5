package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Mouse navigation modes (translate, zoom, rotate ...): what dragging on the canvas does.
 */
public class NavmodeActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private static final String[] DEFAULT_LABELS = {"Translate", "Zoom", "Rotate in 2D", "Rotate in 3D", "Zoom and Rotate"};

    private final MolPanel molPanel;

    /**
     * @param nonelabel label of the first offered mode (the one without navigation), or null
     * @param map indexes of the offered modes in MM_MODES, in menu order
     */
    public NavmodeActions(ResourceBundle rc, MolPanel p, String nonelabel, int[] map) {
        super("navmode", values(map), labels(rc, nonelabel, map));
        molPanel = p;
        addActionListener(this);
    }

    private static Object[] values(int[] map) {
        Object[] v = new Object[map.length];
        for (int i = 0; i < map.length; i++) {
            v[i] = MM_MODES[map[i]];
        }
        return v;
    }

    private static String[] labels(ResourceBundle rc, String nonelabel, int[] map) {
        String[] all = Labels.getArray(rc, "navmodeLabels", DEFAULT_LABELS);
        String[] l = new String[map.length];
        for (int i = 0; i < map.length; i++) {
            // Labels are looked up by mode index, not by menu position. A mode past the end of the
            // label array shows its MM_MODES name. For example, map {0, 2} with the defaults gives
            // "Translate" and "Rotate in 2D".
            l[i] = map[i] < all.length ? all[map[i]] : MM_MODES[map[i]];
        }
        if (nonelabel != null && l.length > 0) {
            // Replaces only the first entry, whatever mode map[0] names.
            l[0] = nonelabel;
        }
        return l;
    }

    public void actionPerformed(ActionEvent ev) {
        // The group's values are MM_MODES entries, built in values(), so the cast holds.
        molPanel.setNavmode((String) getValue());
    }
}
