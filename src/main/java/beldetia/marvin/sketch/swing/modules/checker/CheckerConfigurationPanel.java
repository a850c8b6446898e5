/*
 * Lets a user edit an ordered list of structure checkers: a single-column table of active
 * checkers, with a vertical toolbar to move, add, remove, import and export them. Adding opens a
 * popup that lists the factory's available checkers, filtered live by a text field, and puts the
 * picked entry's cloneItem result into the table. Rows are filled through the configured
 * ConfigurationReader, or through an XML reader for an imported stream, and saved through the
 * configured ConfigurationWriter. Selection changes decide which toolbar actions are enabled, and
 * row changes or VALID events from the table decide whether the external accept action is enabled.
 * A card layout swaps the editor for a notice when editing is disabled.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.ConfigurationWriter;
import beldetia.marvin.util.codeassist.toolbar.AbstractFilterListModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

public class CheckerConfigurationPanel extends JPanel {

    public static final String PROPERTY_KEY_PANEL_ENABLED = "CheckerConfigurationPanelEnabled";

    private static final long serialVersionUID = -7527646282392152372L;

    private static final String EMPTY_TABLE_MESSAGE = "There are no active checkers.\nYou can add checkers by pressing the 'Add' button on the right";

    private static final String FILTER_HELP = "Type keywords to narrow your search";

    private static final String CHECKER_COLUMN_TITLE = "List of active checkers";

    private static final String EDITOR_PAGE = "editor";

    private static final String MESSAGE_PAGE = "message";

    /**
     * The components below are created lazily by their getters on the first call, so other code
     * should reach them through the getters and not read the fields directly.
     */
    private JToolBar toolbar = null;

    private JButton moveUpButton = null;

    private JButton moveDownButton = null;

    private JButton addButton = null;

    private JButton removeButton = null;

    private JButton importButton = null;
    
    private JButton exportButton = null;

    private CheckerTable checkersTable = null;

    private JFileChooser fileChooser = null;

    /**
     * Must be set before the no-argument readCheckers is called, because that method uses it
     * directly.
     */
    private ConfigurationReader reader = null;

    /**
     * Used by writeCheckers, so it must be set before an export or a direct write.
     */
    private ConfigurationWriter writer = null;

    /**
     * Supplies the checkers offered in the add popup; it is asked for them once, when the popup
     * list is first built.
     */
    private final StructureCheckerFactory factory;

    private JPopupMenu availableCheckersMenu = null;

    private JList popupList = null;

    private JTextField popupFilterText = null;

    /**
     * Mirrors which card is showing: true for the editor page, false for the message page.
     */
    private boolean editMode = true;

    /**
     * Optional external action whose enabled state follows whether every checker in the table is
     * valid; while it is null, validation updates do nothing.
     */
    private Action acceptAction = null;

    /**
     * Creates the panel with the given checker factory.
     * @param factory
     */
    CheckerConfigurationPanel(StructureCheckerFactory factory) {
        super();
        this.factory = factory;

        // The action fields are instance initializers, so they already exist when initComponents
        // runs here, builds the buttons from them and calls updateActions.
        initComponents();
    }

    /**
     * Initializes components.
     */
    private void initComponents() {
        JLabel messageLabel = new JLabel("Configuration of Checkers are disabled by external program.");

        JPanel checkersPanel = new JPanel(new BorderLayout());
        checkersPanel.add(getCheckersTable(), BorderLayout.CENTER);
        checkersPanel.add(getToolbar(), BorderLayout.EAST);

        CardLayout layout = new CardLayout();

        setLayout(layout);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(messageLabel, MESSAGE_PAGE);
        add(checkersPanel, EDITOR_PAGE);

        // The message card was added first, and a CardLayout shows its first card by default, so
        // this explicit call is what makes the editor visible at start.
        layout.show(this, EDITOR_PAGE);
    }

    /**
     * Getter for the current checker reader.
     * @return
     */
    public ConfigurationReader getReader() {
        return reader;
    }

    /**
     * Setter for the new checker reader.
     * @param reader
     */
    public void setReader(ConfigurationReader reader) {
        this.reader = reader;
    }

    /**
     * Getter for the current writer object.
     * @return
     */
    public ConfigurationWriter getWriter() {
        return writer;
    }

    /**
     * Setter for the new writer object.
     * @param writer
     */
    public void setWriter(ConfigurationWriter writer) {
        this.writer = writer;
    }

    /**
     * Clears the table and reads the checker list from the configuration reader.
     */
    public void readCheckers() {
        // Any open cell edit is committed before the rows are replaced; if the editor rejects its
        // value, the edit is discarded instead, so no editor stays attached to a row that is about
        // to be cleared.
        CellEditor editor = getCheckersTable().getCellEditor();
        if (editor != null && !editor.stopCellEditing()) {
            editor.cancelCellEditing();
        }

        // The list is fetched before the table is cleared, so if the read throws, the existing
        // rows stay in place.
        List<StructureChecker> checkerList = reader.getCheckerList();
        getCheckersTable().clear();
        // Each checker becomes one single-cell row, in the order the reader returned them.
        for (StructureChecker checker : checkerList) {
            getCheckersTable().getModel().addRow(new Object[] {checker});
        }
    }

    /**
     * Clears the table and reads the checker list from the specified input stream.
     * @param inputStream The source of the stream.
     */
    public void readCheckers(InputStream inputStream) {
        CellEditor editor = getCheckersTable().getCellEditor();
        if (editor != null && !editor.stopCellEditing()) {
            editor.cancelCellEditing();
        }

        // A fresh XML reader is used for this stream only; the configured reader field is not
        // replaced.
        ConfigurationReader reader = new XMLBasedConfigurationReader(inputStream);
        List<StructureChecker> checkerList = reader.getCheckerList();
        getCheckersTable().clear();
        for (StructureChecker checker : checkerList) {
            getCheckersTable().getModel().addRow(new Object[] {checker});
        }
    }

    /**
     * Writes the current checker list to the specified stream.
     * @param outputStream The target of the stream.
     */
    public void writeCheckers(OutputStream outputStream) {
        // Collects column 0 of every row in table order; cells that are not StructureChecker
        // instances are skipped, so the written list can be shorter than the row count.
        List<StructureChecker> checkerList = new ArrayList<StructureChecker>();
        for (int i = 0; i < getCheckersTable().getModel().getRowCount(); i++) {
            Object obj = getCheckersTable().getModel().getValueAt(i, 0);
            if (obj instanceof StructureChecker) {
                checkerList.add((StructureChecker) obj);
            }
        }
        writer.writeConfiguration(checkerList, outputStream);
    }

    /**
     * Enables or disables panel editing. 
     * If panel editing is disabled, an info label is displayed instead.
     * @param enabled
     */
    public void setPanelEnabled(boolean enabled) {
        // Only the flag and the visible card change; the table keeps its rows.
        editMode = enabled;
        ((CardLayout) getLayout()).show(this, enabled ? EDITOR_PAGE : MESSAGE_PAGE);
    }
    
    /**
     * Checks whether the panel is enabled.
     * @return
     */
    public boolean isPanelEnabled() {
        return editMode;
    }

    /**
     * Setter for the accept action.
     * @param acceptAction
     */
    public void setAcceptAction(Action acceptAction) {
        this.acceptAction = acceptAction;
    }

    /**
     * Getter for the current accept action.
     * @return
     */
    public Action getAcceptAction() {
        return acceptAction;
    }

    /**
     * Getter for the checker table.
     * @return
     */
    private CheckerTable getCheckersTable() {
        if (checkersTable == null) {
            // Listeners are attached once, at creation: selection changes refresh the toolbar
            // actions, and a VALID property change or any insert, update or delete of rows
            // refreshes the accept action.
            checkersTable = new CheckerTable(CHECKER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
            checkersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateActions();
                }
            });
            checkersTable.getPropertyChangeSupport().addPropertyChangeListener("VALID", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateValidationState();
                }
            });
            checkersTable.getModel().addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    // Inserts, updates and deletes all recompute whether accept is enabled.
                    if (e.getType() == TableModelEvent.INSERT
                            || e.getType() == TableModelEvent.UPDATE
                            || e.getType() == TableModelEvent.DELETE) {
                        updateValidationState();
                    }
                }
            });
            // Sets the starting toolbar state; with no row selected, remove, move up and move down
            // all start disabled.
            updateActions();
        }
        return checkersTable;
    }

    /**
     * Updates the validation state.
     */
    private void updateValidationState() {
        if (acceptAction != null) {

            // Starts true, so an empty table enables accept; non-checker cells are ignored and the
            // loop stops at the first invalid checker. For rows A valid, B invalid, C valid, it
            // stops at B and accept is disabled.
            boolean valid = true;
            for (int i = 0; i < getCheckersTable().getModel().getRowCount() && valid; i++) {
                Object value = getCheckersTable().getModel().getValueAt(i, 0);
                if (value instanceof StructureChecker) {
                    valid = ((StructureChecker) value).isValid();
                }
            }
            acceptAction.setEnabled(valid);
        }
    }

    /**
     * Getter for the menu that contains the available checkers.
     * @return
     */
    private JPopupMenu getAvailableCheckersMenu() {
        if (availableCheckersMenu == null) {
            availableCheckersMenu = new JPopupMenu();

            // Only vertical scrolling is offered, so long entries never get a horizontal bar.
            JScrollPane scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setViewportView(getPopupList());

            // The filter field sits above the scrolling list inside the popup.
            availableCheckersMenu.add(getPopupFilterText());
            availableCheckersMenu.add(scroll);

            // The size is fixed at 350 by 450 no matter how many checkers match.
            availableCheckersMenu.setPopupSize(350, 450);
        }
        return availableCheckersMenu;
    }

    /**
     * Gets the file chooser for import/export.
     * @return
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            try {
                // If building the chooser throws, the field stays null; the import and export
                // actions check for null and then do nothing.
                fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Directories pass so the user can navigate folders; the extension test
                        // runs on the lower-cased path, so NAME.XML is listed as well as name.xml.
                        return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".xml");
                    }

                    @Override
                    public String getDescription() {
                        return "Structure Checker Configuration (*.xml)";
                    }
                });
            } catch (Exception ex) {
                // Fail silently
            }
        }
        return fileChooser;
    }

    /**
     * Getter for the text field of the available checker filter.
     * @return
     */
    private JTextField getPopupFilterText() {
        if (popupFilterText == null) {
            popupFilterText = new JTextField() {
                private static final long serialVersionUID = -517441470284843554L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // The hint is painted only while the field is empty, in light grey and
                    // centered horizontally; its baseline is (height + font size) / 2, so a
                    // 24-pixel field with a 12-point font draws it at y 18.
                    if ("".equalsIgnoreCase(getText())) {
                        // Drawing on a copy of the graphics keeps the colour change from leaking
                        // into later painting, and the copy is disposed afterwards.
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.LIGHT_GRAY);
                        final int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), FILTER_HELP);
                        g2.drawString(FILTER_HELP, (getWidth() - width) / 2, (getHeight() + getFont().getSize()) / 2);
                        g2.dispose();
                    }
                }
            };
            popupFilterText.getDocument().addDocumentListener(new DocumentListener() {
                private void handleChanges(DocumentEvent e) {
                    // Any insert, removal or attribute change in the text asks the popup list's
                    // model to filter again; a model of another type is left as it is.
                    ListModel model = getPopupList().getModel();
                    if (model instanceof AbstractFilterListModel) {
                        ((AbstractFilterListModel) model).filter();
                    }
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return popupFilterText;
    }

    /**
     * Getter for the available checker popup list.
     * @return
     */
    private JList getPopupList() {
        if (popupList == null) {
            // Sorted by descriptor name with String.compareTo, which is case-sensitive, so a name
            // starting with Zeta comes before one starting with alpha. The sort is applied in
            // place to the list the factory returned.
            List<StructureChecker> checkerList = factory.getAvailableCheckers();
            Collections.sort(checkerList, new Comparator<StructureChecker>() {
                @Override
                public int compare(StructureChecker o1, StructureChecker o2) {
                    return o1.getDescriptor().getName().compareTo(o2.getDescriptor().getName());
                }
            });

            AbstractFilterListModel model = new AbstractFilterListModel() {
                private static final long serialVersionUID = -3032268995697117796L;

                @Override
                protected boolean filter(Object checker) {
                    if (checker instanceof StructureChecker) {
                        String haystack = ((StructureChecker) checker).getDescriptor().getName().toLowerCase()
                                        + " " + ((StructureChecker) checker).getDescriptor().getDescription().toLowerCase();
                        // The text is split on single spaces, and an entry matches if its
                        // lower-cased name plus description contains any one of the words; for
                        // example, ring bond matches a checker whose description only mentions
                        // bond. Empty text splits into one empty word, which every string
                        // contains, so all checkers are shown; two spaces in a row also yield an
                        // empty word that matches everything.
                        String[] needles = getPopupFilterText().getText().trim().toLowerCase().split(" ");
                        for (int i = 0; i < needles.length; i++) {
                            if (haystack.contains(needles[i])) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            // The model is filled once, in sorted order, on the first call of this getter.
            for (StructureChecker checker : checkerList) {
                model.addElement(checker);
            }
            popupList = new JList();
            popupList.setModel(model);
            popupList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            popupList.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // Hover selection: the row under the pointer becomes selected, so a click adds
                    // that row and the key handler acts on the hovered entry.
                    final int index = popupList.locationToIndex(e.getPoint());
                    if (popupList.getSelectedIndex() != index) {
                        popupList.setSelectedIndex(index);
                    }
                }
            });
            popupList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click appends the selected entry's cloneItem result as the new last row,
                    // scrolls to that row and selects it, then clears the popup selection and
                    // hides the popup.
                    if (popupList.getSelectedIndex() != -1) {
                        getCheckersTable().getModel().addRow(new Object[] {((StructureChecker) popupList.getSelectedValue()).cloneItem()});
                        getCheckersTable().scrollToRow(getCheckersTable().getRowCount() - 1);
                        getCheckersTable().setSelectedRow(getCheckersTable().getRowCount() - 1);
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                    }
                }
            });
            popupList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Enter or Space appends the selected entry's cloneItem result, if there is
                    // one, without selecting the new row; the popup closes either way. Escape
                    // closes it without adding anything.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                        if (popupList.getSelectedIndex() != -1) {
                            getCheckersTable().getModel().addRow(new Object[] {((StructureChecker) popupList.getSelectedValue()).cloneItem()});
                        }
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                        getCheckersTable().getViewport().repaint();
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                    }
                }
            });
            popupList.setCellRenderer(new CheckerCellRenderer(false));
        }
        return popupList;
    }

    /**
     * Getter for the toolbar.
     * @return
     */
    private JToolBar getToolbar() {
        if (toolbar == null) {
            toolbar = new JToolBar(SwingConstants.VERTICAL);
            // Buttons appear top to bottom as move up, move down, add, remove, import, export.
            toolbar.add(getMoveUpButton());
            toolbar.add(getMoveDownButton());
            toolbar.add(getAddButton());
            toolbar.add(getRemoveButton());
            toolbar.add(getImportButton());
            toolbar.add(getExportButton());

            toolbar.setFloatable(false);
            toolbar.setRollover(true);
            toolbar.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        }
        return toolbar;
    }

    /**
     * Updates the status of toolbar actions.
     */
    private void updateActions() {
        // With three rows, index 0 enables remove and move down only, index 2 enables remove and
        // move up only, and index -1 (no selection) disables all three. Add, import and export are
        // not touched here.
        final int index = getCheckersTable().getSelectedRow();

        REMOVE_ACTION.setEnabled(index != -1);
        MOVE_UP_ACTION.setEnabled(index > 0);
        MOVE_DOWN_ACTION.setEnabled(index > -1 && index < getCheckersTable().getRowCount() - 1);
    }

    /**
     * Action that handles moving checkers up.
     */
    private final Action MOVE_UP_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 4471725996048235621L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final int index = getCheckersTable().getSelectedRow();

            if (index > 0) {
                // An open edit is committed, or cancelled if rejected, before the row moves, so
                // the editor does not stay on the old position.
                CellEditor editor = getCheckersTable().getCellEditor();
                if (editor != null && !editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }

                getCheckersTable().getModel().moveRow(index, index, index - 1);
                // The selection follows the moved row, for example from 3 to 2, which fires the
                // selection listener and refreshes the toolbar actions.
                getCheckersTable().getSelectionModel().setSelectionInterval(index - 1, index - 1);
            }
        }
    };

    /**
     * Action that handles moving checkers down.
     */
    private final Action MOVE_DOWN_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -3286209517143411953L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final int index = getCheckersTable().getSelectedRow();

            // Only rows above the last one can move down; with four rows, index 3 does nothing.
            if (index > -1 && index < getCheckersTable().getRowCount() - 1) {
                CellEditor editor = getCheckersTable().getCellEditor();
                if (editor != null && !editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }

                getCheckersTable().getModel().moveRow(index, index, index + 1);
                getCheckersTable().getSelectionModel().setSelectionInterval(index + 1, index + 1);
            }
        }
    };

    /**
     * Action that handles adding checkers.
     */
    private final Action ADD_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -222467631748756920L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The popup opens anchored at the add button's top-left corner.
            getAvailableCheckersMenu().show(getAddButton(), 0, 0);
            // Focus is requested on a later event-queue turn so it lands on the list after the
            // popup is shown, letting arrow keys, Enter, Space and Escape reach the list.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getPopupList().requestFocus();
                }
            });
        }
    };

    /**
     * Action that handles removing checkers.
     */
    private final Action REMOVE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -1223035953425425571L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final int index = getCheckersTable().getSelectedRow();

            // The upper bound keeps the removal within the current rows.
            if (index > -1 && index < getCheckersTable().getRowCount()) {
                CellEditor editor = getCheckersTable().getCellEditor();
                if (editor != null && !editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }

                getCheckersTable().getModel().removeRow(index);
                
                // The next row slides into the removed slot and is selected; if the last row was
                // removed, the new last row is selected, and nothing is selected once the table is
                // empty. Removing index 2 of three rows leaves two, so index 1 is selected.
                if (getCheckersTable().getModel().getRowCount() > index) {
                    getCheckersTable().setSelectedRow(index);
                } else if (getCheckersTable().getModel().getRowCount() > 0) {
                    getCheckersTable().setSelectedRow(index - 1);
                }
                getCheckersTable().getViewport().repaint();
            }
        }
    };
    
    /**
     * Action that handles importing the checker configuration.
     */
    private final Action IMPORT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -397678241016423265L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The chooser is null when its construction threw, and then the action does nothing.
            if (getFileChooser() != null) {
                int returnVal = getFileChooser().showOpenDialog(CheckerConfigurationPanel.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    try {
                        // Cancelling leaves the table as it is; a missing file only prints the
                        // stack trace and changes no rows.
                        readCheckers(new FileInputStream(getFileChooser().getSelectedFile()));
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };
    
    /**
     * Action that handles exporting the checker configuration.
     */
    private final Action EXPORT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 4408445169452416111L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getFileChooser() != null) {
                int returnVal = getFileChooser().showSaveDialog(CheckerConfigurationPanel.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The file is written under the exact name chosen; no .xml extension is
                        // added.
                        writeCheckers(new FileOutputStream(getFileChooser().getSelectedFile()));
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Getter for the move up button.
     * @return
     */
    private JButton getMoveUpButton() {
        if (moveUpButton == null) {
            // Each button takes its enabled state from its action, which updateActions keeps in
            // step with the selection; icons are loaded from classpath resources.
            moveUpButton = new JButton(MOVE_UP_ACTION);
            moveUpButton.setToolTipText("Move selected Checker upwards in list");
            moveUpButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/up.png")));
        }
        return moveUpButton;
    }

    /**
     * Getter for the move down button.
     * @return
     */
    private JButton getMoveDownButton() {
        if (moveDownButton == null) {
            moveDownButton = new JButton(MOVE_DOWN_ACTION);
            moveDownButton.setToolTipText("Move selected Checker downwards in list");
            moveDownButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/down.png")));
        }
        return moveDownButton;
    }

    /**
     * Getter for the add button.
     * @return
     */
    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(ADD_ACTION);
            addButton.setToolTipText("Add new Checker...");
            addButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/add.png")));
        }
        return addButton;
    }

    /**
     * Getter for the remove button.
     * @return
     */
    private JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_ACTION);
            removeButton.setToolTipText("Remove selected Checker");
            removeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/remove.png")));
        }
        return removeButton;
    }

    /**
     * Getter for the import button.
     * @return
     */
    private JButton getImportButton() {
        if (importButton == null) {
            importButton = new JButton(IMPORT_ACTION);
            importButton.setToolTipText("Load Checker Configuration from file");
            importButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/open.png")));
        }
        return importButton;
    }

    /**
     * Getter for the export button.
     * @return
     */
    private JButton getExportButton() {
        if (exportButton == null) {
            exportButton = new JButton(EXPORT_ACTION);
            exportButton.setToolTipText("Save Checker Configuration to file");
            exportButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/save.png")));
        }
        return exportButton;
    }
}
