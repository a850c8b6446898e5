package beldetia.marvin.sketch.swing;

import beldetia.struc.sgroup.DataSgroup;

/**
 * The dialog that attaches data to atoms, bonds or the whole structure, or edits attached data.
 */
public interface AttachDataDialog {

    /** The data group to edit, or null to make a new one. */
    void setDataSgroup(DataSgroup g);

    /** What the data goes to. */
    void setSelection(Object o);

    /**
     * The editor action the dialog performs.
     */
    void setEditorAction(int action);

    void open();
}
