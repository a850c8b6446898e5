/*
 * Sketch mode that places a held atom, or a contracted group atom, into the molecule: pointerMove
 * previews a sprout or spiro join on the pointed atom, buttonDown hands off to a bond mode, opens
 * a data link, drops the piece or starts bond drawing, pointerDrag keeps drawing or moves the
 * fragment, and buttonUp finishes by joining, branching or placing the atom. Press and release
 * share state through the editor's atomBranchPiece, flyingBondMol and dragged fields and through
 * inBondMode, so buttonUp relies on the matching buttonDown.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AtomSM extends SketchMode {

    private static final long serialVersionUID = -5009627643303957609L;

    /**
     * The atom to place; when it is an SgroupAtom standing for a contracted group, most decisions
     * below take another path.
     */
    private transient MolAtom atom;
    /**
     * Built on the first press over a bond and reused for later presses.
     */
    private transient BondSM bondSM = null;
    private transient boolean inBondMode = false;//button release is passed on to bondSM

    public AtomSM(MolEditor med, MolAtom atom) {
        super(med);
        this.atom = atom;
    }
    
    public boolean containedObjectEquals(SketchMode msm) {
        return msm != null && msm instanceof AtomSM &&
               ((AtomSM)msm).getAtom() == atom;
    }
    
    public Object clone() {
        // The atom is cloned, so moving the copy leaves this mode's atom where it is.
        AtomSM copy = new AtomSM(getEditor(), (MolAtom)atom.clone());
        return copy;
    }
    
    public MolAtom getAtom() {
        return atom;
    }
    
    public Molecule getMol() {
        // A contracted abbreviated group drawn as its atom: its group and atoms come with it.
        Molecule g = atom instanceof SgroupAtom ? ((SgroupAtom) atom).getSgroup().getParentMolecule() : null;
        if (g != null && g.isAtom() && g.isSgroup()) {
            return g.cloneMolecule();
        }
        // The clone is built at the origin and then moved, so the one-atom molecule sits where the
        // atom was.
        MolAtom a1 = (MolAtom)atom.clone();
        DPoint3 loc = a1.getLocation();
        a1.setXYZ(0, 0, 0);
        Molecule mol = new Molecule(null, a1);
        mol.moveTo(loc);
        return mol;
    }
    
    /** The bond from a1 to this mode's atom, as getMol gives it: a contracted abbreviated group brings its group. */
    private Molecule createSproutMol(MolAtom a1) {
        Molecule g = getMol();
        Molecule b = BondSM.createBondMol(1, a1, g.getAtom(0));
        for (Sgroup sg : g.getSgroupArray()) {
            b.addSgroup(sg, false);
        }
        return b;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }
    
    /**
     * False only while a bond is pointed, since a press then goes to the bond mode.
     */
    public boolean isCurrentJoinHighlighted(){
        MolEditor med = getEditor();
        PointedObject po = med.getPointedObject();
        return(po == null || (!(po instanceof BondPO)));
    }
    
    public boolean canPointToSgroup() {
        return true;
    }

    public void moveTo(DPoint3 pos) {
        atom.setLocation(pos);
    }
    
    public void hilitJoins(MolJoin join, MolPainter mp, MoleculeGraph pmg, MoleculeGraph fmg, double square, Graphics2D g) {
        if (!willBranchAtButtonPress()) {
            join.hilitJoins(mp, pmg, fmg, square, g);
        }
    }

    public boolean willBranchAtButtonPress() {
        MolEditor medit = getEditor();
        Molecule piece = medit.getPiece();
        // Branching needs a one-atom piece with a nonzero atomic number that can take another
        // bond, and either nothing pointed or a pointed atom that can take one; any other pointed
        // object rules it out.
        if (!piece.isAtom()) {
            return false;
        }
        MolAtom a = piece.getAtom(0);
        PointedObject po = medit.getPointedObject();
        if (po != null && !(po instanceof AtomPO)) return false;
        MolAtom pnta = (po != null) ? ((AtomPO)po).getAtom() : null;
        // a pointed SgroupAtom is accepted even if it cannot have more bonds
        return (a != null && a.getAtno()!=0 && ((pnta==null || medit.canHaveMoreBonds(pnta)) || pnta instanceof SgroupAtom) && medit.canHaveMoreBonds(a));
    }
    
    public int buttonDown(boolean dblclick, int mods) {
        MolEditor medit = getEditor();
        medit.edit(14);
        medit.pntAB(false);
        Molecule piece = medit.getPiece();
        
        MolAtom pieceAtom = (piece.isAtom()) ? piece.getAtom(0) : null;
    	
        PointedObject po = medit.getPointedObject();
        // Over a bond the press goes to the bond mode, built from the editor's last bond;
        // inBondMode makes the next buttonUp forward too, unless a move or drag clears it first.
        if (po instanceof BondPO) {
            BondSM bondMode = bondSM;
            if(bondMode == null){
                bondMode = new BondSM(medit, medit.getLastBond(null, null));
                bondSM = bondMode;
            }
            inBondMode = true;
            return bondMode.buttonDown(dblclick, mods);
        }
        // On a pointed data label, modifier value 18 or a double click opens a type-4 field's data
        // as a URL; any other press returns 0, and a matching press on another field type falls
        // through.
        if (po instanceof SgroupPO && ((SgroupPO)po).isDataLabelPointed) {
            DataSgroup dsg = (DataSgroup)(((SgroupPO)po).getSgroup());
            if (mods == 18 || dblclick) {
                if (dsg.getFieldType() == 4) {
                    NetUtil.openURL(dsg.getData());
                    return 1;
                }
            } else {
                return 0;
            }
        }
        MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO)po).getAtom() : null;
        // A piece that is not a single atom, or whose atom has atomic number 0, is put down as is.
        if (pieceAtom == null || pieceAtom.getAtno() == 0) {
            medit.putPiece();
            return 1;
        }

      // The checks below read and change the molecule, so they run under its lock.
      synchronized(medit.getMol().getLock()) {
          // Sprouting applies when the atoms allow it, or with the shift bit set when neither atom
          // is an SgroupAtom.
          if (pnta!=null && ( MolJoin.canBeSproutTo(atom,pnta) || ((mods&1) != 0) && !((atom instanceof SgroupAtom) ||(pnta instanceof SgroupAtom)))){
              if (!medit.isShowMoleculeSet()) {
                  // With no preview showing yet, one is built: a zero-number clone of the pointed
                  // atom bonded to the new atom, placed the first bond's desired length to its
                  // right.
                  MolAtom a1 = (MolAtom)pnta.clone();
                  a1.setAtno(0);
                  Molecule b = createSproutMol(a1);
                  MolAtom a2 = b.getAtom(1);
                  double d = medit.getMol().getBondCount()>0?medit.getMol().getDesiredLength(medit.getMol().getBond(0)):0;
                  a2.setXYZ(a1.getX()+d, a1.getY(), a1.getZ());
                  medit.showPossibleMolecule(b, false);
              } else {
                  medit.setPaintOnlyShowMolecule(false);
              }
              // Clearing atomBranchPiece makes buttonUp finish through the preview molecule.
              medit.atomBranchPiece = null;
              return 1;
          }
          if (pnta != null && MolJoin.canBeSpiroTo(atom, pnta)) {
              medit.atomBranchPiece = null;
              medit.setPaintOnlyShowMolecule(false);
              return 1;
          }
          // A group atom over empty space, or over an atom it can replace but not bond to, is put
          // down at once; a branch piece left from before becomes the piece again at the pointer.
          if (atom instanceof SgroupAtom && (pnta == null || MolJoin.canBeReplacedBy(atom, pnta)) && (pnta == null || !MolJoin.canJoinByBond(atom, pnta))) {
              medit.putPiece();
              if (medit.atomBranchPiece != null) {
                  medit.atomBranchPiece.moveTo(medit.getPointerPos());
                  medit.setPiece0(medit.atomBranchPiece, null);
                  medit.atomBranchPiece = null;
              }
              medit.clearShowMolecule();
              return 1;
          }

          MolAtom a1;
              // With an atom pointed, a1 is a zero-number placeholder at the origin; otherwise a
              // copy of the piece's atom becomes the pointed object so the branch starts there.
              if(pnta!=null){
            a1 = new MolAtom(0);
            a1.setXYZ(0,0,0);
        } else {
        	        a1 = (MolAtom)piece.getAtom(0).clone();
                    medit.setPointedObject(new AtomPO(a1));
        }
          MolAtom a2 = (MolAtom)piece.getAtom(0).clone();
          // Bond drawing starts: the bond molecule comes from the last bond, and atomBranchPiece
          // keeps the one-atom piece so buttonUp can still place it if the pointer barely moves.
          if (willBranchAtButtonPress()) {
              Molecule b = BondSM.createMolFromBond(medit.getLastBond(a1, a2), a1, a2);
              medit.atomBranchPiece = getMol();
              a2.setXYZ(0,0,0);
              Molecule newMol = (Molecule) b.clone();
              if (piece != null) {
                  MDocument mdoc = newMol.getDocument();
                  if (mdoc == null) {
                      mdoc = new MDocument(newMol);
                  }
                  // The new piece gets the old piece's document sets.
                  mdoc.cloneSets(piece.getDocument());
              }
              medit.setPiece0(newMol, b);
          	medit.beginBondDrawing((Molecule)b.clone());
              return 1;
          }
        } //synchronized
        return 0;
    }
    
    /**
     * Finishes the bond drawing, branching or joining started at button press.
     */
    public int buttonUp(int mods, boolean doHist) {
        MolEditor medit = getEditor();
        
        // Releases are ignored while the move mode is persistent.
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        Object molLock = medit.getMol().getLock();
        int ret = 0;
        // A press that went to the bond mode ends there too; the flag is cleared first so it
        // applies once.
        if(inBondMode){
            inBondMode = false;
            if(bondSM!=null){
                return bondSM.buttonUp(mods, doHist);
            }
        }
        MDocument cf = medit.getCurfrag();
        PointedObject po = medit.getPointedObject();
        MolAtom patom = (po != null && po instanceof AtomPO) ? ((AtomPO)po).getAtom():null;
        // With no branch pending and a preview showing over an atom, the preview is committed when
        // sprout or spiro applies or neither atom is an SgroupAtom; a result of 2 is historized if
        // doHist is set.
        if (patom != null && medit.atomBranchPiece == null) {
	        if (medit.isShowMoleculeSet() && ( MolJoin.canBeSproutTo(atom, patom) || MolJoin.canBeSpiroTo(atom, patom)||!((atom instanceof SgroupAtom) || (patom instanceof SgroupAtom)))) {
	            ret = medit.endShowMoleculeDrawing();
	            medit.command(1, mods);
	            if (doHist && ret == 2) medit.historize();
	            return ret;
	        }
        }
        // Shift with a plain atom over a group atom cancels: any branch piece goes back under the
        // pointer and the drawing state is cleared.
        if (patom != null && (mods&1) != 0 && !(atom instanceof SgroupAtom) && patom instanceof SgroupAtom) {
            if (medit.atomBranchPiece!=null) {
                medit.atomBranchPiece.moveTo(medit.getPointerPos());
                medit.setPiece0(medit.atomBranchPiece, null);
                medit.atomBranchPiece = null;
            }
            medit.flyingBondMol = null;
            medit.setMoveMode(0, false);
            medit.dragged = false;
            return 0;
        }
            // Bond drawing was started: the pointer's screen distance from the first bond's start
            // atom is compared, squared, with 1.54 stick distances; with stickdst 20, sr is 30.8,
            // so dx 30 and dy 0 give 900 < 948.64, which counts as not moved away.
            if (!cf.isEmpty() && medit.atomBranchPiece!=null && cf.getMainMoleculeGraph().getBondCount() > 0) {
                synchronized (molLock){
                    DPoint3 pa1 = medit.getScreenFromMolPos(cf.getMainMoleculeGraph().getBond(0).getAtom1().getLocation());
                    DPoint3 ptr = medit.getScreenPointerPos();
                    double dx = ptr.x - pa1.x;
                    double dy = ptr.y - pa1.y;
                    double sr = medit.getStickdst() * 1.54;
                    // With no atom pointed, or a drag beyond that radius, the bond or chain is
                    // finished; if that fails, an undragged release over an atom branches from it,
                    // else ret stays 0.
                    if (patom == null || (medit.isDragged() && (dx * dx + dy * dy > sr * sr))) {
                        if (medit.endBondOrChainDrawing()) {
                            medit.dragged = false;
                            // Shift with a group atom then expands the group into a molecule mode
                            // at the atom's place.
                            if (((mods&1) != 0) && (atom instanceof SgroupAtom)) {
                                changeSketchModeInCaseOfSgroup(true, true);
                                medit.command(1, mods);
                            }
                            return 2;
                        } else {
                            if( patom != null && !medit.isDragged()){
                                ret = medit.branch(patom);
                            }
                        }
                    } else /*patom != null*/ {
                        // Released near the start over an atom: the stored one-atom piece is
                        // placed at the pointer instead of a bond, taking the current piece's
                        // document sets.
                        medit.atomBranchPiece.moveTo(medit.getPointerPos());
                        if(medit.getPiece().getDocument()!=null) {
                            MDocument mdoc = medit.atomBranchPiece.getDocument();
                            if (mdoc == null) {
                                mdoc = new MDocument(medit.atomBranchPiece);
                            }
                            mdoc.cloneSets(medit.getPiece().getDocument());
                        }
                        medit.setPiece0(medit.atomBranchPiece, getMol());
                        medit.atomBranchPiece = null;
                        medit.flyingBondMol = null;
                        // If the atom can replace the pointed one, it is put down and historized
                        // at once; atomic number 210 also calls setFreePieceMap.
                        if (MolJoin.canBeReplacedBy(atom, patom)) {
                            medit.putPiece();
                            medit.historize();
                            medit.clearCurfrag();
                            if (atom.getAtno() == 210) {
                                medit.setFreePieceMap();
                            }
                        }
                        return 2;
                    }
                } //synchronized
            } else {
                // cfempty is read before cf is cleared below, and it decides whether history is
                // recorded.
                boolean cfempty = cf.isEmpty();
                synchronized (molLock){
                    MolJoin join = medit.getCurfragJoin();
                    ret = 2;
                    // A drag that ended with an empty fragment and a join performs the join; an
                    // undragged, unbonded lone atom that can't replace the pointed atom is
                    // removed, giving 1 and no history.
                    if (medit.isDragged() && cfempty && join != null) {
                        medit.join(join, cf, 0);
                        medit.restoreNonReactionIfPossible();
                } else if (!medit.isDragged()){
                        MoleculeGraph m = cf.getMainMoleculeGraph();
                        if (m.isAtom()) {
                            MolAtom a = m.getAtom(0);
                            if (a.getBondCount() == 0 && (patom != null && !MolJoin.canBeReplacedBy(a, patom))) {
                              medit.getDocument().removeAtom(a);
                              doHist = false;
                              ret=1;
                            }
                        }
                }
                    cf.clear();
                    medit.flyingBondMol = null;
                    medit.setMoveMode(0, false);
                    medit.jointAtom = null;
              } //synchronized
              if (doHist && !cfempty) {
                  medit.historize();
              }
          }
            medit.dragged = false;
            return ret;
    }
    
    public boolean pointerMove(int mods) {
        // Any move ends the forwarding to the bond mode.
        inBondMode = false;
        MolEditor medit = getEditor();
        medit.pntAB(false);
        
        PointedObject po = medit.getPointedObject();
        MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO)po).getAtom() : null;
        // A sprout is previewed when the pointed atom is branchable and either sprouting is
        // allowed or shift is held with a plain atom.
        if (pnta != null && medit.isBranchable(pnta) && (MolJoin.canBeSproutTo(atom, pnta) || ((mods&1) != 0 && !(atom instanceof SgroupAtom)))) {
            MolAtom a1 = (MolAtom)pnta.clone();
            //the clone's implicit H count is reduced by the bond count of the pointed atom
            int bocopnta = pnta.getBondCount();
            int implhpnta = pnta.getImplicitHcount();
            // For example, 3 implicit H and 1 bond give 2, while 1 implicit H and 2 bonds give 0,
            // never a negative count.
            int implha1 = (implhpnta > bocopnta) ? implhpnta - bocopnta : 0;
            Molecule b = createSproutMol(a1);
            MolAtom a2 = b.getAtom(1);
            // The offset is the first bond's desired length, or 0 when the molecule has no bonds,
            // which puts the new atom on top of a1.
            double d = medit.getMol().getBondCount()>0?medit.getMol().getDesiredLength(medit.getMol().getBond(0)):0;
            a2.setXYZ(a1.getX()+d, a1.getY(), a1.getZ());
            a1.setImplicitHcount(implha1);
            medit.showPossibleMolecule(b, true);
        } else if (pnta != null && (MolJoin.canBeSpiroTo(atom, pnta) || (atom instanceof SgroupAtom && MolJoin.canBeReplacedBy(atom, pnta)))) {
            Molecule m = getMol();
            m.moveTo(pnta.getLocation());
            medit.showPossibleMolecule(m, true);
        } else medit.clearShowMolecule();
        return true;
    }
    
    public boolean pointerDrag(int mods) {
        inBondMode = false;
        boolean ret = false;
        MolEditor med = getEditor();
        //check what we could do by dragging
        if (med.atomBranchPiece != null && med.atomBranchPiece.isAtom()) {
            MolAtom at = med.atomBranchPiece.getAtom(0);
            if(at.getAtno()==209 ||at.getAtno()==210 ||at.getAtno()==0){
                return false;
            }
        } else if (!(atom instanceof SgroupAtom) && med.moveOrRotateCurfrag(false, mods)) {
            return true;
        }
        PointedObject po = med.getPointedObject();
        MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO)po).getAtom() : null;
        // Sprouting, or a plain atom over a plain atom while a preview shows, turns the drag into
        // drawing the previewed molecule.
        if ((pnta != null) && (MolJoin.canBeSproutTo(atom, pnta) || (!(atom instanceof SgroupAtom) && (!(pnta instanceof SgroupAtom) && med.isShowMoleculeSet())))) {
            ret = med.beginPossibleMoleculeDrawing(mods);
        }else if(pnta!=null && atom instanceof SgroupAtom && !MolJoin.canJoinByBond(atom, pnta)){
            if (med.atomBranchPiece!=null) {
                med.atomBranchPiece.moveTo(med.getPointerPos());
                med.setPiece0(med.atomBranchPiece, null);
                med.atomBranchPiece = null;
            }
        } else if (med.atomBranchPiece != null) {
            med.clearShowMolecule();
            ret = med.doBondDrawing(mods);
        }
        return ret;
    }
    
    public boolean pointerCopyDrag(int mods) {
        boolean ret = true;
        return ret;
    }

    public int modkeyChange(int mods) {
        MolEditor med = getEditor();
        int oldmod = med.getModifiers();
        // Only a change of the shift bit against the editor's previous modifiers is handled; the
        // result is 1 when something was done.
        if (((mods&1) != 0 && (oldmod&1) == 0)) {
            //shift
            if (atom instanceof SgroupAtom) {
                PointedObject po = getEditor().getPointedObject();
                if (po != null) {
                    if (po instanceof AtomPO && (mods& 0x10) == 0) {
                        changeSketchModeInCaseOfSgroup(true, true);
                        med.command(1, mods);
                        return 1;
                    } else return 0;
                } else {
                    changeSketchModeInCaseOfSgroup(true, true);
                    return 1;
                }
            } else if ((mods& 0x10) == 0) {
                pointerMove(mods);
                return 1;
            }
        } else if (((mods&1) == 0 && (oldmod&1) != 0)) {
            // Releasing shift with bit 0x10 set rotates the current molecule to a 15-degree line;
            // otherwise the preview over an atom is refreshed.
            if ((mods& 0x10) != 0) {
                med.rotateCurrentMoleculeTo15DegreesLine();
                return 1;
            } else {
                PointedObject po = getEditor().getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    pointerMove(mods);
                    return 1;
                }
            }
        }
        return 0;
    }
    
    /**
     * Swaps in a MoleculeSM holding an expanded clone of the group's parent molecule; with setloc,
     * its computed center becomes its location and is moved onto the atom.
     */
    private void changeSketchModeInCaseOfSgroup(boolean setloc, boolean modchanged) {
        SuperatomSgroup sg = ((SgroupAtom)atom).getSgroup();
        Molecule m = (Molecule)sg.getParentMolecule().clone();
        m.expandSgroups();
        m.setProperty("sgroupstate", "expand");
        if (setloc) {
            DPoint3 center = new DPoint3();
            m.calcCenter(center);
            m.setLocation(center);
            m.moveTo(atom.getLocation());
        }
        SketchMode sm = new MoleculeSM(this, m);
        getEditor().setSketchMode(sm, false, modchanged);
    }
    
    /**
     * Only the atom is written, after version byte 0; bondSM and inBondMode start as null and
     * false after reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(atom);
    }
    
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int ver = in.readByte();
        // A stream with a higher version is rejected before any object is read.
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + ver + ")");
        }
        
        atom = (MolAtom)in.readObject();
    }
}
