package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * A tool of the editor: what a mouse press, drag and release does (draw an atom, a bond, a
 * template, select, insert a graphics object ...). The editor hands every pointer event to its
 * current mode.
 * <p>Return values of buttonDown and buttonUp: 0 nothing happened, 1 repaint, 2 the structure
 * changed.
 */
public abstract class SketchMode implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; initSketchMode binds the editor again.
     */
    private transient MolEditor editor;

    /** Location of the template in hand, used by modes that build their molecule anew. */
    protected transient DPoint3 origin = new DPoint3();

    protected SketchMode() {
    }

    protected SketchMode(MolEditor editor) {
        this.editor = editor;
    }

    protected SketchMode(SketchMode so) {
        this.editor = so.editor;
        // The copy gets its own origin, so moving one mode does not move the other.
        if (so.origin != null) {
            this.origin = new DPoint3(so.origin.x, so.origin.y, so.origin.z);
        }
    }

    /**
     * Binds a mode made by its no-argument constructor (a loaded module) to the editor.
     */
    public void initSketchMode(MolEditor editor) {
        this.editor = editor;
    }

    public MolEditor getEditor() {
        return editor;
    }

    /**
     * The template this mode puts down, or null for modes without one (selection, graphics).
     */
    public Molecule getMol() {
        return null;
    }

    public void moveTo(DPoint3 o) {
        if (origin == null) {
            origin = new DPoint3();
        }
        origin.x = o.x;
        origin.y = o.y;
        origin.z = o.z;
    }

    public Object clone() {
        try {
            // Shallow: the clone shares the origin with this mode, unlike the copy constructor.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Tells whether this mode holds the same template as the other one.
     */
    public boolean containedObjectEquals(SketchMode o) {
        // By default any two modes of the same class hold the same template.
        return o != null && o.getClass() == getClass();
    }

    // --- what the pointer may point to ---

    public boolean canPointToAtom() {
        return false;
    }

    public boolean canPointToBond() {
        return false;
    }

    public boolean canPointToAtomPair() {
        return false;
    }

    public boolean canPointToSgroup() {
        return false;
    }

    public boolean canPointToMObject() {
        return false;
    }

    /** The atoms of the structure, with those of its R-group members. */
    public MolAtom[] getPointableAtoms(MoleculeGraph mol) {
        return mol.getGraphUnion().getAtomArray();
    }

    public MolBond[] getPointableBonds(MoleculeGraph mol) {
        return mol.getGraphUnion().getBondArray();
    }

    /**
     * Every pair of atoms that are not bonded to each other.
     */
    public MolAtom[][] getPointableAtomPairs(MoleculeGraph mol) {
        // Pairs come from the plain atom array, not the graph union; n atoms give up to n(n-1)/2
        // pairs, e.g. 100 atoms give 4950 minus the bonded ones.
        MolAtom[] atoms = mol.getAtomArray();
        java.util.List<MolAtom[]> pairs = new java.util.ArrayList<MolAtom[]>();
        for (int i = 0; i < atoms.length; i++) {
            for (int j = i + 1; j < atoms.length; j++) {
                if (!atoms[i].isBoundTo(atoms[j])) {
                    pairs.add(new MolAtom[] {atoms[i], atoms[j]});
                }
            }
        }
        return pairs.toArray(new MolAtom[pairs.size()][]);
    }

    public double[] getAtomPairLocationWeights() {
        // Equal weights place the pair at the midpoint.
        return new double[] {0.5, 0.5};
    }

    /**
     * Square of the smallest ratio of the pointer's distance from the pair's line to the pair's
     * length for an atom pair to be pointed.
     */
    public double getPointedAtomPairMinDstRatio2() {
        // 0 lets a pair be pointed at any distance.
        return 0;
    }

    // --- kinds of modes ---

    /** Whether this mode selects (keeps the selection when chosen). */
    public boolean isSelector() {
        return false;
    }

    /** Whether this mode erases. */
    public boolean isRubber() {
        return false;
    }

    public SelectUtil getSelectUtil() {
        return null;
    }

    /**
     * Whether the template in hand is drawn floating at the pointer.
     */
    public boolean isFloatingObjectPainted() {
        MolEditor e = getEditor();
        // Floating only while the editor has a piece and no fragment is being drawn.
        return e != null && e.getPiece() != null && e.getCurfrag().isEmpty();
    }

    public boolean willBranchAtButtonPress() {
        return false;
    }

    public boolean isCurrentJoinHighlighted() {
        return true;
    }

    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m, MoleculeGraph frag,
            double sr, Graphics2D g) {
        j.hilitJoins(p, m, frag, sr, g);
    }

    // --- events ---

    public int buttonDown(boolean dblClick, int modifiers) {
        return 0;
    }

    public int buttonUp(int modifiers, boolean doHist) {
        return 0;
    }

    public boolean pointerMove(int modifiers) {
        return false;
    }

    public boolean pointerDrag(int modifiers) {
        return false;
    }

    public boolean pointerCopyDrag(int modifiers) {
        return false;
    }

    public int modkeyChange(int modifiers) {
        return 0;
    }

    /**
     * Forgets the state of an unfinished operation.
     */
    public void reset() {
    }

    /**
     * Called after the editor took this mode.
     */
    public void setNotifiy() {
    }

    // --- painting ---

    public void prepareMolPaint() {
    }

    public void paintTemps1(Graphics2D g) {
    }

    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }

    public void paintTemporaryObject(Graphics2D g) {
    }
}
