package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A data field name of the attach data dialog with its offered values and units.
 */
public class Name {

    private final String name;
    private final List<String> values = new ArrayList<String>();
    private final List<String> units = new ArrayList<String>();
    private String defaultTag;
    private boolean valueFieldEditable = true;
    private boolean multipleSelect = false;

    /** The values start with "", the row to type in, while the value field is editable. */
    public Name(String name) {
        this.name = name;
        values.add("");
    }

    public String getName() {
        return name;
    }

    /**
     * This is the live list, so callers that change it change this name's values.
     */
    public List<String> getValues() {
        return values;
    }

    public void addValue(String v) {
        values.add(v);
    }

    /**
     * The list starts empty; ConfigProvider puts "" (no unit) first.
     */
    public List<String> getUnits() {
        return units;
    }

    public void addUnit(String u) {
        units.add(u);
    }

    /** The tag the field gets unless the user types another, or null. */
    public String getDefaultTag() {
        return defaultTag;
    }

    public void setDefaultTag(String tag) {
        defaultTag = tag;
    }

    public boolean isValueFieldEditable() {
        return valueFieldEditable;
    }

    /**
     * Only one "" is removed and at most one is put back, at the front. Repeated calls therefore
     * never double the typing row.
     */
    public void setValueFieldEditable(boolean b) {
        valueFieldEditable = b;
        values.remove("");
        if (b) {
            values.add(0, "");
        }
    }

    /** Whether several of the values can be chosen at once. */
    public boolean isMultipleSelect() {
        return multipleSelect;
    }

    public void setMultipleSelect(boolean b) {
        multipleSelect = b;
    }
}
