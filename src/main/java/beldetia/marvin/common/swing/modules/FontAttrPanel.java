package beldetia.marvin.common.swing.modules;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel to choose a font family and size (see FontFamilySizeComponents).
 */
public class FontAttrPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final FontFamilySizeComponents comps;

    /**
     * @param rc tooltips, or null
     * @param gap gap between the components
     * @param family initial family
     * @param style initial style (unused by this panel, which has no style buttons)
     * @param size initial size
     * @param color text colour of the components, or null
     * @param minWidth minimum width of the panel, 0 for none
     * @param minHeight minimum height of the panel, 0 for none
     * @param l listener of the font commands, or null
     */
    public FontAttrPanel(ResourceBundle rc, int gap, String family, int style, double size, Color color,
            int minWidth, int minHeight, ActionListener l) {
        super(new FlowLayout(FlowLayout.LEFT, gap, 0));
        // The style is not passed on. A null family list offers all system families.
        comps = new FontFamilySizeComponents(rc, family, null, size);
        for (JComponent c : comps.getJComponents()) {
            if (color != null) {
                c.setForeground(color);
            }
            add(c);
        }
        // The listener receives the commands of FontFamilySizeComponents, and their source is that
        // object, not this panel.
        if (l != null) {
            comps.addActionListener(l);
        }
        // Set when either bound is positive; the other one then stays 0.
        if (minWidth > 0 || minHeight > 0) {
            setMinimumSize(new java.awt.Dimension(minWidth, minHeight));
        }
    }

    public String getSelectedFontFamily() { return comps.getSelectedFontFamily(); }
    public void setSelectedFontFamily(String f) { comps.setSelectedFontFamily(f); }
    public double getSelectedSize() { return comps.getSelectedSize(); }
    public void setSelectedSize(double s) { comps.setSelectedSize(s); }
}
