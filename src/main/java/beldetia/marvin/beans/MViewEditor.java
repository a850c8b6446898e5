package beldetia.marvin.beans;

import beldetia.struc.Molecule;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that shows a cell's molecule in one reused MViewPane.
 */
public class MViewEditor extends AbstractCellEditor implements TableCellEditor {

    private MViewPane editorComponent;

    public MViewEditor() {
        editorComponent = new MViewPane();
    }

    //
    // Instantiating the editor
    //
    
    public MViewPane getEditorComponent() {
        return editorComponent;
    }

    public int getEditable() {
        return getEditorComponent().getEditable();
    }

    public void setEditable(int editable) {
        getEditorComponent().setEditable(editable);
    }

    //
    // Implementing the CellEditor interface
    //

    public Object getCellEditorValue() {
        // The edited value is always the molecule in slot 0 of the pane.
        return getEditorComponent().getM(0);
    }

    //
    // Implementing the TableCellEditor interface
    //

    /**
     * Loads the cell's molecule into the editor pane and returns the pane.
     *
     * @param	table		the <code>JTable</code> that is asking the
     * 				editor to edit
     * @param	value		the molecule of the cell to be edited
     * @param	isSelected	true if the cell is selected
     * @param	row     	the row of the cell being edited
     * @param	column  	the column of the cell being edited
     * @return	the component for editing
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The same pane serves every cell, so each call replaces the molecule it showed before.
        MViewPane mviewPane = getEditorComponent();

        setBackgroundColor(table, mviewPane, isSelected, row, column);
        setBorder(table, mviewPane, isSelected, row, column);

        // The cell value must be a Molecule or null; anything else throws ClassCastException.
        mviewPane.setM(0, (Molecule)value);                
        return editorComponent;
    }

    protected void setBackgroundColor(JTable table, MViewPane mviewPane,
                                      boolean isSelected, int row, int column) {
        // Colours come from the table and look-and-feel, whether or not the cell is selected.
        mviewPane.setMolbg(table.getSelectionBackground());
        mviewPane.setForeground(UIManager.getColor("Table.focusCellForeground"));
		mviewPane.setBackground(UIManager.getColor("Table.focusCellBackground"));
    }

    protected void setBorder(JTable table, MViewPane mviewPane, boolean isSelected, int row, int column) {
        // Always uses the focused-cell border, since the editor is shown only for the cell being
        // edited.
        mviewPane.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    }
}
