/*
 * Converts molecules both ways between the project's Molecule and a CDK IAtomContainer, keeping
 * atom i of one as atom i of the other and bond i as bond i. fromCdk first picks a dimension from
 * the coordinates, then builds atoms through an identity map that its bond, stereo and S-group
 * steps reuse; stereo elements become parity and cis/trans flags only for 0D input. toCdk builds
 * atoms into a shared array and adds bonds in molecule order. Stereo comes from the coordinates
 * when there are any, and parities fill in the atoms that perception left out; S-groups come last
 * because they look bonds up by index. expanded is meant to run before toCdk, and aromatize after
 * it.
 */
package beldetia.marvin.io.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.ExtendedTetrahedral;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.TetrahedralChirality;

/**
 * Converts between the project's {@link Molecule} and the CDK's IAtomContainer, keeping
 * atom order, elements, charges, isotopes, implicit H counts, atom maps, coordinates,
 * bond orders, wedges, and the 0D stereo (atom parity, double bond cis/trans); for 2D and
 * 3D molecules the CDK's stereo comes from the coordinates and wedges.
 */
public final class CdkConverter {
    /**
     * One builder makes every container and atom in toCdk; the silent builder's objects send no
     * change events.
     */
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private static final int PARITY_MASK = StereoConstants.PARITY_MASK;
    /**
     * All three cis/trans bits together, so setFlags with this mask replaces whatever cis/trans
     * state the bond held before.
     */
    private static final int CT_MASK = StereoConstants.CIS | StereoConstants.TRANS | StereoConstants.CTUNSPEC;

    private CdkConverter() {
    }

    /** Appends the atoms and bonds of the container to mol; returns the dimension found. */
    public static int fromCdk(IAtomContainer ac, Molecule mol) {
        // Maps each container atom to the MolAtom made for it; bonds, stereo elements and S-groups
        // find their atoms through this map.
        Map<IAtom, MolAtom> amap = new HashMap<>();
        boolean has2d = true, has3d = true;
        for (IAtom a : ac.atoms()) {
            has2d &= a.getPoint2d() != null;
            has3d &= a.getPoint3d() != null;
        }
        // 3 needs a 3D point on every atom, else 2 needs a 2D point on every atom; one atom
        // without a point forces 0. An empty container gives 0 even though both flags stay true.
        int dim = ac.getAtomCount() == 0 ? 0 : has3d ? 3 : has2d ? 2 : 0;
        // Several atoms all at the origin mean no real layout (e.g. a molfile with all coordinates
        // zero), so the molecule is treated as 0D; a single atom at the origin keeps its
        // dimension.
        if (dim > 0 && ac.getAtomCount() > 1 && allAtOrigin(ac)) {
            dim = 0;
        }
        for (IAtom a : ac.atoms()) {
            MolAtom m = new MolAtom(atno(a));
            if (a instanceof IPseudoAtom) {
                String label = ((IPseudoAtom) a).getLabel();
                if (m.getAtno() == MolAtom.RGROUP && label != null) {
                    // Only the digits of the label are kept: "R12" gives 12, while "R" or "R#"
                    // give the empty string and so group 0.
                    String d = label.replaceAll("\\D", "");
                    m.setRgroup(d.isEmpty() ? 0 : Integer.parseInt(d));
                } else if (m.getAtno() == MolAtom.PSEUDO) {
                    m.setAliasstr(label);
                }
            }
            if (a.getFormalCharge() != null) {
                m.setCharge(a.getFormalCharge());
            }
            if (a.getMassNumber() != null) {
                m.setMassno(a.getMassNumber());
            }
            // Query and pseudo codes at 128 or above get no H count; toCdk writes those codes as
            // pseudo atoms.
            if (a.getImplicitHydrogenCount() != null && m.getAtno() < 128) {
                m.setImplicitHcount(a.getImplicitHydrogenCount());
            }
            // The radical value is the number of single electrons on the atom.
            int rad = ac.getConnectedSingleElectronsCount(a);
            if (rad > 0) {
                m.setRadical(rad);
            }
            // Map numbers of zero or below count as unmapped.
            Integer map = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (map != null && map > 0) {
                m.setAtomMap(map);
            }
            if (dim == 3) {
                Point3d p = a.getPoint3d();
                m.setXYZ(p.x, p.y, p.z);
            } else if (dim == 2) {
                Point2d p = a.getPoint2d();
                m.setXYZ(p.x, p.y, 0);
            }
            mol.add(m);
            amap.put(a, m);
        }
        for (IBond b : ac.bonds()) {
            MolAtom a1 = amap.get(b.getBegin()), a2 = amap.get(b.getEnd());
            int flags = bondType(b);
            IBond.Stereo st = b.getStereo();
            // With an inverted wedge the narrow end is at the bond's end atom, so the atoms are
            // swapped to make a1 the wedge's start.
            if (st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED
                    || st == IBond.Stereo.UP_OR_DOWN_INVERTED) {
                MolAtom t = a1;
                a1 = a2;
                a2 = t;
            }
            if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) {
                flags |= MolBond.UP;
            } else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) {
                flags |= MolBond.DOWN;
            } else if (st == IBond.Stereo.UP_OR_DOWN || st == IBond.Stereo.UP_OR_DOWN_INVERTED) {
                flags |= MolBond.WIGGLY;
            } else if (st == IBond.Stereo.E_OR_Z && flags == MolBond.DOUBLE) {
                flags |= StereoConstants.CIS | StereoConstants.TRANS;
            }
            mol.add(new MolBond(a1, a2, flags));
        }
        // With coordinates the wedges and layout already carry the stereo, so stereo elements
        // become parities and bond flags only in 0D.
        if (dim == 0) {
            for (IStereoElement<?, ?> se : ac.stereoElements()) {
                if (se instanceof ITetrahedralChirality) {
                    setParity((ITetrahedralChirality) se, ac, amap);
                } else if (se instanceof IDoubleBondStereochemistry) {
                    setCisTrans((IDoubleBondStereochemistry) se, amap, mol);
                } else if (se instanceof ExtendedTetrahedral) {
                    setAlleneParity((ExtendedTetrahedral) se, ac, amap);
                }
            }
        }
        // the molfile chiral flag: without it the CDK puts the stereo centres in a racemic group
        int chiral = 0;
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se.getConfigClass() == IStereoElement.TH) {
                // Starts at 0 and turns 1 only while every tetrahedral element is in the absolute
                // group; once any is not, the value drops to -1 and the >= 0 test keeps it there.
                // ABS, ABS gives 1; ABS, RAC1 gives -1; no centres gives 0.
                chiral = chiral >= 0 && se.getGroupInfo() == IStereoElement.GRP_ABS ? 1 : -1;
            }
        }
        if (chiral > 0) {
            mol.setAbsStereo(true);
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgs = ac.getProperty(CDKConstants.CTAB_SGROUPS);
        for (int i = 0; sgs != null && i < sgs.size(); i++) {
            readSgroup(sgs.get(i), amap, mol);
        }
        return dim;
    }

    /** The S-group types kept as plain bracket groups. */
    private static final List<SgroupType> BRACKET_TYPES = Arrays.asList(SgroupType.CtabStructureRepeatUnit,
            SgroupType.CtabMonomer, SgroupType.CtabMer, SgroupType.CtabCopolymer, SgroupType.CtabCrossLink,
            SgroupType.CtabModified, SgroupType.CtabMixture, SgroupType.CtabFormulation, SgroupType.CtabAnyPolymer,
            SgroupType.CtabGeneric, SgroupType.CtabComponent, SgroupType.CtabGraft);

    private static final List<Integer> POLYMER_TYPES = Arrays.asList(Sgroup.ST_SRU, Sgroup.ST_COPOLYMER,
            Sgroup.ST_CROSSLINK, Sgroup.ST_MODIFICATION, Sgroup.ST_ANY, Sgroup.ST_GRAFT);

    /** Data S-groups, abbreviations (expanded) and bracket groups of a molfile. */
    private static void readSgroup(org.openscience.cdk.sgroup.Sgroup cs, Map<IAtom, MolAtom> amap, Molecule mol) {
        // Group atoms missing from the map are dropped, and a group left with no atoms is skipped.
        List<MolAtom> atoms = new ArrayList<>();
        for (IAtom a : cs.getAtoms()) {
            if (amap.get(a) != null) {
                atoms.add(amap.get(a));
            }
        }
        if (atoms.isEmpty()) {
            return;
        }
        if (cs.getType() == SgroupType.CtabData) {
            DataSgroup d = new DataSgroup(mol);
            atoms.forEach(d::add);
            d.setFieldName(cs.getValue(SgroupKey.DataFieldName));
            d.setUnits(cs.getValue(SgroupKey.DataFieldUnits));
            String data = cs.getValue(SgroupKey.Data);
            if (data != null) {
                d.setData(data);
            }
            // the label at the x and y of the display line (M  SDD), else at the atoms
            beldetia.struc.DPoint3 at = d.getObjectsMiddle(null);
            // The display information is split on whitespace and its first two tokens are read as
            // x and y. A null value turns into "null", and a bad number or too few tokens throws,
            // so the label stays at the middle of the group's atoms.
            Object disp = cs.getValue(SgroupKey.DataDisplayInformation);
            try {
                String[] xy = String.valueOf(disp).trim().split("\\s+");
                at = new beldetia.struc.DPoint3(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0);
            } catch (RuntimeException e) {
                // no display line
            }
            d.setAbsoluteXY(at);
            mol.addSgroup(d, false);
        } else if (cs.getType() == SgroupType.CtabAbbreviation) {
            // kept expanded: the atoms stay in place, the group can be contracted later
            SuperatomSgroup sup = new SuperatomSgroup(mol, true);
            atoms.forEach(sup::add);
            sup.setSubscript(cs.getSubscript());
            // Each crossing bond has one end inside the group; that inner atom becomes an
            // attachment point.
            for (IBond b : cs.getBonds()) {
                MolAtom in = amap.get(cs.getAtoms().contains(b.getBegin()) ? b.getBegin() : b.getEnd());
                if (in != null) {
                    sup.addAttachAtom(in);
                }
            }
            mol.addSgroup(sup, false);
        } else if (BRACKET_TYPES.contains(cs.getType())) {
            Sgroup g = new Sgroup(cs.getType().getKey(), atoms.toArray(new MolAtom[0]), mol, cs.getSubscript());
            // Only the polymer codes become repeating units with the same type and subscript; the
            // other bracket types (monomer, mer, mixture, formulation, generic, component) stay
            // plain Sgroups.
            if (POLYMER_TYPES.contains(g.getType())) {
                // polymers are repeating units, as the MRV reader makes them
                RepeatingUnitSgroup r = new RepeatingUnitSgroup(mol, g.getType());
                atoms.forEach(r::add);
                r.setSubscript(cs.getSubscript());
                g = r;
            }
            mol.addSgroup(g, false);
        }
    }

    /** The data, abbreviation and bracket groups of mol as CDK S-groups (for the molfile writers). */
    private static void addSgroups(Molecule mol, IAtomContainer ac, IAtom[] atoms) {
        // Builds one CDK group for each data, abbreviation or bracket group; other groups are
        // skipped, and the property is set only when the list is non-empty.
        List<org.openscience.cdk.sgroup.Sgroup> list = new ArrayList<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            org.openscience.cdk.sgroup.Sgroup cs = new org.openscience.cdk.sgroup.Sgroup();
            if (sg instanceof DataSgroup) {
                cs.setType(SgroupType.CtabData);
                cs.putValue(SgroupKey.DataFieldName, ((DataSgroup) sg).getFieldName());
                if (((DataSgroup) sg).getUnits() != null) {
                    cs.putValue(SgroupKey.DataFieldUnits, ((DataSgroup) sg).getUnits());
                }
                cs.putValue(SgroupKey.Data, ((DataSgroup) sg).getData());
            } else if (sg instanceof SuperatomSgroup) {
                cs.setType(SgroupType.CtabAbbreviation);
                // A missing subscript is written as the empty string.
                cs.setSubscript(sg.getSubscript() != null ? sg.getSubscript() : "");
            } else {
                // The type code is an index into TYPE_KEYS, and the key found there is parsed back
                // into a CDK type.
                SgroupType t = SgroupType.parseCtabKey(TYPE_KEYS[sg.getType()]);
                // Bracket keys are written only for plain Sgroups or repeating units; other
                // subclasses with a bracket code are skipped.
                if (!BRACKET_TYPES.contains(t) || (sg.getClass() != Sgroup.class && !(sg instanceof RepeatingUnitSgroup))) {
                    continue;
                }
                cs.setType(t);
                if (sg.getSubscript() != null) {
                    cs.setSubscript(sg.getSubscript());
                }
            }
            for (int k = 0; k < sg.getAtomCount(); k++) {
                // Atom index j in the molecule is atom j in the container, because toCdk added the
                // atoms in molecule order.
                int j = mol.indexOf(sg.getAtom(k));
                if (j >= 0) {
                    cs.addAtom(atoms[j]);
                }
            }
            for (MolBond b : sg.findCrossingBonds()) {
                // Bond index j is also the container's bond index, since toCdk adds exactly one
                // bond per molecule bond, in order, before calling this.
                int j = mol.indexOf(b);
                if (j >= 0) {
                    cs.addBond(ac.getBond(j));
                }
            }
            list.add(cs);
        }
        if (!list.isEmpty()) {
            ac.setProperty(CDKConstants.CTAB_SGROUPS, list);
        }
    }

    /**
     * addSgroups reads position sg.getType(), so entry i must be the molfile key of type code i.
     */
    private static final String[] TYPE_KEYS = {"SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD",
        "MIX", "FOR", "DAT", "ANY", "GEN", "COM", "MCE", "GRA"};

    /**
     * An atom with no points counts as at the origin; any non-zero 2D or 3D component gives false.
     */
    private static boolean allAtOrigin(IAtomContainer ac) {
        for (IAtom a : ac.atoms()) {
            Point3d p3 = a.getPoint3d();
            Point2d p2 = a.getPoint2d();
            if ((p3 != null && (p3.x != 0 || p3.y != 0 || p3.z != 0)) || (p2 != null && (p2.x != 0 || p2.y != 0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pseudo labels map to query codes: null, "*" or "A" give ANY, "Q" gives HETERO, any label
     * starting with "R" gives RGROUP, and all other labels give PSEUDO. These match the labels
     * toCdk writes.
     */
    private static int atno(IAtom a) {
        if (a instanceof IPseudoAtom) {
            String l = ((IPseudoAtom) a).getLabel();
            if (l == null || l.equals("*") || l.equals("A")) {
                return MolAtom.ANY;
            } else if (l.equals("Q")) {
                return MolAtom.HETERO;
            } else if (l.startsWith("R")) {
                return MolAtom.RGROUP;
            }
            return MolAtom.PSEUDO;
        }
        Integer z = a.getAtomicNumber();
        // A missing or zero atomic number falls back to the symbol; with no symbol either, the
        // result is 0.
        if (z == null || z == 0) {
            z = a.getSymbol() != null ? PeriodicSystem.getAtomicNumber(a.getSymbol()) : 0;
        }
        // A negative result from the symbol lookup is read as ANY.
        return z < 0 ? MolAtom.ANY : z;
    }

    /**
     * An unset or missing order becomes aromatic if the bond carries the aromatic flag, else ANY;
     * DOUBLE and TRIPLE keep their order, and every other order, quadruple included, becomes
     * SINGLE.
     */
    private static int bondType(IBond b) {
        if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
            return b.isAromatic() ? MolBond.AROMATIC : MolBond.ANY;
        }
        switch (b.getOrder()) {
            case DOUBLE: return MolBond.DOUBLE;
            case TRIPLE: return MolBond.TRIPLE;
            default: return MolBond.SINGLE;
        }
    }

    /**
     * MDL parity of the chiral atom: looking with the highest index neighbour (an implicit H
     * counting as the highest) pointing away, the others in increasing index order are
     * clockwise for odd parity.
     */
    private static void setParity(ITetrahedralChirality tc, IAtomContainer ac, Map<IAtom, MolAtom> amap) {
        IAtom focus = tc.getChiralAtom();
        IAtom[] lig = tc.getLigands();
        int[] idx = new int[4];
        for (int i = 0; i < 4; i++) {
            // In CDK a ligand equal to the chiral atom itself stands for the implicit H; MAX_VALUE
            // sorts it last.
            idx[i] = lig[i] == focus ? Integer.MAX_VALUE : ac.indexOf(lig[i]);
        }
        setParity(amap.get(focus), idx, tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE);
    }

    /**
     * Allene parity on the middle atom, as for a tetrahedral centre of the four end
     * substituents; an end atom among them stands for its implicit H (sorted last, the end
     * with the higher index first, as the core orders them).
     */
    private static void setAlleneParity(ExtendedTetrahedral et, IAtomContainer ac, Map<IAtom, MolAtom> amap) {
        IAtom[] lig = et.peripherals();
        int[] idx = new int[4];
        for (int i = 0; i < 4; i++) {
            idx[i] = ac.indexOf(lig[i]);
            // MAX_VALUE minus the index keeps both ends above any real index and puts the end with
            // the higher index first, e.g. ends 2 and 5 become MAX-2 and MAX-5, so end 5 sorts
            // before end 2.
            idx[i] = isAlleneEnd(lig[i], et.focus(), ac) ? Integer.MAX_VALUE - idx[i] : idx[i];
        }
        setParity(amap.get(et.focus()), idx, et.winding() == ITetrahedralChirality.Stereo.CLOCKWISE);
    }

    private static boolean isAlleneEnd(IAtom a, IAtom focus, IAtomContainer ac) {
        // The terminal atoms are found again for each peripheral atom they are tested against.
        IAtom[] ends = ExtendedTetrahedral.findTerminalAtoms(ac, focus);
        return a == ends[0] || a == ends[1];
    }

    /**
     * The CDK winding is given in ligand order; an odd permutation of the sorted order reverses
     * it, so flipping gives the winding in increasing index order. Example: {5,2,7,MAX} needs one
     * swap, so the winding is flipped; clockwise in sorted order then becomes PARITY_ODD.
     */
    private static void setParity(MolAtom a, int[] idx, boolean clockwise) {
        if (permutationParity(idx) == 1) {
            clockwise = !clockwise;
        }
        a.setFlags(clockwise ? StereoConstants.PARITY_ODD : StereoConstants.PARITY_EVEN, PARITY_MASK);
    }

    private static void setCisTrans(IDoubleBondStereochemistry ds, Map<IAtom, MolAtom> amap, Molecule mol) {
        IBond focus = ds.getStereoBond();
        IBond[] nb = ds.getBonds();
        MolAtom b1 = amap.get(focus.getBegin());
        // x is the reference neighbour on the focus bond's begin atom and y the one on its end
        // atom; the CDK conformation relates these two.
        MolAtom x = amap.get(nb[0].getOther(focus.getBegin()));
        MolAtom y = amap.get(nb[1].getOther(focus.getEnd()));
        MolBond mb = b1.getBondTo(amap.get(focus.getEnd()));
        boolean cis = ds.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER;
        // If the molecule bond runs the other way, x and y trade places so that x sits on atom1's
        // side.
        if (mb.getAtom1() != b1) {
            MolAtom t = x;
            x = y;
            y = t;
        }
        // Each side whose own reference atom differs from the CDK neighbour flips cis and trans. A
        // CDK TOGETHER with only atom1's side differing gives TRANS; with both sides differing it
        // flips twice and stays CIS.
        if (mb.getCTAtom1() != x) {
            cis = !cis;
        }
        if (mb.getCTAtom4() != y) {
            cis = !cis;
        }
        mb.setFlags(cis ? StereoConstants.CIS : StereoConstants.TRANS, CT_MASK);
    }

    /** 0 for an even, 1 for an odd permutation (sorting by swaps). */
    private static int permutationParity(int[] a) {
        // Bubble sort on a copy; the swap count equals the inversion count. Example: {3,1,2,0} has
        // 5 inversions, giving 1. Equal values are never swapped.
        int[] b = a.clone();
        int swaps = 0;
        for (int i = 0; i < b.length; i++) {
            for (int j = 0; j < b.length - 1 - i; j++) {
                if (b[j] > b[j + 1]) {
                    int t = b[j];
                    b[j] = b[j + 1];
                    b[j + 1] = t;
                    swaps++;
                }
            }
        }
        return swaps & 1;
    }

    /**
     * The molecule to write: a copy with its contracted abbreviations expanded, or mol itself
     * when none is contracted (a contracted group would be written as a bare "*" atom).
     */
    public static Molecule expanded(Molecule mol) {
        // The first contracted Expandable makes a clone with every group expanded; otherwise the
        // caller gets mol itself, not a copy, and must not change it.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof Expandable && !((Expandable) mol.getSgroup(i)).isExpanded()) {
                Molecule c = mol.cloneMolecule();
                c.expandSgroups();
                return c;
            }
        }
        return mol;
    }

    /** Converts the molecule into a new container with the same atom order. */
    public static IAtomContainer toCdk(Molecule mol) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        int n = mol.getAtomCount();
        int dim = mol.getDim();
        IAtom[] atoms = new IAtom[n];
        for (int i = 0; i < n; i++) {
            MolAtom m = mol.getAtom(i);
            int z = m.getAtno();
            IAtom a;
            // Codes outside 1..118 become pseudo atoms: an R-group becomes "R" plus its number
            // ("R" alone for 0), a pseudo atom with an alias gets the alias, HETERO becomes "Q",
            // and everything else becomes "*".
            if (z <= 0 || z >= 128 || z > 118) {
                String label = z == MolAtom.RGROUP ? "R" + (m.getRgroup() > 0 ? m.getRgroup() : "")
                        : z == MolAtom.PSEUDO && m.getAliasstr() != null ? m.getAliasstr()
                        : z == MolAtom.HETERO ? "Q" : "*";
                a = BUILDER.newInstance(IPseudoAtom.class, label);
                a.setImplicitHydrogenCount(0);
            } else {
                a = BUILDER.newAtom();
                a.setAtomicNumber(z);
                a.setSymbol(PeriodicSystem.getSymbol(z));
                // A negative H count is written as 0.
                a.setImplicitHydrogenCount(Math.max(0, m.getImplicitHcount()));
            }
            a.setFormalCharge(m.getCharge());
            if (m.getMassno() > 0) {
                a.setMassNumber(m.getMassno());
            }
            if (m.getAtomMap() > 0) {
                a.setProperty(CDKConstants.ATOM_ATOM_MAPPING, m.getAtomMap());
            }
            if (dim == 3) {
                a.setPoint3d(new Point3d(m.getX(), m.getY(), m.getZ()));
            } else if (dim == 2) {
                a.setPoint2d(new Point2d(m.getX(), m.getY()));
            }
            ac.addAtom(a);
            // Keeps the atom as the container returns it; the helpers compare these references
            // with atoms taken from the container.
            atoms[i] = ac.getAtom(i);
            // One single electron is added per radical unit, capped at two; e.g. a radical value
            // of 3 still gives two electrons.
            for (int r = 0; r < Math.min(m.getRadical(), 2); r++) {
                ac.addSingleElectron(i);
            }
        }
        boolean aromatic = false;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int i1 = mol.indexOf(b.getAtom1()), i2 = mol.indexOf(b.getAtom2());
            IBond.Order o;
            switch (b.getType()) {
                case MolBond.DOUBLE: o = IBond.Order.DOUBLE; break;
                case MolBond.TRIPLE: o = IBond.Order.TRIPLE; break;
                // Aromatic bonds start with an unset order and flagged atoms; the kekulization
                // below gives them single and double orders.
                case MolBond.AROMATIC: o = IBond.Order.UNSET; break;
                default: o = IBond.Order.SINGLE;
            }
            ac.addBond(i1, i2, o);
            IBond cb = ac.getBond(ac.getBondCount() - 1);
            if (b.getType() == MolBond.AROMATIC) {
                aromatic = true;
                cb.setIsAromatic(true);
                atoms[i1].setIsAromatic(true);
                atoms[i2].setIsAromatic(true);
            }
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            int ct = b.getFlags() & CT_MASK;
            // Crossed means both cis and trans bits or the unspecified bit on a double bond; a
            // wedge takes precedence over it.
            boolean crossed = b.getType() == MolBond.DOUBLE
                    && (ct == (StereoConstants.CIS | StereoConstants.TRANS) || ct == StereoConstants.CTUNSPEC);
            cb.setStereo(st == MolBond.UP ? IBond.Stereo.UP : st == MolBond.DOWN ? IBond.Stereo.DOWN
                    : st == MolBond.WIGGLY ? IBond.Stereo.UP_OR_DOWN : crossed ? IBond.Stereo.E_OR_Z : IBond.Stereo.NONE);
        }
        if (aromatic) {
            try {
                // If this fails, the aromatic bonds keep their unset order, and aromatize then
                // leaves the aromatic flags as they are.
                Kekulization.kekulize(ac);
            } catch (CDKException ex) {
                // stays aromatic without a Kekule form; SMILES keeps lower case atoms
            }
        }
        // Centres perceived from the coordinates go into done, so that addParities does not add a
        // second element for them.
        java.util.Set<IAtom> done = new java.util.HashSet<>();
        if (dim > 0) {
            StereoElementFactory f = dim == 3 ? StereoElementFactory.using3DCoordinates(ac)
                    : StereoElementFactory.using2DCoordinates(ac);
            for (IStereoElement<?, ?> se : f.createAll()) {
                ac.addStereoElement(se);
                if (se instanceof ITetrahedralChirality) {
                    done.add(((ITetrahedralChirality) se).getChiralAtom());
                }
            }
        }
        addParities(mol, ac, atoms, done);
        if (dim == 0) {
            // With coordinates, double-bond stereo already came from the layout, so the flags are
            // used only in 0D.
            addCisTrans(mol, ac, atoms);
        }
        addSgroups(mol, ac, atoms);
        return ac;
    }

    /** Tetrahedral stereo from the atom parities, for the atoms not in done. */
    private static void addParities(Molecule mol, IAtomContainer ac, IAtom[] atoms, java.util.Set<IAtom> done) {
        for (int i = 0; i < atoms.length; i++) {
            if (done.contains(atoms[i])) {
                continue;
            }
            MolAtom m = mol.getAtom(i);
            int p = m.getFlags() & PARITY_MASK;
            int nl = m.getBondCount();
            boolean odd = p == StereoConstants.PARITY_ODD;
            // A 0D middle atom with two bonds and an allene parity becomes an allene element; it
            // then falls through to the test below, which skips it because it has fewer than three
            // bonds.
            if (nl == 2 && (odd || p == StereoConstants.PARITY_EVEN) && mol.getDim() == 0
                    && mol.getParityType(i) == StereoConstants.PARITY_ALLENE) {
                addAllene(ac, atoms[i], odd);
            }
            if ((!odd && p != StereoConstants.PARITY_EVEN) || nl < 3 || nl > 4) {
                continue;
            }
            int[] idx = new int[4];
            for (int k = 0; k < nl; k++) {
                idx[k] = mol.indexOf(m.getLigand(k));
            }
            // With three neighbours the centre itself stands for the implicit H; MAX_VALUE sorts
            // it last and it maps back to atoms[i].
            if (nl == 3) {
                idx[3] = Integer.MAX_VALUE;
            }
            java.util.Arrays.sort(idx);
            IAtom[] lig = new IAtom[4];
            for (int k = 0; k < 4; k++) {
                lig[k] = idx[k] == Integer.MAX_VALUE ? atoms[i] : atoms[idx[k]];
            }
            // The ligands are in increasing index order, so odd parity means clockwise, the
            // reverse of setParity.
            ac.addStereoElement(new TetrahedralChirality(atoms[i], lig,
                    p == StereoConstants.PARITY_ODD ? ITetrahedralChirality.Stereo.CLOCKWISE
                            : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
        }
    }

    /** Allene stereo from the parity of the middle atom (see setAlleneParity). */
    private static void addAllene(IAtomContainer ac, IAtom focus, boolean odd) {
        // Keyed by index, the ordering matches the one setAlleneParity reads. A terminal atom with
        // one other neighbour also stands in for its implicit H, keyed MAX_VALUE minus its index,
        // so the end with the higher index comes first.
        java.util.TreeMap<Integer, IAtom> lig = new java.util.TreeMap<>();
        for (IAtom e : ExtendedTetrahedral.findTerminalAtoms(ac, focus)) {
            int n = 0;
            for (IBond b : ac.getConnectedBondsList(e)) {
                if (b.getOrder() != IBond.Order.DOUBLE) {
                    lig.put(ac.indexOf(b.getOther(e)), b.getOther(e));
                    n++;
                }
            }
            if (n == 1) {
                lig.put(Integer.MAX_VALUE - ac.indexOf(e), e);
            }
        }
        // The element is added only when four distinct keys were collected; e.g. a terminal atom
        // with no substituents leaves fewer.
        if (lig.size() == 4) {
            ac.addStereoElement(new ExtendedTetrahedral(focus, lig.values().toArray(new IAtom[0]),
                    odd ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
        }
    }

    /** Double bond stereo from the cis/trans bond flags. */
    private static void addCisTrans(Molecule mol, IAtomContainer ac, IAtom[] atoms) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int ct = b.getFlags() & CT_MASK;
            // Only a double bond carrying exactly one of CIS or TRANS counts; crossed bonds became
            // E_OR_Z in toCdk.
            if (b.getType() != MolBond.DOUBLE || (ct != StereoConstants.CIS && ct != StereoConstants.TRANS)) {
                continue;
            }
            MolAtom x = b.getCTAtom1(), y = b.getCTAtom4();
            if (x == null || y == null) {
                continue;
            }
            IAtom u = atoms[mol.indexOf(b.getAtom1())], v = atoms[mol.indexOf(b.getAtom2())];
            IBond focus = ac.getBond(u, v);
            // bx joins atom1 to x and by joins atom2 to y, so TOGETHER for CIS matches the reading
            // in setCisTrans.
            IBond bx = ac.getBond(u, atoms[mol.indexOf(x)]);
            IBond by = ac.getBond(v, atoms[mol.indexOf(y)]);
            ac.addStereoElement(new DoubleBondStereochemistry(focus, new IBond[] {bx, by},
                    ct == StereoConstants.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                            : IDoubleBondStereochemistry.Conformation.OPPOSITE));
        }
    }

    /** Perceives aromaticity (Daylight model) on the container. */
    public static void aromatize(IAtomContainer ac) throws CDKException {
        // Any bond without an order (a failed kekulization) stops the method before perception.
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                return; // no Kekule form (ferrocene's Cp rings): the aromatic flags stay as given
            }
        }
        // Daylight electron donation over all cycles, falling back to cycles of at most six atoms
        // when the full cycle set cannot be computed.
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
    }
}
