/*
 * Provides a non-modal Swing dialog that creates a data sgroup or edits an existing one in the
 * sketch editor. buildContentPanel lays out two groups of controls: field controls (context, field
 * name, value table, query, units, tag) and appearance controls (placement radio buttons, display
 * limits). It then calls fillControls, which loads them from the group set by setDataSgroup, or
 * resets them when that group is null. Choosing a context refills the name list through
 * contextActivated, and choosing a name rebuilds the value table, units and tag through
 * nameActivated. apply reads the controls into a separator-joined string and hands it with the
 * target group to MolEditor.edit. A static ConfigProvider is shared by every dialog instance, and
 * it gathers any names, values and units the user enters.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.ConfigProvider;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.Context;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.Name;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * This dialog is for editing existing datasgroups and for addings new ones.
 */
public class AttachDataDialogImpl extends AbstractDialog implements AttachDataDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Loaded in init from the bundle keyed by this class name, and read for every label, the title
     * and the localized "all" value that stands for a display limit of zero.
     */
    private ResourceBundle bundle;

    /**
     * Index 0, "none", is the reset choice; fillValues writes query name "none" for it and "mQ"
     * for any other operator.
     */
    private static final String[] QUERYVALUES = {"none", "<", ">", "<=", ">=", "<>", "between", "like", "contains", "="};

    private static final String CONFIGFILENAME = "AttachDataDialog.xml";

    /**
     * Static, so every dialog instance reads and extends the same contexts, and additions made by
     * fillValues or fillControls persist across dialogs.
     */
    private static ConfigProvider config = new ConfigProvider(CONFIGFILENAME);

    private SketchPanel sketchPanel;

    //fields contained in the dialog
    private JComboBox contextCombo;
    private JComboBox fieldNameCombo;
    /**
     * One column with no header; rows hold the candidate values, and the selected rows become the
     * data lines.
     */
    private JTable fieldValueTable;
    private JComboBox queryCombo;
    private JComboBox unitsCombo;
    /**
     * A key listener in createFieldPanel holds this to one typed character, and fillValues sends
     * only charAt(0).
     */
    private JTextField tagTextField;
    /**
     * absPlButton, relPlButton and attPlButton share one ButtonGroup, so exactly one is selected;
     * they map to the group's detached and absolute placement flags in fillControls and
     * fillValues.
     */
    private JRadioButton absPlButton;
    private JRadioButton relPlButton;
    private JRadioButton attPlButton;
    private JCheckBox dispUnitsChBox;
    /**
     * Holds either an int or the localized "all" value; isValidDialog rejects anything else, and
     * "all" is written as 0.
     */
    private JTextField dispLinesTextField;
    private JTextField dispCharsTextField;

    /**
     * Null means there is no existing group, so fillControls resets the controls; apply may
     * replace it with a newly built group for a bracket, atom or bond target.
     */
    private DataSgroup group = null;

    /**
     * The object passed to setSelection; detectContext reads it to choose a context, apply reads
     * it to build a new group, and apply sets it back to null at the end.
     */
    private Object object;

    /**
     * Passed unchanged to MolEditor.edit; isValidDialog also checks it, adding a rule for value
     * 12.
     */
    private int editorAction;

    /**
     * Revalidates when a combo box fires an action, so the OK action follows the current field
     * name and value selection.
     */
    private ActionListener defaultActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            validateDialog();
        }
    };
    /**
     * Uses keyReleased rather than keyTyped, so the text component already holds the new text when
     * isValidDialog reads it.
     */
    private KeyListener defaultKeyListener = new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
            validateDialog();
        }
    };
    /**
     * Reacts only to SELECTED; a selection change also fires DESELECTED for the old item, and
     * skipping it keeps the name list from being rebuilt twice.
     */
    private ItemListener contextItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String contextname = e.getItem().toString();
                contextActivated(contextname);
            }
        }
    };
    /**
     * Rebuilds the value table, units and tag whenever a field name becomes selected, whether by
     * the user or by a programmatic selection.
     */
    private ItemListener fieldNameItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String fieldname = e.getItem().toString();
                nameActivated(fieldname);
            }
        }
    };


    /**
     * Non-modal (the false argument); only the title is set here, and the controls are created
     * later in buildContentPanel.
     */
    public AttachDataDialogImpl(Dialog dialog, SketchPanel sketchPanel) {
        super(dialog, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }

    public AttachDataDialogImpl(Frame frame, SketchPanel sketchPanel) {
        super(frame, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }

    /**
     * Loads the resource bundle before anything else reads it, because all labels and the "all"
     * value come from it.
     */
    private void init() {
        bundle = MolPanel.getResourceBundle(this.getClass().getName());
        setTitle(bundle.getString("title"));
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel contentPane = new JPanel();
        // Nine columns (label, gap, 20dlu, gap, growing field column 5, gap, right-hand label
        // column 7, gap, right-hand field column 9) and 23 rows. Odd rows hold controls, rows 7 to
        // 15 are spanned by the value table, and row 23 takes the spare height.
        contentPane.setLayout(new FormLayout(new ColumnSpec[]{FormFactory.PREF_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC, new ColumnSpec(Sizes.dluX(20)), FormFactory.LABEL_COMPONENT_GAP_COLSPEC, new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0), FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.PREF_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC, new ColumnSpec("max(pref;20dlu)")}, new RowSpec[]{FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0),
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0),
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0),
                FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0),
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0),
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0),
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0),
                FormFactory.UNRELATED_GAP_ROWSPEC, new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0)}));

        // The two panels are built before fillControls because fillControls writes into controls
        // from both.
        CellConstraints cc = new CellConstraints();
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();

        //------------------------- FIELD PANEL ------------------------//
        createFieldPanel(contentPane, cc, compFactory);

        //-------------------- APPEARANCE PANEL ---------------------//
        createAppearancePanel(contentPane, cc, compFactory);

        //set the initial values for the dialog
        fillControls();
        return contentPane;
    }

    public DataSgroup getDataSgroup() {
        return group;
    }

    /**
     * Read by fillControls, so it must be set before the content panel is built for the controls
     * to show this group.
     */
    public void setDataSgroup(DataSgroup g) {
        group = g;
    }

    //selection, if set by setSelection(), must be the one on which the change is maded (there shouldn't a real selection on the sketchpanel)
    public void setSelection(Object o) {
        // Read by detectContext while createFieldPanel runs, so it affects the chosen context only
        // if set before the content is built.
        object = o;
    }

    /**
     * Value 12 makes isValidDialog require at least one atom in the editor's molecule.
     */
    public void setEditorAction(int action) {
        editorAction = action;
    }

    /**
     * Fills the values from the controls, for the dialogs' apply method
     * @return a list of the update information (\u9999-separated fields).
     */
    private String fillValues() {
        // The selected name may be typed text that is not yet in the configuration; the lines
        // below add it to the context so it is offered again.
        String fieldName = (String) fieldNameCombo.getSelectedItem();

        // Null when the combo text matches no display name; the config updates are then skipped
        // and the raw combo text is sent as the context.
        Context c = config.getContextByDisplayName((String) contextCombo.getSelectedItem());

        if (c != null && !c.containsName(fieldName)) {
            c.addDataName(new Name(fieldName));
        }

        Vector<String> dataVec = new Vector<String>();

        // Selected rows of the only column; each selected value becomes one data line and is added
        // to the name's stored values if it is new.
        int[] selcols = fieldValueTable.getSelectedRows();
        for (int i = 0; i < selcols.length; i++) {
            String selected = (String) fieldValueTable.getModel().getValueAt(selcols[i], 0);
            dataVec.add(selected);
            if (c != null && !c.getDataName(fieldName).getValues().contains(selected)) {
                c.getDataName(fieldName).addValue(selected);
            }
        }
        // The units combo is editable, so this may be a typed unit; it is stored only when the
        // context and the name both exist.
        String unit = (String) unitsCombo.getSelectedItem();
        if (unit != null && c != null && c.getDataName(fieldName) != null && !c.getDataName(fieldName).getUnits().contains(unit)) {
            c.getDataName(fieldName).addUnit(unit);
        }
        // Builds twelve fields, each preceded by the separator character, so the string starts
        // with a separator. Order: absolute placement, data, detached, char limit, line limit,
        // field name, query name, query operator, tag, display units, units, context.
        StringBuffer sb = new StringBuffer(300);

        //absolute placement
        sb.append('\u9999');
        // Absolute placement is true only for the absolute radio button; relative and attached
        // both give false.
        sb.append(absPlButton.isSelected());

        //data field (an empty value has the placeholder that the units use too)
        sb.append('\u9999');
        String data = glueData(dataVec);
        // Multiple selected values are joined with newlines; for example rows "a" and "b" give
        // "a\nb". When nothing is joined, the placeholder character is sent instead, the same one
        // the units field uses.
        sb.append(data.length() != 0 ? data : "\u9998");

        //detached
        sb.append('\u9999');
        // Detached is true for both absolute and relative placement and false only for attached
        // placement.
        sb.append(!attPlButton.isSelected());

        //char limit
        sb.append('\u9999');
        String text = dispCharsTextField.getText();
        String all = bundle.getString("dispAllValue");
        // The localized "all" value is sent as 0. Other text goes to Integer.parseInt, and
        // isValidDialog, through validateDialog, keeps the OK action enabled only when that text
        // parses.
        sb.append(text.equalsIgnoreCase(all) ? 0 : Integer.parseInt(text));

        //line limit
        sb.append('\u9999');
        text = dispLinesTextField.getText();
        sb.append(text.equalsIgnoreCase(all) ? 0 : Integer.parseInt(text));

        //fieldname
        sb.append('\u9999');
        sb.append(fieldName);

        //queryname
        sb.append('\u9999');
        String queryOp = (String) queryCombo.getSelectedItem();
        // Only the "none" choice gives query name "none"; every other operator gives "mQ", and the
        // operator itself follows in the next field.
        sb.append(queryOp.equals("none") ? "none" : "mQ");

        //query
        sb.append('\u9999');
        sb.append(queryOp);

        //tag
        sb.append('\u9999');
        text = tagTextField.getText();
        // An empty tag is sent as a single space; otherwise only the first character is sent.
        sb.append(text.length() == 0 ? ' ' : text.charAt(0));

        //display units
        sb.append('\u9999');
        sb.append(dispUnitsChBox.isSelected());

        //units
        sb.append('\u9999');
        // A null or empty unit falls back to the placeholder character, as an empty data field
        // does.
        sb.append(unit != null && unit.length() != 0 ? unit : '\u9998');

        //context
        sb.append('\u9999');
        // Sends the context's internal name, not the display name shown in the combo, when the
        // context is known.
        sb.append(c != null ? c.getName() : contextCombo.getSelectedItem());

        return sb.toString();
    }

    /**
     * Fills the control values from the datasgroup's fields
     */
    private void fillControls() {
        // With no group to edit, every control goes back to its default: first name, no query,
        // first unit, empty tag, absolute placement, units shown, both limits "all".
        if (group == null) {
            fieldNameCombo.setSelectedIndex(0);
            if (fieldNameCombo.isEditable()) {
                fieldNameCombo.getEditor().selectAll();
            }
            //clean values, query, units, tag, etc.
            ((DefaultTableModel) fieldValueTable.getModel()).setColumnCount(0);
            ((DefaultTableModel) fieldValueTable.getModel()).addColumn(null, new String[]{""});
            // Index 0 is "none" in QUERYVALUES.
            queryCombo.setSelectedIndex(0);
            unitsCombo.setSelectedIndex(0);
            tagTextField.setText("");
            relPlButton.setSelected(false);
            attPlButton.setSelected(false);
            absPlButton.setSelected(true);
            dispUnitsChBox.setSelected(true);
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
            // Rebuilds the value table for the first name, replacing the one-empty-cell model set
            // just above.
            nameActivated(fieldNameCombo.getItemAt(0).toString());
            return;
        }

        //get the context
        Context c = config.getContext(group.getContext());
        // Tries four lookups in turn: internal name, display name, field name and finally the
        // default context. For example, a group whose context text matches no context but whose
        // field name is listed under one still lands in that context.
        if (c == null) {
            c = config.getContextByDisplayName(group.getContext());
        }
        if (c == null) {
            c = config.getContextByFieldName(group.getFieldName());
        }
        if (c == null) {
            c = config.getDefaultContext();
        }

        //setup the valuefields with the context
        contextActivated(c.getDisplayName());
        // contextActivated is called directly so the name list is filled even when the combo
        // already shows this context and so fires no item event.
        contextCombo.setSelectedItem(c.getDisplayName());
        //now add name to current context if it isn't there, the add current values to names
        if (!c.containsName(group.getFieldName())) {
            // The group's name and each of its data lines are added to the context before the name
            // is selected, so the table built by nameActivated contains the group's current values
            // and they can be selected below.
            c.addDataName(new Name(group.getFieldName()));
        }
        Vector data = parseLines(group.getData());
        for (Object d : data) {
            if (!c.getDataName(group.getFieldName()).getValues().contains(d)) {
                c.getDataName(group.getFieldName()).addValue((String) d);
            }
        }
        // Selecting the name may fire the item listener, but nameActivated is then called
        // explicitly so the table is rebuilt even when the selection did not change.
        fieldNameCombo.setSelectedItem(group.getFieldName());
        fieldNameCombo.getEditor().selectAll(); //this makes the name combobox to select its text
        nameActivated(fieldNameCombo.getSelectedItem().toString());

        //value
        for (int i = 0; i < data.size(); i++) {
            // Scans rows from the top for a value equal to the data line. For example, with rows
            // "", "a", "b" and line "b", idx goes from -1 to 1 and row 2 is added to the
            // selection.
            int idx = -1;
            //go through the rows, try to find the value (if it's there)
            while (idx + 1 < fieldValueTable.getRowCount() && !data.get(i).equals(fieldValueTable.getValueAt(idx + 1, 0))) {
                idx++;
            }
            // The upper bound check drops the not-found case; a match in row 0 is reselected too.
            if (idx + 1 < fieldValueTable.getRowCount()) {
                fieldValueTable.getSelectionModel().addSelectionInterval(idx + 1, idx + 1);
            }
        }

        //querytext
        if (group.getQueryOp() != null) {
            // Only a group with a query operator sets the combo; otherwise it falls back to
            // "none".
            queryCombo.setSelectedItem(group.getQueryOp());
        }
        else {
            queryCombo.setSelectedIndex(0);
        }
        //unit
        if (group.getUnits() != null) {
            if (!c.getDataName(group.getFieldName()).getUnits().contains(group.getUnits())) {
                c.getDataName(group.getFieldName()).addUnit(group.getUnits());
            }
            // The group's unit is first added to the name's units so that the editable combo can
            // select it.
            unitsCombo.setSelectedItem(group.getUnits());
        }
        else if (unitsCombo.getItemCount() > 0) { // a field name of its own has no units
            unitsCombo.setSelectedIndex(0);
        }
        //tag
        tagTextField.setText(String.valueOf(group.getTag()));
        //placement
        relPlButton.setSelected(group.isDataDetached() && !group.isAbsolutePlacement());
        // Maps the two flags back to one radio button: not detached is attached, detached and
        // absolute is absolute, detached and not absolute is relative.
        attPlButton.setSelected(!group.isDataDetached());
        absPlButton.setSelected(group.isDataDetached() && group.isAbsolutePlacement());
        //displayed fields at the appearance panel
        dispUnitsChBox.setSelected(group.isUnitDisplayed());
        // A limit of 0 is shown as the localized "all" value, mirroring fillValues, which turns
        // "all" back into 0.
        if (group.getDisplayedLines() == 0) {
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
        }
        else {
            dispLinesTextField.setText(String.valueOf(group.getDisplayedLines()));
        }
        if (group.getDisplayedChars() == 0) {
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
        }
        else {
            dispCharsTextField.setText(String.valueOf(group.getDisplayedChars()));
        }
        // Sets the OK action's state for the loaded values, since no control event has fired yet.
        validateDialog();
    }

    private void validateDialog() {
        // Called from every control listener, so OK is enabled exactly while isValidDialog passes
        // for the current input.
        getOKAction().setEnabled(isValidDialog());
    }

    private void createFieldPanel(JPanel contentPanel, CellConstraints cc, DefaultComponentFactory compFactory) {
        //separator
        JComponent fieldSeparator = compFactory.createSeparator(bundle.getString("fieldLabel"));
        // Spans columns 1 to 5 of row 1, above the field controls in the left half.
        contentPanel.add(fieldSeparator, cc.xywh(1, 1, 5, 1));
        //context label
        JLabel contextLabel = new JLabel(bundle.getString("contextLabel"));
        contentPanel.add(contextLabel, cc.xy(1, 3));
        //context list
        contextCombo = new JComboBox(config.getContextNames().toArray());
        // Prefers the context matching the current pointed object or selection; when that name is
        // unknown the default context is used.
        String detectedContextName = detectContext();
        Context detectedContext = config.getContext(detectedContextName);
        if (detectedContext == null) {
            detectedContext = config.getDefaultContext();
        }
        contextCombo.setSelectedItem(detectedContext != null ? detectedContext.getDisplayName() : null);
        contextCombo.setEditable(false);
        contextCombo.addActionListener(defaultActionListener);
        contextCombo.addItemListener(contextItemListener);
        contentPanel.add(contextCombo, cc.xywh(3, 3, 3, 1));
        //field name label
        JLabel nameLabel = new JLabel(bundle.getString("nameLabel"));
        contentPanel.add(nameLabel, cc.xy(1, 5));

        Context c = config.getContextByDisplayName(contextCombo.getSelectedItem().toString());
        Vector<String> emptyVec = new Vector<String>();
        // A placeholder empty entry is offered only when names may be typed, or when there is no
        // context to supply names.
        if (c == null || c.isNameFieldEditable()) {
            emptyVec.add("");
        }
        //field name list
        fieldNameCombo = new JComboBox(c != null ? new Vector<String>(c.getDataNames()) : emptyVec);
        // Without a context the name combo is always editable, since there is no list to choose
        // from.
        fieldNameCombo.setEditable(c != null ? c.isNameFieldEditable() : true);
        fieldNameCombo.addActionListener(defaultActionListener);
        fieldNameCombo.getEditor().getEditorComponent().addKeyListener(defaultKeyListener);
        fieldNameCombo.addItemListener(fieldNameItemListener);
        // The action event fired here runs validateDialog before the value table exists, which is
        // why isValidDialog checks fieldValueTable for null.
        fieldNameCombo.setSelectedIndex(0);
        contentPanel.add(fieldNameCombo, cc.xywh(3, 5, 3, 1));
        //field value label
        JLabel valueLabel = new JLabel(bundle.getString("valueLabel"));
        // The value label spans rows 7 to 15 and sits at the top left, beside the table that spans
        // the same rows.
        contentPanel.add(valueLabel, cc.xywh(1, 7, 3, 9, CellConstraints.LEFT, CellConstraints.TOP));
        //field value list
        final Name n = c != null ? c.getDataName((String) fieldNameCombo.getSelectedItem()) : null;
        // emptyVec gets an entry here only if it did not get one for the name list, so at most one
        // empty entry is added.
        if (emptyVec.isEmpty() && (n == null || n.isValueFieldEditable())) {
            emptyVec.add("");
        }
        Vector<String> valueVec = n != null ? new Vector<String>(n.getValues()) : emptyVec;

        fieldValueTable = new JTable();
        // Only row 0 can be edited, and only when the name has no config or allows free values;
        // every other row is a fixed choice.
        DefaultTableModel valueModel = new DefaultTableModel() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int col) {
                if (row == 0 && (n == null || n.isValueFieldEditable())) {
                    return true;
                }
                else {
                    return false;
                }
            }
        };
        valueModel.addColumn(null, valueVec);
        fieldValueTable.setModel(valueModel);
        fieldValueTable.setShowGrid(false);
        fieldValueTable.setTableHeader(null);
        fieldValueTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
        // Multiple rows can be selected only when the name's config allows it; otherwise one row
        // at most.
        fieldValueTable.setSelectionMode(n != null && n.isMultipleSelect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        fieldValueTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                validateDialog();
            }
        });

        //when the first (editable) row is changed, a new empty row is put in front of it
        fieldValueTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Editing the top row fires an UPDATE for row 0; a fresh empty row is then
                // inserted above it, so the typed value moves to row 1 and a new blank row stays
                // ready for input. The listener is registered on the model created here.
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == 0) {
                    DefaultTableModel model = (DefaultTableModel) e.getSource();
                    model.insertRow(0, new Vector());
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(fieldValueTable);
        // The scroll bar is always shown, so the width stays the same whether or not the list
        // overflows.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        contentPanel.add(scrollPane, cc.xywh(3, 7, 3, 9));
        //query label
        JLabel queryLabel = new JLabel(bundle.getString("queryLabel"));
        contentPanel.add(queryLabel, cc.xy(1, 17));
        //query list
        Vector<String> qV = new Vector<String>(QUERYVALUES.length);
        // The query combo is not editable, so only the listed operators can be chosen.
        qV.addAll(Arrays.asList(QUERYVALUES));
        queryCombo = new JComboBox(qV);
        contentPanel.add(queryCombo, cc.xywh(3, 17, 3, 1));
        //units label
        JLabel unitsLabel = new JLabel(bundle.getString("unitsLabel"));
        contentPanel.add(unitsLabel, cc.xy(1, 19));
        //units list
        unitsCombo = new JComboBox(n != null ? new Vector<String>(n.getUnits()) : emptyVec);
        // Editable so that a unit can be typed; fillValues stores a typed unit under the current
        // name.
        unitsCombo.setEditable(true);
        contentPanel.add(unitsCombo, cc.xywh(3, 19, 3, 1));
        //tag label
        JLabel tagLabel = new JLabel(bundle.getString("tagLabel"));
        contentPanel.add(tagLabel, cc.xy(1, 21));
        //tag textfield
        tagTextField = new JTextField(1);
        tagTextField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char pressed = e.getKeyChar();
                // Once the field holds a character, every further typed character is consumed
                // except backspace, delete, enter and tab, so at most one character can be typed.
                if ((pressed != KeyEvent.VK_BACK_SPACE) && (pressed != KeyEvent.VK_DELETE) && (pressed != KeyEvent.VK_ENTER) && (pressed != KeyEvent.VK_TAB) && (tagTextField.getText().length() != 0)) {
                    e.consume();
                }
            }
        });
        contentPanel.add(tagTextField, cc.xy(3, 21));
    }

    private String detectContext() {
        // The pointed object comes first; for an atom or bond it sets the context, and for
        // anything else the method falls through to "Group (Selection)".
        PointedObject po = sketchPanel.getEditor().getPointedObject();
        if (po != null) {
            if (po instanceof AtomPO) {
                return "Atom";
            }
            else if (po instanceof BondPO) {
                // Bond type 1 gives "Single Bond", type 2 gives "Double Bond", and any other type
                // gives "Bond".
                int type = ((BondPO) po).getBond().getType();
                if (type == 1) {
                    return "Single Bond";
                }
                else if (type == 2) {
                    return "Double Bond";
                }
                else {
                    return "Bond";
                }
            }
        }
        else {
            // The object from setSelection is used only when nothing is pointed at; an object that
            // is neither an atom nor a bond falls through to "Group (Selection)".
            if (object != null) {
                if (object instanceof MolAtom) {
                    return "Atom";
                }
                else if (object instanceof MolBond) {
                    int type = ((MolBond) object).getType();
                    if (type == 1) {
                        return "Single Bond";
                    }
                    else if (type == 2) {
                        return "Double Bond";
                    }
                    else {
                        return "Bond";
                    }
                }
            }
            else {
                //can only detect if we have full bonds selected, and they are like bigger than two atoms
                //if it's no, then it's a subgroup selection, so nothing will be detected
                SelectionMolecule sel = sketchPanel.getEditor().getSelectionMolecule();
                // The selection counts as a fragment only when no bond crosses its border, so that
                // it holds whole connected pieces rather than part of one.
                MolBond[] bonds = sel.getBondArray();

                // Starts true, so an empty selection has no bonds and no atoms to fail the checks
                // and is reported as "Fragment".
                boolean selContainsOnlyFullFrags = true;
                for (int i = 0; i < bonds.length && selContainsOnlyFullFrags; i++) {
                    // Fails when either end atom of a selected bond is outside the selection.
                    if (!sel.contains(bonds[i].getAtom1()) || !sel.contains(bonds[i].getAtom2())) {
                        selContainsOnlyFullFrags = false;
                    }
                    // Also fails when either end atom has a bond that is not selected, that is, a
                    // bond leading out of the selection.
                    for (int j = 0; j < bonds[i].getAtom1().getBondCount(); j++) {
                        if (!sel.contains(bonds[i].getAtom1().getBond(j))) {
                            selContainsOnlyFullFrags = false;
                        }
                    }
                    for (int j = 0; j < bonds[i].getAtom2().getBondCount(); j++) {
                        if (!sel.contains(bonds[i].getAtom2().getBond(j))) {
                            selContainsOnlyFullFrags = false;
                        }
                    }
                }

                //if the selection only cointains bonds, then check the atoms
                //if they ok too, then selection contains only full fragses
                if (selContainsOnlyFullFrags) {
                    // Checks the atoms too, because a selected atom with no selected bond escapes
                    // the bond loop; any of its bonds outside the selection disqualifies it.
                    MolAtom[] atoms = sel.getAtomArray();
                    for (int i = 0; i < atoms.length && selContainsOnlyFullFrags; i++) {
                        for (int j = 0; j < atoms[i].getBondCount(); j++) {
                            if (!sel.contains(atoms[i].getBond(j))) {
                                selContainsOnlyFullFrags = false;
                            }
                        }
                    }
                }

                if (selContainsOnlyFullFrags) {
                    return "Fragment";
                }
            }
        }
        // Reached for partial selections and for pointed or set objects that are neither atoms nor
        // bonds.
        return "Group (Selection)";
    }

    private void createAppearancePanel(JPanel contentPanel, CellConstraints cc, DefaultComponentFactory compFactory) {
        // Placement comes first, in rows 1 to 7 of the right-hand columns; the display box follows
        // below it, from row 9.
        createPlacementBox(contentPanel, cc, compFactory);
        createDisplayBox(contentPanel, cc, compFactory);
    }

    private void createDisplayBox(JPanel contentPanel, CellConstraints cc, DefaultComponentFactory compFactory) {
        //separator
        JComponent displaySeparator = compFactory.createSeparator(bundle.getString("displayLabel"));
        contentPanel.add(displaySeparator, cc.xywh(7, 9, 3, 1));
        //display units chbox
        dispUnitsChBox = new JCheckBox(bundle.getString("dUnitsLabel"));
        // Units are shown by default; fillControls overrides this from the group when one is being
        // edited.
        dispUnitsChBox.setSelected(true);
        dispUnitsChBox.addKeyListener(defaultKeyListener);
        // The checkbox sits in row 15, below the lines and characters rows 11 and 13.
        contentPanel.add(dispUnitsChBox, cc.xy(7, 15));
        //display lines
        JLabel dispLinesLabel = new JLabel(bundle.getString("dispLinesLabel"));
        contentPanel.add(dispLinesLabel, cc.xy(7, 11));
        // Starts with the localized "all" value, which means no limit and is written as 0.
        dispLinesTextField = new JTextField(bundle.getString("dispAllValue"));
        dispLinesTextField.addKeyListener(defaultKeyListener);
        contentPanel.add(dispLinesTextField, cc.xy(9, 11));
        //display characters
        JLabel dispCharsLabel = new JLabel(bundle.getString("dispCharsLabel"));
        contentPanel.add(dispCharsLabel, cc.xy(7, 13));
        dispCharsTextField = new JTextField(bundle.getString("dispAllValue"));
        dispCharsTextField.addKeyListener(defaultKeyListener);
        contentPanel.add(dispCharsTextField, cc.xy(9, 13));
    }

    private void createPlacementBox(JPanel contentPanel, CellConstraints cc, DefaultComponentFactory compFactory) {
        JComponent placementSeparator = compFactory.createSeparator(bundle.getString("placementLabel"));
        contentPanel.add(placementSeparator, cc.xywh(7, 1, 3, 1));

        absPlButton = new JRadioButton(bundle.getString("absolutePlLabel"));
        // Absolute placement is the default for a new group, matching the reset in fillControls.
        absPlButton.setSelected(true);
        absPlButton.setFocusable(false);
        contentPanel.add(absPlButton, cc.xy(7, 3));

        relPlButton = new JRadioButton(bundle.getString("relativePlLabel"));
        relPlButton.setFocusable(false);
        contentPanel.add(relPlButton, cc.xy(7, 5));

        attPlButton = new JRadioButton(bundle.getString("attachedPlLabel"));
        attPlButton.setFocusable(false);
        contentPanel.add(attPlButton, cc.xy(7, 7));

        // The group makes the three buttons mutually exclusive; fillControls and fillValues rely
        // on exactly one being selected.
        ButtonGroup buttgroup = new ButtonGroup();
        buttgroup.add(absPlButton);
        buttgroup.add(relPlButton);
        buttgroup.add(attPlButton);
    }

    public void apply() {
        // Ends any edit in progress so the typed value reaches the model, and the row-0 listener
        // may insert a row, before fillValues reads the selected rows.
        CellEditor editor = fieldValueTable.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
        MolEditor medit = sketchPanel.getEditor();

        // A bracket or rectangle point target gets a new data group placed in the molecule of the
        // sgroup that holds the bracket, and nested under that sgroup.
        if (object != null && (object instanceof MBracket || object instanceof MRectanglePoint)) {
            // A rectangle point is resolved to its parent rectangle, which is then used as the
            // bracket.
            Object bracketObj = (object instanceof MBracket) ? object : ((MRectanglePoint) object).getParentRect();
            Sgroup psgroup = medit.findContainingSgroup((MBracket) bracketObj);
            Molecule pmol = psgroup.getParentMolecule();
            // This replaces any group set through setDataSgroup, so the edit below applies to the
            // new group.
            group = new DataSgroup(pmol);
            pmol.addSgroup(group, true);
            psgroup.addChildSgroup(group);
        }
        else if (object instanceof MolAtom) {
            MolAtom atom = (MolAtom) object;
            // An atom target gets a new group only when the atom's parent is a molecule; otherwise
            // group keeps its earlier value.
            if (atom.getParent().isMolecule()) {
                Molecule pmol = (Molecule) atom.getParent();
                group = new DataSgroup(pmol);
                medit.addToSgroupHierarchy(group.getParentMolecule(), group, null);
                pmol.setSgroupParent(atom, group, true);
                // The value text is placed near the atom, shifted to stay clear of detached data
                // groups that already contain it.
                group.setAbsoluteXY(calcDataSgroupTextPosition(atom));
            }
        }
        else if (object instanceof MolBond) {
            MolBond bond = (MolBond) object;
            if (bond.getParent().isMolecule()) {
                Molecule pmol = (Molecule) bond.getParent();
                group = new DataSgroup(pmol);
                // A bond target puts both end atoms into the new group and places the text
                // relative to the first atom.
                MolAtom atom1 = bond.getAtom1();
                medit.addToSgroupHierarchy(group.getParentMolecule(), group, null);
                pmol.setSgroupParent(atom1, group, true);
                pmol.setSgroupParent(bond.getAtom2(), group, true);
                group.setAbsoluteXY(calcDataSgroupTextPosition(atom1));
            }
        }

        // Read after any new group is built and added, so the string describes the group that edit
        // will change.
        String values = fillValues();

        //ATTENTION: theese parameters refer to the actual sgroup which is to be edited (created if it does not yet exist)
        medit.setDataSgroupLabelMoving(false);
        // The editor reads the target group from this setting during edit, so it must be set
        // before the call and cleared afterwards so a later edit does not reuse it.
        medit.setDataSgroupObject(group);
        medit.edit(editorAction, values);
        //reset them after the edit
        medit.setDataSgroupLabelMoving(false);
        medit.setDataSgroupObject(null);

        // Cleared so a later apply does not build another group for the same target.
        object = null;
        sketchPanel.doSetSelectionMove(-1);
    }

    //calculates where to place the datasgroup's value text for a new datasgroup
    private DPoint3 calcDataSgroupTextPosition(MolAtom atom) {
        // Counts detached data groups containing the atom, starting at -1. Each one lowers the
        // text by 0.77: none gives y + 1.54, one gives y + 0.77, two give y.
        int i = -1;

        if (atom.getParent().isMolecule()) {
            Molecule m = (Molecule) atom.getParent();
            // Only sgroups of the atom's own molecule are counted; for a parent that is not a
            // molecule, i stays -1.
            Sgroup[] sgs = m.findAllSgroupContaining(atom);
            for (Sgroup s : sgs) {
                if (s instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) s;
                    if (dsg.isDataDetached()) {
                        i++;
                    }
                }
            }
        }
        // x and z get a fixed 0.77 offset; only y depends on how many detached data groups exist.
        return new DPoint3(atom.getLocation().x + 0.77, atom.getLocation().y + 0.77 - i * 0.77, atom.getLocation().z + 0.77);
    }

    /**
     * Dialog is valid if the data name is not empty, a new group has atoms to hold, and at least one value item is selected, and the values at the
     * appearance tabs are numbers or the localized "all" value.
     * @return wheter dialog is valid.
     */
    private boolean isValidDialog() {
        // An empty or missing field name always makes the dialog invalid.
        String fieldName = (String) fieldNameCombo.getSelectedItem();
        if (fieldName == null || fieldName.length() == 0) {
            return false;
        }

        // A new group for the selection or the molecule (action 12) needs an atom to hold.
        if (editorAction == 12 && sketchPanel.getEditor().getMol().getAtomCount() == 0) {
            // Without this check the group would have no atom to hold.
            return false;
        }

        // The null check covers validation fired by combo events before the table exists.
        // Otherwise at least one value row must be selected.
        if (fieldValueTable == null || (fieldValueTable.getSelectedColumnCount() == 0 && fieldValueTable.getSelectedRowCount() == 0)) {
            return false;
        }

        // Each limit field must be the localized "all" value, in any letter case, or a string
        // Integer.parseInt accepts; this is what lets fillValues parse it.
        String text = dispCharsTextField.getText();
        String all = bundle.getString("dispAllValue");
        if (!text.equalsIgnoreCase(all)) {
            try {
                Integer.parseInt(text);
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
        text = dispLinesTextField.getText();
        if (!text.equalsIgnoreCase(all)) {
            try {
                Integer.parseInt(text);
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Place the proper data name field (names) in the fields list.
     * @param name identifies the context according to the name (shown value) of the datacontext.
     */
    private void contextActivated(String name) {
        // Looks up the context by display name, the form the context combo shows.
        Context context = config.getContextByDisplayName(name);

        // Clears the old names, values, units and tag before the new context's names are added.
        fieldNameCombo.removeAllItems();

        DefaultTableModel model = (DefaultTableModel) fieldValueTable.getModel();
        // Dropping the only column empties the value table until nameActivated builds a new model.
        model.setColumnCount(0);

        unitsCombo.removeAllItems();
        tagTextField.setText(""); //may depend on fieldname...so we leave it empty

        // Adding names to the emptied combo lets Swing select the first one, which can trigger
        // nameActivated through the item listener.
        List<String> fieldNames = context.getDataNames();
        Iterator<String> it = fieldNames.iterator();
        while (it.hasNext()) {
            fieldNameCombo.addItem(it.next());
        }
        // Whether names can be typed follows the new context's setting.
        fieldNameCombo.setEditable(context.isNameFieldEditable());
    }

    /**
     * Place the proper data value fields in the list (status, values etc.)
     * @param name identifies the right name according to <CODE>Name</CODE>'s getName() method
     */
    private void nameActivated(String name) {
        // Reads the context from the combo's current selection, so the combo must already show the
        // intended context for the right Name to be found.
        Context context = config.getContextByDisplayName((String) contextCombo.getSelectedItem());
        final Name dataName = context.getDataName(name);
        // A new model is built for each name, with the same rule as in createFieldPanel: only row
        // 0 is editable, and only for unknown names or names that allow free values.
        DefaultTableModel model = new DefaultTableModel() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int col) {
                if (row == 0 && (dataName == null || dataName.isValueFieldEditable())) {
                    return true;
                }
                else {
                    return false;
                }
            }
        };
        // Setting the model drops any earlier row selection, which fillControls relies on before
        // selecting the group's values.
        fieldValueTable.setModel(model);

        model.setColumnCount(0);

        unitsCombo.removeAllItems();
        tagTextField.setText("");

        Vector<String> vec;

        // A known name supplies its values, selection mode, units and default tag.
        if (dataName != null) {
            vec = new Vector<String>(dataName.getValues());
            // Only a known name changes the selection mode; for an unknown name the previous mode
            // stays.
            fieldValueTable.setSelectionMode(dataName.isMultipleSelect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
            Iterator<String> it = dataName.getUnits().iterator();
            while (it.hasNext()) {
                unitsCombo.addItem(it.next());
            }
            tagTextField.setText(dataName.getDefaultTag());
        }
        else {
            // An unknown or freely typed name gets one editable empty value row and one empty
            // unit.
            vec = new Vector<String>();
            vec.add("");
            unitsCombo.addItem("");
        }

        // Adds the single column with no header value; the table's header is removed in
        // createFieldPanel.
        model.addColumn(null, vec);
    }


    /**
     * Glues together string data lines, by putting separators (\n chars) between them.
     * @param dataLines the String vector containing the lines as elements.
     * @return string with parts separated by '\n'.
     */
    private String glueData(Vector<String> dataLines) {
        // The empty and single-line cases return early without building a buffer.
        if (dataLines.size() == 0) {
            return "";
        }
        // A single line is returned as is, with no newline added.
        if (dataLines.size() == 1) {
            return (String) dataLines.elementAt(0);
        }

        // Appends every line followed by a newline and then cuts the last one, so ["a", "b"] gives
        // "a\nb".
        StringBuffer sb = new StringBuffer(dataLines.size() * 50); //provide enough size
        String s;
        for (int i = 0; i < dataLines.size(); i++) {
            s = (String) dataLines.elementAt(i);
            sb.append(s);
            sb.append('\n');
        }

        //remove last /n
        sb.setLength(sb.length() - 1);

        // Inverse of parseLines for lines that contain no newline themselves.
        return sb.toString();
    }


    /**
     * Parses a string data by cutting it in string lines (separated by \n chars).
     * @param s the string that must be parsed.
     * @return a string vector containing the single lines.
     */
    private Vector<String> parseLines(String s) {
        // Splits at each newline and always adds the text after the last one, so "a\nb" gives
        // ["a", "b"], "a\n" gives ["a", ""] and "" gives [""].
        Vector<String> dataLines = new Vector<String>();
        int bol = 0;
        // Each pass cuts from bol up to the next newline, then moves bol one past it.
        int eol = s.indexOf('\n', bol);
        String line;
        while (eol != -1) {
            line = s.substring(bol, eol);
            dataLines.addElement(line);
            bol = eol + 1; //eol is at the end of a line, therefore eol+1 is the next line's bol
            eol = s.indexOf('\n', bol);
        }
        // The remainder after the last newline, possibly empty, becomes the final line.
        eol = s.length(); //get the last line
        line = s.substring(bol, eol);
        dataLines.addElement(line);
        return dataLines;
    }
}
