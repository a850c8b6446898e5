/*
 * Non-modal dialog for managing template sets. The left side is a tree of sets. The right side is
 * a tabbed pane showing the selected set's templates and its properties, and a toolbar adds,
 * removes, reorders and configures sets. init must run first, because buildContentPanel reads the
 * sketch panel and the resources, registers the dialog as a listener on the presentation model and
 * builds both sides. Model events then drive updates: a "templateActions" event rebuilds the tabs,
 * and a "templateStructure" event swaps the tree model while keeping expansion and selection.
 * Clicking a template icon highlights it and runs its action on the sketch panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateDisplayOption;
import beldetia.marvin.sketch.swing.templates.TemplateIconFactory;
import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Acts as a listener of the sketch panel's template presentation model, registered in
 * buildContentPanel, and as a TemplateLibraryManager whose setTemplateLabelSize resizes the
 * template icons.
 */
public class TemplateLibraryManagerDialogImpl extends AbstractDialog implements PropertyChangeListener, TemplateLibraryManager {

    private static final long serialVersionUID = 1L;

    /**
     * Resource key for the dialog title, read in init after the constructors pass an empty title.
     */
    private static final String TITLE_KEY = "TemplateLibaryManagerDialog.title";

    private static final String TEMPLATES_TAB_TITLE = "Templates.tabTitle";

    private static final String PROPERTIES_TAB_TITLE = "Properties.tabTitle";

    /**
     * Set once in init; every template operation goes through its presentation model or its
     * template handler.
     */
    private SketchPanel sketchPanel;

    /**
     * The left component is the tree's scroll pane. The right component is replaced by a new
     * tabbed pane on every createTabbedTemplatePanel call.
     */
    private JSplitPane templateSplitPane;

    /**
     * Shared by every template icon and name label. Its size, 100 by default, gives both the icon
     * width and height and the caption width.
     */
    private TemplateDisplayOption displayOptions;

    /**
     * Created in buildContentPanel with the model's tree model and selection model, so selecting
     * in the tree updates the model's selection.
     */
    private JTree templateTree;

    /**
     * Loaded in init from the bundle named after this class; all visible texts except the remove
     * confirmation come from it.
     */
    ResourceBundle RESOURCES;

    /**
     * The icon label clicked last, painted with selectedTemplateBackground. It is null until the
     * first click, and at most one label is highlighted at a time.
     */
    private JComponent selectedTemplate = null;

    /**
     * Highlight colour for the selected template label.
     */
    private Color selectedTemplateBackground = new Color(221, 221, 221); //light gray

    /**
     * Passes false as the modal flag, so the dialog does not block its owner while open.
     */
    public TemplateLibraryManagerDialogImpl(Frame parent, SketchPanel sketchPanel) {
        super(parent, "", false);
        init(sketchPanel);
    }

    /**
     * Same as the Frame constructor, for a dialog owner.
     */
    public TemplateLibraryManagerDialogImpl(java.awt.Dialog parent, SketchPanel sketchPanel) {
        super(parent, "", false);
        init(sketchPanel);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches on the event's property name; names not listed here are ignored.
        if ("templateActions".equals(evt.getPropertyName())) {
            createTabbedTemplatePanel();
            // Revalidation and repaint are posted to the event queue so they run after the new
            // tabbed pane is installed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    templateSplitPane.revalidate();
                    templateSplitPane.repaint();
                }
            });

        } else if ("templateStructure".equals(evt.getPropertyName())) {
            // Rows are captured before the model swap, selected row first and then each ancestor
            // up to the root. For example, a leaf at row 3 under a set at row 1 under the root at
            // row 0 gives [3, 1, 0].
            final ArrayList<Integer> rows = getRowIndexes(templateTree.getSelectionPath());
            templateTree.setModel(sketchPanel.getTemplatePresentationModel().getTemplateSetTreeModel());
            
            // Expands from the root end toward the selection, so each deeper row exists before it
            // is expanded. With [3, 1, 0], rows 0, 1 and 3 are expanded in that order. Rows are
            // reused by number, so after a structural change they may point to other nodes.
            for (int row = rows.size()-1; row >= 0; --row) {
                templateTree.expandRow(rows.get(row));
            }
            // With no previous selection the list is empty and the tree is left without a
            // selection.
            if (rows.size() > 0) {
                templateTree.setSelectionPath(templateTree.getPathForRow(rows.get(0)));
            }
        }
        
        else if ("treeSelectionStarted".equals(evt.getPropertyName())) {
            // The wait cursor stays until the matching "treeSelectionFinished" event restores the
            // default cursor.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
        } 

        else if ("treeSelectionFinished".equals(evt.getPropertyName())) {
            setCursor(Cursor.getDefaultCursor());
            
        } 

    }

    /**
     * Walks from the given path up through its parents; a null path yields an empty list.
     */
    private ArrayList<Integer> getRowIndexes(TreePath path) {
        ArrayList<Integer> rows = new ArrayList<Integer>();
        while (path != null) {
            rows.add(templateTree.getRowForPath(path));
            path = path.getParentPath();
        }
        return rows;
    }

    /**
     * Rebuilds the right side from the model's selected actions and selected set. It keeps the
     * previously chosen tab and the divider position, and constructs a new
     * TemplateLibraryManagerDropTarget on each call.
     */
    private void createTabbedTemplatePanel() {
        TemplatePresentationModel model = sketchPanel.getTemplatePresentationModel();
        JComponent templatePanel = createTemplatePanel(model.getSelectedTemplateActions());
        new TemplateLibraryManagerDropTarget(this, sketchPanel.getTemplateHandler());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
        tabbedPane.addTab(RESOURCES.getString(TEMPLATES_TAB_TITLE), templatePanel);
        tabbedPane.addTab(RESOURCES.getString(PROPERTIES_TAB_TITLE), createPropertiesPanel(model.getSelectedTemplateSet()));
        // A divider location of -1 means none has been set yet, so it is not restored.
        int oldLoc = templateSplitPane.getDividerLocation();
        final Component rightComponent = templateSplitPane.getRightComponent();
        // On the first build the right component is not a JTabbedPane, so the Templates tab stays
        // selected.
        if (rightComponent instanceof JTabbedPane) {
            tabbedPane.setSelectedIndex(((JTabbedPane)rightComponent).getSelectedIndex());
        } 
        templateSplitPane.setRightComponent(tabbedPane);
        if (oldLoc != -1) {
            templateSplitPane.setDividerLocation(oldLoc);
        }

    }

    /**
     * Builds a scroll pane with one cell per action: the icon above a caption numbered from 1. A
     * null list leaves the white panel empty and without FlowScrollLayout.
     */
    private JComponent createTemplatePanel(List<TemplateAction> templates) {
        JPanel templatePanel = new JPanel();
        templatePanel.setBackground(Color.white);
        templatePanel.setOpaque(true);
        templatePanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        JScrollPane scrollPane = new JScrollPane(templatePanel);
        // Horizontal scrolling is turned off, so the width of the cell panel is bound to the
        // viewport.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);

        if (templates != null) {
            templatePanel.setLayout(new FlowScrollLayout(scrollPane));
            int i = 1;
            for (final TemplateAction action : templates) {
                final JPanel panel = new JPanel();
                panel.setBackground(Color.white);
                panel.setOpaque(true);
                panel.setLayout(new BorderLayout());
                // Renders the template lazily on first paint and caches it, while the reported
                // size comes from displayOptions. Layout therefore needs no rendering, but a later
                // size change needs a rebuild to take effect.
                Icon molIcon = new Icon() {

                    Icon image = null;

                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        if (image == null) {
                            image = TemplateIconFactory.getInstance().getIcon(action.getTemplate(), displayOptions);
                        }
                        image.paintIcon(c, g, x, y);
                    }

                    @Override
                    public int getIconWidth() {
                        return displayOptions.getSize();
                    }

                    @Override
                    public int getIconHeight() {
                        return displayOptions.getSize();
                    }
                };

                final JLabel label = new JLabel();
                label.setBorder(new LineBorder(Color.lightGray));
                label.setIcon(molIcon);
                panel.add(label, BorderLayout.CENTER);

                // The action's short description serves as the tooltip of both labels and as the
                // caption text. For example, the third action's caption is "3: " plus that
                // description.
                String name = action.getValue(Action.SHORT_DESCRIPTION).toString();
                label.setToolTipText(name);
                JLabel nameLabel = new JLabel();
                nameLabel.setText(i + ": " + name);
                nameLabel.setToolTipText(name);
                nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // The caption width is fixed to the icon size, so a long name cannot widen its
                // cell; the height is the label's own.
                nameLabel.setPreferredSize(new Dimension(displayOptions.getSize(), nameLabel.getPreferredSize().height));
                panel.add(nameLabel, BorderLayout.SOUTH);

                // Only the icon label reacts to hover and clicks; the caption does not.
                addMouseListener(label, action);

                // Popup menus are attached only to templates reporting themselves editable.
                if (action.getTemplate().isEditable()) {
                    sketchPanel.getTemplatePresentationModel().addPopupMenu(label, action);
                }
                templatePanel.add(panel);
                i++;
            }
        }

        return scrollPane;
    }

    /**
     * Builds the Properties tab for a possibly null set. Null shows empty name and location fields
     * and disables the toolbar checkbox, while the other controls pass the null set to the handler
     * as is.
     */
    private JComponent createPropertiesPanel(final TemplateSet selectedTemplateSet) {

        final String name = selectedTemplateSet == null ? "" : selectedTemplateSet.getName();
        final String location = selectedTemplateSet == null ? "" : selectedTemplateSet.getLocation();

        JPanel propertiesPanel = new JPanel();

        propertiesPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        // Five columns: label, gap, a growing fill column, gap, and a button column at least 80px
        // wide. Rows alternate content and gaps, so content sits on odd rows; a span of 3 from
        // column 3 covers the fill, gap and button columns.
        propertiesPanel.setLayout(new FormLayout(new ColumnSpec[]{
            FormFactory.DEFAULT_COLSPEC,
            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            new ColumnSpec("max(default;80px)")
        },
        new RowSpec[]{
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.UNRELATED_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1),
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC
        }));

        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();

        JLabel templateSetTitle = compFactory.createTitle(RESOURCES.getString("Properties.TemplateSet") + ":");
        JLabel nameLabel = compFactory.createLabel(RESOURCES.getString("Properties.Name") + ":");
        JLabel locationLabel = compFactory.createLabel(RESOURCES.getString("Properties.Location") + ":");
        JTextField locationField = new JTextField();
        JTextField nameField = new JTextField();
        JLabel settingsTitle = compFactory.createTitle(RESOURCES.getString("Properties.Settings") + ":");
        final JCheckBox toolbarCheckBox = new JCheckBox();
        final JCheckBox clean2DCheckBox = new JCheckBox();

        propertiesPanel.add(templateSetTitle, cc.xy(1, 1));

        propertiesPanel.add(nameLabel, cc.xy(1, 3));

        nameField.setText(name);
        nameField.setEditable(false);
        propertiesPanel.add(nameField, cc.xywh(3, 3, 3, 1));

        propertiesPanel.add(locationLabel, cc.xy(1, 5));

        locationField.setText(location);
        locationField.setEditable(false);
        propertiesPanel.add(locationField, cc.xywh(3, 5, 3, 1));

        propertiesPanel.add(settingsTitle, cc.xy(1, 7));

        toolbarCheckBox.setText(RESOURCES.getString("Properties.DisplayOnToolBar"));
        // The initial states are set before the item listeners are added, so filling the form
        // calls no setter on the handler.
        toolbarCheckBox.setSelected(sketchPanel.getTemplateHandler().isTemplateSetVisibleOnToolbar(selectedTemplateSet));
        // The toolbar option is enabled only when the handler allows toolbar customization and a
        // non-null set is selected that contains templates.
        boolean enabled = (sketchPanel.getTemplateHandler().isToolBarCustomizationEnabled() && selectedTemplateSet != null && selectedTemplateSet.isContainsTemplates());
        toolbarCheckBox.setEnabled(enabled);
        toolbarCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                boolean selected = itemEvent.getStateChange() == ItemEvent.SELECTED;
                sketchPanel.getTemplateHandler().setTemplateSetVisibleOnToolbar(selectedTemplateSet, selected, true);
                // The tree is repainted because CustomTreeRenderer picks its badge icon from these
                // same handler flags.
                templateTree.repaint();
            }
        });
        propertiesPanel.add(toolbarCheckBox, cc.xywh(3, 7, 3, 1));

        clean2DCheckBox.setText(RESOURCES.getString("Properties.Clean2DTemplate"));
        clean2DCheckBox.setSelected(sketchPanel.getTemplateHandler().isClean2DTemplates(selectedTemplateSet));
        clean2DCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                boolean selected = itemEvent.getStateChange() == ItemEvent.SELECTED;
                sketchPanel.getTemplateHandler().setClean2DTemplates(selectedTemplateSet, selected);
                // Repaint for the same reason as the toolbar checkbox: the clean 2D badge changes.
                templateTree.repaint();
            }
        });

        propertiesPanel.add(clean2DCheckBox, cc.xywh(3, 9, 3, 1));

        JButton reloadButton = new JButton(RESOURCES.getString("Properties.Reload"));
        reloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Reloads the set that was selected when this panel was built, since the panel
                // captures it.
                sketchPanel.getTemplateHandler().reloadTemplateSet(selectedTemplateSet);
            }
        });

        // Goes in row 11, the vertically centred row, and in the 80px minimum column.
        propertiesPanel.add(reloadButton, cc.xy(5, 11));

        return propertiesPanel;
    }

    /**
     * Adds hover feedback with a black border inside and a light gray one outside. A release that
     * is not a popup trigger moves the highlight to this label, runs the action on the sketch
     * panel and gives focus back to the sketch panel.
     */
    private void addMouseListener(final JComponent component, final TemplateAction action) {
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                component.setBorder(new LineBorder(Color.black));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                component.setBorder(new LineBorder(Color.lightGray));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Skipping popup-trigger releases keeps a context-menu click from also applying
                // the template.
                if (!e.isPopupTrigger()) {
                    // Clears the previous highlight first, so only one label stays marked.
                    if (selectedTemplate != null) {
                        selectedTemplate.setOpaque(false);
                        selectedTemplate.setBackground(null);
                    }
                    selectedTemplate = component;
                    selectedTemplate.setOpaque(true);
                    selectedTemplate.setBackground(selectedTemplateBackground);
                    action.actionPerformed(sketchPanel);
                    sketchPanel.requestFocus();
                }
            }
        });
    }

    /**
     * Stores the panel and sets up shared display options: size 100, display mode 1, white
     * background and simple molecule scale 28.0. It then loads the bundle and sets the real title.
     */
    private void init(SketchPanel panel) {
        sketchPanel = panel;
        displayOptions = new TemplateDisplayOption(100);
        displayOptions.setDisplayMode(1);
        displayOptions.setBackground(Color.white);
        displayOptions.setSimpleMoleculeScale(28.0);

        RESOURCES = MolPanel.getResourceBundle(TemplateLibraryManagerDialogImpl.class.getName());
        setTitle(RESOURCES.getString(TITLE_KEY));
        setResizable(true);
    }

    private JToolBar createToolBar(final TemplatePresentationModel templateModel) {
        return new TemplateLibraryManagerToolbar(templateModel);
    }

    /**
     * Lays out, in order: add, remove, separator, move up, move down, separator, options. The
     * remove button's enabled state follows the model's "removeTemplateSetEnabled" events; before
     * the first event it keeps the default enabled state.
     */
    class TemplateLibraryManagerToolbar extends JToolBar {

        private static final long serialVersionUID = 1L;

        TemplateLibraryManagerToolbar(TemplatePresentationModel templateModel) {
            setRollover(true);
            final JButton addLibraryButton = createAddLibraryButton();
            add(addLibraryButton);
            final JButton removeLibraryButton = createRemoveLibraryButton();
            PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    String property = propertyChangeEvent.getPropertyName();
                    if ("removeTemplateSetEnabled".equals(property)) {
                        removeLibraryButton.setEnabled((Boolean) propertyChangeEvent.getNewValue());
                    }
                }
            };
            // Registered on the same presentation model as the dialog itself, for the lifetime of
            // that model.
            templateModel.addListener(propertyChangeListener);
            add(removeLibraryButton);
            addSeparator();
            add(createMoveLibraryUpButton());
            add(createMoveLibraryDownButton());
            addSeparator();
            JButton optionsButton = createTemplateOptionsButton();
            add(optionsButton);
        }

        private JButton createTemplateOptionsButton() {
            JButton optionsButton = new JButton();
            // Absolute resource path, resolved from the classpath root through the toolbar class.
            optionsButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/options24.png")));
            optionsButton.setToolTipText(RESOURCES.getString("Options"));
            optionsButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens a new options dialog owned by this dialog on every click.
                    TemplateOptionsDialogImpl dialog = new TemplateOptionsDialogImpl(TemplateLibraryManagerDialogImpl.this, sketchPanel);
                    dialog.open();
                }
            });
            return optionsButton;
        }

        private JButton createAddLibraryButton() {
            JButton addLibraryButton = new JButton();
            addLibraryButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/add_templates24.png")));
            addLibraryButton.setToolTipText(RESOURCES.getString("AddLibrary"));
            addLibraryButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Opens a new add-set dialog owned by this dialog on every click.
                    AddTemplateSetDialogImpl content = new AddTemplateSetDialogImpl(TemplateLibraryManagerDialogImpl.this, sketchPanel);
                    content.open();
                }
            });
            return addLibraryButton;
        }

        private JButton createRemoveLibraryButton() {
            JButton removeLibraryButton = new JButton();
            removeLibraryButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/remove_templates24.png")));
            removeLibraryButton.setToolTipText(RESOURCES.getString("RemoveLibrary"));
            removeLibraryButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Nothing happens without a selected tree path; only a node holding a TemplateSet can be
                    // removed, and only after the user confirms.
                    TreePath selectionPath = templateTree.getSelectionPath();
                    if (selectionPath == null) {
                        return;
                    }
                    // The cast relies on the tree model holding DefaultMutableTreeNode nodes;
                    // nodes whose user object is not a TemplateSet are ignored.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                    Object userObject = node.getUserObject();
                    if (userObject instanceof TemplateSet) {
                        String name = ((TemplateSet) userObject).getName();

                        int answer = JOptionPane.showConfirmDialog(TemplateLibraryManagerDialogImpl.this,
                                "Remove the Template Set '" + name + "' from the Library?\nNo files will be deleted on disk.", "Remove Template Set", JOptionPane.OK_CANCEL_OPTION);

                        // Only OK removes the set; cancel or closing the confirmation leaves it.
                        if (answer == JOptionPane.OK_OPTION) {
                            sketchPanel.getTemplateHandler().removeTemplateSet((TemplateSet) userObject);
                        }
                    }
                }
            });
            return removeLibraryButton;
        }

        private JButton createMoveLibraryUpButton() {
            JButton moveLibraryUpButton = new JButton();
            moveLibraryUpButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/pages/up24.png")));
            moveLibraryUpButton.setToolTipText(RESOURCES.getString("MoveLibraryUp"));
            moveLibraryUpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // When the handler reports the selected set moved, the selection follows one
                    // row up. For example, row 4 becomes row 3, and row 0 has nowhere to go.
                    if (sketchPanel.getTemplateHandler().
                            moveTemplateSetUp(sketchPanel.getTemplatePresentationModel().getSelectedTemplateSet())) {
                        int r = templateTree.getRowForPath(templateTree.getSelectionPath());
                        if (r > 0) {
                            templateTree.setSelectionPath(templateTree.getPathForRow(r - 1));
                        }
                    }
                }
            });
            return moveLibraryUpButton;
        }

        private JButton createMoveLibraryDownButton() {
            JButton moveLibraryDownButton = new JButton();
            moveLibraryDownButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/pages/down24.png")));
            moveLibraryDownButton.setToolTipText(RESOURCES.getString("MoveLibraryDown"));
            moveLibraryDownButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    if (sketchPanel.getTemplateHandler().
                            moveTemplateSetDown(sketchPanel.getTemplatePresentationModel().getSelectedTemplateSet())) {
                        int r = templateTree.getRowForPath(templateTree.getSelectionPath());
                        // Mirror of move up: row r becomes r + 1 unless r is already the last row.
                        if (r < templateTree.getRowCount() - 1) {
                            templateTree.setSelectionPath(templateTree.getPathForRow(r + 1));
                        }
                    }
                }
            });
            return moveLibraryDownButton;
        }
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane();
        final TemplatePresentationModel templateModel = sketchPanel.getTemplatePresentationModel();
        templateModel.addListener(this);
        templateTree = new JTree(templateModel.getTemplateSetTreeModel());
        templateTree.setSelectionModel(templateModel.getTemplateTreeSelectionModel());
        templateTree.setShowsRootHandles(true);
        // A double click, not a single one, expands or collapses a node.
        templateTree.setToggleClickCount(2);
        
        templateTree.setCellRenderer(new CustomTreeRenderer());
        scrollPane.setViewportView(templateTree);
        // Keeps the divider from shrinking the tree below 150 by 150 pixels.
        scrollPane.setMinimumSize(new Dimension(150, 150));
        templateSplitPane = new JSplitPane();
        templateSplitPane.setLeftComponent(scrollPane);
        templateSplitPane.setPreferredSize(new Dimension(650, 300));

        createTabbedTemplatePanel();

        contentPanel.add(templateSplitPane, BorderLayout.CENTER);
        contentPanel.add(createToolBar(templateModel), BorderLayout.NORTH);
        return contentPanel;
    }

    @Override
    protected JComponent buildButtonBar() {
        // The dialog has only a close button.
        return buildCloseButtonBar();
    }

    @Override
    public void setTemplateLabelSize(int templateLabelSize) {
        // The new size affects icons and captions built from now on; existing icons keep their
        // cached images and fixed widths, so the panel is rebuilt.
        displayOptions.setSize(templateLabelSize);
        // the tabbed template panel is rebuilt later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createTabbedTemplatePanel();
            }
        });
    }
    
    /**
     * Shows badges on leaf TemplateSet nodes: one for sets shown on the toolbar, one for sets with
     * clean 2D enabled, and both combined. The three icons are built once in the constructor.
     */
    private class CustomTreeRenderer extends DefaultTreeCellRenderer {
        
        private static final long serialVersionUID = 1L;

        Icon customToolBarIcon = null;
        Icon customClean2DIcon = null;
        Icon customToolBarClean2DIcon = null;

        public CustomTreeRenderer() {
            customToolBarIcon = createCustomIcon(true, false);
            customClean2DIcon = createCustomIcon(false, true);
            customToolBarClean2DIcon = createCustomIcon(true, true);
        }

        /**
         * Paints the default leaf icon at the origin of a 16x16 image with alpha, then the
         * requested badges on top; anything larger than 16 pixels is clipped.
         */
        private Icon createCustomIcon(boolean paintToolBar, boolean paintClean2D) {
            Icon icon = getLeafIcon();

            BufferedImage result = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = result.createGraphics();
            icon.paintIcon(this, g, 0, 0);
            if (paintToolBar) {
                paintToolBarBadget(g);
            }
            if (paintClean2D) {
                paintClean2DBadget(g);
            }
            return new ImageIcon(result);
        }

        /**
         * Draws a T shape at the lower left, first as a 3px white outline and then as a 1px blue
         * line over it, so it stays visible on any leaf icon.
         */
        private void paintToolBarBadget(Graphics2D g) {
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(3.0f));
            g.drawLine(3, 13, 3,  8);
            g.drawLine(0, 8, 5, 8);
            
            g.setColor(Color.blue);
            g.setStroke(new BasicStroke(1.0f));
            g.drawLine(3, 13, 3,  8);
            g.drawLine(0, 8, 5, 8);
        }

        private void paintClean2DBadget(Graphics2D g) {
            g.setColor(new Color(8, 118, 147));
            int basey = 7;
            g.fillRect(8, basey, 7, 7);
            
            g.setColor(Color.white);
            g.drawLine(9, basey+4, 13, basey+4);
            g.drawLine(10, basey+3, 12, basey+3);
            g.drawLine(11, basey+2, 11, basey+2);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasfocus) {
            
            // The superclass sets the default icon and colours first; it is replaced only when at
            // least one flag is set.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasfocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // Only leaf nodes holding a TemplateSet get badges; a set node that has children keeps
            // the default icon.
            if (leaf && node.getUserObject() instanceof TemplateSet) {
                TemplateSet set = (TemplateSet) node.getUserObject();
                boolean toolbar = sketchPanel.getTemplateHandler().isTemplateSetVisibleOnToolbar(set);
                boolean clean = sketchPanel.getTemplateHandler().isClean2DTemplates(set);
                if (toolbar && clean) {
                    setIcon(customToolBarClean2DIcon);
                } else if (toolbar) {
                    setIcon(customToolBarIcon);
                } else if (clean) {
                    setIcon(customClean2DIcon);
                }
            }
            return this;
        }
    }

}
