package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Undo-redo history of the editor: copies of the document with the view (corner, scale,
 * rotation, scroll bars) at each step. The current step is the last one historized, or the one
 * undo or redo stepped to.
 */
public class History implements Serializable {

    private static final long serialVersionUID = 1L;

    private static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        MDocument doc;
        Point corner;
        double scale;
        CTransform3D rotation;
        int[] scrollBars;
        boolean selectionToZoom;
        /**
         * Not serialized, so it is null after deserialization.
         */
        transient MoleculeGraph[] molGraphToZoom;
    }

    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * -1 when empty, otherwise the index of the current entry.
     */
    private int pos = -1;
    /**
     * At most capacity + 1 entries are kept, the current one and capacity steps before it; 0 or
     * less means unlimited.
     */
    private int capacity = 50;

    /**
     * Stores a copy of the document as the new current step; the steps that could be redone are
     * dropped, and the oldest steps beyond the capacity too.
     */
    public void historize(MDocument doc, Point corner, int flags, double scale,
            CTransform3D rotation) {
        while (entries.size() > pos + 1) {
            entries.remove(entries.size() - 1);
        }
        Entry e = new Entry();
        // The document and the corner are copied so later edits do not change the step; the
        // rotation is stored as given.
        e.doc = doc.cloneDocument();
        e.corner = corner != null ? new Point(corner) : new Point();
        e.scale = scale;
        e.rotation = rotation;
        entries.add(e);
        pos = entries.size() - 1;
        // E.g. capacity 50 with 52 entries drops the oldest one; pos is lowered with each removal
        // so it stays on the same entry.
        while (capacity > 0 && entries.size() > capacity + 1) {
            entries.remove(0);
            pos--;
        }
    }

    /**
     * Drops the current step.
     */
    public void unhistorize() {
        if (pos >= 0) {
            // The redo steps after pos move down one place; the step before becomes current.
            entries.remove(pos);
            pos--;
        }
    }

    public boolean isUndoable() {
        // The first entry is the starting state, so there is nothing to undo from it.
        return pos > 0;
    }

    public boolean isRedoable() {
        return pos < entries.size() - 1;
    }

    /**
     * Steps back and returns a copy of the document of that step.
     */
    public MDocument back() {
        // At the first step it stays there and returns a copy of that step.
        if (pos > 0) {
            pos--;
        }
        return copy();
    }

    public MDocument forward() {
        return forwardWith(1);
    }

    public MDocument forwardWith(int n) {
        // Clamped, so a large n stops at the last step.
        pos = Math.min(pos + n, entries.size() - 1);
        return copy();
    }

    private MDocument copy() {
        MDocument d = getDocument();
        // Callers get a clone, so editing it leaves the history unchanged; null when empty.
        return d != null ? d.cloneDocument() : null;
    }

    private Entry current() {
        return pos >= 0 ? entries.get(pos) : null;
    }

    /** The document of the current step (not a copy). */
    public MDocument getDocument() {
        Entry e = current();
        return e != null ? e.doc : null;
    }

    /** The document delta steps before the current one. */
    public MDocument getPreviousDocument(int delta) {
        // The delta is clamped to the first step; with no entries i is 0 and null is returned.
        int i = Math.max(0, pos - delta);
        return i < entries.size() ? entries.get(i).doc : null;
    }

    public Molecule getMolecule() {
        MDocument d = getDocument();
        return d != null ? (Molecule) d.getMainMoleculeGraph() : null;
    }

    public Point getCorner() {
        Entry e = current();
        // A copy, so callers cannot move the stored corner.
        return e != null ? new Point(e.corner) : new Point();
    }

    public void setCorner(Point p) {
        Entry e = current();
        if (e != null) {
            e.corner = new Point(p);
        }
    }

    public double getScale() {
        Entry e = current();
        return e != null ? e.scale : 0;
    }

    public void setScale(double scale) {
        Entry e = current();
        if (e != null) {
            e.scale = scale;
        }
    }

    public CTransform3D getRotationMatrix() {
        Entry e = current();
        // A new transform stands in when no step or no rotation is stored.
        return e != null && e.rotation != null ? e.rotation : new CTransform3D();
    }

    public int[] getScrollBarHist() {
        Entry e = current();
        return e != null ? e.scrollBars : null;
    }

    public void setScrollBarHist(int xmin, int xmax, int ymin, int ymax) {
        Entry e = current();
        if (e != null) {
            e.scrollBars = new int[] {xmin, xmax, ymin, ymax};
        }
    }

    public boolean getSelectionToZoom() {
        Entry e = current();
        return e != null && e.selectionToZoom;
    }

    public void setSelectionToZoom(boolean b) {
        Entry e = current();
        if (e != null) {
            e.selectionToZoom = b;
        }
    }

    public MoleculeGraph[] getMolGraphToZoom() {
        Entry e = current();
        return e != null ? e.molGraphToZoom : null;
    }

    public void setMolGraphToZoom(MoleculeGraph[] m) {
        Entry e = current();
        if (e != null) {
            e.molGraphToZoom = m;
        }
    }

    /** Whether there is any step to undo or redo. */
    public boolean hasChanged() {
        return isUndoable() || isRedoable();
    }

    public void clear() {
        entries.clear();
        pos = -1;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int n) {
        capacity = n;
        // Trimming stops at pos 0, so the current step is never removed; redo steps can keep more
        // than capacity + 1 entries.
        while (capacity > 0 && entries.size() > capacity + 1 && pos > 0) {
            entries.remove(0);
            pos--;
        }
    }
}
