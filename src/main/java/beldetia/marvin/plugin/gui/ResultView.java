/*
 * Builds a plugin result panel from parts stored by the setters, which show nothing on their own
 * until build() runs. build() puts a molecule viewer or a text area on top and a chart and/or text
 * area below, nested in vertical split panes. It also adds a "View" menu bar when menu items were
 * given, and it can be called again because it clears the panel first. Menu item 0 shows the top
 * text, or the bottom text if there is none, in a modal dialog, and an item labelled "Open Viewer"
 * opens topMol in its own window.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Result panel of a plugin: an optional molecule or table on top, a chart and a table below.
 * Menu item 0 shows the top table in a dialog, "Open Viewer" opens the molecule in a window.
 * Parts are set first, then build() lays them out.
 */
public class ResultView extends JPanel {

    private final String title;
    private final MolPanel molPanel;
    private String topText;
    private String bottomText;
    /**
     * Index 0 always opens the text dialog whatever its label; any other item acts only when its
     * label is exactly "Open Viewer".
     */
    private String[] menu;
    /**
     * Its component is asked for through modfunc with "getChartComponent"; a result that is not a
     * Component is dropped, as if no chart were set.
     */
    private MarvinModule chart;
    private Molecule topMol;

    public ResultView(String title, MolPanel molPanel) {
        super(new BorderLayout());
        this.title = title;
        this.molPanel = molPanel;
    }

    public String getTitle() {
        return title;
    }

    public void setTopTextArea(String text) {
        topText = text;
    }

    public void setBottomTextArea(String text) {
        bottomText = text;
    }

    public void setMenu(String[] items) {
        menu = items;
    }

    public void setChart(MarvinModule chart) {
        this.chart = chart;
    }

    public void setTopMolViewer(Molecule mol) {
        topMol = mol;
    }

    public void build() {
        // Removes the components of an earlier build so repeated calls don't stack them.
        removeAll();
        Component top = null;
        // A top molecule wins over top text; with both set, the top text is not laid out but is
        // still what menu item 0 shows.
        if (topMol != null) {
            top = createViewer(topMol);
        } else if (topText != null) {
            top = createText(topText);
        }
        Component bottom = null;
        Object c = chart == null ? null : chart.modfunc(new Object[] {"getChartComponent"});
        if (c instanceof Component) {
            bottom = (Component) c;
        }
        if (bottomText != null) {
            Component t = createText(bottomText);
            if (bottom == null) {
                bottom = t;
            } else {
                // the chart keeps most of the height when the window is smaller than both
                JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, bottom, t);
                split.setResizeWeight(0.6);
                bottom = split;
            }
        }
        if (top != null && bottom != null) {
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
            // The top part gets 15 percent of any change in height: when the window grows by 100
            // pixels, the top gains 15 and the bottom 85.
            split.setResizeWeight(0.15);
            add(split, BorderLayout.CENTER);
        } else if (top != null || bottom != null) {
            // With one part there is no split pane; with neither part the center stays empty.
            add(top != null ? top : bottom, BorderLayout.CENTER);
        }
        if (menu != null && menu.length > 0) {
            add(createMenuBar(), BorderLayout.NORTH);
        }
        // The layout is recomputed because components changed on a panel that may already be
        // shown.
        revalidate();
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu m = new JMenu("View");
        for (int i = 0; i < menu.length; i++) {
            JMenuItem item = new JMenuItem(menu[i]);
            if (i == 0) {
                // topText and bottomText are read when the item is clicked, not when the menu is
                // built.
                item.addActionListener(e -> JOptionPane.showMessageDialog(this,
                        createText(topText != null ? topText : bottomText), title, JOptionPane.PLAIN_MESSAGE));
            } else if ("Open Viewer".equals(menu[i])) {
                item.addActionListener(e -> openViewer());
            }
            m.add(item);
        }
        bar.add(m);
        return bar;
    }

    private void openViewer() {
        Molecule mol = topMol;
        // The item does nothing for results that have no top molecule.
        if (mol == null) {
            return;
        }
        JFrame f = new JFrame(title);
        f.getContentPane().add(createViewer(mol));
        f.setSize(400, 400);
        f.setVisible(true);
    }

    private static Component createViewer(Molecule mol) {
        // Viewer set to a one-row, one-column grid holding only mol.
        ViewPanel vp = new ViewPanel(null, mol.getDim(), null);
        Properties p = new Properties();
        p.put("rows", "1");
        p.put("cols", "1");
        vp.setProperties(p);
        vp.setEditable(0);
        vp.molLoaded(new Molecule[] {mol}, 0);
        return vp;
    }

    private static Component createText(String text) {
        JTextArea a = new JTextArea(text);
        a.setEditable(false);
        // A monospaced font keeps tab- or space-aligned result columns lined up.
        a.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        return new JScrollPane(a);
    }
}
