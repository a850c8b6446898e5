/*
 * Keeps an ordered list of service descriptors next to a vertical toolbar for reordering, adding,
 * removing, importing and exporting them. A CardLayout switches between that list and an editor
 * for a single descriptor. Double-click, Enter or the add button stores the target index in
 * editedItemIndex and shows the editor. Accept then writes the edited descriptor back at that
 * index, or appends it when the index is -1, and Cancel just returns to the list. Lists are read
 * from and written to streams through the reader and writer given at construction, and import and
 * export pick files through a chooser limited to .xml files.
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorWriter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class ServicePreferencesPanel extends JPanel {
    private static final long serialVersionUID = -7130351847011872809L;

    /**
     * Card names passed to CardLayout.show; they must match the names used when the two cards are
     * added in initialize.
     */
    private static final String LIST_PANEL = "listPanel";
    private static final String EDITOR_PANEL = "addPanel";

    /**
     * Renders each descriptor as a two-line HTML label: the name in bold (gray italic when not
     * available) over the simple name in gray italics. The description becomes the tooltip and the
     * descriptor's icon is shown; values that are not descriptors keep the default rendering.
     */
    private static final class ServiceDescriptorListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Starting from the default label keeps the selection colours and focus border that
            // DefaultListCellRenderer supplies.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof ServiceDescriptor) {
                StringBuilder labelBuilder = new StringBuilder("<html><body>");
                if (((ServiceDescriptor) value).isAvailable()) {
                    labelBuilder.append("<b>");
                } else {
                    labelBuilder.append("<i><b><font color=\"gray\">");
                }
                labelBuilder.append(((ServiceDescriptor) value).getName());
                if (((ServiceDescriptor) value).isAvailable()) {
                    labelBuilder.append("</b>");
                } else {
                    labelBuilder.append("</b></i></font>");
                }

                labelBuilder.append("<br/><i><font color=\"gray\">");
                labelBuilder.append(((ServiceDescriptor) value).getSimpleName());
                labelBuilder.append("</font></i></body></html>");

                label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                label.setText(labelBuilder.toString());
                label.setToolTipText(((ServiceDescriptor) value).getDescription());
                label.setIcon(((ServiceDescriptor) value).getIcon());
            }
            return label;
        }
    }

    private JToolBar toolbar = null;

    private JButton moveUpButton = null;
    private JButton moveDownButton = null;
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton importButton = null;
    private JButton exportButton = null;

    private JList servicesList = null;
    private JPanel listPanel = null;

    private ServiceDescriptorEditorPanel editorPanel = null;

    private JFileChooser fileChooser = null;
    private final ServiceDescriptorReader serviceDescriptorReader;
    private final ServiceDescriptorWriter serviceDescriptorWriter;

    /**
     * -1 means the editor is creating a new descriptor; any other value is the model index that
     * Accept overwrites. Every path into the editor sets it first.
     */
    private int editedItemIndex = -1;

    /**
     * A null reader skips the initial load and turns import into a no-op; a null writer does the
     * same for export. The Action fields are initialized before this body runs, so initialize can
     * already use them.
     */
    public ServicePreferencesPanel(ServiceDescriptorReader reader, ServiceDescriptorWriter writer, InputStream configuration) {
        serviceDescriptorReader = reader;
        serviceDescriptorWriter = writer;

        initialize();
        if (configuration != null && reader != null) {
            loadConfiguration(reader, configuration);
        }
    }

    private void initialize() {
        // Two cards share the panel; the list card is shown first and the editor replaces it while
        // a descriptor is being edited.
        setLayout(new CardLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(getListPanel(), LIST_PANEL);
        add(getEditorPanel(), EDITOR_PANEL);

        ((CardLayout) getLayout()).show(this, LIST_PANEL);
        // Sets the initial enabled state; with an empty selection, remove, move up and move down
        // all start disabled.
        updateActions();
    }

    private JPanel getListPanel() {
        if (listPanel == null) {
            listPanel = new JPanel(new BorderLayout());
            // With horizontal scrolling disabled, long labels are clipped to the viewport width
            // instead of widening the list.
            listPanel.add(new JScrollPane(getServicesList(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
            listPanel.add(getToolbar(), BorderLayout.EAST);
        }
        return listPanel;
    }

    public ServiceDescriptorEditorPanel getEditorPanel() {
        if (editorPanel == null) {
            // The editor's buttons run ACCEPT_ACTION and CANCEL_ACTION, which is how control
            // returns from the editor card to the list card.
            editorPanel = new ServiceDescriptorEditorPanel(ACCEPT_ACTION, CANCEL_ACTION);
        }
        return editorPanel;
    }

    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            // Any exception while building the chooser is swallowed and fileChooser stays null.
            // Import and export check for null and do nothing, and the next call tries to build it
            // again.
            try {
                fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File f) {
                        // Directories pass so the user can navigate; the path is lower-cased so
                        // ".XML" matches as well as ".xml".
                        return f.isDirectory() ||
                                f.getAbsolutePath().toLowerCase().endsWith(".xml");
                    }

                    @Override
                    public String getDescription() {
                        return "Marvin Services Configuration (*.xml)";
                    }

                });
            } catch (Exception e) {
            }
        }
        return fileChooser;
    }

    private JList getServicesList() {
        if (servicesList == null) {
            servicesList = new JList(new DefaultListModel());
            servicesList.setCellRenderer(new ServiceDescriptorListCellRenderer());
            // The move actions treat the selection as one block (first index plus count), which
            // holds only because the selection is limited to a single contiguous interval.
            servicesList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            servicesList.addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    updateActions();
                }
            });
            servicesList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a left double-click opens the editor. With no selection, the index is
                    // -1 and the value null, so the editor opens exactly as it does for add.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        editedItemIndex = servicesList.getSelectedIndex();
                        editDescriptor((ServiceDescriptor) servicesList.getSelectedValue());
                    }
                }
            });
            servicesList.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    // Enter behaves like a double-click on the current selection.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        editedItemIndex = servicesList.getSelectedIndex();
                        editDescriptor((ServiceDescriptor) servicesList.getSelectedValue());
                    }
                }
            });
        }

        return servicesList;
    }

    /**
     * Replaces the whole list: the model is cleared and then refilled in the order the reader
     * returns the descriptors.
     */
    public void loadConfiguration(ServiceDescriptorReader reader, InputStream input) {
        List<ServiceDescriptor> descriptors = reader.readServiceDescriptors(input);
        ((DefaultListModel) getServicesList().getModel()).clear();
        for (ServiceDescriptor descriptor: descriptors) {
            ((DefaultListModel) getServicesList().getModel()).addElement(descriptor);
        }
    }

    public void saveConfiguration(ServiceDescriptorWriter writer, OutputStream output) {
        // Walks the model in display order, skipping entries that are not descriptors, so the
        // saved order matches the order shown on screen.
        List<ServiceDescriptor> descriptors = new ArrayList<ServiceDescriptor>(getServicesList().getModel().getSize());
        for (int i = 0; i < getServicesList().getModel().getSize(); i++) {
            if (getServicesList().getModel().getElementAt(i) instanceof ServiceDescriptor) {
                descriptors.add((ServiceDescriptor) getServicesList().getModel().getElementAt(i));
            }
        }
        writer.writeServiceDescriptors(descriptors, output);
    }

    private JToolBar getToolbar() {
        if (toolbar == null) {
            toolbar = new JToolBar(JToolBar.VERTICAL);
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

    private void updateActions() {
        int index = getServicesList().getSelectedIndex();
        REMOVE_ACTION.setEnabled(index != -1);
        // Moving up needs a row above the block, so the first selected index must be greater than
        // 0.
        MOVE_UP_ACTION.setEnabled(index > 0);
        // Moving down needs the block's last index (first + count - 1) to be below the final
        // index. Example: with size 5, selecting 2..3 gives 2+2-1=3 < 4, so it is enabled;
        // selecting 3..4 gives 4 < 4, so it is disabled.
        MOVE_DOWN_ACTION.setEnabled(index > -1 && index + getServicesList().getSelectedIndices().length - 1 < getServicesList().getModel().getSize() - 1);
    }

    private JButton getMoveUpButton() {
        if (moveUpButton == null) {
            moveUpButton = new JButton(MOVE_UP_ACTION);
            moveUpButton.setToolTipText("Move selected Service upwards in list");
        }
        return moveUpButton;
    }

    private JButton getMoveDownButton() {
        if (moveDownButton == null) {
            moveDownButton = new JButton(MOVE_DOWN_ACTION);
            moveDownButton.setToolTipText("Move selected Service downwards in list");
        }
        return moveDownButton;
    }

    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(ADD_ACTION);
            addButton.setToolTipText("Add new Service...");
        }
        return addButton;
    }

    private JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_ACTION);
            removeButton.setToolTipText("Remove selected Service");
        }
        return removeButton;
    }

    private JButton getImportButton() {
        if (importButton == null) {
            importButton = new JButton(IMPORT_ACTION);
            importButton.setToolTipText("Import Service Configuration from file");
        }
        return importButton;
    }

    private JButton getExportButton() {
        if (exportButton == null) {
            exportButton = new JButton(EXPORT_ACTION);
            exportButton.setToolTipText("Export Service Configuration to file");
        }
        return exportButton;
    }

    /**
     * Moves the selected block up by taking out the row just above it and reinserting that row
     * just below it. Example: with pos 2 and length 2, the row at 1 is removed, the block shifts
     * to 1..2, and the removed row is inserted at 2+2-1=3.
     */
    private final Action MOVE_UP_ACTION = new AbstractAction("",
            new ImageIcon(getClass().getResource("/beldetia/icons/marvin/services/up.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel model = (DefaultListModel) getServicesList().getModel();
            int pos = getServicesList().getSelectedIndex();
            int length = getServicesList().getSelectedIndices().length;
            if (pos > 0) {
                Object item = model.remove(pos - 1);
                model.add(pos + length - 1, item);
            }
            updateActions();
        }
    };

    private final Action MOVE_DOWN_ACTION = new AbstractAction("",
            new ImageIcon(getClass().getResource("/beldetia/icons/marvin/services/down.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel model = (DefaultListModel) getServicesList().getModel();
            int pos = getServicesList().getSelectedIndex();
            int length = getServicesList().getSelectedIndices().length;

            // Moves the selected block down by taking the row just below it and inserting it at
            // the block's start. Example: with pos 1, length 2 and size 5, 2 < 4 holds; the row at
            // 3 moves to 1, the block shifts to 2..3, and the selection is set to that interval.
            if (pos + length - 1 < model.getSize() - 1) {
                Object item = model.remove(pos + length);
                model.add(pos, item);

                getServicesList().setSelectionInterval(pos + 1, pos + length);
            }
            // The block's first index changed, so the enabled states are recomputed.
            updateActions();
        }
    };

    private final Action ACCEPT_ACTION = new AbstractAction("Accept") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // If the editor returns null, the list stays unchanged but the view still switches
            // back to the list card.
            ServiceDescriptor descriptor = getEditorPanel().getDescriptor();
            if (descriptor != null) {
                if (editedItemIndex == -1) {
                    // adding item
                    ((DefaultListModel) getServicesList().getModel()).addElement(descriptor);
                } else {
                    // editing item
                    ((DefaultListModel) getServicesList().getModel()).setElementAt(descriptor, editedItemIndex);
                }
            }
            ((CardLayout) getLayout()).show(ServicePreferencesPanel.this, LIST_PANEL);
        }

    };

    /**
     * Discards whatever is in the editor; editedItemIndex is left as it is because every entry
     * into the editor sets it again.
     */
    private final Action CANCEL_ACTION = new AbstractAction("Cancel") {

        @Override
        public void actionPerformed(ActionEvent e) {
            ((CardLayout) getLayout()).show(ServicePreferencesPanel.this, LIST_PANEL);
        }

    };

    private final Action ADD_ACTION = new AbstractAction("",
            new ImageIcon(getClass().getResource("/beldetia/icons/marvin/services/add.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // -1 makes Accept append the new descriptor instead of overwriting an existing row.
            editedItemIndex = -1;
            editDescriptor(null);
        }
    };

    private final Action REMOVE_ACTION = new AbstractAction("",
            new ImageIcon(getClass().getResource("/beldetia/icons/marvin/services/remove.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Asks for confirmation, choosing the singular or plural wording by selection size.
            // Each selected value is then removed with removeElement, which drops the first
            // matching occurrence in the model.
            if (getServicesList().getSelectedIndex() != -1) {
                Object[] values = getServicesList().getSelectedValues();
                if (JOptionPane.showConfirmDialog(ServicePreferencesPanel.this,
                        "Do you want to remove selected " + (values.length > 1 ? "Services?" : "Service?"),
                        "Remove Service Configuration",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    for (Object value: values) {
                        ((DefaultListModel) getServicesList().getModel()).removeElement(value);
                    }
                }
            }
        }

    };

    private final Action IMPORT_ACTION = new AbstractAction("",
            new ImageIcon(getClass().getResource("/beldetia/icons/marvin/services/open.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Needs both a chooser and a reader. A chosen file that cannot be opened is ignored
            // without a message; a successful import replaces the entire list through
            // loadConfiguration.
            if (getFileChooser() != null && serviceDescriptorReader != null &&
                    getFileChooser().showOpenDialog(ServicePreferencesPanel.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    loadConfiguration(serviceDescriptorReader, new FileInputStream(getFileChooser().getSelectedFile()));
                } catch (FileNotFoundException ex) {
                }
            }
        }

    };

    private final Action EXPORT_ACTION = new AbstractAction("",
            new ImageIcon(getClass().getResource("/beldetia/icons/marvin/services/save.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Needs both a chooser and a writer. Writes every descriptor currently in the list,
            // and reports a file that cannot be opened for writing in an error dialog.
            if (getFileChooser() != null && serviceDescriptorWriter != null
                    && getFileChooser().showSaveDialog(ServicePreferencesPanel.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    saveConfiguration(serviceDescriptorWriter, new FileOutputStream(getFileChooser().getSelectedFile()));
                } catch (FileNotFoundException ex) {
                    JOptionPane.showMessageDialog(ServicePreferencesPanel.this, ex.getMessage(),
                            "Export Service Configuration", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

    };

    /**
     * If the editor rejects the descriptor with an IllegalArgumentException, the view stays on the
     * list and the reason is shown.
     */
    private void editDescriptor(ServiceDescriptor descriptor) {
        try {
            // setDescriptor runs before the card switch, so a rejection is raised before the
            // editor becomes visible.
            getEditorPanel().setDescriptor(descriptor);
            ((CardLayout) getLayout()).show(this, EDITOR_PANEL);
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Service", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Empties only the on-screen model; nothing is written until saveConfiguration is called.
     */
    public void clear() {
        ((DefaultListModel)getServicesList().getModel()).clear();
    }
}
