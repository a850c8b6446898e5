/*
 * Compares two MoleculeGraph objects by choosing a comparison level from their runtime types,
 * wrapping each input in an adapter that fits that level, and handing both to the differ kept for
 * that level. The ComparisonDirection given at construction picks the level. CompareLevel turns a
 * level into an adapter and, through its ordinal, into an entry of molDiffers. Both constructors
 * fill molDiffers with one differ per level, set the same atom, bond and S-group differs on all of
 * them, and give the reaction and R-group differs a reference back to this object. diff and equals
 * are both built on the first difference that diffStopFirst finds.
 */
package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Compares MoleculeGraphs. It has several comparison
 * level setup possibilities. <br>
 * The most lax comparison level assumes that every MoleculeGraph
 * is a basic graph structure, and compares atoms, bonds, and stereo
 * info.<br>
 * The other level is only for molecules.
 * <br>
 * Another level is for only application on RgMolecules. <br>
 * The last comparison level is reactions.<br>
 * The <code>differ level</code> can be set with <code>ComparisonDirection</code>.
 * <br>
 * The default settings for different level objects are:
 * <li><code>MoleculeGraphDiffer</code> for MoleculeGraphs</li>
 * <li><code>MoleculeDiffer</code> for Molecules</li>
 * <li><code>RgMoleculeDiffer</code> for RgMolecules</li>
 * <li><code>RxnMoleculeDiffer</code> for RxnMolecules</li>
 */
public class StructureDiffer implements Differ {

    // --------------------- Nested enum class -------------------
    private static enum CompareLevel {
        /**
         * Leaves any graph exactly as it is.
         */
        MOLGRAPH() {
            public MoleculeGraph getAdapter(MoleculeGraph mg){
                return mg;
            }
            // Each level returns the differ stored at its own ordinal, and the constructors fill
            // molDiffers by ordinal, so a new constant needs its own differ there, or the
            // constructor loop meets a null slot.
            public Differ getDiffer(Differ[] differs){
                return differs[this.ordinal()];
            }
        },
        MOLECULE() {
            public MoleculeGraph getAdapter(MoleculeGraph mg){
                // Any graph that is not already a Molecule, such as a plain graph, is wrapped in a
                // MoleculeAdapter.
                if (!(mg instanceof Molecule))
                    return new MoleculeAdapter(mg);
                return mg;
            }
            public Differ getDiffer(Differ[] differs){
                return differs[this.ordinal()];
            }
        },
        RXN() {
            public MoleculeGraph getAdapter(MoleculeGraph mg){
                if (!(mg instanceof RxnMolecule)) {
                    if (mg instanceof Molecule) {
                        if (mg instanceof RgMolecule) {
                            // An R-group molecule is reduced to its root, so an RgMolecule
                            // compared with an RxnMolecule at this level is compared through its
                            // root structure, wrapped as a one-reactant reaction unless the root
                            // is already a reaction.
                            Molecule m = ((RgMolecule)mg).getRoot();
                            if (m instanceof RxnMolecule)
                                return m;
                            return new RxnMoleculeAdapter(m);
                        }
                        return new RxnMoleculeAdapter((Molecule)mg);
                    } else {
                        // A plain graph is first lifted to a Molecule, because RxnMoleculeAdapter
                        // takes a Molecule.
                        return new RxnMoleculeAdapter(new MoleculeAdapter(mg));
                    }
                }
                return mg;
            }
            public Differ getDiffer(Differ[] differs){
                return differs[this.ordinal()];
            }
        },
        RG() {
            public MoleculeGraph getAdapter(MoleculeGraph mg){
                if (!(mg instanceof RgMolecule)) {
                    if (mg instanceof Molecule) {
                        return new RgMoleculeAdapter((Molecule)mg);
                    } else {
                        // As in RXN, a plain graph is turned into a Molecule before it is wrapped
                        // as an R-group molecule.
                        return new RgMoleculeAdapter(new MoleculeAdapter(mg));
                    }
                }
                return mg;
            }
            public Differ getDiffer(Differ[] differs){
                return differs[this.ordinal()];
            }
        };

        /**
         * Returns the input itself when it already has the level's type; otherwise it returns a
         * wrapper that delegates to it.
         */
        public abstract MoleculeGraph getAdapter(MoleculeGraph mg);
        public abstract Differ getDiffer(Differ[] differs);
    }

    /**
     * PARENT_CLASS picks a level that both inputs share, CHILD_CLASS picks the most specific level
     * that either input has, and SAME_CLASS requires both to have exactly one of the four known
     * classes.
     */
    public static enum ComparisonDirection {
        PARENT_CLASS() {
            protected CompareLevel getLevel(MoleculeGraph m1, MoleculeGraph m2){
                if (m1 instanceof RgMolecule && m2 instanceof RgMolecule) {
                    return CompareLevel.RG;
                } else if (m1 instanceof RxnMolecule && m2 instanceof RxnMolecule) {
                    return CompareLevel.RXN;
                } else if ((m1 instanceof RxnMolecule && m2 instanceof RgMolecule) ||
                           (m1 instanceof RgMolecule && m2 instanceof RxnMolecule)) {
                    // A reaction paired with an R-group molecule is compared at RXN, where the
                    // R-group side is reduced to its root.
                    return CompareLevel.RXN;
                } else if (m1 instanceof Molecule && m2 instanceof Molecule) {
                    // A Molecule paired with an RgMolecule ends up here, and the MOLECULE adapter
                    // leaves both unwrapped.
                    return CompareLevel.MOLECULE;
                }
                return CompareLevel.MOLGRAPH;
            }
        },

        CHILD_CLASS() {
            protected CompareLevel getLevel(MoleculeGraph m1, MoleculeGraph m2){
                // One R-group input is enough to choose RG, and the other side is then wrapped by
                // the RG adapter. For example, a Molecule with an RxnMolecule gives RXN, and the
                // Molecule becomes a one-reactant reaction.
                if (m1 instanceof RgMolecule || m2 instanceof RgMolecule) {
                    return CompareLevel.RG;
                } else if (m1 instanceof RxnMolecule || m2 instanceof RxnMolecule) {
                    return CompareLevel.RXN;
                } else if (m1 instanceof Molecule || m2 instanceof Molecule) {
                    return CompareLevel.MOLECULE;
                }
                return CompareLevel.MOLGRAPH;
            }
        },

        SAME_CLASS() {
            protected CompareLevel getLevel(MoleculeGraph m1, MoleculeGraph m2){
                // Compares exact runtime classes with equals, so any subclass, including the
                // adapters in this class, matches no branch and causes the exception.
                Class c1 = m1.getClass();
                Class c2 = m2.getClass();
                if (c1.equals(RgMolecule.class) && c2.equals(RgMolecule.class)) {
                    return CompareLevel.RG;
                } else if (c1.equals(RxnMolecule.class) && c2.equals(RxnMolecule.class)) {
                    return CompareLevel.RXN;
                } else if (c1.equals(Molecule.class) && c2.equals(Molecule.class)) {
                    return CompareLevel.MOLECULE;
                } else if (c1.equals(MoleculeGraph.class) && c2.equals(MoleculeGraph.class)) {
                    return CompareLevel.MOLGRAPH;
                } else {
                    // diffStopFirst catches this and reports it as a class difference, so it does
                    // not reach callers of diff or equals.
                    throw new UnsupportedOperationException("Can`t diff " + m1.getClass() + " with " + m2.getClass() + " on this level of comparison.");
                }
            }
        };

        protected abstract CompareLevel getLevel(MoleculeGraph m1, MoleculeGraph m2);
    }
    // ------- end of nested enum class ------------------

    private ComparisonDirection compareLevel;
    /**
     * Holds one differ per CompareLevel, indexed by that level's ordinal.
     */
    private MoleculeGraphDiffer[] molDiffers;

    /**
     * Constructor that initializes the differs with default settings.
     */
    protected StructureDiffer(AtomDiffer atom, BondDiffer bond, SgroupDiffer sg, ComparisonDirection level){
        this.compareLevel = level;
        // Sized from the number of levels, so every ordinal has a slot.
        this.molDiffers = new MoleculeGraphDiffer[CompareLevel.values().length];

        this.molDiffers[CompareLevel.MOLGRAPH.ordinal()] = new MoleculeGraphDiffer();
        this.molDiffers[CompareLevel.MOLECULE.ordinal()] = new MoleculeDiffer();
        this.molDiffers[CompareLevel.RXN.ordinal()] = new RxnMoleculeDiffer();
        this.molDiffers[CompareLevel.RG.ordinal()] = new RgMoleculeDiffer();

        // All four differs share the given atom, bond and S-group differs, but each gets its own
        // new MDocumentDiffer. After this loop the RG and RXN differs are given a reference to
        // this object.
        for (MoleculeGraphDiffer diff : molDiffers) {
            diff.setBondDiffer(bond);
            diff.setAtomDiffer(atom);
            diff.setSgroupDiffer(sg);
            diff.setMDocumentDiffer(new MDocumentDiffer());
        }
        ((RgMoleculeDiffer)this.molDiffers[CompareLevel.RG.ordinal()]).setStructureDiffer(this);
        ((RxnMoleculeDiffer)this.molDiffers[CompareLevel.RXN.ordinal()]).setStructureDiffer(this);
    }

    /**
     * Constructor to set the molecule differs.
     */
    protected StructureDiffer(AtomDiffer atom, BondDiffer bond, SgroupDiffer sg, ComparisonDirection level, MoleculeGraphDiffer mg, MoleculeDiffer mol, RgMoleculeDiffer rg, RxnMoleculeDiffer rxn, MDocumentDiffer doc){
        this.compareLevel = level;
        this.molDiffers = new MoleculeGraphDiffer[CompareLevel.values().length];

        // New differ objects are built from the given ones, so molDiffers never holds the passed
        // instances themselves.
        this.molDiffers[CompareLevel.MOLGRAPH.ordinal()] = new MoleculeGraphDiffer(mg);
        this.molDiffers[CompareLevel.MOLECULE.ordinal()] = new MoleculeDiffer(mol);
        this.molDiffers[CompareLevel.RXN.ordinal()] = new RxnMoleculeDiffer(rxn);
        this.molDiffers[CompareLevel.RG.ordinal()] = new RgMoleculeDiffer(rg);

        for (MoleculeGraphDiffer diff : molDiffers) {
            diff.setBondDiffer(bond);
            diff.setAtomDiffer(atom);
            diff.setSgroupDiffer(sg);
            // Unlike the other constructor, this one gives all four differs the same document
            // differ.
            diff.setMDocumentDiffer(doc);
        }
        ((RgMoleculeDiffer)this.molDiffers[CompareLevel.RG.ordinal()]).setStructureDiffer(this);
        ((RxnMoleculeDiffer)this.molDiffers[CompareLevel.RXN.ordinal()]).setStructureDiffer(this);
    }

    /**
     * @see beldetia.core.util.differ.Differ#diff(MoleculeGraph, MoleculeGraph)
     */
    public Collection<DifferenceObject> diff(MoleculeGraph g1, MoleculeGraph g2){
        // Only the first difference is looked for, so the result is either null, not an empty
        // collection, when nothing differs, or a list of exactly one element.
        DifferenceObject d = diffStopFirst(g1, g2);
        if (d == null)
            return null;
        ArrayList<DifferenceObject> result = new ArrayList<DifferenceObject>();
        result.add(d);
        return result;
    }


    /**
     * @see beldetia.core.util.differ.Differ#diffStopFirst(MoleculeGraph, MoleculeGraph)
     */
    public DifferenceObject diffStopFirst(MoleculeGraph g1, MoleculeGraph g2){
        // The same reference, including two nulls, counts as no difference.
        if (g1 == g2)
            return null;

        // Exactly one null input gives a difference that says which side is null.
        if (g1 == null) {
            return new SimpleDifference(g1, g2, DifferUtils.getAttributeDifferenceString("moleculegraph", "null", "not null"));
        } else if (g2 == null) {
            return new SimpleDifference(g1, g2, DifferUtils.getAttributeDifferenceString("moleculegraph", "not null", "null"));
        }

        CompareLevel level = null;
        try {
            // Only SAME_CLASS throws, when the exact classes do not match a supported pair.
            level = compareLevel.getLevel(g1, g2);
        } catch (UnsupportedOperationException uoe) {
            return new SimpleDifference(g1, g2, DifferUtils.getAttributeDifferenceString("Class ", g1.getClass(), g2.getClass()));
        }

        // The cast holds because molDiffers only holds MoleculeGraphDiffer objects.
        MoleculeGraphDiffer diff = (MoleculeGraphDiffer)level.getDiffer(this.molDiffers);
        // Both inputs are adapted at the same level, so the chosen differ sees matching types. For
        // example, under CHILD_CLASS a Molecule and a plain graph give MOLECULE, and only the
        // graph gets wrapped in a MoleculeAdapter.
        return diff.diffStopFirst(level.getAdapter(g1), level.getAdapter(g2));
    }

    /**
     * @see beldetia.core.util.differ.Differ#equals(MoleculeGraph, MoleculeGraph)
     */
    public boolean equals(MoleculeGraph g1, MoleculeGraph g2){
        // True exactly when diffStopFirst finds nothing, so two nulls or the same reference are
        // equal.
        return (diffStopFirst(g1, g2) == null);
    }


//---------- Private classes for casting Molecules when one
//------------ of them is not on the same level ------------------


    /**
     * Wraps a Molecule into an RgMoleculeAdapter for diffing.
     */
    private static class RgMoleculeAdapter extends RgMolecule {

        /**
         * The wrapped molecule, which is also returned as the root.
         */
        private Molecule m;

        public RgMoleculeAdapter(Molecule mol) {
            this.m = mol;
            // S-groups and input format are set on the adapter itself, because they are not among
            // the methods below that delegate to the wrapped molecule.
            this.addSgroupsOf(mol);
            this.setInputFormat(m.getInputFormat());
        }

        /**
         * Atom, bond, stereo, parity, property, comment and document queries all go to the wrapped
         * molecule, so the adapter compares like it.
         */
        public Molecule getRoot(){ return m; }
        public int getAtomCount(){ return m.getAtomCount(); }
        public MolAtom getAtom(int n){ return m.getAtom(n); }
        public int getBondCount(){ return m.getBondCount(); }
        public MolBond getBond(int n){ return m.getBond(n); }
        public String getName(){ return m.getName(); }
        public int getDim(){ return m.getDim(); }
        public int indexOf(MolAtom ma){ return m.indexOf(ma); }
        public int getStereo2(MolBond b,MolAtom a1,MolAtom a4,boolean grcheck){
            return m.getStereo2( b, a1, a4, grcheck);
        }
        public int getParity(int i){ return m.getParity(i); }
        public MPropertyContainer properties(){ return m.properties(); }
        public String getComment(){ return m.getComment(); }
        public int indexOf(MolBond bond){ return m.indexOf(bond); }
        public MDocument getDocument(){ return m.getDocument(); }

    }

    /**
     * Wraps a Molecule into an RxnMoleculeAdapter for diffing, with the
     * molecule as its only reactant.
     */
    private static class RxnMoleculeAdapter extends RxnMolecule {

        private Molecule m;

        public RxnMoleculeAdapter(Molecule mol) {
            this.m = mol;
            this.addSgroupsOf(mol);
            this.setInputFormat(m.getInputFormat());
        }

        /**
         * Shows the molecule as a reaction with a single reactant.
         */
        public Molecule[] getReactants() {
            return new Molecule[] {m};
        }

        public Molecule getComponent(int i, int j) {
            // Only component (0, 0) exists. For example, getComponent(0, 0) returns the molecule
            // and getComponent(1, 0) returns null.
            if (i == 0 && j ==0)
                return m;
            return null;
        }

        /**
         * Group 0 holds one component and every other group holds none, which matches
         * getComponent.
         */
        public int getComponentCount(int i) {
            if (i == 0)
                return 1;
            return 0;
        }

        // ------ Delegate methods --------

        public int getAtomCount(){ return m.getAtomCount(); }
        public MolAtom getAtom(int n){ return m.getAtom(n); }
        public int getBondCount(){ return m.getBondCount(); }
        public MolBond getBond(int n){ return m.getBond(n); }
        public String getName(){ return m.getName(); }
        public int getDim(){ return m.getDim(); }
        public int indexOf(MolAtom ma){ return m.indexOf(ma); }
        public int getStereo2(MolBond b,MolAtom a1,MolAtom a4,boolean grcheck){
            return m.getStereo2( b, a1, a4, grcheck);
        }
        public int getParity(int i){ return m.getParity(i); }
        public MPropertyContainer properties(){ return m.properties(); }
        public String getComment(){ return m.getComment(); }
        public int indexOf(MolBond bond){ return m.indexOf(bond); }
        public MDocument getDocument(){ return m.getDocument(); }

    }

    /**
     * Presents any MoleculeGraph as a Molecule by delegation. Unlike the two adapters above, it
     * takes over no S-groups and no input format.
     */
    private static class MoleculeAdapter extends Molecule {

        private MoleculeGraph m;

        public MoleculeAdapter(MoleculeGraph m) {
            this.m = m;
        }

        //------------------- Delegator methods ----------------------

        public int getAtomCount(){ return m.getAtomCount(); }
        public MolAtom getAtom(int n){ return m.getAtom(n); }
        public int getBondCount(){ return m.getBondCount(); }
        public MolBond getBond(int n){ return m.getBond(n); }
        public String getName(){ return m.getName(); }
        public int getDim(){ return m.getDim(); }
        public int indexOf(MolAtom ma){ return m.indexOf(ma); }
        public int getStereo2(MolBond b,MolAtom a1,MolAtom a4,boolean grcheck){
            return m.getStereo2( b, a1, a4, grcheck);
        }
        public int getParity(int i){ return m.getParity(i); }
        public MPropertyContainer properties(){ return m.properties(); }
        /**
         * Returns an empty comment instead of delegating, so a wrapped graph always compares with
         * an empty comment.
         */
        public String getComment(){ return ""; }
        public int indexOf(MolBond bond){ return m.indexOf(bond); }
        public MDocument getDocument(){ return m.getDocument(); }
    }

}
