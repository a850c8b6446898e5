/*
 * Shows structure checkers and checker results as one headerless column in a scroll pane, and
 * paints a centered gray message when the model has no rows. Selecting a row opens that row's cell
 * editor in place and grows the row to the editor's preferred height, while the previously
 * selected row shrinks back to the default. While a checker is being edited, its property changes
 * are re-fired through a shared property change support, so outside listeners see changes of the
 * checker in the open editor. The renderer and the editor are chosen per cell by whether the value
 * is a checker or a result.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerResultEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Simple table that stores structure checkers (i.e. {@link StructureChecker} instances)
 * and listens to their state changes to fire custom events to its listeners.
 */
public class CheckerTable extends JPanel {
    
    private static final long serialVersionUID = -9205064658562395057L;
    
    private static final String DEFAULT_TOOLTIP_EXTRA_FOR_EDITOR_SUPPORT = 
        "<i>Click to configure this item.</i>";
    private static final String DEFAULT_TOOLTIP_EXTRA_FOR_NO_EDITOR_SUPPORT = 
        "<i>This checker does not have any special configuration.</i>";
    
    /**
     * Row height for an open editor that is neither a CheckerEditorWrapper nor a
     * DefaultCheckerResultEditor, and for a selected row whose editor could not be started.
     */
    public static final int DEFAULT_EDITOR_ROW_HEIGHT = 120;
    
    static final int CHECKER_COLUMN_INDEX = 0;
    /**
     * Height that every row returns to once it loses the selection.
     */
    static final int DEFAULT_ROW_HEIGHT = 55;
    
    private JTable table = null;
    private JScrollPane	scrollPane = null;
    private DefaultTableModel tableModel = null;

    /**
     * Index of the row whose height was enlarged for editing, or -1 when none is; the selection
     * listener reads it to shrink that row before it handles the new selection.
     */
    private int lastSelectedRow = -1;
    
    /**
     * Set once in the constructor; COLUMN_HEADER names the model's only column, and EMPTY_MESSAGE
     * is split on line breaks when the empty view is painted.
     */
    private final String COLUMN_HEADER;
    private final String EMPTY_MESSAGE;
    
    private String tooltipExtraForEditorSupport = 
        DEFAULT_TOOLTIP_EXTRA_FOR_EDITOR_SUPPORT;	
    private String tooltipExtraForNoEditorSupport = 
        DEFAULT_TOOLTIP_EXTRA_FOR_NO_EDITOR_SUPPORT;     
    
    /**
     * Outside code subscribes here to receive the re-fired change events of the checker that is
     * currently open for editing.
     */
    private final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
    /**
     * Attached to a checker when its cell editor opens, and detached in removeEditor or when the
     * selection is cleared, so that events come only from the checker being edited.
     */
    private final PropertyChangeListener itemChangeListener = new PropertyChangeListener() {		
        @Override
        public void propertyChange(PropertyChangeEvent evt) {					
            propertyChangeSupport.firePropertyChange(evt);				
        }					
    };
    
    
    /**
     * Creates a new {@link CheckerTable} with the specified texts.
     * 
     * @param columnHeader The header of the first (and only) column. 
     *                     Cannot be <code>null</code>.
     * @param emptyMessage The message in the empty table.
     *                     Cannot be <code>null</code>.
     */
    public CheckerTable(String columnHeader, String emptyMessage) {
        // Both texts must be set before initComponents, because building the scroll pane creates
        // the model from COLUMN_HEADER and installs the viewport that paints EMPTY_MESSAGE.
        this.COLUMN_HEADER = columnHeader;
        this.EMPTY_MESSAGE = emptyMessage;
        initComponents();
    }
    
    private void initComponents() {
        this.setLayout(new BorderLayout());	
        this.add(getScrollPane(), BorderLayout.CENTER);
    }
    
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            // With no horizontal scroll bar, the table is sized to the width of the viewport.
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            
            JViewport viewport = new JViewport() {				
                private static final long serialVersionUID = 511201830030055204L;
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);				
                    // The message is drawn behind the table only when the model is empty; the
                    // model listener repaints the viewport on each change, so the message appears
                    // and disappears along with the rows.
                    if (getModel().getRowCount() == 0) {
                        String[] text = EMPTY_MESSAGE.split("\n");						
                        // Paints on a copy of the graphics so that the gray colour does not leak
                        // into later painting; the copy is disposed at the end.
                        Graphics2D g2 = (Graphics2D) g.create();						
                        g2.setColor(Color.LIGHT_GRAY);						
                        // The line pitch is the height of the whole message plus 5 pixels, and the
                        // block is centered vertically: with a 200-pixel viewport, two lines and a
                        // 15-pixel line height, the pitch is 20, top is (200 - 40) / 2 = 80, and
                        // the baselines fall at 80 and 100.
                        float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_MESSAGE, g2).getHeight() + 5.0f;
                        float top = (getHeight() - (text.length * height)) / 2.0f;						
                        for (int i = 0; i < text.length; ++i) {
                            // Each line is centered on its own measured width; the halving is
                            // integer division, done before the result becomes a float.
                            float left = 
                                (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;								
                            g2.drawString(text[i], left, top + i * height);
                        }										
                        g2.dispose();
                    }
                }
            };
    
            viewport.setBackground(Color.WHITE);
            scrollPane.setViewport(viewport);
            scrollPane.setViewportView(getTable());			
        }
        return scrollPane;
    }
    
    private JTable getTable() {
        if (table == null) {
            table = new JTable(getModel()) {				
                private static final long serialVersionUID = 5925279038908969609L;
                // One editor instance and one renderer instance per value type are shared by all
                // rows of this table.
                private final TableCellEditor structureCheckerEditor = new CheckerEditorWrapper();
                private final TableCellRenderer structureCheckerRenderer = new CheckerCellRenderer() {
                    private static final long serialVersionUID = 8802905545457122885L;
                    @Override
                    protected String getToolTipForItem(StructureChecker checker) {
                        // A checker whose descriptor has no editor class name gets the no-editor
                        // hint; any non-null name, even an empty one, gets the configure hint.
                        return getToolTip(
                                checker,
                                (checker.getDescriptor().getEditorClassName() == null) ? 
                                        getTooltipExtraForNoEditorSupport() : getTooltipExtraForEditorSupport()
                        );						
                    }
                };
                private final TableCellRenderer checkerResultRenderer = new ResultCellRenderer();

                @Override
                public TableCellEditor getCellEditor(int row, int column) {
                    // Unavailable checkers get no editor, which makes editCellAt return false for
                    // them; results always share the checker editor instance; any other value type
                    // is not editable.
                    if (getValueAt(row, column) instanceof StructureChecker) {
                        return (((StructureChecker) getValueAt(row, column)).isAvailable()) ?
                                structureCheckerEditor : null;
                    } 
                    else if (getValueAt(row, column) instanceof StructureCheckerResult) {
                        return structureCheckerEditor;
                    }
                    
                    return null;
                }
                
                @Override
                public void removeEditor() {
                    // The checker of the closing editor is no longer observed, however editing ends.
                    if (getCellEditor() != null && getCellEditor().getCellEditorValue() instanceof StructureChecker) {
                        ((StructureChecker) getCellEditor().getCellEditorValue())
                            .removePropertyChangeListener(itemChangeListener);
                    }
                    // The listener must be detached before this call, because super.removeEditor
                    // clears the table's current editor, and after that getCellEditor can no
                    // longer reach the checker.
                    super.removeEditor();
                }

                @Override
                public TableCellRenderer getCellRenderer(int row, int column) {
                    // Values that are neither checkers nor results fall back to the table's
                    // standard renderer.
                    if (getValueAt(row, column) instanceof StructureChecker) {
                        return structureCheckerRenderer;
                    }
                    else if (getValueAt(row, column) instanceof StructureCheckerResult) {
                        return checkerResultRenderer;
                    }
                    return super.getCellRenderer(row, column);
                }
            };
    
            table.setRowHeight(DEFAULT_ROW_HEIGHT);
            table.setRowMargin(5);
            // Single selection keeps at most one row enlarged and at most one editor open.
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {					
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Restores the height of the row enlarged by the previous selection before the
                    // new row is handled.
                    if (lastSelectedRow != -1) {	
                        table.setRowHeight(lastSelectedRow, DEFAULT_ROW_HEIGHT);
                    }
                    
                    lastSelectedRow = table.getSelectedRow();
                    // Opens the editor for the newly selected row; editCellAt returns false when
                    // getCellEditor gives null, as it does for an unavailable checker, and the row
                    // then still grows to the default editor height.
                    if (lastSelectedRow != -1 && getModel().isCellEditable(lastSelectedRow, CHECKER_COLUMN_INDEX)) {
                        if (table.editCellAt(lastSelectedRow, CHECKER_COLUMN_INDEX)) {
                            if (table.getCellEditor().getCellEditorValue() instanceof StructureChecker) {
                                ((StructureChecker) table.getCellEditor().getCellEditorValue())
                                    .addPropertyChangeListener(itemChangeListener);
                            }
                            
                            // The row takes the height that the open editor asks for, and falls
                            // back to DEFAULT_EDITOR_ROW_HEIGHT for other editor types.
                            if (table.getCellEditor() instanceof CheckerEditorWrapper) {
                                table.setRowHeight(
                                        lastSelectedRow, 
                                        ((CheckerEditorWrapper) table.getCellEditor()).getPreferredHeight());
                            }
                            else if (table.getCellEditor() instanceof DefaultCheckerResultEditor) {
                                table.setRowHeight(
                                        lastSelectedRow, 
                                        ((DefaultCheckerResultEditor) table.getCellEditor()).getPreferredHeight());
                            }
                            else {
                                table.setRowHeight(lastSelectedRow, DEFAULT_EDITOR_ROW_HEIGHT);  // default editor height
                            }							
                        }
                        else {
                            table.setRowHeight(lastSelectedRow, DEFAULT_EDITOR_ROW_HEIGHT); // editor is missing -> default height
                        }
                    }
                    else {
                        // With no row selected, any open editor's checker loses the forwarding
                        // listener, and the editor is asked to stop editing.
                        if (table.getCellEditor() != null) {
                            if (table.getCellEditor().getCellEditorValue() instanceof StructureChecker) {
                                ((StructureChecker) table.getCellEditor().getCellEditorValue())
                                    .removePropertyChangeListener(itemChangeListener);
                            }
                            table.getCellEditor().stopCellEditing();
                        }
                    }
                }
            });			
            
            // single column and no table header
            table.getTableHeader().setReorderingAllowed(false);
            // With the header removed, COLUMN_HEADER serves only as the model's column name.
            table.setTableHeader(null);			
        }
        return table;
    }	
    
    public DefaultTableModel getModel() {
        if (tableModel == null) {
            // The model starts with one column and zero rows; callers add and remove rows through
            // it directly.
            tableModel = new DefaultTableModel(
                new String[] { COLUMN_HEADER }, 0);
            
            tableModel.addTableModelListener(new TableModelListener() {	
                @Override
                public void tableChanged(TableModelEvent e) {
                    // Repainting the viewport on every model change keeps the empty message in
                    // step with the row count.
                    getScrollPane().getViewport().repaint();
                }
            });
        }
        return tableModel;
    }
    
    /**
     * Returns the editor that is responsible to display the
     * table content in the currently selected row. If the table
     * is not in editing mode, <code>null</code> is returned.
     */
    public TableCellEditor getCellEditor() {
        return getTable().getCellEditor();
    }
    
    /**
     * Returns the editor that is responsible to display the
     * table content at the specified row and column.
     */
    public TableCellEditor getCellEditor(int row, int column) {
        return getTable().getCellEditor(row, column);
    }
    
    public int getSelectedRow() {
        return getTable().getSelectedRow();
    }
    
    public void setSelectedRow(int row) {
        // The selection is changed inside an adjusting bracket; the selection listener reacts to
        // these events, so the row's editor opens and the row is resized as it would be for a user
        // click.
        getTable().getSelectionModel().setValueIsAdjusting(true);
        getTable().getSelectionModel().setSelectionInterval(row, row);
        getTable().getSelectionModel().setValueIsAdjusting(false);
    }
    
    /**
     * Ensures that the cell occupying the specified <code>row</code> 
     * is made visible.
     */
    public void scrollToRow(int row) {
        // Passing true includes the cell spacing in the rectangle, so an enlarged editing row is
        // scrolled fully into view.
        Rectangle rect = getTable().getCellRect(row, CHECKER_COLUMN_INDEX, true);
        getTable().scrollRectToVisible(rect);
    }
    
    public ListSelectionModel getSelectionModel() {
        return getTable().getSelectionModel();
    }
    
    public int getRowCount() {
        return getTable().getRowCount();
    }
        
    public JViewport getViewport() {
        return getScrollPane().getViewport();
    }
    
    public void clear() {
        // An open editor is stopped, or cancelled if it refuses to stop, before the rows are
        // dropped, so that it does not keep pointing at a removed row.
        if (getTable().getCellEditor() != null && 
                !getTable().getCellEditor().stopCellEditing()) {
            getTable().getCellEditor().cancelCellEditing();
        }
        getModel().setRowCount(0);
    }
    
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }
    
    /**
     * A new text applies to tooltips built afterwards, because the renderer reads the current text
     * each time it builds a tooltip.
     */
    public void setTooltipExtraForEditorSupport(String text) {
        this.tooltipExtraForEditorSupport = text;
    }
    
    public void setTooltipExtraForNoEditorSupport(String text) {
        this.tooltipExtraForNoEditorSupport = text;
    }
    
    public String getTooltipExtraForEditorSupport() {
        return tooltipExtraForEditorSupport;
    }
    
    public String getTooltipExtraForNoEditorSupport() {
        return tooltipExtraForNoEditorSupport;
    }	
}
