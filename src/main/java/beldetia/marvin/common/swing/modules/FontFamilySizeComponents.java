package beldetia.marvin.common.swing.modules;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A font family combo box and a font size combo box. Listeners get the commands "fontFamily",
 * "fontSize" and "fontFamilySizePopupClosed" with this object as the source.
 */
public class FontFamilySizeComponents {
    private static final String[] SIZES = {"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48"};

    private final JComboBox<String> familyBox;
    private final JComboBox<String> sizeBox;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * While true, fire drops events, so selections made in code never reach the listeners.
     */
    private boolean updating = false;

    /**
     * @param rc tooltips ("fontFamilyTip", "fontSizeTip"), or null
     * @param family initially selected family, or null
     * @param families the families offered, or null for all of the system
     * @param size initially selected size, 0 for none
     */
    public FontFamilySizeComponents(ResourceBundle rc, String family, String[] families, double size) {
        if (families == null) {
            families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        familyBox = new JComboBox<String>(families);
        sizeBox = new JComboBox<String>(SIZES);
        // Editable so that a size missing from SIZES can be typed; getSelectedSize parses the
        // text.
        sizeBox.setEditable(true);
        if (rc != null) {
            familyBox.setToolTipText(rc.getString("fontFamilyTip"));
            sizeBox.setToolTipText(rc.getString("fontSizeTip"));
        }
        // The initial selection is made before the box listeners exist, so nothing fires for it.
        setSelectedFontFamily(family);
        setSelectedSize(size);
        familyBox.addActionListener(e -> fire("fontFamily"));
        sizeBox.addActionListener(e -> fire("fontSize"));
        PopupMenuListener pl = new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
            // Fires whenever either popup closes, whether or not an item was chosen.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { fire("fontFamilySizePopupClosed"); }
            public void popupMenuCanceled(PopupMenuEvent e) { }
        };
        familyBox.addPopupMenuListener(pl);
        sizeBox.addPopupMenuListener(pl);
    }

    private void fire(String cmd) {
        if (updating) {
            return;
        }
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(ev);
        }
    }

    public void addActionListener(ActionListener l) { listeners.add(ActionListener.class, l); }
    public void removeActionListener(ActionListener l) { listeners.remove(ActionListener.class, l); }

    public JComponent[] getJComponents() {
        return new JComponent[] {familyBox, sizeBox};
    }

    public String getSelectedFontFamily() {
        return (String) familyBox.getSelectedItem();
    }

    /** Selects the family without telling the listeners; null clears the selection. */
    public void setSelectedFontFamily(String family) {
        updating = true;
        try {
            familyBox.setSelectedItem(family);
        } finally {
            // The reset is in finally; if it were skipped, all later events would be dropped.
            updating = false;
        }
    }

    /** The selected size, or 0 if none or not a number. */
    public double getSelectedSize() {
        Object o = sizeBox.getSelectedItem();
        try {
            // For example, " 10.5 " gives 10.5, while "abc" gives 0, the same as no selection.
            return o != null ? Double.parseDouble(o.toString().trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Selects the size without telling the listeners; 0 clears the selection. */
    public void setSelectedSize(double size) {
        updating = true;
        try {
            if (size <= 0) {
                sizeBox.setSelectedItem(null);
            } else {
                // Whole sizes are written without a fraction to match the SIZES entries: 12.0
                // selects "12", and 10.5 becomes "10.5".
                sizeBox.setSelectedItem(size == Math.rint(size) ? String.valueOf((int) size) : String.valueOf(size));
            }
        } finally {
            updating = false;
        }
    }
}
