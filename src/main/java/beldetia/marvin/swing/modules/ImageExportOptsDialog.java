/*
 * Shows a modal dialog that collects image export options and returns background images sized to
 * the chosen scale. modfunc takes an argument array, builds the dialog from the size panel,
 * whatever addPanels adds, and an OK/Cancel row, then blocks in showDialog until the dialog is
 * hidden. Listener callbacks copy widget state into protected fields while the dialog is open. If
 * the dialog is cancelled, showDialog restores the fields it saved beforehand. Once it has run,
 * query strings passed to modfunc read back the stored results. Subclasses add option panels
 * through addPanels and can override isAlphaSupported to enable the alpha controls.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Implements a dialog to collect image export data.
 */
public class ImageExportOptsDialog extends MarvinModule implements 
		ActionListener, ItemListener, FocusListener {
	private static final long serialVersionUID = 1L;

    /**
     * Set to true before the dialog opens, and cleared only by an OK press that is accepted.
     * Closing the window any other way leaves it true.
     */
    protected boolean canceled;
    /**
     * Set by a rejected text entry so that the next OK press does not close the dialog. Each
     * action, item change or focus loss resets it first.
     */
    protected boolean badvalue = false;
    protected JDialog dialog; 

    protected boolean encodeAlpha = false;
    protected boolean saveSource = true;
    /**
     * Alpha byte for the background: 0x00 when the transparent option is selected, 0xff when
     * opaque.
     */
    protected int alphaValue = 0x00;

    protected Color bgColor;
    protected boolean isTransparent;

    protected JComboBox compressionLevelCombo; 
    /**
     * Equals the selected index in the level combo, whose entries are "0" to "9", so the default
     * of 9 selects the last entry.
     */
    protected int compressionLevel = 9;

    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;
    
  //these are set from the args
    private SaveImageTool saveImageTool;
    private String format;
    
    /**
     * The caller's Dimension object, used unscaled while the dialog is open and scaled in place
     * after OK.
     */
    private Dimension imageSize;
    private JTextField relMagTextField;
    private JTextField absMagTextField;
    private JTextField widthTextField;
    private JTextField heightTextField;
    /**
     * Magnification supplied by the caller; the absolute scale shown is this times relMagValue.
     */
    private double absMagValue;
    /**
     * Multiplier applied to imageSize. All four size fields are derived from it.
     */
    private double relMagValue = 1.0d;
    
    private JCheckBox alphaCheckBox;
    private JCheckBox saveSourceCheckBox; 
    private ButtonGroup alphaGroup;
    private JRadioButton transparentBgRadioBtn; 
    private JRadioButton opaqueBgRadioBtn;
    /**
     * 0 means the transparent button is selected, 1 means the opaque button is selected.
     */
    private int alphaBgIndex = 0;
    
    /**
     * @return For an array argument, the background images or null if canceled;
     * for a query string, the requested value.
     */
    public Object modfunc(Object arg) {
        // 'arg' is either an Object array:
        // {Dimension d, Double absMag (initial magnification), Color bgColor, SaveImageTool saveImageTool, String format, Integer number of images}
        // or a query string
        if (arg instanceof Object[]) {
        	// Array form: {Dimension, Double initial magnification, Color background,
        	// SaveImageTool, String format, Integer image count}. Any other argument is treated as
        	// a query string.
        	Object[] args = (Object[])arg; 
        	
        	this.imageSize = (Dimension) args[0];
        	this.absMagValue = ((Double) args[1]).doubleValue();
        	this.bgColor = (Color) args[2];
        	this.saveImageTool = (SaveImageTool) args[3];
        	this.format = (String) args[4];
        	
        	int numImages = ((Integer) args[5]).intValue();
        	
            // find the enclosing frame
            Component parent = saveImageTool.getParentContainer();
            // Walks up the getParent chain until it reaches a Frame, which becomes the owner of
            // the modal dialog.
            while (!(parent instanceof java.awt.Frame))
                parent = parent.getParent();
            dialog = new JDialog((java.awt.Frame)parent, "Image Export Options", true);
            Container contentPane = dialog.getContentPane();
            GridBagLayout gbl = new GridBagLayout();
            contentPane.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();

            // The size panel goes in row 0 and spans two columns. Subclass panels follow in later
            // rows.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 10;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            gbl.setConstraints(addSizePanel(dialog), gbc);
            addPanels(gbl, gbc, dialog);
            // gbc is shared with addPanels, so anchor, insets, column and span are reset here
            // before the OK/Cancel row is placed one row further down.
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 20;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbl.setConstraints(addOkCancelPanel(dialog), gbc);

            // Blocks until the dialog is hidden, because the dialog is modal.
            showDialog();

            if (!canceled) {
                // Scales the caller's Dimension in place, rounding to the nearest pixel. For
                // example, a width of 201 at scale 1.5 gives 301.5 + 0.5, which truncates to 302.
                imageSize.width = (int) (imageSize.width * relMagValue + 0.5);
                imageSize.height = (int) (imageSize.height * relMagValue + 0.5);
                return createBackgrounds(imageSize, numImages); 
            }
        } else {
            // Each query returns what the last dialog run stored: "getMag" returns the relative
            // scale, "isTransparent" is autoboxed to Boolean, and "getImageSize" returns the
            // already scaled Dimension.
            if (arg.equals("getMag"))
                return new Double(relMagValue);
            if (arg.equals("getBackground"))
                return getBackground();
            if (arg.equals("isTransparent"))
                return isTransparent;
            if (arg.equals("getImageSize"))
                return imageSize;
            if (arg.equals("createExportModule"))
                return createExportModule();
        }
        return null;
    }

    public Dimension getImageSize() {
    	return imageSize;
    }
    
    /**
     * Returns bgColor unchanged unless alpha encoding is both selected and supported. In that case
     * it returns the same RGB with alphaValue as the alpha component.
     */
    public Color getBackground() {
        Color c = bgColor;
        if (encodeAlpha && isAlphaSupported())
            c = new Color(bgColor.getRed(), bgColor.getGreen(),
                    bgColor.getBlue(), alphaValue);
        return c;
    }

    public void actionPerformed(ActionEvent ev) { 
        String cmd = ev.getActionCommand();
        // If a text field has just flagged a bad value, the OK press leaves the dialog open.
        // Because badvalue is reset below, the next press closes it.
        if (cmd.equals("ok")) {
            if (!badvalue) {
                dialog.setVisible(false);
                canceled = false;
            }
        } else if (cmd.equals("cancel"))
            dialog.setVisible(false);
        badvalue = false;
    }

    /**
     * Mirrors each control's state into its field as it changes, so the values are current when
     * the dialog closes.
     */
    public void itemStateChanged(ItemEvent ev) { 
        Object t = ev.getSource();
        if (t == compressionCheckBox)
        	compressionEnabled = compressionCheckBox.isSelected();
        else if (t == compressionLevelCombo) {
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        } else if (t == alphaCheckBox) {
            setAlpha();
        } else if (t == saveSourceCheckBox) {
        	saveSource = saveSourceCheckBox.isSelected();
        } else if (t instanceof JRadioButton) {
            JRadioButton b = (JRadioButton)t;
            // Radio buttons report both selection and deselection, so only the newly selected
            // button triggers setAlpha.
            if (b.isSelected()) {
                setAlpha();
            }
        }
        badvalue = false;
    }

    public void focusGained(FocusEvent ev) {
    }
    
    /**
     * Any positive number typed in one of the four size fields is turned into a new relMagValue,
     * and all four fields are then rewritten from it. Other input restores the edited field and
     * sets badvalue.
     */
    public void focusLost(FocusEvent ev) {
        Object src = ev.getSource();
        badvalue = false;
        if (src instanceof JTextField) {
            JTextField t = (JTextField)src;
            if (t == relMagTextField || t == absMagTextField 
                    || t == widthTextField || t == heightTextField) {
                double x = -1d;
                // Text that is not a number leaves x at -1, so it is rejected as non-positive
                // below.
                try { x = Double.valueOf(t.getText()).doubleValue(); }
                catch (NumberFormatException ex) { }
                if (x > 0d) {
                    if (t == relMagTextField) {
                        relMagValue = x;
                    } else if (t == absMagTextField) {
                        // Example: with a base magnification of 2.0, typing 3 gives a relative
                        // scale of 1.5.
                        relMagValue = x / absMagValue;
                    } else if (t == widthTextField) {
                        // Pixel entries are rounded and divided by the unscaled size. Example: 250
                        // typed for a width of 200 gives a scale of 1.25, and the height field
                        // then shows 1.25 × 160 = 200.
                        relMagValue = (double)(Math.round(x)) / imageSize.width;
                    } else if (t == heightTextField) {
                        relMagValue = (double)(Math.round(x)) / imageSize.height;
                    }
                    relMagTextField.setText(String.valueOf(relMagValue));
                    absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    widthTextField.setText(String.valueOf((int)(relMagValue * imageSize.width + 0.5)));
                    heightTextField.setText(String.valueOf((int)(relMagValue * imageSize.height + 0.5)));
                } else {
                    if (t == relMagTextField) {
                        relMagTextField.setText(String.valueOf(relMagValue));
                    } else if (t == absMagTextField) {
                        absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    } else if (t == widthTextField) {
                        widthTextField.setText(String.valueOf((int)(relMagValue * imageSize.width + 0.5)));
                    } else if (t == heightTextField) {
                        heightTextField.setText(String.valueOf((int)(relMagValue * imageSize.height + 0.5)));
                    }
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,
                            "Scale and sizes must be positive numbers.",
                            "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Packs the background into an ARGB int: the low 24 bits are the RGB and the top byte is the
     * alpha. Example: white with transparent alpha gives 0x00ffffff, while without alpha encoding
     * it gives 0xffffffff.
     */
    protected Object[] createBackgrounds(Dimension d, int n) {
        int rgba = bgColor.getRGB() & 0x00ffffff;
        rgba |= encodeAlpha && isAlphaSupported() ? alphaValue << 24 : 0xff000000;
        Component comp = saveImageTool.getParentContainer();
        return SaveImageTool.createBackgroundImages(comp, d, rgba, n);
    }
    
    /**
     * Always false here, which keeps the alpha checkbox and radio buttons disabled and makes both
     * background methods ignore alphaValue. As a protected method it can be overridden.
     */
    protected boolean isAlphaSupported() {
        return false;
    }    
    
    /* DISPLAYING OPTIONS */

    protected JPanel addSizePanel(JDialog dial) {
        // Lays out the relative and absolute scale fields in two label/field rows, with a
        // width/height sub-panel spanning both columns beneath them. Each field reports focus loss
        // to this object so it can be validated.
        JPanel panel = new JPanel();
        dial.getContentPane().add(panel = new JPanel());
        GridBagLayout panelLayout = new GridBagLayout();
        panel.setLayout(panelLayout=new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Size"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        JLabel l;
        panel.add(l=new JLabel("Relative scale:"));
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.insets.right = 10;
        panelConstraints.weighty = 1;
        panelConstraints.anchor = GridBagConstraints.NORTHWEST;
        panelLayout.setConstraints(l, panelConstraints);
        panel.add(relMagTextField=new JTextField(17));
        relMagTextField.setText(String.valueOf(relMagValue));
        relMagTextField.addFocusListener(this);
        panelConstraints.gridx++;
        panelConstraints.insets.right = 0;
        panelLayout.setConstraints(relMagTextField, panelConstraints);
        panel.add(l=new JLabel("Absolute scale:"));
        panelConstraints.gridx = 0;
        panelConstraints.gridy++;
        panelConstraints.insets.right = 10;
        panelLayout.setConstraints(l, panelConstraints);
        panel.add(absMagTextField=new JTextField(17));
        absMagTextField.setText(String.valueOf(relMagValue * absMagValue));
        absMagTextField.addFocusListener(this);
        panelConstraints.gridx++;
        panelConstraints.insets.right = 0;
        panelLayout.setConstraints(absMagTextField, panelConstraints);
        JPanel panel2 = new JPanel();
        panel.add(panel2);
        panelConstraints.gridx = 0;
        panelConstraints.gridy++;
        panelConstraints.gridwidth = 2;
        panelConstraints.insets.top = 5;
        panelLayout.setConstraints(panel2, panelConstraints);
        panelConstraints.gridwidth = 1; // reset gridwidth

        // Width and height panel
        GridBagLayout panel2Layout = new GridBagLayout();
        GridBagConstraints panel2Constraints = new GridBagConstraints();
        panel2.setLayout(panel2Layout = new GridBagLayout());
        panel2.add(l = new JLabel("Width:"));
        panel2Constraints.gridx = 0;
        panel2Constraints.gridy = 0;
        panel2Constraints.anchor = GridBagConstraints.NORTHWEST;
        panel2Constraints.insets.right = 10;
        panel2Layout.setConstraints(l, panel2Constraints);
        panel2.add(widthTextField=new JTextField(4));
        // Initial pixel sizes are truncated. Sizes rewritten later by focusLost are rounded
        // instead.
        widthTextField.setText(String.valueOf((int)(imageSize.width * relMagValue)));
        widthTextField.addFocusListener(this);
        panel2Constraints.gridx++;
        panel2Layout.setConstraints(widthTextField, panel2Constraints);
        panel2.add(l = new JLabel("Height:"));
        panel2Constraints.gridx++;
        panel2Layout.setConstraints(l, panel2Constraints);
        panel2.add(heightTextField=new JTextField(4));
        heightTextField.setText(String.valueOf((int)(imageSize.height * relMagValue)));
        heightTextField.addFocusListener(this);
        panel2Constraints.gridx++;
        panel2Layout.setConstraints(heightTextField, panel2Constraints);
        return panel;
    }

    /**
     * The checkbox starts from saveSource and updates it through itemStateChanged.
     */
    protected JPanel addSaveSourcePanel(JDialog dial) {
        JPanel panel = new JPanel();
        dial.getContentPane().add(panel);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Save source"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        saveSourceCheckBox = new JCheckBox("Save molecule source into image comment", saveSource);
        saveSourceCheckBox.addItemListener(this);        
        panel.add(saveSourceCheckBox);
        return panel;
    }
    
    /**
     * The action commands "ok" and "cancel" are the strings that actionPerformed compares against.
     */
    protected JPanel addOkCancelPanel(JDialog dial) {
        JPanel panel = new JPanel();
        JButton btn;
        dial.getContentPane().add(panel);
        panel.add(btn = new JButton("OK"));
        btn.setActionCommand("ok");
        btn.setMnemonic('O');
        btn.addActionListener(this);
        panel.add(btn = new JButton("Cancel"));
        btn.setActionCommand("cancel");
        btn.setMnemonic('C');
        btn.addActionListener(this);
        return panel;
    }

    /**
     * Saves every option field, opens the dialog, and restores the saved values if the dialog was
     * not closed through an accepted OK.
     */
    protected void showDialog() { 
        double prevRelMagValue = relMagValue;
        boolean prevEncodeAlpha = encodeAlpha;
        int prevAlphaValue = alphaValue;
        int prevAlphaBgIndex = alphaBgIndex;
        boolean prevCompressionEnabled = compressionEnabled;
        int prevCompressionLevel = compressionLevel;
        boolean prevSaveSource = saveSource; 
        
        // Starts as cancelled, so any close other than an accepted OK counts as a cancel.
        canceled=true;
        dialog.pack(); 
        try {
            // Looked up by reflection; if the lookup or call throws, the exception is swallowed
            // and the dialog keeps its default position.
            Method m = JDialog.class.getMethod("setLocationRelativeTo", new Class[] {Component.class});
            m.invoke(dialog, new Object[] {saveImageTool.getParentContainer()});
        }
        catch (Exception e) {
        }
        dialog.setVisible(true);
        if (canceled) {
            encodeAlpha = prevEncodeAlpha;
            alphaValue = prevAlphaValue;
            alphaBgIndex = prevAlphaBgIndex;
            relMagValue = prevRelMagValue;
            compressionEnabled = prevCompressionEnabled;
            compressionLevel = prevCompressionLevel;
            saveSource = prevSaveSource; 
        }
    }

    /**
     * Hook that adds nothing here. Overrides should increment gbc.gridy before placing each row,
     * because modfunc places OK/Cancel only one row below wherever gbc.gridy is left.
     */
    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dial) {
    }

    /**
     * Creates the export module for the selected format.
     */
    protected Object createExportModule() {
        // Returns null when the format utility throws MolExportException.
        try {
            return MFileFormatUtil.createExportModule(format);
        } catch (MolExportException ex) {
            return null;
        }
    }

    /**
     * Adds the checkbox directly to the content pane. Callers must set its grid constraints
     * themselves.
     */
    protected JCheckBox addCompressionCheckBox(JDialog dial) {
        JCheckBox cb = new JCheckBox("Compression");
        compressionCheckBox = cb;
        cb.setSelected(compressionEnabled);
        cb.addItemListener(this);
        dial.getContentPane().add(cb);
        return cb;
    }

    protected JPanel addCompressionLevelPanel(JDialog dial) {
        JPanel panel;
        JLabel label;           
        dial.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Compression"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5))); 
        GridBagLayout panelLayout;
        GridBagConstraints panelConstraints; 
        panel.setLayout(panelLayout=new GridBagLayout());
        panel.add(label = new JLabel("Level:"));
        panelConstraints = new GridBagConstraints();
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.insets.right = 10;
        panelLayout.setConstraints(label, panelConstraints);
        // The entry text is the level number, so the selected index can be stored directly as the
        // level.
        String[] levels = new String[10];
        for (int i = 0; i < levels.length; i++)
            levels[i] = String.valueOf(i);
        panel.add(compressionLevelCombo = new JComboBox(levels));
        compressionLevelCombo.setSelectedIndex(compressionLevel);
        compressionLevelCombo.addItemListener(this);
        return panel;
    }

    /**
     * The checkbox is enabled only when alpha is supported. The two background radio buttons share
     * a ButtonGroup, so exactly one can stay selected.
     */
    protected JPanel addAlphaPanel(JDialog dial) {
        JPanel panel;
        dial.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Alpha channel"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout panelLayout;
        panel.setLayout(panelLayout=new GridBagLayout());
        alphaCheckBox = new JCheckBox("Use");
        alphaCheckBox.setEnabled(isAlphaSupported());
        alphaCheckBox.setSelected(encodeAlpha);
        alphaCheckBox.addItemListener(this);
        panel.add(alphaCheckBox);
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.insets.top = 0;
        panelConstraints.insets.right = 10;
        panelConstraints.weighty = 1;
        panelConstraints.anchor = GridBagConstraints.NORTHWEST;
        panelLayout.setConstraints(alphaCheckBox, panelConstraints);

        JPanel p;
        panel.add(p = new JPanel());
        panelConstraints.gridx ++;
        panelConstraints.insets.right = 0;
        panelLayout.setConstraints(p, panelConstraints);

        GridBagConstraints pc;
        GridBagLayout pl;
        p.setLayout(pl = new GridBagLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Background"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        p.add(transparentBgRadioBtn = new JRadioButton("Transparent"));
        transparentBgRadioBtn.setSelected(alphaBgIndex == 0);
        transparentBgRadioBtn.addItemListener(this);
        pc = new GridBagConstraints();
        pc.gridx = 0;
        pc.gridy = 0;
        pc.anchor = GridBagConstraints.NORTHWEST;
        pl.setConstraints(transparentBgRadioBtn, pc);
        p.add(opaqueBgRadioBtn = new JRadioButton("Opaque"));
        opaqueBgRadioBtn.setSelected(alphaBgIndex == 1);
        opaqueBgRadioBtn.addItemListener(this);
        pc = (GridBagConstraints)pc.clone();
        pc.gridy ++;
        pl.setConstraints(opaqueBgRadioBtn, pc);

        alphaGroup = new ButtonGroup();
        alphaGroup.add(transparentBgRadioBtn);
        alphaGroup.add(opaqueBgRadioBtn); 
        // Syncs encodeAlpha, alphaBgIndex, isTransparent and alphaValue with the widgets just
        // created. This must run after the widgets exist, because setAlpha reads them.
        setAlpha();
        return panel;
    }

    /**
     * Derives the alpha fields from the checkbox and radio buttons, so it needs addAlphaPanel to
     * have run first. If neither radio button is selected, alphaBgIndex and isTransparent keep
     * their previous values.
     */
    protected void setAlpha() {
        boolean alphaSupported = isAlphaSupported(); 
        encodeAlpha = alphaCheckBox.isSelected();
        if (transparentBgRadioBtn.isSelected()) {
            alphaBgIndex = 0;
            isTransparent = true;
        } else if (opaqueBgRadioBtn.isSelected()) {
            alphaBgIndex = 1;
            isTransparent = false;
        }
        // The radio buttons are usable only when alpha is both selected and supported.
        transparentBgRadioBtn.setEnabled(encodeAlpha && alphaSupported); 
        opaqueBgRadioBtn.setEnabled(encodeAlpha && alphaSupported); 
        alphaValue = alphaBgIndex == 0 ? 0x00 : 0xff;
    }
}
