package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rubber-band selection of a selecting mode: the rectangle spanned from the button press to the
 * pointer, in the editor's rotated (screen) coordinates. Atoms inside it are selected while it
 * is dragged.
 */
public class SelectUtil implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private transient MolEditor editor;

    /** The selection rectangle, null when no selection is in progress. */
    public Rectangle2D.Double selRect;

    /** The selection polygon of a lasso selection, null when not used. */
    public Polygon selPoly;

    /** The S-group type a group selection makes, -1 for a plain selection. */
    private int groupType = -1;

    /**
     * The press point in screen coordinates; the rectangle is always spanned from it.
     */
    private double x0, y0;

    /** Atoms the current rectangle selected, taken out again when the rectangle leaves them. */
    private transient List<MolAtom> added = new ArrayList<MolAtom>();

    public SelectUtil(MolEditor editor) {
        this.editor = editor;
    }

    public Object clone() {
        try {
            SelectUtil c = (SelectUtil) super.clone();
            c.selRect = selRect != null ? (Rectangle2D.Double) selRect.clone() : null;
            // The clone gets its own rectangle, no polygon and an empty list, so its drags never
            // unselect atoms the original selected.
            c.selPoly = null;
            c.added = new ArrayList<MolAtom>();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean isSelecting() {
        return selRect != null || selPoly != null;
    }

    public int getGroupType() {
        return groupType;
    }

    /**
     * Begins a rectangle selection at the pointer.
     */
    public void begRS() {
        DPoint3 p = editor.getScreenPointerPos();
        x0 = p.x;
        y0 = p.y;
        selRect = new Rectangle2D.Double(x0, y0, 0, 0);
        selPoly = null;
        // Each rectangle starts as a plain selection; a group selection sets the type afterwards.
        groupType = -1;
        if (added == null) {
            added = new ArrayList<MolAtom>();
        }
        added.clear();
    }

    /**
     * Begins a rectangle selection for a new S-group of the given type.
     */
    public void beginGroupSelection(int type) {
        // begRS first, because it resets the group type to -1.
        begRS();
        groupType = type;
    }

    /**
     * Stretches the rectangle to the pointer and selects the atoms inside it.
     * @return true when repainting is needed
     */
    public boolean doS() {
        if (selRect == null) {
            return false;
        }
        DPoint3 p = editor.getScreenPointerPos();
        // Normalizes, so dragging up or left still gives a positive width and height.
        selRect.setFrameFromDiagonal(x0, y0, p.x, p.y);
        MoleculeGraph sel = editor.getSelectionMolecule();
        Molecule mol = editor.getMol();
        synchronized (mol.getLock()) {
            MolAtom[] atoms = mol.getGraphUnion().getAtomArray();
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                // Atom positions are turned into screen coordinates to compare them with the
                // rectangle.
                DPoint3 q = editor.getScreenFromMolPos(a.getLocation());
                boolean inside = selRect.contains(q.x, q.y);
                // Atoms selected before the drag are not recorded, so shrinking the rectangle
                // unselects only atoms it added itself.
                if (inside && !sel.contains(a)) {
                    MolEditor.selectAtom(a, sel);
                    added.add(a);
                } else if (!inside && added.remove(a)) {
                    editor.unselectAtom(a);
                }
            }
            // The selection is applied once, after all atoms are checked.
            editor.select();
        }
        return true;
    }

    /**
     * Ends the selection; the selected atoms stay selected.
     */
    public void endS() {
        selRect = null;
        selPoly = null;
        if (added != null) {
            // Cleared so the next drag cannot unselect atoms of this one.
            added.clear();
        }
    }

    public void reset() {
        endS();
    }

    public void prepareMolPaint() {
    }

    /**
     * Draws the rectangle as a dashed outline.
     */
    public void paintTemps1(Graphics2D g) {
        if (selRect == null) {
            return;
        }
        // Min and abs below are needed because the transform can flip the axes.
        Point p1 = toPixel(selRect.getMinX(), selRect.getMinY());
        Point p2 = toPixel(selRect.getMaxX(), selRect.getMaxY());
        Stroke old = g.getStroke();
        g.setColor(Color.gray);
        // Dashed: 3 pixels drawn, 3 skipped; the old stroke is restored after.
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[] {3, 3}, 0));
        g.drawRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
        g.setStroke(old);
    }

    /**
     * The rectangle in molecule coordinates as {x, y, width, height}, or null.
     */
    public double[] getMolSelRect() {
        if (selRect == null) {
            return null;
        }
        DPoint3 p1 = new DPoint3(selRect.getMinX(), selRect.getMinY(), 0);
        DPoint3 p2 = new DPoint3(selRect.getMaxX(), selRect.getMaxY(), 0);
        // Inverse rotation back to molecule coordinates; the corners may swap, hence min and abs.
        editor.getPainter().getInvRTransformRef().transform(p1);
        editor.getPainter().getInvRTransformRef().transform(p2);
        return new double[] {Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y)};
    }

    private Point toPixel(double x, double y) {
        DPoint3 p = new DPoint3(x, y, 0);
        editor.getPainter().getInvRTransformRef().transform(p);
        return editor.getPainter().calcGP(p.x, p.y, p.z);
    }
}
