/*
 * Cell renderer for lists and combo boxes that greys out items marked disabled by index. Disabled
 * items are never drawn as selected or focused.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List (combo box) renderer that shows some items as disabled (greyed out).
 */
public class ListWithDisabledItemsRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;
    private final boolean[] enabled;

    public ListWithDisabledItemsRenderer(int n) {
        enabled = new boolean[n];
        Arrays.fill(enabled, true);
    }

    public void setEnabled(int i, boolean b) {
        enabled[i] = b;
    }

    public boolean isEnabled(int i) {
        // Indexes outside the array, such as -1 for a combo box's closed display, count as
        // enabled.
        return i < 0 || i >= enabled.length || enabled[i];
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        boolean en = isEnabled(index);
        super.getListCellRendererComponent(list, value, index, isSelected && en, cellHasFocus && en);
        // This calls the component's setEnabled(boolean) to grey the cell, not the index overload
        // above.
        setEnabled(en);
        return this;
    }
}
