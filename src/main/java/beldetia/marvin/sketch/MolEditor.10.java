package beldetia.marvin.sketch;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    private int moveMode = 0;
    private int rotMethod = 0;

    private MDocument document;

    private double stickdst;
    private double mergedst;

    boolean dragged;
    private double ptrX, ptrY;
    private double prevPtrX, prevPtrY;

    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;

    private double rotateZPhi;

    /** The piece saved while a possible molecule is shown; it is restored afterwards. */
    Molecule atomBranchPiece;

    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule = false;

    public boolean bondrawMode;

    private double thisBondlen;

    MolAtom jointAtom = null;

    private MolJoin curfragJoin = null;



    void putPiece() {
        convertBoardMolecule();
        Molecule mol;
        mol = getMol();
        synchronized (mol.getLock()) {
            if (piece == null) {
                return;
            }

            if (! piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }

            // With S-group ligands present, the piece is rebuilt from the original object and
            // moved to the pointer before it is used.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeSM.cloneMol(pieceOriginalObject);
                MoleculeSM.moveTo(getPointerPos(), piece);

                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            Molecule mcf = MoleculeSM.cloneMol(piece);


            String sgrs = MPropHandler.convertToString(
                            mcf.properties(), "sgroupState");

            // A null sgroupState leaves the S-groups as they are, "expand" expands them, and any
            // other value contracts them.
            if (piece.isSgroup() && sgrs != null) {
                if (sgrs.equals("expand")) {
                    mcf.expandSgroups();
                } else {
                    mcf.contractSgroups();
                }
            }

            MDocument mcfdoc = mcf.getDocument();

            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }
            setCurfrag(mcfdoc);
            // remove attachment points in molecules if required
            removeSuperfluousAttachmentPoints(mcf);

            if (mol.getDocument() != null && mcf.getDocument() != null) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }

            MolJoin j = new MolJoin(mol, mcf,
                    stickdst * 1.54,
                    mergedst * 1.54,
                    jointAtom,
                    getPainter().getRTransformRef());

            curfragJoin = j;

            MolAtom[] pri = j.getPrimary();

            boolean isAtom = piece.isAtom();

            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();

                // A wildcard or R-group atom with nothing to join to is not placed. The state is
                // cleared and the method returns, releasing the lock.
                if ((atno == 0
                        || atno == 209
                        || atno == 210
                        || (atno == 138 && a.getRgroupAttachmentPointOrder() == -1)
                    )
                        && pri == null)
                // no atom to join w/ and the placed is a "wildcard"/rgroup
                {
                    bondrawMode = false;
                    clearCurfrag();
                    curfragJoin = null;
                    mcf = null;
                    return;
                }
            }

            MolAtom atom = null;
            MolAtom patom = null;

            if (isAtom) {
                atom = pri != null ? pri[0] : mcf.getAtom(0);
                patom = pri != null ? pri[1] : mcf.getAtom(0);
            }

            // Single-atom pieces add 8 to the join flags.
            int flag = piece.isAtom() ? 1 + 8 : 1;

            MDocument scf = join(j, curfrag, flag);


            if (scf != null) {
                setCurfrag(scf);
                restoreNonReactionIfPossible();

                // The R-group attachment is added only when the join produced a fragment.
                if (patom != null && isAttachmentPointChanged(patom, atom)) {
                    addRgroupAttachment(atom);
                }
            } else {
                if (atom != null) {
                    atom.valenceCheck();
                }
            }

            if (isAtom) {
                // Use whichever of the two atoms ended up in the main molecule.
                MolAtom a = document.getMainMoleculeGraph().contains(atom) ? atom : patom;
                PointedObject po = getPointedObject();


                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO) po).getAtom();

                    // Re-point to the joined atom when another atom now shares its location.
                    if (pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }

            // Reset first; the mode stays 0 when nothing was joined or calcRotGeom returns no
            // radius.
            setMoveMode(0, false);

            MolAtom[] sec;
            if (pri != null) {
                // find geometrical center and radius
                Object[] g = calcRotGeom(curfrag);

                if (g.length > 1) {
                    boolean is3D = mol.getDim() == 3 || getPainter().getRTransform().is3d();


                    sec = j.getSecondary();
                    // Mode choice: 2 for two primary atoms in 2D with no secondary atoms, 1 for
                    // other 2D joins with no secondary atoms, and 3 for 3D or when secondary atoms
                    // exist. Modes 2 and 3 rotate around pri[1].
                    if (pri.length == 2 && sec == null && ! is3D) {
                        setMoveMode(2, false);
                    } else if (! is3D && sec == null) {
                        setMoveMode(1, false);
                    } else {
                        setMoveMode(3, false);

                        MolAtom center = pri[1];

                        rotO.x = center.getX();
                        rotO.y = center.getY();
                        rotO.z = center.getZ();

                        if (pri.length == 2 && sec == null) {
                            setRotAxisPoint(curfrag, pri[1]);
                            setActualRotate3dPhiX_Y(false);
                        } else if (pri.length == 2 && sec != null && sec.length == 2) {
                            MolAtom axis = sec[1];

                            rotAxisPoint = new DPoint3(
                                        axis.getX(), axis.getY(), axis.getZ());
                            setActualRotate3dPhiX_Y(false);
                        }
                    }

                    // Mode 2 starts its z rotation from zero around the joined atom, which also
                    // becomes the joint atom for the next placement.
                    if (moveMode == 2) {
                        rotMethod = 0;
                        MolAtom center = pri[1];

                        rotO.x = center.getX();
                        rotO.y = center.getY();
                        rotO.z = center.getZ();

                        rotateZPhi = 0;

                        jointAtom = center;
                    } else

                    if (moveMode != 3) {
                        // The center from calcRotGeom may be a point or an atom; for any other
                        // type the previous rotO is kept.
                        if (g[0] instanceof DPoint3) {
                            DPoint3 p = (DPoint3) g[0];

                            rotO.x = p.x;
                            rotO.y = p.y;
                            rotO.z = p.z;
                        } else if (g[0] instanceof MolAtom) {
                            MolAtom a = (MolAtom) g[0];

                            rotO.x = a.getX();
                            rotO.y = a.getY();
                            rotO.z = a.getZ();
                        }
                    }
                    // The second element must be a Double holding the fragment radius.
                    curfragR = ((Double) g[1]).doubleValue();
                }
            }
        }
    }


    private boolean isAttachmentPointChanged(MolAtom patom, MolAtom atom) {
        return (patom.getAtno() == 134 && (rgroupIdOf(atom) == patom.getRgroup())) ||
                (patom.getRgroupAttachmentPointOrder() == -1 && patom.getAtno() == 138);
    }


    /**
     * Clears the attachment points of the atoms that are not contained
     * in an S-group of the molecule.
     * @param g the molecule graph
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        // Every atom of the graph union is checked. Attachment points are cleared, and the valence
        // rechecked, only for atoms outside any S-group; a non-Molecule graph therefore loses all
        // of them.
        Molecule mol = (g instanceof Molecule) ? ((Molecule) g) : null;

        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);

            if (a.getAttach() != 0) {
                boolean inSg = (mol != null && mol.findSgroupContaining(a) != null);

                if (! inSg) {
                    a.setAttach(0);
                    a.valenceCheck();
                }
            }
        }
    }


    public void setPaintOnlyShowMolecule(boolean onlyShow) {
        this.paintOnlyShowMolecule = onlyShow;
    }


    /** Shows a molecule dragged over the editor, rotated to fit the pointed atom. */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow) {
        showPossibleMolecule(showMol, onlyShow, false);
    }


    public void showPossibleMolecule(Molecule showMol, boolean onlyShow, boolean spiroSg) {
        PointedObject po = getPointedObject();

        // A spiro S-group, or a pointer not on an atom, skips the initial rotation.
        if ((po instanceof AtomPO) && ! spiroSg) {
            MolAtom a = ((AtomPO) po).getAtom();
            MolAtom a1 = showMol.getAtom(0);
            DPoint3 pa1 = a1.getLocation();
            double phi = getInitialRotationAngle(a, a1);
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(pa1);

            showMol.transform(t);

        }

        dragged = onlyShow;

        paintOnlyShowMolecule = onlyShow;

        showMolecule = showMol;
        // The current piece is kept so that endShowMoleculeDrawing can put it back at the pointer.
        atomBranchPiece = getPiece();

    }

    public boolean beginPossibleMoleculeDrawing(int mod) {
        DPoint3 pa = getPointerPos();
        if (showMolecule != null) {
            dragged = true;
            paintOnlyShowMolecule = false;
            DPoint3[] p = getPointsForRotationAngle();
            //global transform
            CTransform3D tinv = getPainter().getRTransform();
            CTransform3D t = new CTransform3D();

            // Shifting by -p[0] and composing with a translation by p[0] makes the view rotation
            // act around p[0], so the anchor keeps its place while the points enter view space.
            t.setTranslation(-p[0].x, -p[0].y, -p[0].z);
            tinv.setTranslation(p[0]);
            tinv.mul(t);
            // transform the points into the rotated view
            tinv.transform(pa);
            tinv.transform(p[0]);
            tinv.transform(p[1]);


            // alpha is the pointer's angle and beta the bond's angle around p[0], so rotating by
            // alpha - beta turns the bond toward the pointer. For example, 100 and 40 degrees give
            // 60, which is already a 15 degree step (4 * 15) when snapped.
            double alpha = pa.angle2D(p[0].x, p[0].y);
            double beta = p[1].angle2D(p[0].x, p[0].y);
            CTransform3D t1 = new CTransform3D();


            if ((mod & 1) != 0) {
                t1.setRotation(0, 0, 1, alpha - beta);
            } else {

                double df = (Math.PI / 12.0);

                // snap the angle to 15 degree steps
                t1.setRotation(0, 0, 1,
                        Math.round((alpha - beta) / df) * df);
            }
            t1.setRotationCenter(p[0]);


            // The rotation was measured in view space. Wrapping it between the inverse view
            // transform and the view transform applies it to the molecule's own coordinates.
            CTransform3D t2 = getPainter().getInvRTransform();
            t2.mul(t1);
            t2.mul(getPainter().getRTransformRef());
            t2.setRotationCenter(p[0]);
            t1 = t2;

            showMolecule.transform(t1);

            return true;
        } else {
            return false;
        }

    }

    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];
        Molecule showMol = showMolecule.cloneMolecule();
        MolAtom ao = showMol.getAtom(0);
        // The shown molecule needs at least two atoms, because atoms 0 and 1 define the default
        // bond direction.
        MolAtom a = showMol.getAtom(1);

        if ((showMol.getSgroupCount() > 0)) {
            int sgatno = showMol.getSgroup(0).getAtomCount();
            int paratno = showMol.getSgroup(0).getParentMolecule().getAtomCount();

            // the sgroup holds every atom of the dragged molecule
            if (paratno == sgatno) {
                SuperatomSgroup sg = (SuperatomSgroup) showMol.getSgroup(0);
                MolAtom[] attach = sg.getFreeLegalAttachAtoms();
                ao = attach[0];
                a = ao.getLigand(0);
            }
        }

        points[0] = ao.getLocation();
        points[1] = a.getLocation();

        return points;
    }


    /**
     * Returns 0 when no molecule was shown, else 2 after the join.
     */
    public int endShowMoleculeDrawing() {
        if (showMolecule == null) {

            if (atomBranchPiece != null) {
                atomBranchPiece.moveTo(getPointerPos());
                setPiece0(atomBranchPiece, null);
                atomBranchPiece = null;
            }

            return 0;
        }

        // The stick and merge radii use the same 1.54 scaling as putPiece.
        double sr = stickdst * 1.54;
        double mr = mergedst * 1.54;
        Molecule mol;

        mol = getMol();
        synchronized (mol.getLock()) {

            CTransform3D trot = getPainter().getRTransformRef();

            PointedObject po;
            MolJoin j;
            MolAtom pnta;

            int options = 1 + 4;


            if (showMolecule.getSgroupCount() > 0) {
                SuperatomSgroup sas = (SuperatomSgroup) showMolecule.getSgroup(0);

                //contract the superatom already in expand state
                if (sas.isExpanded()) {
                    po = getPointedObject();
                    pnta = (po instanceof AtomPO) ?
                            ((AtomPO) po).getAtom() : null;


                    // Only a pointed atom with exactly one bond gets the centered, moved-to-atom
                    // contraction before joining.
                    if (pnta != null && (pnta.getBondCount() == 1)) {
                        if (! dragged) {
                            showMolecule.contractSgroups();
                            DPoint3 center = new DPoint3();
                            showMolecule.calcCenter(center);
                            showMolecule.setLocation(center);
                            showMolecule.moveTo(pnta.getLocation());
                            j = new MolJoin(mol, showMolecule, sr, mr, null, trot);
                            j.join(showMolecule, options);
                            int sgn = mol.getSgroupCount();
                            ((SuperatomSgroup) mol.getSgroup(sgn - 1)).expand(0);
                        } else // if dragged, the expanded coordinates are saved and restored
                        {
                            double[] savedmcoords = CleanUtil.createSavedCoordsArray(
                                    showMolecule);
                            CleanUtil.saveCoords(showMolecule, savedmcoords);

                            //contract superatom
                            showMolecule.contractSgroups();
                            DPoint3 center = new DPoint3();
                            showMolecule.calcCenter(center);
                            showMolecule.setLocation(center);
                            showMolecule.moveTo(pnta.getLocation());

                            j = new MolJoin(mol, showMolecule, sr, mr, null, trot);
                            j.join(showMolecule, options);
                            int sgn = mol.getSgroupCount();
                            ((SuperatomSgroup) mol.getSgroup(sgn - 1)).expand(0);

                            // The saved coordinates are written into the joined S-group's graph
                            // after it has been expanded again.
                            CleanUtil.restoreCoords(mol.getSgroup(sgn - 1).getSgroupGraph(),
                                    savedmcoords);
                        }

                    } else {


                        showMolecule.contractSgroups();

                        j = new MolJoin(mol, showMolecule, sr, mr, null, trot);


                        j.join(showMolecule, options);
                        int sgn = mol.getSgroupCount();
                        ((SuperatomSgroup) mol.getSgroup(sgn - 1)).expand(0);
                    }

                } else { // superatom in compressed state

                    j = new MolJoin(mol, showMolecule, sr, mr, null, trot);


                    j.join(showMolecule, options);
                }
            } else // showMolecule has no superatom group
            {

                j = new MolJoin(mol, showMolecule, sr, mr, null, trot);
                j.join(showMolecule, options);
            }

        }

        // restore the piece saved when the molecule was shown
        if (atomBranchPiece != null) {
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }

        dragged = false;

        showMolecule = null;

        return 2;
    }


    public void clearShowMolecule() {
        showMolecule = null;
    }

    public boolean isShowMoleculeSet() {
        return (showMolecule != null);
    }

    void beginBondDrawing(MolAtom a1, MolAtom a2) {
        beginBondDrawing (a1, a2, null);
    }

    void beginBondDrawing(Molecule bondMol) {
           beginBondDrawing (bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    private void beginBondDrawing(MolAtom a1, MolAtom a2, Molecule bondMol) {
        // A piece without bonds gives nothing to draw; piece must not be null here.
        if (piece.getBondCount() < 1) {
            return;
        }

        Molecule mol = getMol();
        MolBond pb = piece.getBond(0);
        int atno2 = a2.getAtno();

        // An atomic number of 0 is looked up as carbon (6) for the desired bond length.
        atno2 = atno2 == 0 ? 6 : atno2;

        PointedObject po = getPointedObject();


        if (po != null && (po instanceof AtomPO)) {
            MolAtom a = ((AtomPO) po).getAtom();

            a1.setLocation(a.getLocation());
            thisBondlen = mol.getDesiredLength(a.getAtno(), atno2, pb.getType());

        } else {
            thisBondlen = mol.getDesiredLength(6, atno2, pb.getType());
        }


        if (bondMol == null) {
            bondMol = BondSM.createMolFromBond(pb, a1, a2);
        }

        setCurfrag(new MDocument(bondMol));
        flyingBondMol = bondMol.cloneMolecule();
        bondrawMode = true;
        doBondDrawing(0);
    }

    boolean doBondDrawing(int mod) {

        // Atom 1 of the fragment is the end that follows the pointer, so two atoms are required.
        if (curfrag.getMainMoleculeGraph().getAtomCount() < 2) {
            return false;
        }

        MolAtom a = curfrag.getMainMoleculeGraph().getAtom(1);
        a.setLocation(getPointerPos());


        MolAtom a1 = flyingBondMol.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 pa1 = a1.getLocation();

        if (a1.isPseudo()) {
            a.setAliasstr(a1.getAliasstr());
        }

        CTransform3D trot = getPainter().getRTransformRef();
        trot.transform(pa);
        trot.transform(pa1);

        double dx = pa.x - pa1.x;
        double dy = pa.y - pa1.y;
        // When the pointer sits exactly on the start atom, the direction is taken as 0 instead of
        // asking atan2 for the angle of a zero-length vector.
        double f = (dx == 0 && dy == 0) ? 0 : Math.atan2(dy, dx);
        double df = (Math.PI / 12.0);
        double l = thisBondlen;


        if ((mod & 1) != 0) {
            regularize(a1, flyingBondMol.getAtom(1), l, f);
        } else {
            // Without modifier bit 1 the bond angle snaps to 15 degree steps (PI/12). For example,
            // f = 0.30 rad gives 0.30 / 0.2618 = 1.15, which rounds to 1, so the bond is drawn at
            // 0.2618 rad.
            regularize(a1, flyingBondMol.getAtom(1), l,
                    Math.round(f / df) * df);
        }

        // Reports whether the pointer moved since the previous position.
        return (ptrX != prevPtrX || ptrY != prevPtrY);
    }

    /* remove duplicated atoms in a molecule within the given radius and
     * put the connecting bonds back to one atom */
    private void removeDuplicatedAtomsAndBondsInMol(MoleculeGraph mcf,
            double mr) {
        // Atoms are compared pairwise by 2D distance against mr, strictly less. atomlist records
        // removed atoms so they are not used again as the atom that is kept.
        MolAtom[] atoms = mcf.getAtomArray();
        List<MolAtom> atomlist = new ArrayList<MolAtom>();

        for (int ii = 0; ii < atoms.length; ii++) {
            MolAtom atom = atoms[ii];

            if (atomlist.contains(atom)) {
                continue;
            }

            // The array is fetched again on each outer pass, so atoms removed earlier are not
            // revisited.
            MolAtom[] ratoms = mcf.getAtomArray();

            for (int ii2 = 0; ii2 < ratoms.length; ii2++) {
                MolAtom a = ratoms[ii2];

                if (a == atom) {
                    continue;
                }

                if (a.getLocation().distance2D(atom.getLocation()) < mr) {
                    // duplicated
                    int bcount = a.getBondCount();
                    List<MolBond> bondlista = new ArrayList<MolBond>();

                    // The bonds are collected before removeAtom, since removing the atom takes its
                    // bonds with it.
                    for (int i = 0; i < bcount; i++) {
                        bondlista.add(a.getBond(i));
                    }

                    mcf.removeAtom(a);

                    List<MolBond> bondlistatom = new ArrayList<MolBond>();
                    int bn = atom.getBondCount();

                    for (int i = 0; i < bn; i++) {
                        bondlistatom.add(atom.getBond(i));
                    }

                    // Each neighbor of the removed atom is bonded to the kept atom, unless the
                    // kept atom already has a different neighbor within mr of it.
                    for (MolBond bond : bondlista) {
                        MolAtom othera = bond.getOtherAtom(a);
                        boolean addbond = true;

                        for (MolBond b : bondlistatom) {
                            MolAtom otheratom = b.getOtherAtom(atom);

                            if (otheratom != othera) {
                                if (otheratom.getLocation().distance2D(
                                         othera.getLocation()) < mr) {
                                    addbond = false;
                                }
                            }
                        }

                        if (addbond) {
                            MolBond b = new MolBond(othera, atom);

                            mcf.add(b);
                        }
                    }

                    atomlist.add(a);
                }
            }
        }
    }



}
