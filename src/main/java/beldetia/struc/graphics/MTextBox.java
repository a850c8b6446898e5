/*
 * Combines a closed rectangle with an MTextDocument and the editing state: a cursor, an optional
 * selection anchor and pending attributes for new text. Editing goes through addString and
 * setCursorPos, which keep cursorPos within the document length and clear or extend the selection.
 * Attributes for typed text come from currentAttr when it is set, else from the section at the
 * cursor. The base-font setters replace the document's default font with a new MFont, and
 * setAttribute maps named keys onto these fields before handing other keys to the rectangle.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;

/** A text box: rich text (an MTextDocument) placed in a rectangle, with an editing cursor. */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = 1L;

    /** Attribute set bits: color, font family, font size, style bits. */
    public static final int SET_COLOR = 4;
    public static final int SET_FAMILY = 8;
    public static final int SET_SIZE = 16;
    public static final int SET_STYLE = 32;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    private MTextDocument text = new MTextDocument();
    private int cursorPos;
    /**
     * The anchor of the selection, with cursorPos as the other end; -1 means no selection.
     */
    private int selStart = -1;
    /**
     * Explicitly chosen attributes for the next inserted text; null means they are taken from the
     * text, and moving the cursor resets this field to null.
     */
    private MTextAttributes currentAttr;
    private boolean autoSize = true;
    private double fontScale = 1;
    private int halign = ALIGN_LEFT;
    private int valign;

    public MTextBox() {
        setFlags(CLOSED_FLAG);
    }

    protected MTextBox(MTextBox t) {
        super(t);
        // The copy gets its own document and starts with no selection and no explicit current
        // attributes, because those fields keep their initial values.
        text = new MTextDocument(t.text);
        cursorPos = t.cursorPos;
        autoSize = t.autoSize;
        fontScale = t.fontScale;
        halign = t.halign;
        valign = t.valign;
    }

    public Object clone() {
        return new MTextBox(this);
    }

    public MTextDocument getTextDocument() {
        return text;
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String s) {
        text.remove(0, text.getLength());
        // The new text carries no attributes, and the cursor ends after it.
        text.insertString(0, s, null);
        cursorPos = s.length();
        selStart = -1;
    }

    public boolean isEmpty() {
        return text.getLength() == 0;
    }

    public boolean isInternalSelectable() {
        return false;
    }

    public boolean isEditable() {
        return true;
    }

    /** Inserts s at the cursor (replacing the selection) with the current attributes. */
    public void addString(String s) {
        if (hasSelection()) {
            // The anchor may lie on either side of the cursor: with anchor 5 and cursor 2, 3
            // characters are removed from position 2 and the cursor stays at 2 before the insert.
            int a = Math.min(selStart, cursorPos);
            text.remove(a, Math.abs(cursorPos - selStart));
            cursorPos = a;
            selStart = -1;
        }
        text.insertString(cursorPos, s, getCurrentTextAttributes(0));
        cursorPos += s.length();
    }

    public boolean hasSelection() {
        return selStart >= 0 && selStart != cursorPos;
    }

    public int getCursorPos() {
        return cursorPos;
    }

    /** Moves the cursor; with select the text between the old and new position is selected. */
    public void setCursorPos(int pos, boolean select) {
        if (select) {
            if (selStart < 0) {
                // An existing anchor is kept, so repeated selecting moves only the cursor end.
                selStart = cursorPos;
            }
        } else {
            selStart = -1;
        }
        cursorPos = Math.max(0, Math.min(pos, text.getLength()));
        // Explicit attributes apply only at the place where they were chosen.
        currentAttr = null;
    }

    /**
     * The attributes for new text: the explicitly set ones, else those of the section before the
     * cursor. The flags argument is kept for the callers' attribute masks.
     */
    public MTextAttributes getCurrentTextAttributes(int flags) {
        if (currentAttr != null || text.getSectionCount() == 0) {
            // Returns null when nothing was chosen and the document has no sections.
            return currentAttr;
        }
        return text.getSection(text.getSectionIndexAt(cursorPos)).getAttributes();
    }

    public void setCurrentTextAttributes(MTextAttributes a) {
        currentAttr = a;
    }

    public int getCurrentSubLevel() {
        MTextAttributes a = getCurrentTextAttributes(0);
        return a != null ? a.getSubLevel() : 0;
    }

    /** Number of sections at the given script level. */
    public int getCurrentScriptCount(int level) {
        int n = 0;
        for (int i = 0; i < text.getSectionCount(); i++) {
            MTextAttributes a = text.getSection(i).getAttributes();
            // Level 0 is never counted, so asking for normal text gives 0.
            if (a != null && a.getSubLevel() == level && level != 0) {
                n++;
            }
        }
        return n;
    }

    /** Index of the last section before the cursor that is not a sub- or superscript. */
    public int getPreviousNormalTextSectionIndex() {
        if (text.getSectionCount() == 0) {
            return -1;
        }
        for (int i = text.getSectionIndexAt(cursorPos); i >= 0; i--) {
            MTextAttributes a = text.getSection(i).getAttributes();
            if (a == null || a.getSubLevel() == 0) {
                return i;
            }
        }
        return -1;
    }

    public Color getCurrentForeground() {
        MTextAttributes a = getCurrentTextAttributes(0);
        Color c = a != null ? a.getForeground() : null;
        // Falls back from the text color to the box color and then to black.
        return c != null ? c : getColor() != null ? getColor() : Color.black;
    }

    public void setCurrentForeground(Color c) {
        MTextAttributes a = getCurrentTextAttributes(0);
        // Without any attributes it builds fresh ones that mark only the color as set, at script
        // level 0, scale 1 and no offset.
        currentAttr = a != null ? a.with(a.getBaseFont(), c, SET_COLOR)
            : new MTextAttributes(SET_COLOR, 0, c, null, 1, 0, 0);
    }

    /** Sets the font of new text; f null means the default font. */
    public void setCurrentFont(MFont f, int setFlags) {
        MTextAttributes a = getCurrentTextAttributes(0);
        currentAttr = a != null ? a.with(f, a.getForeground(), setFlags)
            : new MTextAttributes(setFlags, 0, null, f, 1, 0, 0);
    }

    public void setBaseFontFamily(String family) {
        // MFont is immutable, so each base-font setter replaces the default font with a copy that
        // differs in one field.
        MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(family, f.getStyle(), f.getSizeDouble()));
    }

    public void setBaseFontStyle(int style) {
        MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(f.getFamily(), style, f.getSizeDouble()));
    }

    public void setBaseFontSize(double size) {
        MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(f.getFamily(), f.getStyle(), size));
    }

    public double getFontScale() {
        return fontScale;
    }

    public void setFontScale(double s) {
        fontScale = s;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public void setAutoSize(boolean b) {
        autoSize = b;
    }

    public int getHorizontalAlignment() {
        return halign;
    }

    public void setHorizontalAlignment(int a) {
        halign = a;
    }

    public int getVerticalAlignment() {
        return valign;
    }

    public void setVerticalAlignment(int a) {
        valign = a;
    }

    /** Sets the box from two opposite corners. */
    public void setCorners(MPoint p1, MPoint p2) {
        DPoint3 a = p1.getLocation(), b = p2.getLocation();
        // p1 gives the row of points 0 and 1 and p2 the row of points 2 and 3, and each row takes
        // its z from its own corner.
        getPoint(0).setLocation(new DPoint3(a.x, a.y, a.z));
        getPoint(1).setLocation(new DPoint3(b.x, a.y, a.z));
        getPoint(2).setLocation(new DPoint3(b.x, b.y, b.z));
        getPoint(3).setLocation(new DPoint3(a.x, b.y, b.z));
    }

    /**
     * The text position under p (model coordinates): one line, characters of the default font's
     * average width (0.6 em) from the left edge; -1 if p is outside the box.
     */
    public int determinePosition(DPoint3 p, boolean clamp) {
        if (!clamp && !containsPoint(p, null)) {
            return -1;
        }
        double left = Math.min(getPoint(0).getLocation().x, getPoint(2).getLocation().x);
        // With a default size of 10 and fontScale 1, a character is 0.6 units wide. A click 1.5
        // units right of the left edge gives 2.5, which rounds to position 3 and is then clamped
        // to the text length.
        double cw = 0.6 * text.getDefaultFont().getSizeDouble() * fontScale / 10;
        int i = (int) Math.round((p.x - left) / cw);
        return Math.max(0, Math.min(i, text.getLength()));
    }

    public void setAttribute(String key, String val) {
        if (key.equalsIgnoreCase("text")) {
            setText(val);
        } else if (key.equalsIgnoreCase("font")) {
            text.setDefaultFont(new MFont(val));
        } else if (key.equalsIgnoreCase("fontScale")) {
            fontScale = parseDouble(key, val);
        } else if (key.equalsIgnoreCase("halign")) {
            // Accepts the names case-insensitively, or a number such as 1 for center.
            halign = val.equalsIgnoreCase("CENTER") ? ALIGN_CENTER
                : val.equalsIgnoreCase("RIGHT") ? ALIGN_RIGHT
                : val.equalsIgnoreCase("LEFT") ? ALIGN_LEFT : parseInt(key, val);
        } else if (key.equalsIgnoreCase("valign")) {
            valign = parseInt(key, val);
        } else if (key.equalsIgnoreCase("autoSize")) {
            autoSize = Boolean.parseBoolean(val);
        } else {
            super.setAttribute(key, val);
        }
    }

}
