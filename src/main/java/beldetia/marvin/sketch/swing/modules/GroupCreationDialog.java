/*
 * A Swing dialog for choosing a structural group's type, subscript, repeat pattern, bracket style
 * and charge location, and then either creating a new group or replacing an existing one through
 * the editor. The host drives it through callback: "setSketchPanel" must come first, "mode" and
 * "groupType" preset the state, and "show" or "edit" build and open the dialog in init1. Inside
 * the dialog, actionPerformed sends type changes to setType, and OK or Enter to doIt. doIt either
 * encodes a parameter string for MolEditor.edit (createNewGroup) or calls replaceGroup
 * (editGroup). Several fields persist between openings: the selected table index type, the edited
 * group sg, and each entry's subscriptValue. cancel rolls them back to the snapshot that init1
 * takes.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ListWithDisabledItemsRenderer;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *               Group Creation   
 *  
 *     Makes possible the customizing and the creation of sgroup
 */

public class GroupCreationDialog implements CallbackIface, Serializable, ActionListener {

    /**
     * Attached to the subscript field. Escape cancels and closes the dialog; any other released
     * key re-runs setOK so the OK button follows what has been typed.
     */
    private class EscapeHandler extends KeyAdapter {
        public void keyReleased(KeyEvent ev) {

            if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {

                cancel();
                sketchPanel.closeGroupCreationDialog(dialog);
                return;
            }
            // Runs after the key has changed the text, so the validation sees the updated
            // subscript.
            setOK();
        }
    }
    private static final long serialVersionUID = -7475545034021600140L;
    /**
     * Filled by the constructor with 19 entries. The combo box lists them in array order, so a
     * combo index and an array index are the same number throughout the class.
     */
    private GroupType[] availableGroups = new GroupType[19];
    private SketchPanel sketchPanel;
    private JDialog dialog = null;
    private JButton OK = null,
            Cancel = null;
    private JComboBox Type = null,  //The combobox listing all possible sgroup-types  
            SuperScript = null;
    private JLabel SupScriptLbl = null;
    private JComboBox BracketType = null;
    private JLabel BracketTypeLbl = null,
            ChargeLocationLbl = null,
            SubscriptLbl = null;
    private JTextField SubscriptTxt = null;
    private JButton HelpOnSubscript = null;
    /**
     * Index into availableGroups of the selected entry, not an sgroup type code. Its default of 17
     * is the entry built from the superatomGroup key with action 10. oldType holds the value init1
     * saw, so cancel can restore it.
     */
    private int type = 17,
            oldType;
    /**
     * Codes sent as the repeat pattern. getSuperScript picks one by the SuperScript combo
     * position, so this order must match the order of the superscriptTypes resource list.
     */
    private String[] superscripts;
    private JRadioButton onAtoms, onGroup;
    private Sgroup sg;
    private JLabel Label;
    public static final String RGROUP_GROUP = "rgroupGroup";

    /**
     * Left null when the bundle lookup throws MissingResourceException; only a message on stderr
     * records the failure.
     */
    private static final ResourceBundle localResource;
    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(
                    GroupCreationDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println(
                    "GroupCreationDialog.properties not found");
        }
        localResource = rc;
    }
    /*
     *The mode is a variable which indicates whether the window needs 
     *to behave as a sgroup-creator or as a sgroup-editor
     */
    private final int GROUP_EDITING = 0;
    private final int GROUP_SELECTION = 1;
    private final int GROUP_CREATION = 2;
    /**
     * Chooses the dialog title, whether the selection is validated in init1, which type entries
     * are enabled, and whether an action 18 entry is sent as 31.
     */
    private int mode = GROUP_EDITING;

    private EscapeHandler escapeHandle = new EscapeHandler();

    /*
     *Creates a GroupType object with the specified values
     *which are used to create and modify a sgroup
     */
    private class GroupType {
        private String typeName;
        private int create_action;
        /**
         * Current default text for this entry's subscript field. setType writes back what the user
         * typed when switching away, and createNewGroup updates it after each creation.
         */
        private String subscriptValue;
        private String subscriptLabel;
        /**
         * Snapshot of subscriptValue taken by init1 each time the dialog opens; cancel copies it
         * back.
         */
        private String savedSubscriptValue;
        private int typeValue;
        private int subtypeValue;

        public GroupType(String name, int action, String value,
                String label, String savedValue,
                int type, int subtype) {
            typeName = name;
            create_action = action;
            subscriptValue = value;
            subscriptLabel = label;
            savedSubscriptValue = savedValue;
            typeValue = type;
            subtypeValue = subtype;
        }
    }

    /**
     * Accepts a comma-separated list of numbers or number ranges that must end in a digit group.
     * Trace: "1-3,5" passes because "1-3," is consumed by the repeating part and "5" by the final
     * group. "3" also passes, but "" and "1-" fail, since the final group needs a digit.
     */
    private static final Pattern rangePattern =
            Pattern.compile("(([0-9][0-9]*){0,1}\\s*-{0,1}\\s*([0-9][0-9]*){0,1}\\s*,{0,1}\\s*)*(([0-9][0-9]*)\\s*-{0,1}\\s*([0-9][0-9]*){0,1})\\s*");

    /**
     * The first character comes from a set without space or newline; later characters may also be
     * spaces or newlines. So "CH3 X" matches while " Ph" does not.
     */
    private static final Pattern superAtomNamePattern =
            Pattern.compile("[a-zA-Z0-9\\\\\\-+*/=.!?|~@#$%^_&()\\[\\]{}<>,;:`'][a-zA-Z0-9\\\\ \\-+*/=.!?|~@#$%^_&()\\[\\]{}<>,;:`'\\n]*");

    /**
     * Builds the table of choices from localized names. Any missing key makes getString throw
     * MissingResourceException here.
     */
    public GroupCreationDialog() {

        superscripts = new String[]{"htn", "htf", "hhn", "hhf", "eun"};


        //Possible sgroup-creation types: name, create action, default subscript,
        //subscript label, saved subscript, sgroup type, sgroup subtype
        availableGroups[0] =
                new GroupType(localResource.getString("anypolymerGroup"),
                20, "",
                "", null,
                11, 0);
        availableGroups[1] =
                new GroupType(localResource.getString("componentGroup"),
                15, "none",
                localResource.getString("orderNumber"), null,
                13, 0);
        availableGroups[2] =
                new GroupType(localResource.getString("copolymerGroup"),
                21, "",
                "", null,
                5, 0);
        availableGroups[3]=
                new GroupType(localResource.getString("alternatingCopolymerGroup"),
                22, "", "", null,
                5, 1);
        availableGroups[4] =
                new GroupType(localResource.getString("blockCopolymerGroup"),
                23, "", "", null,
                5, 3);
        availableGroups[5] =
                new GroupType(localResource.getString("randomCopolymerGroup"),
                24, "", "", null,
                5, 2);
        availableGroups[6] =
                new GroupType(localResource.getString("crosslinkGroup"),
                25, "", "", null,
                6, 0);
        availableGroups[7] =
                new GroupType(localResource.getString("genericGroup"),
                26, "", "", null,
                12, 0);
        availableGroups[8] =
                new GroupType(localResource.getString("graftGroup"),
                27, "", "", null,
                15, 0);
        availableGroups[9] =
                new GroupType(localResource.getString("merGroup"),
                28, "", "", null,
                4, 0);
        availableGroups[10] =
                new GroupType(localResource.getString("modificationGroup"),
                29, "", "", null,
                7, 0);
        availableGroups[11] =
                new GroupType(localResource.getString("monomerGroup"),
                30, "", "", null,
                3, 0);
        availableGroups[12] =
                new GroupType(localResource.getString("multipleGroup"),
                11, "3",
                localResource.getString("mulSgroupRepeatCount"), null,
                1, 0);
        availableGroups[13] =
                new GroupType(localResource.getString("orderedMixtureGroup"),
                17, "", "", null,
                9, 0);
        // Shares typeValue 2 with the entry at index 16. getType tells the two apart by whether
        // the group's subscript passes RepeatingUnitSgroup.isAcceptableSru.
        availableGroups[14] =
                new GroupType(localResource.getString("rangeGroup"),
                19, "3",
                localResource.getString("rsruLabel"), null,
                2, 0);
        // The only entry whose typeValue and subtypeValue are -1. init1 treats that marker
        // specially: it disables the entry while editing and enables it when creating.
        availableGroups[15] =
                new GroupType(localResource.getString(RGROUP_GROUP),
                14, "R1",
                localResource.getString("rgroupNumber"), null,
                -1,-1);
        availableGroups[16] =
                new GroupType(localResource.getString("sruGroup"),
                18, "n",
                localResource.getString("sruLabel"), null,
                2, 0);
        availableGroups[17] =
                new GroupType(localResource.getString("superatomGroup"),
                10, "noname",
                localResource.getString("supSgroupName"), null,
                0, 0);
        availableGroups[18] =
                new GroupType(localResource.getString("unorderedMixtureGroup"),
                16, "", "", null,
                8, 0);

    }

    /**
     * Processes commands coming from other objects
     *
     *@param o         can be a sketchPanel or a Sgroup object 
     *                 depending on the command
     *@param method the command message that wakes up this object
     * 
     */
    public Object callback(String method, Object o) {
        //Takes the sgroup-objects parent sketch
        if (method.equals("setSketchPanel")) {
            // Every other command uses this panel, so it has to arrive before "show" or "edit".
            sketchPanel = (SketchPanel) o;
            //Wakes up the dialog
        } else if (method.equals("show")) {
            init1();
            //Wakes up the dialog in sgroup-editor mode
        } else if (method.equals("edit")) {
            // A non-null sg switches init1, setType, setOK and doIt to their edit paths until
            // cancel or editGroup clears it.
            sg = (Sgroup) o;
            mode = GROUP_EDITING;
            init1();
        } else if (method.equals("mode")) {
            String type = (String) o;
            if (type.equals("selection")) {
                mode = GROUP_SELECTION;
            } else if (type.equals("create")) {
                mode = GROUP_CREATION;
            }
            //Determines what type of sgroup is selected int the combo-box
            //when the dialog is woken up
        } else if (method.equals("groupType")) {
            int type = (Integer) o;
            // Only the value 19 is acted on: getIndexOf turns that action number into its table
            // index, which is 14. Any other value leaves the preselected type unchanged.
            if (type == 19) {
                this.type = getIndexOf(type);
            }
        }
        return null;
    }
    /*
     *Creates the dialog on which the combo-boxes are placed
     * 
     *@return the dialog
     */

    private JDialog createDialog() {
        // A modal dialog owned by the panel's parent dialog or frame, so it blocks input to that
        // window while open.
        JDialog result;

        if (sketchPanel.isParentWindowDialog()) {
            result = new JDialog(sketchPanel.getParentDialog(), true);
        } else {
            result = new JDialog(sketchPanel.getParentFrame(), true);
        }

        //Sets the title of the dialog according to the mode

        if (mode == GROUP_EDITING) {
            result.setTitle("Edit Group");
        } else {
            result.setTitle("Create Group");
        }
        result.setResizable(false);

        return result;
    }

    /*
     *Sets the contents of the dialog
     * 
     */
    private void init1() {

        MolEditor medit = sketchPanel.getEditor();

        // Snapshot first, before the selection check below, so the cancel on a rejected selection
        // has a snapshot to restore.
        oldType = type;
        for (int i = availableGroups.length - 1; i >= 0; --i) {
            availableGroups[i].savedSubscriptValue =
                    availableGroups[i].subscriptValue;
        }

        // In editing mode the existing group supplies the atoms, so only creation or selection
        // checks the editor's current selection.
        if (mode != GROUP_EDITING) {
            if (!SgroupValidate.isCorrectGroupSelection(medit)) {
                JOptionPane.showMessageDialog(sketchPanel,
                        "Selection for group creation is incorrect. Please, repeat your selection.",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);
                cancel();
                return;
            }
        }

        dialog = createDialog();

        Container contentPane = dialog.getContentPane();
        // Each opening builds a fresh JDialog, and every component field is recreated below;
        // earlier instances are not reused.
        contentPane.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        contentPane.setLayout(gbl);

        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());

        //The first label of the dialog - announces the sgroup-type combo
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.fill = GridBagConstraints.BOTH;
        Label = new JLabel(localResource.getString("groupTypeLabel"), SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(Label), gbc);

        /*The combo-box - consist of all sgroup-creating options and it receives 
         *an ActionListener
         */
        gbc.gridx++;
        gbc.insets = new Insets(5, 5, 0, 5);
        String[] types = new String[availableGroups.length];
        for (int i = types.length - 1; i >= 0; --i) {
            types[i] = availableGroups[i].typeName;
        }
        Type = new JComboBox(types);
        Type.addActionListener(this);
        gbl.setConstraints(contentPane.add(Type), gbc);

        /*
         *Sets the subscript-field
         */
        gbc.gridy++;

        // Pads the subscript row by the width of two characters in the panel's font.
        int ipad = fm.stringWidth("aa");
        gbc.ipadx = ipad;
        SubscriptLbl = new JLabel("", SwingConstants.LEFT);
        gbc.gridx = 0;
        gbl.setConstraints(contentPane.add(SubscriptLbl), gbc);

        SubscriptTxt = new JTextField();
        SubscriptTxt.addActionListener(this);
        SubscriptTxt.addKeyListener(escapeHandle);
        SubscriptTxt.selectAll();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbl.setConstraints(contentPane.add(SubscriptTxt), gbc);

        HelpOnSubscript = new JButton("Help");
        HelpOnSubscript.addActionListener(this);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 2;
        gbl.setConstraints(contentPane.add(HelpOnSubscript), gbc);


        /*
         *Sets the Superscript combo-box
         */
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        SupScriptLbl = new JLabel(localResource.getString("repeatPattern"),
                SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(SupScriptLbl), gbc);

        gbc.gridx++;
        gbc.insets = new Insets(5, 5, 0, 5);
        String[] superscriptTypes = MStringTokenizer.convertToArray(
                localResource.getString("superscriptTypes"));
        SuperScript = new JComboBox(superscriptTypes);
        SuperScript.addActionListener(this);

        // The panel reports resource keys. Each is turned into its localized text so it can be
        // compared with typeName; keys with no entry in this bundle are skipped.
        List<String> disabledGroupNames = new ArrayList<String>();
        for (String s: sketchPanel.getDisabledGroupTypes()) {
            try {
                disabledGroupNames.add(localResource.getString(s));
            } catch (MissingResourceException e) {
                //ignore not matching string
            }
        }

        // Holds one enabled flag per combo entry. actionPerformed reads it back to reject choices
        // of disabled entries.
        ListWithDisabledItemsRenderer renderer = new ListWithDisabledItemsRenderer(types.length);
        if (sketchPanel.getUserSettings().isvalidateSgroupsAtCreation()) {
            // While editing, an entry is enabled only if the validator allows changing the group
            // to that action and the entry is not on the disabled list. The -1 entry is never
            // offered here.
            if (mode == GROUP_EDITING) {
                for (int i = 0; i < availableGroups.length; ++i) {
                    if (availableGroups[i].typeValue == -1) {
                        renderer.setEnabled(i, false);
                    } else {
                        renderer.setEnabled(i, 
                                SgroupValidate.isAllowedSgroupTypeToChangeTo(medit, availableGroups[i].create_action, sg)
                                && !disabledGroupNames.contains(availableGroups[i].typeName)
                                );
                    }
                }
            } else {
                // For creation, the preselected type moves to the first enabled entry when it is
                // not allowed. firstAllowed cannot stay -1, because the -1 entry at index 15 is
                // enabled in this branch. Example: type 17 disallowed and index 0 allowed gives
                // type 0.
                boolean isDefaultAllowed = true;
                int firstAllowed = -1;
                for (int i = 0; i < availableGroups.length; ++i) {
                    if (availableGroups[i].typeValue == -1) {
                        renderer.setEnabled(i, true);
                        if (firstAllowed < 0) {
                            firstAllowed = i;
                        }
                    } else {
                        boolean isAllowed = SgroupValidate.isAllowedSgroupTypeToCreate(medit, availableGroups[i].create_action);
                        isAllowed = isAllowed && !disabledGroupNames.contains(availableGroups[i].typeName);
                        renderer.setEnabled(i, isAllowed);
                        if (isAllowed && firstAllowed < 0) { 
                            firstAllowed = i;
                        }
                        if (i == type && !isAllowed) {
                            isDefaultAllowed = false;
                        }
                    }
                }
                if (!isDefaultAllowed) {
                    type = firstAllowed;
                }
            }
        } else {
            // With validation off, only the disabled list matters, and the preselected type is
            // kept even if its entry is disabled.
            for (int i = 0; i < availableGroups.length; ++i) {
                if (disabledGroupNames.contains(availableGroups[i].typeName)) {
                    renderer.setEnabled(i, false);
                }
            }
            
        }
        Type.setRenderer(renderer);

        gbl.setConstraints(contentPane.add(SuperScript), gbc);

        /*
         *Sets the Bracket combo-box
         */
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        BracketTypeLbl = new JLabel(localResource.getString("bracketTypeLabel"),
                SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(BracketTypeLbl), gbc);
        gbc.gridx++;
        gbc.insets = new Insets(5, 5, 0, 5);
        String[] bracketTypes = MStringTokenizer.convertToArray(
                localResource.getString("bracketTypes"));
        BracketType = new JComboBox(bracketTypes);
        BracketType.addActionListener(this);
        gbl.setConstraints(contentPane.add(BracketType), gbc);

        /*
         *Sets the Charge location options - OnAtoms, OnGroup
         */
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        ChargeLocationLbl = new JLabel(localResource.getString("chargeLocation"), SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(ChargeLocationLbl), gbc);

        gbc.gridx++;
        gbc.insets = new Insets(5, 5, 0, 5);
        String[] ChargeLocationTypes = MStringTokenizer.convertToArray(
                localResource.getString("chargeLocationTypes"));
        // The chargeLocationTypes resource must list at least two names: the first labels onAtoms
        // and the second onGroup.
        onAtoms = new JRadioButton(ChargeLocationTypes[0]);
        onAtoms.setActionCommand(ChargeLocationTypes[0]);
        onAtoms.setToolTipText(localResource.getString("chargToolTipText"));

        onGroup = new JRadioButton(ChargeLocationTypes[1]);
        onGroup.setActionCommand(ChargeLocationTypes[1]);
        onGroup.setToolTipText(localResource.getString("chargToolTipText"));

        ButtonGroup group = new ButtonGroup();
        group.add(onAtoms);
        group.add(onGroup);

        onAtoms.addActionListener(this);
        onGroup.addActionListener(this);

        gbl.setConstraints(contentPane.add(onAtoms), gbc);
        gbc.gridy++;
        gbl.setConstraints(contentPane.add(onGroup), gbc);

        /*
         *Sets the OK and Cancel buttons
         */
        gbc.gridy++;
        gbc.gridx = 0;
        // The button panel spans both grid columns below the other rows.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        JPanel bPanel = new JPanel();
        gbl.setConstraints(contentPane.add(bPanel), gbc);
        bPanel.add(OK = new JButton("OK"));
        OK.setMnemonic('O');
        OK.addActionListener(this);
        bPanel.add(Cancel = new JButton("Cancel"));
        Cancel.setMnemonic('C');
        Cancel.addActionListener(this);

        // Closing the window with its frame button is handled like Cancel, so the snapshot is
        // restored there too.
        dialog.addWindowListener(
                new WindowAdapter() {
                    public synchronized void windowClosing(WindowEvent e) {
                        cancel();
                        sketchPanel.closeGroupCreationDialog(dialog);
                    }
                });

        // Must run after every component exists, because setType touches the text field, the help
        // button, the combos, the radio buttons, the OK button and the dialog.
        setType(type);

        dialog.setLocationRelativeTo(sketchPanel);

        if (sg != null) {
            // In edit mode the table index comes from the group itself. It replaces whatever type
            // the creation logic chose above.
            type = getType(sg);
            Type.setSelectedIndex(type);

            if (SgroupValidate.canHavePolymerSuperScript(sg.getSgroupGraph(), sg.getType())) {
                SuperScript.setEnabled(true);
                updateSuperScriptCombo((RepeatingUnitSgroup) sg);
            } else {
                SuperScript.setEnabled(false);
            }

            // Without brackets the value 1 is assumed. With brackets, the loop leaves the type of
            // the last one in the list. Type 1 maps to combo index 0; anything else maps to index
            // 1.
            int bracketType = 1;
            if (sg.getBracketCount() != 0) {
                ArrayList<MBracket> list = sg.getBrackets();

                for (int i = 0; i < list.size(); ++i) {
                    bracketType = (list.get(i)).getType();
                }
            }

            BracketType.setSelectedIndex((bracketType == 1) ? 0 : 1);

            // A group whose type cannot carry a subscript gets a blank, read-only field.
            SubscriptTxt.setEditable(SgroupValidate.canHaveSubScript(sg.getType()));
            SubscriptTxt.setEnabled(SgroupValidate.canHaveSubScript(sg.getType()));
            if (SgroupValidate.canHaveSubScript(sg.getType())) {
                SubscriptTxt.setText(getSubscript(sg));
            } else {
                SubscriptTxt.setText("");
            }
            SubscriptLbl.setText(availableGroups[type].subscriptLabel);
            // Re-checks OK against the loaded subscript, and pack resizes the dialog to fit the
            // texts now set.
            setOK();
            dialog.pack();
            HelpOnSubscript.setEnabled(sg.getType() == 0);

            onAtoms.setEnabled(hasCharge(availableGroups[type].create_action));
            onGroup.setEnabled(hasCharge(availableGroups[type].create_action));
            
            // Location 1 selects onAtoms and 2 selects onGroup; any other value leaves both radio
            // buttons unselected.
            if (sg.getChargeLocation() == 1) {
                onAtoms.setSelected(true);
            } else if (sg.getChargeLocation() == 2) {
                onGroup.setSelected(true);
            }
        } else {
            // New groups start with the charge on atoms; getChargeLocation then yields "1".
            onAtoms.setSelected(true);
        }

        sketchPanel.showWindow(dialog);
    }

    /**
     * Text shown for an existing group. An ordered component drops the first character of its
     * stored subscript; any other type-13 group shows "none", matching the default of the entry at
     * index 1.
     */
    private String getSubscript(Sgroup sg) {
        if (sg.isOrderedComponentSgroup()) {
            return sg.getSubscript().substring(1);
        }
        if (sg.getType() == 13) {
            return "none";
        }
        return sg.getSubscript();

    }

    /**
     * Linear search by action number; returns -1 when no entry carries that action.
     */
    private int getIndexOf(int action) {
        for (int i = 0, n = availableGroups.length; i < n; ++i) {
            if (availableGroups[i].create_action == action) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the first entry whose typeValue equals the group's type. For type 2 the subscript
     * picks action 18 or 19; for other types the subtype must match too. Example: type 5 with
     * subtype 3 gives index 4. The result is availableGroups.length when nothing matches.
     */
    private int getType(Sgroup sg) {
        int index;

        for (index = 0;
                index < availableGroups.length &&
                (availableGroups[index].typeValue != sg.getType() ||
                (sg.getType() == 2
                ? (RepeatingUnitSgroup.isAcceptableSru(sg.getSubscript())
                ? availableGroups[index].create_action != 18
                : availableGroups[index].create_action != 19)
                : (availableGroups[index].subtypeValue != sg.getSubType())));
                index++);

        return index;
    }

    /* 
     *Processes action events that relate to this dialog 
     * 
     *@param e   controling action
     */
    public void actionPerformed(ActionEvent e) {
        Object t = e.getSource();

        //User clicks Cancel button
        if (t == Cancel) {
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);

            //User selects a new sgroup.Type
        } else if (t == Type) {
            int i = Type.getSelectedIndex();
            ListWithDisabledItemsRenderer renderer = (ListWithDisabledItemsRenderer)Type.getRenderer();
            // The renderer only greys entries out, so a disabled one can still be picked; the
            // selection is then put back to the current type.
            if (!renderer.isEnabled(i)) {
                Type.setSelectedIndex(type);
            } else if (i != type) {
                setType(i);
            }
            //User clicks OK button
        } else if (t == OK) {
            doIt();

            //sgroup-creation by hitting Enter keyboard click
        } else if (t == SubscriptTxt) {
            // Enter in the subscript field submits, but doIt returns early while OK is disabled,
            // so invalid text is not applied.
            doIt();

        } else if (t == HelpOnSubscript) {
            JOptionPane.showMessageDialog(sketchPanel,
                    localResource.getString("subscriptHelp"),
                    localResource.getString("helpTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /*
     *Makes the ok button available or unavailable 
     */
    private void setOK() {
        // Enables OK only when the subscript fits the selected entry's action. Action ids not
        // listed below leave ok false.
        String s = getSubscript();
        boolean ok = false;
        int id = availableGroups[type].create_action;

        if (id == 10) {
            ok = isAcceptableSuperatomName(s);

        } else if (id == 11) {
            ok = isAcceptableGroupMultiplier(s);

        } else if (id == 14) {
            // The R-group entry can be confirmed only when creating, never while an existing group
            // is being edited.
            ok = isAcceptableRgroupNumber(s) && sg == null;

        } else if (id == 15) {
            ok = isAcceptableComponentIndex(s);

            /*
             *Types without a subscript are always acceptable
             */
        } else if (id == 16 ||
                id == 17 ||
                id == 20 ||
                id == 21 ||
                id == 23 ||
                id == 24 ||
                id == 22 ||
                id == 25 ||
                id == 26 ||
                id == 27 ||
                id == 28 ||
                id == 29 ||
                id == 30) {
            ok = true;

        } else if (id == 18) {
            ok = RepeatingUnitSgroup.isAcceptableSru(s);

        } else if (id == 19) {
            ok = isAcceptableRangedSru(s);
        }

        OK.setEnabled(ok);
    }

    // Makes the subscript text field available

    private void enableTextField(int type) {

        // Loads the entry's remembered default text, so switching types shows that type's last
        // value rather than the previous type's text.
        SubscriptLbl.setText(availableGroups[type].subscriptLabel);

        SubscriptTxt.setText(availableGroups[type].subscriptValue);
        SubscriptTxt.setEditable(true);
        SubscriptTxt.setEnabled(true);
    }

    //Makes the subscriptTxt unavailable 

    private void disableTextField() {
        // Greys out the help button together with the field; setType then sets the help button
        // again from the action.
        SubscriptTxt.setEditable(false);
        SubscriptTxt.setEnabled(false);
        HelpOnSubscript.setEnabled(false);
    }

    /**
     * Actions whose parameter string carries the superscript code followed by the subscript in
     * createNewGroup.
     */
    private boolean hasRepeatingPattern(int id) {
        return id == 20 ||
                id == 18 ||
                id == 21 ||
                id == 22 ||
                id == 23 ||
                id == 24 ||
                id == 25 ||
                id == 27 ||
                id == 29 ||
                id == 19;
    }

    /**
     * Actions that enable the charge radio buttons and whose parameter string ends with the charge
     * location digit.
     */
    private boolean hasCharge(int id) {
        return id == 15 ||
                id == 26 ||
                id == 28 ||
                id == 30;
    }

    /*
     *Sets the Type variable to a new value and performs the needed availability 
     *functions on the combos and text box
     *
     *@param type    Specifies the type of the Sgroup that is to be created
     */
    private void setType(int type) {
        // The new index is applied to the combo before the old type's text is saved. The field
        // still shows the old text at that point, so getSubscript below saves what the user typed
        // for the previous type.
        int id = availableGroups[type].create_action;
        Type.setSelectedIndex(type);

        if (type != this.type) {
            availableGroups[this.type].subscriptValue = getSubscript();
            this.type = type;
        }

        //Enables the JTextField for subscript entry

        if ((id == 10) ||
                (id == 11) ||
                (id == 14) ||
                (id == 15) ||
                (id == 18) ||
                (id == 19)) {

            // Only actions 10, 11, 14, 15, 18 and 19 accept a subscript; every other entry gets a
            // disabled field.
            enableTextField(type);

            //Disables the JTextField

        } else {
            disableTextField();
        }

        //The Help button is available only when a Superatom-group is
        //being  created or edited

        HelpOnSubscript.setEnabled(id == 10);

        // Polymer superscript eligibility is tested on the edited group's own graph, or on the
        // current selection's main molecule when creating.
        SelectionMolecule selection;
        if (sg == null) {
            selection = (SelectionMolecule)sketchPanel.getEditor().getSelectionDocument().getMainMoleculeGraph();
        } else {
            selection = sg.getSgroupGraph();
        }
        
        /*
         *The superscript combo-box is available in case of polimer-related groups
         */
        SuperScript.setEnabled(SgroupValidate.canHavePolymerSuperScript(selection, availableGroups[type].typeValue));

        onAtoms.setEnabled(hasCharge(id));
        onGroup.setEnabled(hasCharge(id));

        setOK();

        // Re-packs because the label texts and enabled states may have changed the preferred size.
        dialog.pack();
    }

    /*
     *Discribes the routine of sgroup-creation,
     *a new sgroup is created <CODE>Sgroup</CODE> with the given paremeters
     */
    private void doIt() {
        // Guard for the Enter path, which bypasses the disabled OK button.
        if (!OK.isEnabled()) {
            return;
        }

        MolEditor medit = sketchPanel.getEditor();

        if (sg != null) {
            editGroup(medit);
        } else {
            createNewGroup(medit, availableGroups[type].create_action);
        }

        sketchPanel.closeGroupCreationDialog(dialog);
    }

    /**
     * Builds a compact parameter string in a fixed order: bracket digit, then superscript and
     * subscript, or the plain subscript, or "c" plus the subscript, then the charge digit. It
     * passes the string to MolEditor.edit and then updates the entry's remembered subscript.
     */
    private void createNewGroup(MolEditor medit, int create_cmd) {

        String params = "";
        String subscr = getSubscript();
        String superscript = getSuperScript();
        // "none" is the shown default for an unnumbered component and is sent as an empty
        // subscript.
        if (subscr.equals("none")) {
            subscr = "";
        }


        /*
         *The Bracket type information is set only in case of Multiple
         *and the types from Component on
         */
        if ((create_cmd == 11) ||
                ((create_cmd >= 15) &&
                (create_cmd <= 31))) {

            // Combo index 0 becomes "1" and any other index becomes "0". This applies to action 11
            // and to actions 15 through 31, and the digit always leads the string.
            params = ((BracketType.getSelectedIndex() == 0 ? Integer.toString(1) : Integer.toString(0))).concat(params);
        }

        // Actions 16 and 17 send no subscript even if text remains in the disabled field.
        if ((create_cmd == 17) || (create_cmd == 16)) {
            subscr = "";
        }

        // Repeating information
        if (hasRepeatingPattern(create_cmd)) {
            // Example for action 18 with bracket index 0, code "htn" and subscript "n": params
            // becomes "1htnn". No charge digit follows, since 18 is not a charge action.
            params = params.concat(superscript);
            params = params.concat(subscr);
        }


        // subscript field for R, Multiple and Superatom sgroups
        if (create_cmd == 14 || 
            create_cmd == 11 || 
            create_cmd == 10) {
            params = params.concat(subscr);
        }
        
        // Example: bracket index 1, subscript "2" and charge on atoms give "0" + "c2" + "1" =
        // "0c21".
        if (create_cmd == 15) {
            params = params.concat("c");//IS COMPONENT
            params = params.concat(subscr);
        }


        // Charge location

        if (hasCharge(create_cmd)) {
            params = params.concat(getChargeLocation());
        }
        
        
        
       /*
         * In selection mode SRU groups are created with a separate command
         */
        if (mode == GROUP_SELECTION && create_cmd == 18) {
            // This substitution happens before the checks below, so the later reset that tests for
            // 18 does not run in selection mode.
            create_cmd = 31;
        }
        
        // The edit is issued before the remembered defaults are updated, so the values below only
        // affect the next opening.
        medit.edit(create_cmd, params);
  
        
        /*
         *Saves the current subscript value for the sgroup type
         */
        availableGroups[type].subscriptValue = subscr;


        /*
         *Increments and saves a new subscriptValue for a Component group
         */
        if (create_cmd == 15) {

            // An empty component number is remembered as "none". A positive number is remembered
            // incremented, so creating component "2" suggests "3" next time.
            if (subscr.equals("")) {
                availableGroups[type].subscriptValue = "none";
            } else if (isPositiveInteger(subscr)) {
                try {
                    int n = Integer.parseInt(subscr);
                    n++;
                    availableGroups[type].subscriptValue =
                            Integer.toString(n);

                } catch (NumberFormatException e) {
                }
            }
        }

        /*
         *Resets the subscriptValue when trying to create sru groups
         */
        if ((create_cmd == 18) &&
                subscr.length() >= 2) {
            // Subscripts of two or more characters fall back to the default "n" for the next
            // group; one-character subscripts are kept.
            availableGroups[type].subscriptValue = "n";
        }

        // The same rule for action 19, whose fallback is "3".
        if ((create_cmd == 19) &&
                subscr.length() >= 2) {
            availableGroups[type].subscriptValue = "3";
        }
    }

    private void editGroup(MolEditor medit) {

        // Passes the raw field text, so "none" is not mapped to empty here as it is in
        // createNewGroup. Charge uses 1 for atoms and 2 for group; bracket uses 1 for combo index
        // 0 and 0 otherwise.
        sg =
                medit.replaceGroup(sg,
                availableGroups[type].typeValue,
                availableGroups[type].subtypeValue,
                SubscriptTxt.getText(),
                this.getSuperScript(),
                onAtoms.isSelected() ? 1 : 2,
                (BracketType.getSelectedIndex() == 0 ? 1 : 0));
        // Dropping the group reference makes the next "show" open in creation. historize runs
        // after unselect, so the change is recorded after the selection has been cleared.
        sg = null;
        medit.unselect();
        medit.historize();
    }

    /*
     *Returns depending on which charge location is selected 
     *  
     *@return charge location
     */
    private String getChargeLocation() {
        // "1" for on-atoms and "2" for on-group, the same codes editGroup passes as an integer.
        return Integer.toString((onAtoms.isSelected() ? 1 : 2));
    }

    /*
     *Returns depending on which Superscript type is selected 
     *  
     *@return superscript
     */
    private String getSuperScript() {
        return superscripts[SuperScript.getSelectedIndex()];
    }

    /*
     *Updates the super script according to the repeating pattern
     */
    private void updateSuperScriptCombo(RepeatingUnitSgroup sg) {
        // Rebuilds the code from the group's connectivity and flip flag, then selects the matching
        // superscripts entry. Example: connectivity 2 and not flipped gives "htn", which is index
        // 0; connectivity 1 and flipped gives "hhf", index 3.
        String conn = "";

        if (sg.getConnectivity() == 1) {
            conn = conn.concat("hh");
            conn = conn.concat(sg.isFlipped() ? "f" : "n");
        } else if (sg.getConnectivity() == 2) {
            conn = conn.concat("ht");
            conn = conn.concat(sg.isFlipped() ? "f" : "n");
        } else if (sg.getConnectivity() == 0) {
            conn = conn.concat("eu");
            conn = conn.concat("n");
        }

        int j;

        // When no code matches, the loop ends with j equal to superscripts.length.
        for (j = 0;
                (j < superscripts.length) &&
                (!superscripts[j].equalsIgnoreCase(conn));
                j++);

        SuperScript.setSelectedIndex(j);
    }

    /*
     *Returns the value typed into SubscriptTxt
     *  
     *@return SubscriptTxt value
     */
    private String getSubscript() {
        return SubscriptTxt.getText();
    }

    /*    
     *If the window is canceled, the old state of the sgroup
     *options are set back 
     */
    private void cancel() {
        // Restores the snapshot taken in init1, leaves editing (the next opening creates) and
        // clears the editor selection.
        type = oldType;
        sg = null;
        for (int i = availableGroups.length - 1; i >= 0; --i) {
            availableGroups[i].subscriptValue =
                    availableGroups[i].savedSubscriptValue;
        }
        sketchPanel.getEditor().unselect();
    }

    /*
     *Tests whether the given input string is an acceptable name for a superatom
     */
    private static boolean isAcceptableSuperatomName(String s) {
        // The whole string must match, so partial names with a leading space fail.
        return (superAtomNamePattern.matcher(s).matches());
    }

    /*
     * @return true if the given string is accepted as sru subscript
     */
    private boolean isAcceptableRangedSru(String s) {
        return (rangePattern.matcher(s).matches());
    }

    /**
     * A repeat count must parse as an int greater than zero; "0", "-2" and "abc" are rejected.
     */
    private boolean isAcceptableGroupMultiplier(String s) {
        return isPositiveInteger(s);
    }

    /**
     * Empty, the literal "none", or a positive int are all accepted as a component number.
     */
    private boolean isAcceptableComponentIndex(String s) {
        return s.equals("") || s.equals("none") || isPositiveInteger(s);
    }

    /**
     * One leading "R" is removed first, so "R5" and "5" are the same, and a bare "R" counts as
     * empty, which is accepted. The number must be between 0 and 0x7fff, so "R40000" is rejected.
     */
    private boolean isAcceptableRgroupNumber(String s) {
        if (s.startsWith("R")) {
            s = s.substring(1);
        }
        return s.isEmpty() || (isNonNegativeInteger(s) && (Integer.parseInt(s.trim()) <= 0x7fff));
    }

    /**
     * Zero may be surrounded by spaces, but a positive number may not, since isPositiveInteger
     * parses without trimming.
     */
    private boolean isNonNegativeInteger(String s) {
        return isPositiveInteger(s) || s.trim().equals("0");

    }

    private boolean isPositiveInteger(String s) {
        boolean isPositiveInt = false;
        try {
            // Integer.parseInt throws on empty text, spaces, non-digits and values outside the int
            // range. All of these yield false, for example "2147483648".
            isPositiveInt = Integer.parseInt(s) > 0;
        } catch (NumberFormatException e) {
            //nothing to do
        }
        return isPositiveInt;

    }

    /**
     *This method is called when the GroupCreationDialog is being 
     *  serialized
     *
     *@param   out     Stream the {@link GroupCreationDialog} object is 
     *                 written to 
     *@exception IOException  If serialization fails
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws IOException {

        // Detaches the listeners that refer back to this object before the default field
        // serialization. The listeners on the other combos and buttons are left attached.
        if (SubscriptTxt != null) {
            SubscriptTxt.removeKeyListener(escapeHandle);
            SubscriptTxt.removeActionListener(this);
        }
        if (OK != null) {
            OK.removeActionListener(this);
        }
        if (Cancel != null) {
            Cancel.removeActionListener(this);
        }

        out.defaultWriteObject();

        // Re-attaches the same listeners in the same order, so a dialog that is still open keeps
        // responding after being written.
        if (SubscriptTxt != null) {
            SubscriptTxt.addKeyListener(escapeHandle);
            SubscriptTxt.addActionListener(this);
        }
        if (OK != null) {
            OK.addActionListener(this);
        }
        if (Cancel != null) {
            Cancel.addActionListener(this);
        }
    }

}
