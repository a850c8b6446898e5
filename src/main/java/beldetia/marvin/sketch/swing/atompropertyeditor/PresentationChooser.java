package beldetia.marvin.sketch.swing.atompropertyeditor;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Chooses how the atom property editor shows and edits each property: its name and its value.
 */
public interface PresentationChooser {

    /**
     * Each getter is asked per property name, so every row can have its own editor and renderer.
     */
    TableCellEditor getPropertyKeyEditor(String propertyName);

    TableCellRenderer getPropertyKeyRenderer(String propertyName);

    TableCellEditor getPropertyValueEditor(String propertyName);

    TableCellRenderer getPropertyValueRenderer(String propertyName);
}
