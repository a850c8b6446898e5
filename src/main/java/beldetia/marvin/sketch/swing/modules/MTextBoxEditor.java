/*
 * Edits an MTextBox on a sketch panel through a toolbar of font family and size controls and bold,
 * italic, colour, subscript, superscript and symbol buttons. init builds the toolbar once, and
 * setMObject binds the text box and syncs the buttons with it. beginEditing docks the toolbar in
 * the panel; endEditing removes it, remembers its border position and saves the recently used
 * symbols. Every toolbar action goes to actionPerformed, which changes the box's current text
 * attributes, repaints and calls update so the buttons match the caret's attributes again. Symbols
 * are offered through a dialog that is loaded by class name and inserts them through an adapter.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;
import beldetia.marvin.sketch.swing.MObjectEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TextEditor;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class MTextBoxEditor extends MObjectEditor implements ActionListener, TextEditor {
    /**
     * Maximum number of recently used symbols kept when endEditing saves them, and the length
     * createLRUSymbols tries to fill up to.
     */
    private static final int LRU_MAX_LENGTH = 24;
    private static final long serialVersionUID = 6171276549093071089L;

    private static final String ICON_BASE = "/beldetia/icons/marvin/";
    /**
     * Holds the labels for the toolbar tooltips; it stays null when the bundle is missing, after a
     * message is printed on standard error.
     */
    private static final ResourceBundle RESOURCES;

    private SketchPanel sketchPanel;
    private MTextBox textBox;
    private FontFamilySizeComponents fontFamilySizeComps;
    private ButtonModel italicFontModel;
    private ButtonModel boldFontModel;
    private ButtonModel subscriptModel;
    private ButtonModel superscriptModel;
    private JToolBar toolBar;
    /**
     * BorderLayout constraint used to dock the toolbar; it starts at SOUTH, and endEditing
     * replaces it with wherever the toolbar was last placed.
     */
    private Object toolBarPosition = BorderLayout.SOUTH;
    /**
     * Recently used symbols, most recent first; getUserSymbols creates the list lazily,
     * addLRUSymbol reorders it and endEditing writes it to the user settings.
     */
    private List<Symbol> userSymbols;

    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(MTextBoxEditor.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("MTextBoxEditor.properties not found");
        }
        RESOURCES = rc;
    }

    /**
     * Builds the toolbar on a GridBagLayout with one component per column, advancing gbc.gridx
     * after each, with a right inset of 5 and a WEST anchor. The family and size components come
     * first, then the bold, italic, colour, subscript, superscript and symbol buttons. The four
     * toggle models kept here are read later by update and actionPerformed, so init must run
     * before setMObject.
     */
    @Override
    public void init(SketchPanel panel) {
        sketchPanel = panel;
        GridBagLayout gbl = new GridBagLayout();
        toolBar = new JToolBar();
        toolBar.setOrientation(JToolBar.HORIZONTAL);
        toolBar.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 5;
        // No initial family or size is given here; update fills them in once a text box is bound.
        fontFamilySizeComps = new FontFamilySizeComponents(null, null, null, 0.0);
        fontFamilySizeComps.addActionListener(this);
        JComponent[] comps = fontFamilySizeComps.getJComponents();
        for (int i = 0; i < comps.length; i++) {
            gbl.setConstraints(toolBar.add(comps[i]), gbc);
            gbc.gridx++;
        }
        AbstractButton button;
        toolBar.add(button = createToggleButton("boldFont",
                "fontBoldMenuLabel", "font/bold16.png"));
        boldFontModel = button.getModel();
        gbl.setConstraints(button, gbc);
        gbc.gridx++;
        toolBar.add(button = createToggleButton("italicFont",
                "fontItalicMenuLabel", "font/italic16.png"));
        italicFontModel = button.getModel();
        gbl.setConstraints(button, gbc);
        gbc.gridx++;
        toolBar.add(button = createButton("chooseColor",
                "colorChooseMenuLabel", "color16.png"));
        gbl.setConstraints(button, gbc);
        gbc.gridx++;
        toolBar.add(button = createToggleButton("subscript",
                "subscriptMenuLabel", "font/subscript16.png"));
        subscriptModel = button.getModel();
        gbl.setConstraints(button, gbc);
        gbc.gridx++;
        toolBar.add(button = createToggleButton("superscript",
                "superscriptMenuLabel", "font/superscript16.png"));
        superscriptModel = button.getModel();
        gbl.setConstraints(button, gbc);
        gbc.gridx++;
        toolBar.add(button = createButton("symbol", "symbolMenuLabel", "font/symbol16.png"));

        toolBar.add(Box.createHorizontalGlue());
        // The symbol button's column gets weightx 1, so spare toolbar width goes to that last
        // column, and with the WEST anchor the controls stay packed at the left.
        gbc.weightx = 1;
        gbl.setConstraints(button, gbc);
        gbc.gridx++;
    }

    /**
     * Makes a plain button for one-shot commands; createToggleButton below makes a toggle whose
     * ButtonModel mirrors a text state. Both look up their label in RESOURCES, so the bundle must
     * have loaded.
     */
    private AbstractButton createButton(String command, String label, String icon) {
        JButton result = new JButton();
        configure(result, command, RESOURCES.getString(label), icon);
        return result;
    }

    private AbstractButton createToggleButton(String command, String label, String icon) {
        JToggleButton result = new JToggleButton();
        configure(result, command, RESOURCES.getString(label), icon);
        return result;
    }

    /**
     * The button shows only its icon, with the label as tooltip. It is made non-focusable so that
     * clicks leave keyboard focus on the sketch panel. Its action command is the string
     * actionPerformed dispatches on.
     */
    private void configure(AbstractButton button,
                           String command,
                           String label,
                           String icon) {
        button.setActionCommand(command);
        button.addActionListener(this);
        button.setText("");
        button.setToolTipText(getText(label));
        button.setIcon(createImageIcon(icon));
        button.setFocusable(false);
    }

    /**
     * Strips a leading quoted one-character marker when the label has more than three characters:
     * "'x'Bold" gives "Bold", while "'x'" is returned as is.
     */
    private String getText(String label) {
        if (label.length() > 3 && label.charAt(2) == '\'' && label.charAt(0) == '\'') {
            return label.substring(3); // drop a quoted one-character prefix
        }
        return label;
    }

    /**
     * Inserts text into the bound box and repaints the canvas; EditableAdapter uses it to insert
     * symbols.
     */
    public void addString(String str) {
        textBox.addString(str);
        sketchPanel.getCanvas().repaint();
    }

    /**
     * Docks the toolbar into the main panel at the remembered position and returns focus to the
     * sketch panel.
     */
    public void beginEditing() {
        sketchPanel.mainPanel.add(toolBar, toolBarPosition);
        restoreKeyboardFocus();
    }

    public void endEditing() {
        // The position is read before removal, because the constraint is gone once the toolbar
        // leaves the main panel. A null result, as when the toolbar is not in that layout, keeps
        // the previous position.
        Object o = getToolBarPosition();
        if (o != null) {
            toolBarPosition = o;
        }
        sketchPanel.mainPanel.remove(toolBar);
        // If, after removal, the toolbar still sits in a JPanel inside a JLayeredPane whose
        // grandparent is a JDialog, that dialog is hidden. This is the content pane, layered pane
        // and root pane chain of a floated toolbar window.
        Component p = toolBar.getParent();
        if (p != null && p instanceof JPanel) {
            p = p.getParent();
            if (p != null && p instanceof JLayeredPane) {
                p = p.getParent();
                if (p != null) {
                    p = p.getParent();
                    if (p != null && p instanceof JDialog) {
                        p.setVisible(false);
                    }
                }
            }
        }
        // Saves at most LRU_MAX_LENGTH symbols, taken from the front of the list, under
        // recentSymbols; an empty list, or one never created, writes nothing.
        if (userSymbols != null && userSymbols.size() > 0) {
            Symbol[] symbols = userSymbols.toArray(new Symbol[userSymbols.size()]);
            if (symbols.length > LRU_MAX_LENGTH) {
                symbols = Arrays.copyOf(symbols, LRU_MAX_LENGTH);
            }
            if (symbols.length > 0) {
                sketchPanel.getUserSettings().setProperty("recentSymbols", Symbol.formatSymbols(symbols));
            }
        }
    }

    /**
     * Returns the toolbar's BorderLayout constraint in the main panel; this assumes the main panel
     * uses a BorderLayout.
     */
    private Object getToolBarPosition() {
        BorderLayout bl = (BorderLayout) sketchPanel.mainPanel.getLayout();
        Object o = bl.getConstraints(toolBar);
        return o;
    }

    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    /**
     * Binds the text box to edit; the object must be an MTextBox or the cast fails. update then
     * syncs the toolbar with it.
     */
    public void setMObject(MObject t) {
        textBox = (MTextBox) t;
        update();
    }

    @Override
    public void update() {
        // Does nothing until a text box is bound. Attributes are queried with flags 24, the sum of
        // the 8 and 16 that setFontFamily and setFontSize pass to setCurrentFont.
        MTextBox t = textBox;
        if (t != null) {
            int attrFlags = 24;
            MTextAttributes attr = t.getCurrentTextAttributes(attrFlags);
            int flags = attr != null ? attr.getSet() : 0;

            MTextDocument tdoc = t.getTextDocument();
            MFont mft = tdoc.getAttrFont(attr);
            boldFontModel.setSelected(mft.isBold());
            italicFontModel.setSelected(mft.isItalic());
            // Those bits, when present in the attribute set, decide whether the selectors show the
            // font's family and size. With no attributes, both are shown. Otherwise a missing bit
            // clears the family to null or the size to 0.0.
            boolean familySet = attr == null || (flags & 8) != 0;
            boolean sizeSet = attr == null || (flags & 0x10) != 0;
            fontFamilySizeComps.setSelectedFontFamily(familySet ? mft.getFamily() : null);
            fontFamilySizeComps.setSelectedSize(sizeSet ? mft.getSizeDouble() : 0.0);
            updateSubScript();
        }
    }

    /**
     * Each toggle's selection follows the sign of the current sub level: negative is subscript,
     * positive is superscript. At level 0 both toggles are enabled. At superscript level 2, for
     * instance, subscript is enabled only when getCurrentScriptCount(-2) is 0; the mirror rule
     * holds inside a subscript.
     */
    private void updateSubScript() {
        superscriptModel.setSelected(isSuperscript());
        subscriptModel.setSelected(isSubscript());

        int subl = textBox.getCurrentSubLevel();
        if (subl == 0) {
            superscriptModel.setEnabled(true);
            subscriptModel.setEnabled(true);
        } else if (subl > 0){
            superscriptModel.setEnabled(true);
            subscriptModel.setEnabled(textBox.getCurrentScriptCount(-subl) == 0);
        } else if (subl < 0){
            subscriptModel.setEnabled(true);
            superscriptModel.setEnabled(textBox.getCurrentScriptCount(-subl) == 0);
        }
    }

    /**
     * Reports the style of the font the current attributes resolve to, or false when no box is
     * bound; isItalicFont works the same way.
     */
    public boolean isBoldFont() {
        if (textBox == null) return false;
        int attrFlags = 24;
        MTextAttributes attr = textBox.getCurrentTextAttributes(attrFlags);
        MFont mft = textBox.getTextDocument().getAttrFont(attr);
        return mft.isBold();
    }
    public boolean isItalicFont() {
        if (textBox == null) return false;
        int attrFlags = 24;
        MTextAttributes attr = textBox.getCurrentTextAttributes(attrFlags);
        MFont mft = textBox.getTextDocument().getAttrFont(attr);
        return mft.isItalic();
    }

    /**
     * Turning bold on sets style bit 1 and turning it off clears it; setItalicFont does the same
     * with bit 2. The third argument is the flag passed to setCurrentFont.
     */
    public void setBoldFont(boolean b) {
        int oldFont = b ? 1 : 0;
        int newFont = b ? 0 : 1;
        setFontStyle(oldFont, newFont, 32);
    }

    public void setItalicFont(boolean b) {
        int oldFont = b ? 2 : 0;
        int newFont = b ? 0 : 2;
        setFontStyle(oldFont, newFont, 64);
    }

    /**
     * Requires a bound text box; a negative sub level counts as subscript, while isSuperscript
     * checks for a positive one.
     */
    public boolean isSubscript() {
        return textBox.getCurrentSubLevel() < 0;
    }

    /**
     * Starts or ends a script at the caret, then hands focus back to the sketch panel so typing
     * can go on.
     */
    public void setSubscript(boolean b) {
        if (b)
            beginSubscript(true);
        else
            endSubscript();
        restoreKeyboardFocus();
    }

    public boolean isSuperscript() {
        return textBox.getCurrentSubLevel() > 0;
    }

    public void setSuperscript(boolean b) {
        if (b)
            beginSubscript(false);
        else
            endSubscript();
        restoreKeyboardFocus();
    }

    /**
     * Returns the family of the current base font, falling back to the document default when there
     * are no attributes or no base font; getFontSize uses the same fallback.
     */
    public String getFontFamily() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = attr != null ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        return mft.getFamily();
    }

    /**
     * Keeps the current style and size, obtains a font for the new family through reuseFont, and
     * applies it with flag 8, the bit update reads as family set.
     */
    public void setFontFamily(String family) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = attr != null ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        mft = text.reuseFont(family,
                             mft.getStyle(),
                             mft.getSizeDouble());
        textBox.setCurrentFont(mft, 8);
    }

    public double getFontSize() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = attr != null ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        return mft.getSizeDouble();
    }

    /**
     * Works like setFontFamily but for the size, and applies the font with flag 16.
     */
    public void setFontSize(double v) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = attr != null ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        mft = text.reuseFont(mft.getFamily(),
                             mft.getStyle(),
                             v);
        textBox.setCurrentFont(mft, 16);
    }

    /**
     * Without a bound box, the painter's foreground colour is returned instead.
     */
    public Color getForegroundColor() {
        return textBox != null ? textBox.getCurrentForeground() :
                sketchPanel.getCanvas().getPainter().getColors().getForeground();
    }

    /**
     * A null colour or an unbound box leaves the colour unchanged.
     */
    public void setForegroundColor(Color c) {
        if (textBox != null && c != null) {
            textBox.setCurrentForeground(c);
        }
    }

    /**
     * Dispatches on the action command; attr holds the caret's attributes read before any change.
     * Whatever the command, the canvas is then repainted and update resyncs the toggles, so
     * buttons set here end up showing the state the text box actually holds.
     */
    public void actionPerformed(ActionEvent ev) {
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        String cmd = ev.getActionCommand();
        if(cmd.equals("subscript")) {
            setSubscript(subscriptModel.isSelected());
        } else if ("symbol".equals(cmd)) {
            Component source = (Component)ev.getSource();
            Object position = getToolBarPosition();
            int location;
            // Maps the toolbar's border side to the location code passed to the symbols dialog:
            // SOUTH gives 1, WEST 3, EAST 7, and anything else, including NORTH or a null
            // constraint, gives 5. Comparing by identity works because BorderLayout.getConstraints
            // returns its own constants.
            if (position == BorderLayout.SOUTH) {
                location = 1;
            } else if (position == BorderLayout.WEST) {
                location = 3;
            } else if (position == BorderLayout.EAST) {
                location = 7;
            } else {
                location = 5;
            }
            // The dialog implementation is loaded by class name, and nothing opens when load
            // returns null. The dialog gets an unmodifiable view of the recent-symbol list and an
            // adapter through which picked symbols are inserted.
            SymbolsDialogProvider provider = (SymbolsDialogProvider) MarvinModule.load("beldetia.marvin.sketch.swing.modules.symbolsdialog.impl.LRUDialog",
                    sketchPanel);

            if (provider != null) {
                provider.open(source,
                        location,
                        Collections.unmodifiableCollection(getLRUSymbols()),
                        new EditableAdapter(this));
            }
        }
        else if (cmd.equals("superscript")) {
            setSuperscript(superscriptModel.isSelected());
        }
        else if (cmd.equals("endsubscript")) {
            // Clears both toggles before returning to the previous level.
            subscriptModel.setSelected(false);
            superscriptModel.setSelected(false);
            endSubscript();
        }
        else if (cmd.equals("subsubscript") || cmd.equals("subsuperscript")){
            // Nests one level deeper than the current level, at 0.7 of its scale. From level 1 at
            // scale 0.7, subsubscript gives level -2 with scale 0.49 and dy -0.5, and
            // subsuperscript gives level 2 with dy 1.
            int subl = Math.abs(attr.getSubLevel());
            double scale = attr.getScale();
            double dy;
            if (cmd.equals("subsubscript")) {
                subl = -subl - 1;
                dy = -0.5;
            } else {
                subl++;
                dy = 1;
            }
            attr = new MTextAttributes(641,
                                       subl, attr.getForeground(), attr.getBaseFont(),
                                       0.7*scale, attr.getDx(), dy);
            textBox.setCurrentTextAttributes(attr);
        }
        else if (cmd.equals("chooseColor")) {
            Color c = sketchPanel.showColorChooserDialog(getForegroundColor());
            setForegroundColor(c);
        }
        else if (cmd.equals("defaultFont")) {
            // Clears the size selector and sets a null font with flag 4 on the current text.
            fontFamilySizeComps.setSelectedSize(0);
            textBox.setCurrentFont(null, 4);
        }
        else if (cmd.equals("regularFont")) {
            boldFontModel.setSelected(false);
            italicFontModel.setSelected(false);
            // Clears both style bits 1 and 2 (mask 3) using flag 96, the sum of the bold and
            // italic flags 32 and 64.
            setFontStyle(0, 3, 96);
        }
        else if (cmd.equals("boldFont")) {
            setBoldFont(boldFontModel.isSelected());
        }
        else if (cmd.equals("italicFont")) {
            setItalicFont(italicFontModel.isSelected());
        }
        else if (cmd.equals("fontFamily")) {
            // Acts only on events raised by the family and size components themselves.
            if (ev.getSource() == fontFamilySizeComps) {
                setFontFamily(fontFamilySizeComps.getSelectedFontFamily());
            }
        }
        else if (cmd.equals("fontSize")) {
            if (ev.getSource() == fontFamilySizeComps) {
                setFontSize(fontFamilySizeComps.getSelectedSize());
            }
        }
        else if (cmd.equals("fontFamilySizePopupClosed")) {
            restoreKeyboardFocus();
        }
        sketchPanel.getCanvas().repaint();
        update();
    }

    /**
     * Builds attributes for a new subscript or superscript at the caret. With no attributes, or
     * when the caret is already scripted, the previous normal section supplies font, level and
     * scale, so the new script is sized at 0.7 of that section. Otherwise the current attributes
     * are used, scaled by 0.7 only at level 0. From plain text at scale 1, subscript gives level
     * -1, scale 0.7, dy -0.4; superscript gives level 1, dy 0.6.
     */
    private void beginSubscript(boolean subscript) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont defaultFont = text.getDefaultFont();
        MTextAttributes sectionAttr = null;
        if (attr == null || attr.getSubLevel() != 0) {
            int sectionIndex = textBox.getPreviousNormalTextSectionIndex();
            if (sectionIndex >= 0) {
                sectionAttr = text.getSection(sectionIndex).getAttributes();
            }
        }

        MFont mft = null;
        int sectionSubl = 0;
        double scale = 0.7;
        if (sectionAttr != null) {
            mft = sectionAttr.getBaseFont();
            sectionSubl = sectionAttr.getSubLevel();
            scale = 0.7*sectionAttr.getScale();
        }
        else if (attr != null) {
            mft = attr.getBaseFont();
            scale = attr.getScale();
            if (attr.getSubLevel() == 0) {
                scale *= 0.7;
            }
        }
        // Falls back to the document default font when neither source gives a base font.
        if (mft==null) {
            mft = defaultFont;
        }

        int subl;
        double dy;
        if (subscript) {
            subl = -Math.abs(sectionSubl) - 1;
            dy = -0.4;
        } else {
            subl = Math.abs(sectionSubl) + 1;
            dy = 0.6;
        }
        // Keeps the current colour and dx when there are attributes; otherwise the colour is null
        // and dx is 0.
        if (attr != null) {
            attr = new MTextAttributes(641,
                                       subl, attr.getForeground(), mft,
                                       scale, attr.getDx(), dy);
        }
        else {
            attr = new MTextAttributes(641,
                                       subl, null, mft,
                                       scale, 0, dy);
        }
        textBox.setCurrentTextAttributes(attr);
    }

    /**
     * Returns to normal text. When a previous normal section exists, its font, colour, level and
     * scale are copied. Otherwise the current level steps one toward zero (2 to 1, -2 to -1, 0
     * stays 0) at scale 1. The vertical offset is reset to 0 in every case.
     */
    private void endSubscript() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        int sectionIndex = textBox.getPreviousNormalTextSectionIndex();
        MTextAttributes sectionAttr = null;
        sectionAttr = (sectionIndex >= 0) ?
                      text.getSection(sectionIndex).getAttributes() : null;

        MFont mft = null;
        Color fg = null;
        int subl = 0;
        double scale = 1;
        if (sectionAttr != null) {
            mft = sectionAttr.getBaseFont();
            fg = sectionAttr.getForeground();
            subl = sectionAttr.getSubLevel();
            scale = sectionAttr.getScale();
        }
        else if (attr != null) {
            mft = attr.getBaseFont();
            int asubl = attr.getSubLevel();
            subl = (asubl > 0) ? asubl - 1 : ((asubl < 0) ? asubl + 1 : 0);
            scale = 1;
            fg = attr.getForeground();
        }
        if (attr != null) {
            attr = new MTextAttributes(641,
                                       subl, fg, mft, scale, attr.getDx(), 0);
        }
        else {
            attr = new MTextAttributes(641,
                                       subl, null, mft, scale, 0, 0);
        }
        textBox.setCurrentTextAttributes(attr);
    }

    /**
     * Computes the new style as (old & ~unset) | set; for example, style 3 with setBoldFont(false)
     * gives (3 & ~1) | 0 = 2. A result equal to the document default is passed as null, the same
     * value the defaultFont command uses.
     */
    private void setFontStyle(int set, int unset, int setflags) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont defaultFont = text.getDefaultFont();
        MFont mft = attr != null ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = defaultFont;
        }
        int style = (mft.getStyle() & (~unset)) | set;
        mft = text.reuseFont(mft.getFamily(),
                                   style,
                                   mft.getSizeDouble());
        if (mft.equals(defaultFont)) {
            mft = null;
        }
        textBox.setCurrentFont(mft, setflags);
    }

    /**
     * Loads an icon from the classpath under ICON_BASE.
     */
    private Icon createImageIcon(String path) {
        return new ImageIcon(getClass().getResource(ICON_BASE + path));
    }

    /**
     * Deferred with invokeLater so the focus request runs after the current event has been
     * handled.
     */
    private void restoreKeyboardFocus(){
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                sketchPanel.requestFocus();
            }
        });
    }

    private Collection<Symbol> getLRUSymbols() {
        return createLRUSymbols();
    }

    /**
     * Moves the symbol to the front, removing any earlier copy so it appears once. userSymbols
     * must already exist; it is created when the dialog is opened through getLRUSymbols.
     */
    private void addLRUSymbol(Symbol symbol) {
        userSymbols.remove(symbol);
        userSymbols.add(0, symbol);
    }

    /**
     * Copies the recentSymbols parameter into a mutable ArrayList on first use, because getSymbols
     * returns a fixed-size or empty list that addLRUSymbol could not change.
     */
    private Collection<Symbol> getUserSymbols() {
        if (userSymbols == null) {
            userSymbols = new ArrayList<Symbol>(getSymbols("recentSymbols", Symbol.Source.USER));
        }
        return userSymbols;
    }

    private Collection<Symbol> getParameterSymbols() {
        return getSymbols("symbols", Symbol.Source.PARAMETER);
    }

    /**
     * Parses the named sketch panel parameter into symbols tagged with the given source, or
     * returns an empty list when the parameter is absent.
     */
    private Collection<Symbol> getSymbols(String key, Symbol.Source source) {
        String str = sketchPanel.getParameter(key);
        if (str == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(Symbol.parseSymbols(str, source));
    }

    /**
     * Builds the list offered by the symbols dialog: user symbols first, then parameter symbols
     * not already present, then defaults if the list is still short. Parameter symbols are
     * inserted so they end at LRU_MAX_LENGTH where possible. With 20 user and 6 new parameter
     * symbols, they go in at min(20, 18) = 18, pushing two user symbols past 24 and leaving 26
     * entries, so no defaults are added. With 3 user and 2 parameter symbols, they are appended at
     * index 3 and defaults follow.
     */
    private List<Symbol> createLRUSymbols() {
        List<Symbol> result = new ArrayList<Symbol>();
        result.addAll(getUserSymbols());
        Collection<Symbol> parameters = remainder(getParameterSymbols(), result); // keep existing order
        result.addAll(Math.min(result.size(), Math.max(0, LRU_MAX_LENGTH - parameters.size())), parameters);
        if (result.size() < LRU_MAX_LENGTH) {
            result.addAll(remainder(Symbol.getDefaults(), result));
        }
        return result;
    }

    /**
     * Returns the elements of c1 that are not in c2, in c1's order and with duplicates dropped.
     */
    private static <E> Collection<E> remainder(Collection<E> c1, Collection<E> c2) {
        Collection<E> result = new LinkedHashSet<E>(c1);
        result.removeAll(c2);
        return result;
    }

    /**
     * Connects the symbols dialog to this editor, so a picked symbol is inserted into the bound
     * text box.
     */
    private static class EditableAdapter implements Editable {
        private final MTextBoxEditor editor;

        public EditableAdapter(MTextBoxEditor editor) {
            this.editor = editor;
        }

        @Override
        public String getDefaultFontFamily() {
            return editor.getFontFamily();
        }

        @Override
        public void insert(Symbol symbol) {
            // The symbol is inserted in its own font family. The previous family is restored in
            // finally, even if insertion throws, so later typing keeps the original font. The
            // symbol then moves to the front of the recent list.
            String font = editor.getFontFamily();
            try {
                editor.setFontFamily(symbol.getFontFamily());
                editor.addString(Symbol.newString(symbol.getCharacter()));
            }
            finally {
                editor.setFontFamily(font);
            }
            editor.addLRUSymbol(symbol);
        }
    }
}
