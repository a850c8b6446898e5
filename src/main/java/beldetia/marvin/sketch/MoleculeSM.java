/*
 * Implements a sketch mode whose template molecule (a ring, an Sgroup or a bond piece) either
 * floats under the pointer or snaps onto the pointed atom or bond of the editor's molecule.
 * pointerMove and buttonDown build previews through the editor's show-molecule calls. A symmetric
 * ring is either sprouted from an atom through a new bond, laid spiro onto an atom, or fused onto
 * a bond. A superatom Sgroup is sprouted or laid spiro in the same way. buttonUp commits a
 * ring-on-bond fusion or joins the dragged fragment, and may hand control back to a parent mode.
 * Pressing modifier bit 1 swaps in a child MoleculeSM whose Sgroups are toggled.
 */
package beldetia.marvin.sketch;

import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MoleculeSM extends SketchMode {

    private static final long serialVersionUID = 879978814934682047L;

	/**
	 * Shared by reference: containedObjectEquals compares it by identity. It is transient, yet
	 * writeObject and readObject carry it by hand.
	 */
	protected transient Molecule molecule;
	
    /* see also: writeObject, because we don't want to serialize the parentSketchMode */
    private SketchMode parentSketchMode = null;

    public MoleculeSM(MolEditor e, Molecule m) {
        super(e);
        molecule = m;
    }

    /**
     * Used by modkeyChange to build a child mode with toggled Sgroups that can return to its
     * parent later.
     */
    MoleculeSM(SketchMode parent, Molecule m) {
        this(parent.getEditor(), m);
        parentSketchMode = parent;
    }

    /**
     * Deep-copies the template through cloneMol. parentSketchMode is not copied, so the copy has
     * no parent.
     */
    public MoleculeSM(MoleculeSM so) {
        super(so);
        molecule = cloneMol(so.molecule);
    }

    protected MoleculeSM(MolEditor e) {
        super(e);
    }

    public boolean containedObjectEquals(SketchMode o) {
	return o != null &&
	    o instanceof MoleculeSM && ((MoleculeSM)o).molecule == molecule;
    }

    public Object clone() {
        return new MoleculeSM(this);
    }

    /**
     * Returns a per-dimension variant cached in the template's own property container, so every
     * mode sharing this template shares the cache. For example, in 3D with "mol3dcmd" set to
     * "clean", the first call clones and cleans the template in 3D and stores it under "mol3d";
     * later calls return that object directly. Any other 3D command stores an unmodified clone. If
     * there is neither a cached object nor a command, the template itself is returned.
     */
    public Molecule getMol() {
    	Molecule mdef = molecule;
        MolEditor ed = getEditor();
        int dim = ed.getMolDim();
        MPropertyContainer mprops = mdef.properties();
        Molecule m = (Molecule)mprops.getObject (dim == 3 ? "mol3d" : "mol2d");
        if (m != null)
            return m;
        String cmd = mprops.getString(dim == 3 ? "mol3dcmd" : "mol2dcmd");
        if (cmd != null) {
            cmd = cmd.trim();
            m = mdef.cloneMolecule();
            if (dim == 3) {
                if (cmd.equals("clean"))
                    m.clean(3, null);
                mprops.setObject("mol3d", m);
            } else {
                // "z=0" flattens the clone by zeroing every z coordinate and marking it
                // two-dimensional, without any re-layout.
                if (cmd.equals("z=0")) {
                    for (int i = 0; i < m.getAtomCount(); i++)
                        m.getAtom(i).setZ(0.);
                    m.setDim(2);
                } else if (cmd.equals("clean"))
                    m.clean(2, null);
                mprops.setObject("mol2d", m);
            }                
        }
        if (m == null)
            m = mdef;
        return m;
    }

    public void setMol(Molecule m) {
        molecule = m;
    }

    public void moveTo(DPoint3 o) {
	moveTo(o, molecule);
    }

    /**
     * When the molecule belongs to a document, the whole document is cloned and its main graph is
     * returned, so document content travels with the copy. The cast assumes that main graph is a
     * Molecule.
     */
    public static Molecule cloneMol(Molecule m) {
        MDocument d = m.getDocument();
        if (d != null)
            return (Molecule)(((MDocument)(d.clone())).getMainMoleculeGraph());
        else
            return (Molecule)m.clone();
    }

    /**
     * Translates by the difference between the target and the molecule's current location. For
     * example, a location of (1,2,0) and a target of (4,6,0) give a shift of (3,4,0). The shift is
     * applied to the document when there is one, so other document objects move too.
     */
    public static void moveTo(DPoint3 o, Molecule m) {
        MDocument d = m.getDocument();

        CTransform3D t = new CTransform3D();
        DPoint3 o0 = new DPoint3(m.getLocation()); // a copy: the transform moves the location
        t.setTranslation(o.x - o0.x, o.y - o0.y, o.z - o0.z);
        if (d == null)
            m.transform(t);
        else
            d.transform(t);
        // Atom corners are shifted separately, by the same x and y offsets only.
        for (int i = 0; i<m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            a.moveCorners(o.x - o0.x, o.y - o0.y);
        }
    }

    /**
     * Decides whether the template floats at the pointer instead of snapping. It returns false
     * when the base class says no, or when the template is a bond and bond dragging is off. In 3D
     * the template always floats. It also floats for a superatom Sgroup whose number of free legal
     * attach atoms is not exactly one, and for a non-Sgroup template that is not a symmetric ring.
     * Otherwise it floats only when no atom or bond is near the pointer.
     */
    public boolean isFloatingObjectPainted() {
        MolBond bond = molecule.isBond() ? molecule.getBond(0) : null;
	if (super.isFloatingObjectPainted() &&
            (bond == null || getEditor().isBondDraggedAlong())) {
	    final boolean is3D =
                getEditor().getMol().getDim() == 3 ||
                getEditor().getPainter().getRTransform().is3d();
            if (is3D)
            		return true;
            if (molecule.isSgroup()) {
		Sgroup s = molecule.getSgroup(0);
		if (s instanceof SuperatomSgroup) {
		    SuperatomSgroup sg = (SuperatomSgroup) molecule.getSgroup(0);
		    MolAtom[] attach = sg.getFreeLegalAttachAtoms();
		    if (attach.length != 1)
			return true;
		}
            } else if (!molecule.isRing() || !molecule.isSymmetric()) {
		return true;
	    }
	    return !isAtomOrBondPointed();
        }
	return false;
    }

    /**
     * Atoms can be pointed at only while the template is snapping, so pointing is off whenever it
     * floats.
     */
    public boolean canPointToAtom() {
        return !isFloatingObjectPainted();
    }

    public boolean canPointToBond() {
        return !isFloatingObjectPainted();
    }

    public boolean canPointToSgroup() {
	return true;
    }

    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m, MoleculeGraph frag,
    								double sr, Graphics2D g) {
        // Join highlights are drawn only for a floating template, because a snapped template shows
        // its own preview instead.
        if (isFloatingObjectPainted()) {
            j.hilitJoins(p, m, frag, sr, g);
        }
    }

    /**
     * Puts down a floating template. In 2D it instead rebuilds the snap preview that pointerMove
     * would show, with show set from branchability rather than always true. It always returns 1.
     */
    public int buttonDown(boolean dblClick, int modifiers) {
        MolEditor med = getEditor();
	med.edit(14);
	final boolean is3D =
            med.getMol().getDim() == 3 ||
            med.getPainter().getRTransform().is3d();
        // Put current piece
        if (isFloatingObjectPainted()) {
            med.putPiece();
        } else if (!is3D) {
            // Pointed Atom kell
            med.pntAB(false);
            Molecule piece  = med.getPiece().cloneMolecule();
            PointedObject po = med.getPointedObject();
            if (po != null && po instanceof AtomPO && molecule.isRing() && molecule.isSymmetric() && piece.isRing()) {
                MolAtom pnta = ((AtomPO)po).getAtom();
                if (pnta != null && !(pnta instanceof SgroupAtom)) {
                    boolean show;
		    if (!med.isBranchable(pnta))
			show = false;
		    else
			show = true;
		    // The preview is built while holding the editor molecule's lock, so the atom data it
		    // reads stays consistent.
		    synchronized (med.getMol().getLock()) {
                        // Without modifier bit 1, an atom with other than exactly one bond gets a
                        // sprouted ring: a new bond is drawn from a copy of the atom, and the ring
                        // is merged onto its far end. A terminal atom, or any atom while bit 1 is
                        // held, gets the ring laid spiro onto the atom itself.
                        if (0 == (modifiers & 1) &&
								pnta.getBondCount() != 1) {
                            Molecule m =
                                createBondmolFromAtoms(pnta, null);
                            CTransform3D trot = med.getPainter().getRTransformRef();
                            mergeRingWithAtom(m, piece, m.getAtom(1), trot);
                            med.showPossibleMolecule(m, show);
                        } else {
                            prepareSpiroDrawingOfSymmetricRing(piece, pnta, show);
                        }
                        med.setPaintOnlyShowMolecule(false);
                    }
                }
            } else if (po instanceof BondPO && 
            			molecule.isRing() && molecule.isSymmetric()) {
            	med.setPaintOnlyShowMolecule(false);
            } else if (po != null && po instanceof AtomPO &&
                            molecule.isSgroup()) {
                MolAtom pnta = ((AtomPO)po).getAtom();
                if (pnta.getBondCount() > 1 && !med.isBranchable(pnta)) {
		    Molecule m = prepareSproutDrawingOfSgroup(pnta);
		    if (m != null)
			med.showPossibleMolecule(m, false);
                }
                med.setPaintOnlyShowMolecule(false);
            }
        }
	return 1;
    }

    /**
     * Historization is switched off while the commit runs, then restored, and a history step is
     * recorded afterwards only when doHist is set. Persistent move mode returns 0 before anything
     * is committed.
     */
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor med = getEditor();
	boolean histEnabled = med.setHistorizeEnabled(false);
        if (med.isMoveModePersistent())
            return 0;

	Object molLock = med.getMol().getLock();
	int ret = 0;
	synchronized (molLock) {
            PointedObject po;
            // Fuses a copy of the symmetric ring onto the pointed bond. An identity transform is
            // used here, whereas pointerMove's preview uses the painter's rotation for the atom
            // cases.
            if ((po = med.getPointedObject()) != null &&
				po instanceof BondPO && 
                molecule.isRing() && molecule.isSymmetric()) {
                Molecule mol = med.getMol();
                Molecule ring = molecule.cloneMolecule();
                CTransform3D trot = new CTransform3D();
                trot.setIdentity();
				MolBond b = ((BondPO)po).getBond();
                mergeRingWithBond(mol, ring, b, trot);
                // A pending branch piece is moved to the pointer and reinstalled as the current
                // piece, then the preview is cleared.
                if (med.atomBranchPiece != null) {
                    med.atomBranchPiece.moveTo(med.getPointerPos());
                    med.setPiece0(med.atomBranchPiece, null);
                    med.atomBranchPiece = null;
                }
                med.clearShowMolecule();
            } else if (med.atomBranchPiece != null && (po = med.getPointedObject()) != null &&
                    po instanceof AtomPO) {
                med.endShowMoleculeDrawing();
                pointerMove(modifiers);
            } else if (med.isDragged() && !med.getCurfrag().isEmpty()) {
                med.join(med.getCurfragJoin(), med.getCurfrag(), 1);
                med.restoreNonReactionIfPossible();
            }
            // This cleanup runs on every path that reaches the lock, and ret becomes 2 once it is
            // done.
            med.clearCurfrag();
            med.setMoveMode(0, false);
            med.jointAtom = null;
            ret = 2;
        }
        // Without modifier bit 1, a child mode hands over to its parent. The parent is first moved
        // to this template's location, so the switch keeps the position under the pointer.
        if (0 == (modifiers & 1) && parentSketchMode != null) {
            parentSketchMode.moveTo(molecule.getLocation());
            med.setSketchMode(parentSketchMode, false, true);
            med.command(1, modifiers);
        }
		med.setHistorizeEnabled(histEnabled);
        if (doHist) med.historize();

        return ret;
    }

    /**
     * Refreshes either the floating state or the snap preview after the pointer moves. Every path
     * returns true.
     */
    public boolean pointerMove(int modifiers) {
        MolEditor med = getEditor();

        med.pntAB(false);
	final boolean is3D =
            med.getMol().getDim() == 3 ||
            med.getPainter().getRTransform().is3d();
        // While floating, nothing is pointed. A pending branch piece is restored as the current
        // piece, and the mode is re-applied.
        if (isFloatingObjectPainted()) {
            med.setPointedObject(null);
            if (med.atomBranchPiece != null) {
                med.atomBranchPiece.moveTo(med.getPointerPos());
                med.setPiece0(med.atomBranchPiece, null);
                med.atomBranchPiece = null;
                med.clearShowMolecule();
            }
            med.setSketchMode(this, false);
        }
        else if (!is3D) {
            PointedObject po = med.getPointedObject();
            Molecule piece  = med.getPiece().cloneMolecule();
            if (po != null && po instanceof AtomPO) {
                MolAtom pnta = ((AtomPO)po).getAtom();
                if (molecule.isRing() && molecule.isSymmetric() && piece.isRing()) {
                    // Pointed atoms that are not branchable, and Sgroup atoms, clear the preview
                    // instead of showing a ring.
                    if (med.isBranchable(pnta) && !(pnta instanceof SgroupAtom)) {
                        if (0 == (modifiers & 1) && pnta.getBondCount() != 1) {
                            Molecule m =
                                createBondmolFromAtoms(pnta, null);
                            CTransform3D trot = med.getPainter().getRTransformRef();
                            mergeRingWithAtom(m, piece, m.getAtom(1), trot);
                            med.showPossibleMolecule(m, true);
                        } else {
                            prepareSpiroDrawingOfSymmetricRing(piece, pnta, true);
                        }
                    } else {
                        med.clearShowMolecule();
                    }
                } else if (molecule.isSgroup() && med.isBranchable(pnta)) {
                    Molecule mol = molecule.cloneMolecule();
                    Sgroup s = mol.getSgroup(0);
                    if (s instanceof SuperatomSgroup) {
                        SuperatomSgroup sg = (SuperatomSgroup) s;
                        MolAtom[] attach = sg.getFreeLegalAttachAtoms();
                        if (attach.length != 1)
                            return true;
                        if (pnta.getBondCount() > 1) {
                            Molecule m = prepareSproutDrawingOfSgroup(pnta);
                            if (m == null)
                                return true;
                        } else if (pnta.getBondCount() == 1) {
                            prepareSpiroDrawingOfSgroup(pnta);
                        }
                    }
                }
            } else if (po != null && po instanceof BondPO &&
				 molecule.isRing() && molecule.isSymmetric()) {
                MolBond b = ((BondPO)po).getBond();
                CTransform3D trot = new CTransform3D();
                trot.setIdentity();
                piece = molecule.cloneMolecule();
                MolAtom[] ratoms = sortRingAtoms(piece);
                MolBond[] rbonds = sortRingBonds(piece, ratoms);
                MolBond rb = rbonds[0];
                // The first sorted ring bond is reversed when it runs against the pointed bond, so
                // BondMerger aligns like ends.
                if (BondMerger.areInOppositeDirection(b, rb, trot)) {
                    // Megcsavarja a ciklus iranyat egy 01-bol 10 reakcioahoz
                    rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
                }
                // Itt tortenik a szervizeles, igazitas.
                BondMerger bm = new BondMerger(b, rb, trot);
                CTransform3D t = bm.getTransform();
                piece.transform(t);

                Molecule mol = med.getMol();
                double[] badness = new double[1];
                badness[0] = CleanUtil.calcBadness(mol, piece, null, null);
                double[] savedCoords = CleanUtil.createSavedCoordsArray(piece);
                CleanUtil.saveCoords(piece, savedCoords);
                tryMirror(badness, mol, piece, b, savedCoords);

                med.showPossibleMolecule(piece, true);
            } else if (po != null && po instanceof BondPO) {
		med.clearShowMolecule();
            }
        }
	return true;
    }

    /**
     * In 2D, dragging from an atom starts drawing a possible molecule. Otherwise the current
     * fragment is moved or rotated, and false is returned if neither happens.
     */
    public boolean pointerDrag(int modifiers) {
        MolEditor med = getEditor();
        PointedObject po = med.getPointedObject();
		final boolean is3D =
            med.getMol().getDim() == 3 ||
            med.getPainter().getRTransform().is3d();

		if ((po instanceof AtomPO) && !is3D) {
	    return med.beginPossibleMoleculeDrawing(modifiers);
        } else {
	    if (med.moveOrRotateCurfrag(true, modifiers))
		return true;
        }
	return false;
    }

    public boolean pointerCopyDrag(int modifiers) {
	return true;
    }

    /**
     * Reacts to modifier bit 1 changing between the editor's old modifiers and mod. Release:
     * without bit 0x10, a child returns to its parent and a root mode refreshes its preview; with
     * bit 0x10, the molecule is rotated to a 15-degree line. Press: clears the rotation indexes,
     * then, if the template has Sgroups and bit 0x10 is clear, switches to a child mode holding a
     * toggled copy. Any other change returns 0.
     */
    public int modkeyChange(int mod) {
	MolEditor med = getEditor();
	int oldmod = med.getModifiers();

	if (0 == (mod & 1) &&
	    (oldmod & 1) != 0) {
	    if (0 == (mod & 0x10)) {
		if (parentSketchMode != null) {
		    parentSketchMode.moveTo(molecule.getLocation());
		    med.setSketchMode(parentSketchMode, false, true);
		    med.command(1, mod);
		    return 1;
		}
                pointerMove(mod);
                return 1;
            } else {
                med.rotateCurrentMoleculeTo15DegreesLine();
	    }
	    return 1;

	} else if ((mod & 1) != 0 &&
		     (oldmod & 1) == 0) {
	    med.clearIndexesToRot();
	    if (molecule.getSgroupCount() > 0) {
		if (0 != (mod & 0x10))
		    return 0;
		Molecule m = molecule.cloneMolecule();

                // When contractSgroups reports true, the clone is marked "contract"; otherwise its
                // Sgroups are expanded and it is marked "expand".
                if (m.contractSgroups())
                    m.setProperty("sgroupstate", "contract");
                else {
                    m.expandSgroups();
                    m.setProperty("sgroupstate", "expand");
                }
                // The location is reset to the geometric center and then moved onto the current
                // template location, so the toggled copy appears where the original was.
                DPoint3 center = new DPoint3();
                m.calcCenter(center);
                m.setLocation(center);
		m.moveTo(molecule.getLocation());
		SketchMode sm = new MoleculeSM(this, m);
		med.setSketchMode(sm, false, true);
		return 1;
	    }
            if (0 == (mod & 0x10)) {
                pointerMove(mod);
                return 1;
            }
        } else {
	    return 0;
	}
	return 0;
    }

    /**
     * Lays the piece spiro: its first atom gets atomic number 0, and the whole piece is translated
     * so that atom lands on the pointed atom, with no rotation.
     */
    private void prepareSpiroDrawingOfSymmetricRing(Molecule piece, MolAtom pnta, boolean show) {
        MolEditor med = getEditor();
        // mindketto ring...
        DPoint3 ppnta = pnta.getLocation();
        CTransform3D t = new CTransform3D();
        MolAtom a = piece.getAtom(0);
        a.setAtno(0);
        DPoint3 pa = a.getLocation();
        double dx = ppnta.x - pa.x;
        double dy = ppnta.y - pa.y;
        double dz = ppnta.z - pa.z;
        t.setTranslation(dx, dy, dz);

        // Itt tortenik a szervizeles, igazitas.
        piece.transform(t);
        med.showPossibleMolecule(piece, show);
    }

    /**
     * Builds a bond molecule from a copy of the pointed atom, with its atomic number set to 0, and
     * the other atom. When no other atom is given, a new one is created. The other atom is placed
     * one desired bond length along +x, using the template's first bond, so the template needs at
     * least one bond. For example, a pointed atom at (2,3,0) with a desired length of 1.54 puts
     * the other atom at (3.54,3,0).
     */
    private Molecule createBondmolFromAtoms(MolAtom pnta, MolAtom other) {
        MolAtom a1 = (MolAtom)(pnta.clone());  //Masolat kene
        a1.setAtno(0);
        if (other == null)
            other = new MolAtom(0, 0., 0., 0.);
        Molecule m = BondSM.createBondMol(1, a1, other);

        double desired = molecule.getDesiredLength(molecule.getBond(0));

        other.setXYZ(a1.getX() + desired, a1.getY(), a1.getZ());
	return m;
    }

    /**
     * Contracts the first Sgroup of a template copy and previews a bond from the pointed atom to
     * its superatom. The join is then simulated on clones of the editor molecule and the preview.
     * Depending on how many attach atoms the joined Sgroup has, the preview is expanded in full or
     * through expandOther. Returns the preview, or null for a non-superatom Sgroup.
     */
    private Molecule prepareSproutDrawingOfSgroup(MolAtom pnta) {
        MolEditor med = getEditor();
        Molecule mol = molecule.cloneMolecule();
        Sgroup s = mol.getSgroup(0);
        if (s instanceof SuperatomSgroup) {
            SuperatomSgroup sg = (SuperatomSgroup) s;
            sg.contract(0);
            MolAtom a = sg.getSuperAtom();

            Molecule bondm = createBondmolFromAtoms(pnta, a);
            med.showPossibleMolecule(bondm, true);

            Molecule cmg = med.getMol().cloneMolecule();
            Molecule cbondm = bondm.cloneMolecule();
            SuperatomSgroup csg = (SuperatomSgroup) cbondm.getSgroup(0);

            CTransform3D trot = med.getPainter().getRTransformRef();
            MolJoin j =
                new MolJoin(cmg, cbondm, med.getStickdst(), med.getMergedst(), null, trot);
            final int options = 4;
            j.join(cbondm, options);

            if (csg.getAttachAtoms().length != 1)
		bondm.expandSgroups();
            else
                csg.expandOther(0, bondm);
	    return bondm;
	}
        return null;
    }

    /**
     * Like the sprout case, but the contracted superatom is placed directly on the pointed atom
     * instead of at the end of a new bond.
     */
    private void prepareSpiroDrawingOfSgroup(MolAtom pnta) {
        MolEditor med = getEditor();
        Molecule mol = molecule.cloneMolecule();
        Sgroup s = mol.getSgroup(0);
        if (s instanceof SuperatomSgroup) {
            SuperatomSgroup sg = (SuperatomSgroup) s;
            sg.contract(0);
            MolAtom a = sg.getSuperAtom();
            a.setLocation(pnta.getLocation());
            med.showPossibleMolecule(mol, true, true);

            Molecule cmg = med.getMol().cloneMolecule();
            Molecule cmol = mol.cloneMolecule();
            SuperatomSgroup csg = (SuperatomSgroup) cmol.getSgroup(0);

            CTransform3D trot = med.getPainter().getRTransformRef();
            MolJoin j =
                new MolJoin(cmg, cmol, med.getStickdst(), med.getMergedst(), null, trot);
            final int options = 4;
            j.join(cmol, options);
            csg.expandOther(0, mol);
        }
    }

    // Is there an atom or bond near the pointer
    private boolean isAtomOrBondPointed() {
        MolEditor med = getEditor();
        Molecule mol = med.getMol();
        // The search radius is 1.54 times the stick distance; a stick distance of 10 gives 15.4.
        // Atoms are searched with the flag set to true and then to false, and bonds are searched
        // last.
        final double sr = med.getStickdst() * 1.54;
        MolAtom[] pa = mol.getAtomArray();
		CTransform3D trot = med.getPainter().getRTransformRef();
	DPoint3 p = med.getScreenPointerPos();
	final double ptrX = p.x;
	final double ptrY = p.y;
	if (MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot) != null)
	    return true;
	if (MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot) != null) {
		return true;
	}
	MolBond[] pb = mol.getBondArray();
	if (MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot) != null)
	    return true;
	return false;
    }

    /**
     * Moves the ring so its first atom lies on a, turns it about the z axis around a, and joins it
     * into mol with option 5.
     */
    private void mergeRingWithAtom(Molecule mol, MoleculeGraph ring, MolAtom a, CTransform3D trot) {
        MolAtom ra  = ring.getAtom(0);		// the atom to go
        DPoint3 pra = ra.getLocation();
        DPoint3 pa  = a.getLocation();
        CTransform3D t = new CTransform3D();
        CTransform3D t1 = new CTransform3D();
        double dx = pa.x - pra.x;
        double dy = pa.y - pra.y;
        double dz = pa.z - pra.z;
        t.setTranslation(dx, dy, dz);
        // The angle is taken from the ring atom's bonds before the move. A pure translation leaves
        // bond angles unchanged, so the result is the same.
        double phi = getInitialRotationAngle(a, ra);
        t1.setRotation(0., 0., 1., phi);
        t1.setRotationCenter(pa);
        t1.mul(t);
        ring.transform(t1);

        MolEditor med = getEditor();
        MolJoin j = new MolJoin(mol, ring, med.getStickdst(), med.getMergedst(), null, trot);
        final int options = 5;
        j.join(ring, options);
    }

    /***
     * This function tries to put an initial rotation angle in front of
     * the pieces of an opened ring added to an atom. It tries to put the
     * biggest gap between the two merging atoms joining to the angle.
     * @param a0 The atom to which the piece is being added.
     * @param a1 The ring atom to turn.
     * @return The rotation angle in radians.
     */
    private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        // Each beta is the first entry from getLargestBondAngle2D plus half the second, giving the
        // bisector of the widest gap. Adding π makes the ring's gap face a0's gap. For example,
        // {0, π/2} and {π, π} give β0 = π/4 and β1 = 3π/2, so the result is π + π/4 − 3π/2 = −π/4.
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0] + largest0[1]/2.;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0] + largest1[1]/2.;
        return Math.PI + beta0 - beta1;
    }

    /**
     * Aligns the ring's first sorted bond onto b, keeps a mirrored placement if it overlaps mol
     * less, then joins the ring into mol with option 5.
     */
    private void mergeRingWithBond(Molecule mol, MoleculeGraph ring, MolBond b, CTransform3D trot) {
        MolAtom[] ratoms = sortRingAtoms(ring);
        MolBond[] rbonds = sortRingBonds(ring, ratoms);
        MolBond rb = rbonds[0];
        if (BondMerger.areInOppositeDirection(b, rb, trot)) {
            // Megcsavarja a ciklus iranyat egy 01-bol 10 reakcioahoz
            rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
        }

        // Itt tortenik a szervizeles, igazitas.
        BondMerger bm = new BondMerger(b, rb, trot);
        CTransform3D t = bm.getTransform();
        ring.transform(t);

        // A one-element array lets tryMirror lower the stored badness in place.
        double[] badness = new double[1];
        badness[0] = CleanUtil.calcBadness(mol, ring, null, null);
        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);

        tryMirror(badness, mol, ring, b, savedCoords);

        MolEditor med = getEditor();
        MolJoin j = new MolJoin(mol, ring, med.getStickdst(), med.getMergedst(), null, trot);
        final int options = 5;
        j.join(ring, options);
    }

    /***
     * Tries to mirror a ring to give a better overlap with the molecule
     * badness[0] stores the molecule's badness
     * @param mol molecule in the MolEditor
     * @param ring ring molecule to be mirrored
     * @param b bond about which the ring is rotated
     * @param savedCoords used to save current coordinates
     * @return Whether or not the new position is better than the previous one
     * according to the badness value.
     */
    private static boolean tryMirror(double[] badness, MoleculeGraph mol,
				     MoleculeGraph ring, MolBond b, double[] savedCoords) {
        // A half turn about b flips the ring to the other side of the bond. The flip is kept only
        // when the badness is strictly lower; on a tie or a worse value, the coordinates saved
        // before the call are restored.
        CTransform3D t1 = CleanUtil.createRotationAboutBond(b, Math.PI);
        ring.transform(t1);
        //if the new position is better than keep it
        double badness2 = CleanUtil.calcBadness(mol, ring, null, null);
        if (badness2 < badness[0]) {
            badness[0] = badness2;
            return true;
        }
        // if current position is worse then restore the original position
        CleanUtil.restoreCoords(ring, savedCoords);
        return false;
    }

    /***
     * Finds and returns the non-hydrogen atoms of the ring in connectivity-order.
     */
    private static MolAtom[] sortRingAtoms(MoleculeGraph ring) {
        // The backward loop counts non-hydrogen atoms and leaves a0 and i0 at the lowest-index
        // one. The walk then repeatedly steps to the first unvisited non-hydrogen neighbour. For
        // example, with a six-atom ring at indexes 0 to 5 and hydrogens after it, all six are
        // reached and l equals 6. A walk that stops short throws.
        int n_all = ring.getAtomCount();

        int n_without_H = 0;
        MolAtom a0 = null;
        int i0 = -1;
        for (int i = n_all - 1; i >= 0; --i) {
            MolAtom aa = ring.getAtom(i);
            if (aa.getAtno() != 1) {
                ++n_without_H;
                a0 = aa;
                i0 = i;
            }
        }

        boolean[] visited = new boolean[n_all];
        int k = i0;
        int[][] ctab = ring.getCtab();

        MolAtom[] sorted = new MolAtom[n_without_H];
        int l = 0;
        sorted[l++] = a0;
        visited[i0] = true;
        for (int i = i0+1; i < n_all; ++i) {
            for (int j = 0; j < ctab[k].length; ++j) {
                int k2 = ctab[k][j];
                if (!visited[k2]) {
                    MolAtom a = ring.getAtom(k2);
                    if (a.getAtno() != 1) {
                        k = k2;
                        visited[k2] = true;
                        sorted[l++] = a;
                        break;
                    }
                }
            }
        }

        if (l != n_without_H)
            throw new RuntimeException("sortRingAtoms called for non-ring");

        return sorted;
    }

    /***
     * Finds and returns the bonds of a ring in connectivity-order.
     * @param ring Ring molecule.
     * @param sortedatoms Atoms of the ring in connectivity-order.
     * @return Bonds of the ring in connectivity-order.
     */
    private static MolBond[] sortRingBonds(MoleculeGraph ring, MolAtom[] sortedatoms) {
        // Bond i joins sorted atoms i and i+1, and the modulo closes the ring. For example, with n
        // = 6, bond 5 joins sorted[5] and sorted[0].
        int n = sortedatoms.length;
        MolBond[] sortedbonds = new MolBond[n];
        BondTable btab = ring.getBondTable();
        for (int i = 0; i < n; ++i) {
            int i1 = ring.indexOf(sortedatoms[i]);
            int i2 = ring.indexOf(sortedatoms[(i + 1) % n]);
            int k = btab.getBondIndex(i1, i2);
            if (k < 0)
                System.err.println(
                    "sortedRingBonds: i1=" + i1 + " i2=" + i2 + " k=" + k);
            sortedbonds[i] = ring.getBond(k);
        }
        return sortedbonds;
    }

    /**
     * Writes a format byte of 0 and then the molecule. No other field is written.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeObject(molecule);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Format bytes above 0 are rejected, so only format 0 is read back.
        int version = ois.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object "+
                    "with future version ("+version+")");

        molecule = (Molecule)ois.readObject();
    }

}
