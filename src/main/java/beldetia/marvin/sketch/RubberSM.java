/*
 * Erases by handing presses to a callback module that is loaded on the first press and initialised
 * with the editor. The module gets this mode's SelectUtil, so it can start a rectangle. Drags
 * stretch that rectangle. Release ends it and, if anything is selected, marks an edit.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Graphics2D;

/**
 * Eraser: a click removes the pointed atom, bond, group or graphics object; a drag in an empty
 * place spans a rectangle whose content is removed on release.
 */
public class RubberSM extends SketchMode {

    private static final long serialVersionUID = 1L;

    private final SelectUtil selectUtil;
    private transient CallbackIface rubber;

    public RubberSM(MolEditor e) {
        super(e);
        selectUtil = new SelectUtil(e);
    }

    public boolean isRubber() {
        return true;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }

    public SelectUtil getSelectUtil() {
        return selectUtil;
    }

    /**
     * The loaded module is cached; while loading gives null, each press tries again.
     */
    private CallbackIface getRubber() {
        if (rubber == null) {
            rubber = (CallbackIface) MarvinModule.load("sketch.RubberUtil", null);
            if (rubber != null) {
                rubber.callback("init", getEditor());
            }
        }
        return rubber;
    }

    public int buttonDown(boolean dblClick, int modifiers) {
        CallbackIface r = getRubber();
        if (r == null) {
            return 0;
        }
        Integer ret = (Integer) r.callback("buttonDown",
                new Object[] {selectUtil, Boolean.valueOf(dblClick), Integer.valueOf(modifiers)});
        return ret != null ? ret.intValue() : 0;
    }

    public boolean pointerDrag(int modifiers) {
        return selectUtil.isSelecting() && selectUtil.doS();
    }

    /**
     * Returns 0 when no rectangle was spanned and 1 (repaint only) when it caught nothing. Returns
     * 2 after marking the edit when the selection is not empty.
     */
    public int buttonUp(int modifiers, boolean doHist) {
        if (!selectUtil.isSelecting()) {
            return 0;
        }
        selectUtil.endS();
        MolEditor e = getEditor();
        if (!e.getSelectionDocument().isEmpty()) {
            e.edit(20);
            return 2;
        }
        return 1;
    }

    public void reset() {
        selectUtil.reset();
    }

    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }
}
