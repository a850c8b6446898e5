/*
 * Holds a drawing's objects in a list whose order is the painting order. The main structure object
 * (mainStruct) is put at index 0 by setMainMoleculeGraph and moveMainMoleculeGraphToFront, and
 * removeObject refuses to drop it. getAllObjects adds the extra objects of the molecules to the
 * document's own list, and bounding, selection and isExtraObject are built on that. Set colors
 * keep an RGB and a mode per set index; an explicit RGB is reported only while the mode is
 * explicit. cloneDocument clones every object in order, then relinkPoints maps original atoms and
 * objects to their copies by position, so sticky points follow the copy. Focus, dragged object,
 * highlights and checker marks are transient, and cloning and deserialization reset them.
 */
package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A document: the main structure (held by an MChemicalStruct object) and further graphics
 * objects in painting order, with document properties, page settings, atom/bond/label set
 * colors and the editing state of its objects (focus, dragged, highlighted).
 */
public class MDocument implements MObjectContainer, Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /** Color modes of a set: default, explicit color, no color. */
    public static final int COLOR_DEFAULT = 0;
    public static final int COLOR_EXPLICIT = 1;
    public static final int COLOR_NONE = 2;

    /** A colored mark on atoms and bonds found by a structure checker. */
    public static class CheckerMark implements Serializable {
        private static final long serialVersionUID = 1L;
        private final MolAtom[] atoms;
        private final MolBond[] bonds;
        private final Color color;

        /**
         * The passed arrays are stored as they are, so later changes the caller makes to them show
         * through the getters.
         */
        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, Color color) {
            this.atoms = atoms;
            this.bonds = bonds;
            this.color = color;
        }

        public MolAtom[] getAtoms() {
            return atoms;
        }

        public MolBond[] getBonds() {
            return bonds;
        }

        public Color getColor() {
            return color;
        }
    }

    /** A document as a property value. */
    public static class Prop extends MProp {
        private static final long serialVersionUID = 1L;
        private final MDocument doc;

        public Prop(MDocument d) {
            doc = d;
        }

        public Object getPropValue() {
            return doc;
        }

        public String getPropType() {
            return "MDocument";
        }

        /**
         * Goes through cloneDocument, so the copied property holds its own cloned structures and
         * objects, not this document.
         */
        public MProp cloneProp() {
            return new Prop(doc.cloneDocument());
        }

        /** The document in MRV, the form parseMRV reads back. */
        public String toString() {
            // toString cannot throw a checked exception, so an export failure is rethrown
            // unchecked with its cause attached.
            try {
                return MolExporter.exportToFormat(doc, "mrv");
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
    }

    /** Per-set color (and mode), for atom, bond and extra label sets. */
    private static class SetColors implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * rgb keeps a color even after its set leaves explicit mode, so switching back to explicit
         * restores it; size is one past the highest set index ever written and never shrinks, e.g.
         * setRGB(4, c) on an empty table gives size 5.
         */
        final Map<Integer, Long> rgb = new HashMap<Integer, Long>();
        final Map<Integer, Integer> mode = new HashMap<Integer, Integer>();
        int size;

        void setRGB(int set, long c) {
            rgb.put(set, c);
            mode.put(set, COLOR_EXPLICIT);
            size = Math.max(size, set + 1);
        }

        void setMode(int set, int m) {
            mode.put(set, m);
            size = Math.max(size, set + 1);
        }

        /**
         * -1 means "no explicit color": after setRGB(2, c) then setMode(2, COLOR_NONE) this
         * returns -1 while c stays in rgb.
         */
        long getRGB(int set) {
            Integer m = mode.get(set);
            Long c = rgb.get(set);
            return m != null && m == COLOR_EXPLICIT && c != null ? c : -1;
        }

        int getMode(int set) {
            Integer m = mode.get(set);
            return m != null ? m : COLOR_DEFAULT;
        }

        /**
         * Contents are copied into this table's own maps, so later edits to s do not show here.
         */
        void copy(SetColors s) {
            rgb.clear();
            rgb.putAll(s.rgb);
            mode.clear();
            mode.putAll(s.mode);
            size = s.size;
        }
    }

    /**
     * Painting order: earlier objects are painted first, that is, behind the later ones.
     */
    private List<MObject> objects = new ArrayList<MObject>();
    private MChemicalStruct mainStruct;
    private MMoleculeMovie movie;
    private MPropertyContainer props = new MPropertyContainer();
    private PageSettings pageSettings = new PageSettings();
    private String inputFormat;

    private SetColors atomSets = new SetColors();
    private SetColors bondSets = new SetColors();
    private SetColors labelSets = new SetColors();
    private Map<Integer, MFont> atomSetFonts = new HashMap<Integer, MFont>();
    private Map<Integer, Double> bondSetThickness = new HashMap<Integer, Double>();

    /**
     * The transient fields come back null after deserialization; readObject recreates the two
     * lists.
     */
    private transient List<CheckerMark> checkerMarks = new ArrayList<CheckerMark>();
    private transient List<MObject> highlighted = new ArrayList<MObject>();
    private transient MObject focus;
    private transient MObject dragged;
    private transient MObject objectContainingSelection;

    /** A document with m as its main structure. */
    public MDocument(MoleculeGraph m) {
        // Going through setMainMoleculeGraph creates mainStruct at index 0 and sets the back-link
        // from the molecule.
        setMainMoleculeGraph(m);
    }

    /**
     * A document on the main graph and copies of the other objects of d; the molecule keeps d as
     * its document.
     */
    public MDocument(MDocument d) {
        // The main graph is wrapped, not cloned, so both documents share one molecule;
        // setMainMoleculeGraph is bypassed, which leaves d as that molecule's document. The other
        // objects of d are cloned.
        mainStruct = new MChemicalStruct(d.getMainMoleculeGraph());
        objects.add(mainStruct);
        for (MObject o : d.objects) {
            if (o != d.mainStruct) {
                addObject((MObject) o.clone());
            }
        }
    }

    // ------------------------------------------------------------ structure

    public MoleculeGraph getMainMoleculeGraph() {
        return mainStruct != null ? mainStruct.getMoleculeGraph() : null;
    }

    /** Replaces the main structure; the molecule gets this document as its document. */
    public void setMainMoleculeGraph(MoleculeGraph m) {
        // The first call creates the wrapper at index 0 so it is painted first; later calls only
        // swap the graph and keep its position.
        if (mainStruct == null) {
            mainStruct = new MChemicalStruct(m);
            objects.add(0, mainStruct);
        } else {
            mainStruct.setMoleculeGraph(m);
        }
        // Only Molecule and SelectionMolecule get the back-link; other graph types are wrapped
        // without one.
        if (m instanceof Molecule) {
            ((Molecule) m).setDocument(this);
        } else if (m instanceof SelectionMolecule) {
            ((SelectionMolecule) m).setDocument(this);
        }
    }

    /** The main structure as a molecule, null if it is not one. */
    public Molecule getPrimaryMolecule() {
        MoleculeGraph m = getMainMoleculeGraph();
        return m instanceof Molecule ? (Molecule) m : null;
    }

    public Molecule cloneMainMolecule() {
        MoleculeGraph m = getMainMoleculeGraph();
        return m instanceof Molecule ? ((Molecule) m).cloneMolecule() : null;
    }

    /** Main structure painted first (behind the other objects). */
    public void moveMainMoleculeGraphToFront() {
        // remove returns false when the object is not in the list, so nothing is inserted then.
        if (mainStruct != null && objects.remove(mainStruct)) {
            objects.add(0, mainStruct);
        }
    }

    public MMoleculeMovie getMoleculeMovie() {
        return movie;
    }

    public void setMoleculeMovie(MMoleculeMovie m) {
        // The old movie leaves the list and the new one is appended at the end, so it is painted
        // last.
        if (movie != null) {
            objects.remove(movie);
        }
        movie = m;
        if (m != null) {
            objects.add(m);
        }
    }

    public void moveMoleculeMovieToFront() {
        if (movie != null && objects.remove(movie)) {
            // Index 0 puts the movie ahead of the main structure too.
            objects.add(0, movie);
        }
    }

    /** The molecules of the structure objects. */
    public Molecule[] getAllMolecules() {
        // Follows list order. A structure whose graph is not a Molecule is skipped, and a movie
        // adds only its current molecule when that is non-null.
        List<Molecule> v = new ArrayList<Molecule>();
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                if (m instanceof Molecule) {
                    v.add((Molecule) m);
                }
            } else if (o instanceof MMoleculeMovie && ((MMoleculeMovie) o).getCurrentMolecule() != null) {
                v.add(((MMoleculeMovie) o).getCurrentMolecule());
            }
        }
        return v.toArray(new Molecule[v.size()]);
    }

    public void removeAtom(MolAtom a) {
        MoleculeGraph m = getMainMoleculeGraph();
        // Atoms not in the main graph are ignored without error.
        if (m != null && m.indexOf(a) >= 0) {
            m.removeAtom(a);
        }
    }

    // ------------------------------------------------------------ objects

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    /** Objects of the document itself; extra objects of the molecules are not counted. */
    public int getConnectedObjectCount() {
        return objects.size();
    }

    public MObject getConnectedObject(int i) {
        // Unlike getObject, an out-of-range index yields null instead of throwing.
        return i >= 0 && i < objects.size() ? objects.get(i) : null;
    }

    public int indexOf(MObject o) {
        return objects.indexOf(o);
    }

    public boolean contains(MObject o) {
        return objects.contains(o);
    }

    /** True if the main structure of d is part of this one and d's other objects are here. */
    public boolean contains(MDocument d) {
        // A d without a main graph, or with an empty one, passes the atom test, and d's main
        // structure object itself is never looked for here.
        MoleculeGraph m = getMainMoleculeGraph(), dm = d.getMainMoleculeGraph();
        if (dm != null) {
            for (int i = 0; i < dm.getAtomCount(); i++) {
                if (m == null || m.indexOf(dm.getAtom(i)) < 0) {
                    return false;
                }
            }
        }
        for (MObject o : d.objects) {
            if (o != d.mainStruct && !objects.contains(o)) {
                return false;
            }
        }
        return true;
    }

    public void addObject(MObject o) {
        // The first structure added while there is no main one becomes main, but it is appended at
        // the end, not moved to index 0.
        if (o instanceof MChemicalStruct && mainStruct == null) {
            mainStruct = (MChemicalStruct) o;
        }
        objects.add(o);
    }

    public void setObject(MObject o, int i) {
        // Putting a non-structure into the main structure's slot leaves the document without a
        // main structure.
        MObject old = objects.set(i, o);
        if (old == mainStruct) {
            mainStruct = o instanceof MChemicalStruct ? (MChemicalStruct) o : null;
        }
    }

    public void removeObject(int i) {
        removeObject(objects.get(i));
    }

    /** Removes the object; the main structure object stays. */
    public void removeObject(MObject o) {
        // The main structure is ignored without error; any other object also loses its highlight
        // and its movie, focus or dragged role.
        if (o == mainStruct) {
            return;
        }
        objects.remove(o);
        highlighted.remove(o);
        if (o == movie) {
            movie = null;
        }
        if (o == focus) {
            focus = null;
        }
        if (o == dragged) {
            dragged = null;
        }
    }

    /** Moves the object to the back (flags 0) or to the front (flags 1) of the painting order. */
    public void moveObject(MObject o, int flags) {
        // Flags 0 inserts at index 1 when a main structure exists and o is not it, so [S,A,B,C]
        // with C gives [S,C,A,B]; otherwise it inserts at 0. Any other flags value appends at the
        // end, which is painted last.
        if (objects.remove(o)) {
            if (flags == 0) {
                objects.add(mainStruct != null && o != mainStruct ? 1 : 0, o);
            } else {
                objects.add(o);
            }
        }
    }

    /** The document objects followed by the extra objects (brackets, arrows) of its molecules. */
    public List<MObject> getAllObjects() {
        // Starts from a copy of the own list; extras follow in molecule order, and contains()
        // drops repeats at the cost of a linear scan each.
        List<MObject> v = new ArrayList<MObject>(objects);
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct
                && ((MChemicalStruct) o).getMoleculeGraph() instanceof MObjectContainer) {
                List<MObject> extra =
                    ((MObjectContainer) ((MChemicalStruct) o).getMoleculeGraph()).getAllObjects();
                if (extra != null) {
                    for (MObject e : extra) {
                        if (!v.contains(e)) {
                            v.add(e);
                        }
                    }
                }
            }
        }
        return v;
    }

    /** True for objects that belong to a molecule (e.g. S-group brackets), not to the document. */
    public boolean isExtraObject(MObject o) {
        // Builds the whole merged list on each call.
        return !objects.contains(o) && getAllObjects().contains(o);
    }

    public void selectAllObjects(boolean b) {
        for (MObject o : getAllObjects()) {
            if (!(o instanceof MChemicalStruct)) {
                // A structure is selected through the atoms of its graph union, not through the
                // structure object's own flag.
                o.setSelected(b);
            } else if (((MChemicalStruct) o).getMoleculeGraph() != null) {
                // the atoms carry the selection of the structure
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
                for (int i = 0; i < g.getAtomCount(); i++) {
                    g.getAtom(i).setSelected(b);
                }
            }
        }
    }

    /** No atoms and no objects besides the main structure. */
    public boolean isEmpty() {
        // A null main graph counts like an empty one.
        MoleculeGraph m = getMainMoleculeGraph();
        if (m != null && m.getAtomCount() > 0) {
            return false;
        }
        for (MObject o : objects) {
            if (o != mainStruct) {
                return false;
            }
        }
        return true;
    }

    /** Only the main structure, no graphics objects. */
    public boolean isSimpleMolecule() {
        for (MObject o : objects) {
            if (o != mainStruct) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the graphics objects and empties the main structure (atoms, S-groups, name and
     * properties), keeping the structure object itself.
     */
    public void clear() {
        // The same main structure object goes back at index 0 once the list is emptied. A Molecule
        // is cleared by clearForImport(null), other graphs by removeAll. Set colors, fonts and the
        // input format are kept.
        objects.clear();
        movie = null;
        focus = dragged = objectContainingSelection = null;
        highlighted.clear();
        checkerMarks.clear();
        if (mainStruct != null) {
            MoleculeGraph m = mainStruct.getMoleculeGraph();
            if (m instanceof Molecule) {
                ((Molecule) m).clearForImport(null);
            } else if (m != null) {
                m.removeAll();
            }
            objects.add(mainStruct);
        }
        props = new MPropertyContainer();
        pageSettings.reset();
    }

    // ------------------------------------------------------------ geometry

    public void transform(CTransform3D t) {
        transform(t, 0, null);
    }

    /** Transforms the structures and objects; flags and rt are passed to the objects. */
    public void transform(CTransform3D t, int flags, CTransform3D rt) {
        // Only the document's own objects are visited; the extra objects from getAllObjects are
        // not passed here.
        for (MObject o : objects) {
            o.transform(t, flags, rt);
        }
    }

    /** Center of the atoms and object points. */
    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    public DPoint3 calcCenter(CTransform3D t) {
        // r holds min x, y, z, then max x, y, z, starting inverted so the first object sets it; if
        // no object widens it, r[0] > r[3] and the origin is returned. Bounds (0,0,0) to (4,2,0)
        // give (2,1,0).
        double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                      -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MObject o : getAllObjects()) {
            o.updateBoundingRect(r, t);
        }
        if (r[0] > r[3]) {
            return new DPoint3(0, 0, 0);
        }
        return new DPoint3((r[0] + r[3]) / 2, (r[1] + r[4]) / 2, (r[2] + r[5]) / 2);
    }

    // ------------------------------------------------------------ editing state

    public MObject getFocus() {
        return focus;
    }

    public void setFocus(MObject o) {
        focus = o;
    }

    public MObject getDraggedObject() {
        return dragged;
    }

    public void setDraggedObject(MObject o) {
        dragged = o;
    }

    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    public void setObjectContainingSelection(MObject o) {
        objectContainingSelection = o;
    }

    public void highlight(MObject o) {
        // Null and already highlighted objects are ignored, so the list holds no duplicates.
        if (o != null && !highlighted.contains(o)) {
            highlighted.add(o);
        }
    }

    public boolean isHighlighted(MObject o) {
        return highlighted.contains(o);
    }

    public void unhighlightAll() {
        highlighted.clear();
    }

    public void addCheckerMark(CheckerMark m) {
        checkerMarks.add(m);
    }

    public CheckerMark[] getCheckerMarks() {
        // Returns a fresh array, so clearing the marks later does not empty it.
        return checkerMarks.toArray(new CheckerMark[checkerMarks.size()]);
    }

    public void clearCheckerMarks() {
        checkerMarks.clear();
    }

    // ------------------------------------------------------------ properties

    public MPropertyContainer properties() {
        return props;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    /** This document as a property value. */
    public MProp getMProp() {
        return new Prop(this);
    }

    /** Reads a document from an MRV string. */
    public static MDocument parseMRV(String s) throws MolFormatException {
        // A MolFormatException passes through as is; any other IOException is wrapped in a new
        // MolFormatException with the same message.
        try {
            return MolImporter.parseMRV(s);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    // ------------------------------------------------------------ set colors

    public int getAtomSetSize() {
        return atomSets.size;
    }

    /** Explicit RGB of the atom set, -1 if it has none. */
    public int getAtomSetRGB(int set) {
        // Casting back to int gives the stored value again: after setAtomSetRGB(0, 0xff0000) this
        // returns 0xff0000.
        return (int) atomSets.getRGB(set);
    }

    public void setAtomSetRGB(int set, int rgb) {
        // The mask stores the int as an unsigned 32-bit value, so inside SetColors a color whose
        // int is -1 becomes 0xffffffffL and is not read as the -1 "no color" mark.
        atomSets.setRGB(set, rgb & 0xffffffffL);
    }

    public int getAtomSetColorMode(int set) {
        return atomSets.getMode(set);
    }

    public void setAtomSetColorMode(int set, int mode) {
        atomSets.setMode(set, mode);
    }

    /** The explicit color of the atom set, null if the set uses the default. */
    public Color getAtomSetColor(int set) {
        long c = atomSets.getRGB(set);
        // new Color(int) uses only the RGB bits and gives an opaque color.
        return c == -1 ? null : new Color((int) c);
    }

    public MFont getAtomSetFont(int set) {
        return atomSetFonts.get(set);
    }

    public void setAtomSetFont(Integer set, MFont f) {
        // A null font removes the entry, so getAtomSetFont returns null again.
        if (f == null) {
            atomSetFonts.remove(set);
        } else {
            atomSetFonts.put(set, f);
        }
    }

    public int getBondSetSize() {
        return bondSets.size;
    }

    public int getBondSetRGB(int set) {
        return (int) bondSets.getRGB(set);
    }

    public void setBondSetRGB(int set, int rgb) {
        bondSets.setRGB(set, rgb & 0xffffffffL);
    }

    public int getBondSetColorMode(int set) {
        return bondSets.getMode(set);
    }

    public void setBondSetColorMode(int set, int mode) {
        bondSets.setMode(set, mode);
    }

    public Color getBondSetColor(int set) {
        long c = bondSets.getRGB(set);
        return c == -1 ? null : new Color((int) c);
    }

    /** Line thickness of the bond set, 0 if not set. */
    public double getBondSetThickness(int set) {
        Double d = bondSetThickness.get(set);
        // An unset set reads as 0.
        return d != null ? d : 0;
    }

    public void setBondSetThickness(Integer set, double t) {
        bondSetThickness.put(set, t);
    }

    public int getExtraLabelSetSize() {
        return labelSets.size;
    }

    /** The two RGBs of the label set packed as (rgb2 << 32 | rgb1), -1 if not set. */
    public long getExtraLabelSetRGBs(int set) {
        return labelSets.getRGB(set);
    }

    public void setExtraLabelSetRGBs(int set, int rgb1, int rgb2) {
        // rgb2 goes into the high 32 bits and rgb1 is masked into the low 32, so its sign bit
        // cannot fill the high half: rgb1 = -1 with rgb2 = 0x00ff00 packs to 0x0000ff00ffffffff,
        // while without the mask the result would be all ones.
        labelSets.setRGB(set, ((long) rgb2 << 32) | (rgb1 & 0xffffffffL));
    }

    public int getExtraLabelSetColorMode(int set) {
        return labelSets.getMode(set);
    }

    public void setExtraLabelSetColorMode(int set, int mode) {
        labelSets.setMode(set, mode);
    }

    /** Copies the set colors, fonts and thicknesses of d. */
    public void cloneSets(MDocument d) {
        // A null d changes nothing. The maps are new, but the MFont objects in them are shared
        // with d.
        if (d == null) {
            return;
        }
        atomSets.copy(d.atomSets);
        bondSets.copy(d.bondSets);
        labelSets.copy(d.labelSets);
        atomSetFonts = new HashMap<Integer, MFont>(d.atomSetFonts);
        bondSetThickness = new HashMap<Integer, Double>(d.bondSetThickness);
    }

    // ------------------------------------------------------------ copies

    /** A deep copy: the structures and graphics objects are cloned. */
    public MDocument cloneDocument() {
        MDocument d;
        try {
            // super.clone copies fields shallowly; each mutable field is replaced below so the
            // copy shares no lists or maps with this document.
            d = (MDocument) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        d.objects = new ArrayList<MObject>();
        d.mainStruct = null;
        d.movie = null;
        // Clones go in at the same indexes as the originals, which relinkPoints relies on to pair
        // them.
        for (MObject o : objects) {
            MObject c = (MObject) o.clone();
            d.objects.add(c);
            if (o == mainStruct) {
                d.mainStruct = (MChemicalStruct) c;
                // The cloned main molecule is pointed at the new document.
                if (d.mainStruct.getMoleculeGraph() instanceof Molecule) {
                    ((Molecule) d.mainStruct.getMoleculeGraph()).setDocument(d);
                }
            } else if (o == movie) {
                d.movie = (MMoleculeMovie) c;
            }
        }
        // Must run after the object list is filled, because it pairs objects by index.
        d.relinkPoints(this);
        d.props = props.clone();
        d.pageSettings = new PageSettings(pageSettings);
        // Fresh tables are needed first: after super.clone they are shared, and copy() from a
        // table into itself would clear it and then copy nothing, wiping the original's colors.
        d.atomSets = new SetColors();
        d.bondSets = new SetColors();
        d.labelSets = new SetColors();
        d.cloneSets(this);
        // The list is new, but the marks are shared and still name the original atoms and bonds.
        d.checkerMarks = new ArrayList<CheckerMark>(checkerMarks);
        d.highlighted = new ArrayList<MObject>();
        d.focus = d.dragged = d.objectContainingSelection = null;
        return d;
    }

    public Object clone() {
        return cloneDocument();
    }

    /**
     * After cloning from orig (same object order), points that stick to atoms or to other
     * objects are pointed at the cloned atoms and objects.
     */
    private void relinkPoints(MDocument orig) {
        // Maps each original object to its clone, and each original atom to the atom at the same
        // index k in the clone's graph union; atoms past the shorter array stay unmapped.
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (int i = 0; i < objects.size(); i++) {
            MObject o = orig.objects.get(i), c = objects.get(i);
            map.put(o, c);
            if (o instanceof MChemicalStruct && ((MChemicalStruct) o).getMoleculeGraph() != null) {
                MolAtom[] a = ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion().getAtomArray();
                MolAtom[] b = ((MChemicalStruct) c).getMoleculeGraph().getGraphUnion().getAtomArray();
                for (int k = 0; k < a.length && k < b.length; k++) {
                    map.put(a[k], b[k]);
                }
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof MPolyline) {
                // The original at the same index has the same class, since clones keep their
                // class.
                MPolyline o = (MPolyline) orig.objects.get(i), c = (MPolyline) objects.get(i);
                MPoint[] p = c.getPoints();
                for (int j = 0; j < p.length; j++) {
                    p[j] = relinkPoint(o.getPoint(j), p[j], map);
                }
                // Runs as a second pass so that every partner is already relinked: each
                // electron-flow base point is paired with the point at the mirrored index
                // p.length-1-j, so with two points 0 pairs with 1 and 1 with 0.
                for (int j = 0; j < p.length; j++) {
                    if (p[j] instanceof MEFlowBasePoint) {
                        MEFlowBasePoint b = (MEFlowBasePoint) p[j];
                        b.setStartEnd(b.getAtom(), p[p.length - 1 - j]);
                    }
                }
                c.setPoints(p);
            }
        }
    }

    private static MPoint relinkPoint(MPoint o, MPoint c, Map<Object, Object> map) {
        // Atoms missing from the map are kept as they are; the weights are copied from the
        // original point.
        if (o instanceof MAtomSetPoint && !o.isFree()) {
            MolAtom[] a = ((MAtomSetPoint) o).getAtoms();
            for (int k = 0; k < a.length; k++) {
                a[k] = map.containsKey(a[k]) ? (MolAtom) map.get(a[k]) : a[k];
            }
            MAtomSetPoint p = new MAtomSetPoint(a);
            p.setWeights(((MAtomSetPoint) o).getWeights());
            return p;
        } else if (o instanceof MEFlowBasePoint && !o.isFree()) {
            MolAtom a = ((MEFlowBasePoint) o).getAtom();
            // The partner is left null here and set by the second pass in relinkPoints.
            return new MEFlowBasePoint(map.containsKey(a) ? (MolAtom) map.get(a) : a, null);
        } else if (o instanceof MRectanglePoint && map.get(((MRectanglePoint) o).getParentRect()) != null) {
            MRectanglePoint r = (MRectanglePoint) o;
            return new MRectanglePoint.Sticky((MRectangle) map.get(r.getParentRect()), r.getPositionInRect());
        } else if (o instanceof MMidPoint && map.get(((MMidPoint) o).getParentLine()) != null) {
            MMidPoint m = (MMidPoint) o;
            return new MMidPoint.Sticky((MPolyline) map.get(m.getParentLine()), m.getPositionInPolyline());
        }
        // Free points, and points whose parent was not mapped, keep the clone's own point.
        return c;
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Without these two lists, the highlight and checker-mark methods would fail with a
        // NullPointerException after deserialization; focus and the other transient references
        // stay null, their empty state.
        checkerMarks = new ArrayList<CheckerMark>();
        highlighted = new ArrayList<MObject>();
    }
}
