/*
 * Builds the font chooser and a scrollable grid of toggle buttons, one for each character in
 * RANGES that the chosen font can display. Choosing a font stores it on the SymbolsPM and rebuilds
 * the grid; clicking a button passes its code point to SymbolsPM.setCharacter.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * The table of characters of a font (Latin-1, Greek, arrows and math signs) and the font chooser.
 */
final class SymbolsView {

    /**
     * Each pair is an inclusive first and last code point; fillGrid walks the pairs in order.
     */
    private static final int[][] RANGES = {{0xa1, 0xff}, {0x391, 0x3c9}, {0x2190, 0x21ff}, {0x2200, 0x22ff}};

    private final SymbolsPM model;
    private final JPanel component = new JPanel(new BorderLayout(4, 4));
    /**
     * Zero rows with 16 columns: GridLayout adds rows as buttons are added.
     */
    private final JPanel grid = new JPanel(new GridLayout(0, 16, 1, 1));
    private final JComboBox fonts;

    SymbolsView(SymbolsPM model) {
        this.model = model;
        fonts = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // Set before the listener is added, so it does not rebuild the grid; fillGrid runs once at
        // the end of the constructor.
        fonts.setSelectedItem(model.getFontFamily());
        fonts.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SymbolsView.this.model.setFontFamily((String) fonts.getSelectedItem());
                fillGrid();
            }
        });
        component.add(fonts, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(grid);
        sp.setPreferredSize(new java.awt.Dimension(560, 320));
        component.add(sp, BorderLayout.CENTER);
        fillGrid();
    }

    private void fillGrid() {
        grid.removeAll();
        Font f = new Font(model.getFontFamily(), Font.PLAIN, 14);
        // A fresh group for each rebuild keeps at most one button of the current grid selected.
        ButtonGroup g = new ButtonGroup();
        for (int[] r : RANGES) {
            for (int c = r[0]; c <= r[1]; c++) {
                // Characters the font cannot show are left out, so the number of buttons depends
                // on the font.
                if (!f.canDisplay(c)) {
                    continue;
                }
                final int code = c;
                JToggleButton b = new JToggleButton(Symbol.newString(c));
                b.setFont(f);
                b.setMargin(new java.awt.Insets(1, 1, 1, 1));
                // Example: code point 0x3b1 gives the tip "U+3B1".
                b.setToolTipText("U+" + Integer.toHexString(c).toUpperCase());
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        model.setCharacter(code);
                    }
                });
                g.add(b);
                grid.add(b);
            }
        }
        // Needed after removeAll and add so the scrolled grid lays out and paints again.
        grid.revalidate();
        grid.repaint();
    }

    JComponent getComponent() {
        return component;
    }

    Component getInitialFocusedComponent() {
        return fonts;
    }
}
