/*
 * A data group that stores a named field as a list of text lines, along with display settings,
 * query settings and an optional absolute label position. Data goes in whole through setData or
 * one line at a time, and comes out joined with newlines or line by line as shown on screen. The
 * absolute position is copied when set, when read and when the group is cloned, so callers never
 * share it. Visibility depends only on whether any data lines exist.
 */
package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data attached to atoms (or to the molecule when it has no atoms): a named field with a value,
 * units, query operator and display settings.
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    /**
     * Values held in fieldType; setFieldType(String) maps text to one of them.
     */
    public static final int FIELD_TYPE_TEXT = 0;
    public static final int FIELD_TYPE_NUMERIC = 1;

    private String fieldName;
    private int fieldType;
    /**
     * Newlines are never stored; each line is its own entry.
     */
    private List<String> dataLines = new ArrayList<>();
    private String units;
    private String context;
    private char tag = ' ';
    private String queryOp;
    private String queryCode;
    /**
     * Zero or less means lines are shown uncut.
     */
    private int displayedChars;
    private int displayedLines = 1;
    /**
     * Starts detached, until setDataDetached(false) is called.
     */
    private boolean dataDetached = true;
    private boolean absolutePlacement;
    private boolean unitDisplayed;
    private int pos;
    private double x;
    private double y;
    /**
     * Held as a private copy; the getter and both setters copy.
     */
    private DPoint3 absoluteXY;

    public DataSgroup(Molecule parent) {
        super(parent, ST_DATA);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    /** 0 text, 1 numeric. */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int t) {
        fieldType = t;
    }

    /** Sets the type from a field type letter or word ("N"/"numeric" gives numeric). */
    public void setFieldType(String s) {
        // "n" or "NUMERIC" give numeric; anything else, including null, gives text.
        fieldType = s != null && (s.equalsIgnoreCase("N") || s.equalsIgnoreCase("numeric"))
                    ? FIELD_TYPE_NUMERIC : FIELD_TYPE_TEXT;
    }

    /** The data, lines joined by newlines. */
    public String getData() {
        // Null when there are no lines, which makes isVisible false.
        return dataLines.isEmpty() ? null : String.join("\n", dataLines);
    }

    public void setData(String s) {
        dataLines.clear();
        if (s != null) {
            // A limit of -1 keeps trailing empty lines, so "a\n" becomes "a" and "", and getData
            // returns "a\n" again; setData("") stores one empty line, so the group becomes
            // visible.
            for (String l : s.split("\n", -1)) {
                dataLines.add(l);
            }
        }
    }

    public void addDataLine(String s) {
        dataLines.add(s);
    }

    public int getDataLineCount() {
        return dataLines.size();
    }

    /** Line i of the data as shown: cut to the displayed characters if set. */
    public String getLineOnScreen(int i) {
        String l = dataLines.get(i);
        // With displayedChars 3, "abcdef" is shown as "abc"; shorter lines are returned whole.
        return displayedChars > 0 && l.length() > displayedChars ? l.substring(0, displayedChars) : l;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String s) {
        context = s;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        queryOp = s;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String s) {
        queryCode = s;
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int n) {
        displayedChars = n;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int n) {
        displayedLines = n;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    public void setPos(int p) {
        pos = p;
    }

    public double getX() {
        return x;
    }

    public void setX(double v) {
        x = v;
    }

    public double getY() {
        return y;
    }

    public void setY(double v) {
        y = v;
    }

    /** Absolute position of the data label, or null if it is placed relative to the atoms. */
    public DPoint3 getAbsoluteXY() {
        // Returns a copy, so changing the result does not move the label.
        return absoluteXY == null ? null : new DPoint3(absoluteXY);
    }

    public void setAbsoluteXY(DPoint3 p) {
        absoluteXY = p == null ? null : new DPoint3(p);
    }

    public void setAbsoluteXY(double ax, double ay) {
        absoluteXY = new DPoint3(ax, ay, 0);
    }

    /** Middle of the atoms (or the molecule if there are none) into p. */
    public DPoint3 getObjectsMiddle(DPoint3 p) {
        // An empty group takes the parent molecule's center, or the origin if there is no parent;
        // otherwise it takes the center of its own atoms.
        DPoint3 c = isEmpty() ? (getParentMolecule() != null ? getParentMolecule().calcCenter() : new DPoint3())
                    : getSgroupGraph().calcCenter();
        if (p == null) {
            return c;
        }
        // Writes into the caller's point and returns that point, which avoids a new object when
        // one is given.
        p.set(c);
        return p;
    }

    @Override
    public boolean isVisible() {
        // Only the presence of data decides visibility, not the display or placement settings.
        return getData() != null;
    }

    @Override
    public Sgroup cloneSgroup(Molecule c, Map<MolAtom, MolAtom> amap) {
        DataSgroup g = (DataSgroup) super.cloneSgroup(c, amap);
        // Gives the clone its own line list and position point, so later edits to either group do
        // not reach the other.
        g.dataLines = new ArrayList<>(dataLines);
        g.absoluteXY = absoluteXY == null ? null : new DPoint3(absoluteXY);
        return g;
    }
}
