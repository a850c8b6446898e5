package beldetia.marvin.sketch;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class ChainSM extends BondSM
{
      // regeneration variables
    // used to remember how much we rotated the chain inhand, so when we move slowly,
    // but rotate continuously, the curvature does not change in sign often
    private static double rotateDelta = 0;
      // the direction of curvature: {-1, +1}
    private static int direction = 1;

    private static final long serialVersionUID = 6282033706405196916L;
    private boolean curvedchainTool = false;

      // constructor
    public ChainSM(MolEditor e)
        {
            super(e,1);
        }

    public ChainSM(MolEditor e, boolean curvedchainTool)
        {
            super(e,1);
            this.curvedchainTool = curvedchainTool;
        }

      /** Copy constructor. */
    protected ChainSM(ChainSM sm)
        {
            super(sm);
            this.curvedchainTool = sm.curvedchainTool; 
        }

    ///////////////////////////////

    public Molecule getMol()
        {
	        // Builds a new four-atom chain on every call and moves it to origin.
	        Molecule m = createChainMol();
            m.moveTo(origin);
            return m;
        }

    public boolean getTool()
        {
      		return curvedchainTool;
        }

    public boolean containedObjectEquals(SketchMode o) {
            // Any ChainSM, subclasses included, can match; the rest of the comparison is left to
            // the superclass.
            return (o != null && (o instanceof ChainSM) && super.containedObjectEquals(o));
    }
    
    public Object clone()
        {
            return new ChainSM(this);
        }

    public int buttonDown(boolean dblClick, int modifiers)
        {
            MolEditor medit = getEditor();

            // With a persistent move mode, the press does no drawing.
            if (medit.isMoveModePersistent())
                return 0;

            Molecule mol = medit.getMol();
        
            PointedObject po = medit.getPointedObject();
            if (po instanceof SgroupPO && ((SgroupPO)po).isDataLabelPointed) {
                // On a data label, only a double click or modifiers value 18 goes on; anything
                // else ends here with 0.
                if (modifiers != 18 && !dblClick)
                    return 0;
                DataSgroup dsg = (DataSgroup)((SgroupPO)po).getSgroup();
                  // open hyperlink
                if (dsg.getFieldType() == 4) {
                    NetUtil.openURL(dsg.getData());
                    // Other field types fall through to normal drawing.
                    return 1;
                }
            }

            int ret = 0;
            boolean changed = false;

            medit.setMoveMode(0, false);

            // An empty current fragment means no drawing is in progress; otherwise this press
            // finishes the current one.
            if (medit.getCurfrag().isEmpty()) {

                synchronized (mol.getLock()) {
                        // if we are on a bond, let's do normal bond drawing
                    medit.edit(14);
                    // Read again after the edit call, so the bond and atom tests below see the
                    // current pointed object.
                    po = medit.getPointedObject();
                    MolBond pbond = po!=null && po instanceof BondPO ? 
                        ((BondPO)po).getBond() : null;
                    if (pbond != null) {
                            // do normal bond drawing
                        super.buttonDown(dblClick, modifiers);
                    } else {
                            // do chain drawing
                        DPoint3 p = medit.getPointerPos();
                        MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                            // check if the starting atom can be bound to
                        MolAtom a = po!=null && po instanceof AtomPO ?
                            ((AtomPO)po).getAtom() : null;
                        // Empty space always starts a chain; an existing atom only if
                        // MolJoin.canBeBound allows it.
                        if (a == null || MolJoin.canBeBound(a))
                            medit.beginChainDrawing(a1);
                    }
				}
            } else {
                    // we have already a chain drawn
                medit.endBondOrChainDrawing();
            }

            if (changed)
                medit.historize();
            return ret;
        }
    
    public int buttonUp(int modifiers, boolean doHist)
        {
            MolEditor medit = getEditor();
            MDocument cf = medit.getCurfrag();
            int ret = 0;

            if (!cf.isEmpty()) {
                double dx,dy;
                synchronized (medit.getMol().getLock()) {
                    MoleculeGraph mcf = cf.getMainMoleculeGraph();
                    // Assumes the current fragment holds at least one bond. dx and dy measure from
                    // that bond's first atom.
                    MolBond b = mcf.getBond(0);
                    MolAtom a1 = b.getAtom1();
                    DPoint3 pa1 = medit.getScreenFromMolPos(a1.getLocation());
                    DPoint3 p = medit.getPointerPos();
                    dx = p.x-pa1.x;
                    dy = p.y-pa1.y;
                }                
                // Drag threshold, e.g. stickdst 20 gives 30.8.
                double sr = medit.getStickdst()*1.54;
                
                // && binds tighter than ||: drawing ends when nothing is pointed, or after a drag
                // longer than sr. endBondOrChainDrawing runs only then, and if it returns false
                // the else branch runs.
                if((medit.getPointedObject() == null || medit.isDragged() && dx*dx + dy*dy > sr*sr) &&
                  medit.endBondOrChainDrawing())
                {
                    medit.dragged = false;
                    return 2;
                } else {
                    PointedObject po = medit.getPointedObject();
                    // A plain click on an atom, without dragging, branches from it.
                    if(po != null && po instanceof AtomPO && !medit.isDragged())
                        ret = medit.branch(((AtomPO)po).getAtom());
                }
            }

            // dragged is cleared on every exit path.
            medit.dragged = false;
            return ret;
             
        }        
    
    public boolean pointerDrag(int modifiers)
        {
            MolEditor e = getEditor();
            MDocument cf = e.getCurfrag();
            MoleculeGraph mcf = cf.getMainMoleculeGraph();

                // we drag the last bond in the chain
            if (mcf.getAtomCount() >= 2 &&
                mcf.getBondCount() == mcf.getAtomCount()-1) {
                return e.doChainDrawing(curvedchainTool);
            }
            else
                return false;        
        }                                                

  //-------------------------------------------------------------------------
  // methods created for chain drawing
        
      /** Returns the molecule of a 4-atom zigzag chain. */
    private Molecule createChainMol()
        {
            MolAtom a1 = new MolAtom(0);
            MolAtom a2 = new MolAtom(0);
            MolAtom a3 = new MolAtom(0);
            MolAtom a4 = new MolAtom(0);
            Molecule m = new Molecule();
            m.add(a1);
            m.add(a2);
            m.add(a3);
            m.add(a4);
            m.add(new MolBond(a1, a2, 1));
            m.add(new MolBond(a2, a3, 1));
            m.add(new MolBond(a3, a4, 1));
            // Positions come only from the layout, relative to the fourth atom's location, with no
            // rotation.
            regularizeChainInHand(m, 0);
            return m;
        }
        
      /** Lays out the chain of 4 atoms in zigzag form ending at the location
        of the fourth atom, rotated by phi around that atom. */
    void regularizeChainInHand(MoleculeGraph m, double phi)
        {
            // Uses only atoms 0 to 3 of m. Bond length is bsc*1.54 = 0.77.
            CTransform3D t = new CTransform3D();
            double bsc = 0.5;
            // dx about 0.667, dy 0.385. With atom 4 at the origin, the others sit at
            // (-2.0,-0.385), (-1.334,0) and (-0.667,-0.385).
            double dx = bsc*1.54*Math.sqrt(3)/2;
            double dy = bsc*1.54/2;
            
            MolAtom a1 = m.getAtom(0);
            MolAtom a2 = m.getAtom(1);
            MolAtom a3 = m.getAtom(2);
            MolAtom a4 = m.getAtom(3);
            
            DPoint3 o = a4.getLocation();
            
            // Rotation about the z axis through atom 4, so the chain turns in the xy plane.
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(o);
            
            a1.setXYZ(o.x-3*dx, o.y-dy, o.z);
            a2.setXYZ(o.x-2*dx, o.y,    o.z);
            a3.setXYZ(o.x-  dx, o.y-dy, o.z);
            a4.setXYZ(o.x,      o.y,    o.z);
            m.transform(t);
        }

      /** Must be called from a synchronized block.
        @param chainMol chain molecule, whose first atom is in a fixed position.
        @param pointer pointed sreen coordinate
        @param prevpointer previous pointed screen coodinate
        @param trot screen to molecule transformation. */
    static void regenerateChain(Molecule chainMol, DPoint3 pointer, DPoint3 prevpointer, 
            CTransform3D trot, CTransform3D tinvrot)
        {
            // single rubber zigzag to emulate Kekule structures
            
            MolAtom a0 = chainMol.getAtom(0); // start point (does not move, only if translated to another (x,y))
            DPoint3 startPoint = a0.getLocation();     // molecular coord
            
                // to screen coordinates
            trot.transform(startPoint);
            // pointer and prevpointer are transformed in place, so the caller's objects change.
            trot.transform(pointer);
            trot.transform(prevpointer);

              // In the zigzag mode, we will have to calculate the number of covered bonds based on lengths only.
            double dlon = 1.54*Math.sqrt(3)/2, dtra = 0.77;
            
                // required atom number (at least 2):
            int n = Math.max(2, (int)Math.round(startPoint.distance(pointer)/dlon)+1);
            
            if(n > chainMol.getAtomCount())
            {
                    // adding chain atoms
                for(int i=chainMol.getAtomCount(); i<n; i++)
                {
                    MolAtom aprev = chainMol.getAtom(i-1);
                    MolAtom ai = new MolAtom(0);
                    chainMol.add(ai);
                    chainMol.add(new MolBond(aprev, ai, 1));
                }
            }
            else
            {
                    // trimming off
                for(int i=chainMol.getAtomCount()-1; i>=n; i--)
                    chainMol.removeAtom(i);
            }
            
            double r = startPoint.distance(pointer);
            double ex = (pointer.x-startPoint.x)/r;
            double ey = (pointer.y-startPoint.y)/r;
            double ez = (pointer.z-startPoint.z)/r;
            
              // round (x,y) part of the unit direction vector to form step of 15 deg:
            double lxy = Math.sqrt(ex*ex+ey*ey);
            double df = Math.PI/12;         //  pi/12 = 15 degrees
            // Snaps to 15 degrees: 28.6 degrees gives 0.5/0.2618 = 1.91, rounded to 2, so 30
            // degrees. lxy keeps the xy length; ez is left unchanged.
            double phi = Math.round(Math.atan2(ey,ex)/df)*df;
            ex = lxy*Math.cos(phi);
            ey = lxy*Math.sin(phi);
            
                // Rotation around vector (startPoint, pointer) with phi belonging to previous chain pointer:
                //  phi > 0 <=> clockwise mouse rotation
                //  phi < 0 <=> counter clockw
                // Point of belonging is read from 'prevpointer' screen point
            phi = Math.atan2(pointer.y-startPoint.y, pointer.x-startPoint.x);
            // phi now holds the unsnapped pointer angle. alpha is the turn since the previous
            // pointer.
            double pszi = Math.atan2(prevpointer.y-startPoint.y, prevpointer.x-startPoint.x);
            double alpha = pszi-phi;

            // Builds up over calls, so direction flips only after a net turn above 7.5 degrees
            // either way, then starts again.
            rotateDelta += alpha;
              // but somehow, we need a limit on which the value of the delta
              // time to time resets
            if (rotateDelta > df/2) { direction = 1; rotateDelta=0; }
            else if (rotateDelta < -df/2) { direction = -1; rotateDelta=0; }
            
                // Calculating normal vector (nx,ny,nz) in the xy plane,
                // on the side given by the direction of curvature
              // this works only in 2D
            double nx = -direction*ey/lxy, ny = direction*ex/lxy, nz = 0;
            
                // new atom coordinates
            DPoint3 pi = new DPoint3();
            // Atom 0 stays fixed. Even atoms lie on the axis at i*dlon, odd ones 0.77 to the side.
            // With ex=1, atom 1 is at (1.334,0.77) and atom 2 at (2.668,0), so each bond is 1.54.
            for(int i=1; i<n; i++)
            {
                pi.x = startPoint.x + i*dlon*ex;
                pi.y = startPoint.y + i*dlon*ey;
                pi.z = startPoint.z + i*dlon*ez;
                if((i&1)==1) // odd index
                {
                    pi.x += dtra*nx;
                    pi.y += dtra*ny;
                    pi.z += dtra*nz;
                }
                
                // rotate back to mol. pos.
                tinvrot.transform(pi);
                
                // set pos
                MolAtom ai = chainMol.getAtom(i);
                ai.setLocation(pi);
            }
        }
        
        
      /** Must be called from a synchronized block.
        @param mol the molecule the drawn chain's first atom is connected to
        @param chainMol chain molecule, whose first atom is in a fixed position.
        @param pointer pointed sreen coordinate
        @param prevpointer previous pointed screen coodinate
        @param trot screen to molecule transformation. */
    static void regenerateChain(MoleculeGraph mol, Molecule chainMol,
                                DPoint3 pointer,
                                DPoint3 prevpointer, 
                                CTransform3D trot, CTransform3D tinvrot) {
        // Atom count before any change in this call; at most one atom is added or removed per
        // call.
        int cn = chainMol.getAtomCount();
        
        MolAtom a0 = chainMol.getAtom(0); // start point (does not move, only if translated to another (x,y))
        
        DPoint3 startPoint = a0.getLocation();     // molecular coord
            // to screen coordinates
        trot.transform(startPoint);
        trot.transform(pointer);
        trot.transform(prevpointer);

            // In the zigzag mode, we will have to calculate the number of covered bonds based on lengths only.
        double dlon = 1.54*Math.sqrt(3)/2;

            // required atom number (at least 2):
        int m = Math.max(2,(int)Math.round(startPoint.distance(pointer)/dlon)+1);
        
            // last atom in chain
        MolAtom an2 = chainMol.getAtom(cn-2);        // because the last is prantom point
        DPoint3 pn2 = an2.getLocation();
        trot.transform(pn2);
        // Distance from the pointer to the second-to-last atom; it decides growing or shrinking
        // below.
        double dpn2 = pn2.distance(pointer);
        // Only while the chain is a single bond: atom 1 is aimed, not just extended.
        if(     cn == 2 && m == cn) // only that guy can be spatially bound to the molecule
        { // find it in the molecule
            MolAtom a = findAtomInMol(mol, a0);
            if(a != null)
            {   // place the atom to a place that is derived from the molecule bond layout
                double beta = 0;
                int bn = a.getBondCount();
                // With two or more bonds, the direction comes from the largest bond angle around
                // the atom. With none, beta stays 0 (+x).
                if(bn > 1)
                {
                    double [] largest0 = GeomUtil.getLargestBondAngle2D(a);
                    beta = largest0[0]+largest0[1]/2;
                }
                else if(bn == 1)
                {
                    DPoint3 p1 = a.getBond(0).getOtherAtom(a).getLocation();
                    trot.transform(p1);
                    
                    double phi = Math.atan2(pointer.y-startPoint.y, pointer.x-startPoint.x);
                    // Both angles are shifted into [pi/2, 5pi/2) so they compare without
                    // wrap-around.
                    phi = (phi < Math.PI/2 ? phi+2*Math.PI : phi);
                    double alpha = Math.atan2(startPoint.y-p1.y, startPoint.x-p1.x);
                    alpha = (alpha < Math.PI/2 ? alpha+2*Math.PI : alpha);
                    
                    // The new bond turns 60 degrees away from the existing bond's direction,
                    // toward the pointer's side.
                    if(phi >= alpha)
                        beta = Math.PI/3 + alpha;
                    else
                        beta = -Math.PI/3 + alpha;
                }
                DPoint3 p = new DPoint3();
                p.x = startPoint.x + Math.cos(beta)*dlon;
                p.y = startPoint.y + Math.sin(beta)*dlon;
                
                tinvrot.transform(p);
                MolAtom achain = chainMol.getAtom(1);
                achain.setLocation(p);
                // Skips the grow and shrink step below.
                return;
            }
            
                //round to the nearest 30 deg multiplier
            double phi = Math.atan2(pointer.y-startPoint.y, pointer.x-startPoint.x);
            // Snaps to 30 degrees, e.g. 50 degrees gives 1.67, rounded to 2, so 60. No return
            // here, so the grow check still runs.
            double beta = Math.round(phi/(Math.PI/6))*(Math.PI/6);
            
            DPoint3 p = new DPoint3();
            
            p.x = startPoint.x + Math.cos(beta)*dlon;
            p.y = startPoint.y + Math.sin(beta)*dlon;
            
            tinvrot.transform(p);
       
            MolAtom achain = chainMol.getAtom(1);
            achain.setLocation(p);
        }
        
        // Grows beyond 1.5*dlon (about 2.0) and shrinks below 0.5*dlon (about 0.667). The gap
        // between stops a flicker of adding and removing.
        if( dpn2 > dlon*1.5 )   
        {  // now-next atoms
            MolAtom aprev = chainMol.getAtom(cn-1);
            MolAtom a = new MolAtom(0);
            // The new atom bonds to the current last atom, which stops following the pointer.
            chainMol.add(a);
            chainMol.add(new MolBond(aprev, a, 1));
            
            DPoint3 pprev = aprev.getLocation();
            trot.transform(pprev);
            
            double alpha = pn2.angle2D(pprev.x, pprev.y);
            
            int d = 1;
            // Orders the pair so pn2 is the lower point (smaller x on ties), giving
            // getBondSideToPoint one orientation. d keeps the side's sign relative to the original
            // order.
            if(pprev.y < pn2.y || Math.abs(pprev.y - pn2.y) == 0 && pprev.x < pn2.x)
            {
                DPoint3 tp = pn2;
                pn2 = pprev;
                pprev = tp;
                d = -1;
            }
            
            int side = d * DrawingUtil.getBondSideToPoint(pn2, pprev, pointer);
            
            double beta = 0;
            if(side < 0)
                beta = Math.PI/3 + alpha;
            else
                beta = -Math.PI/3 + alpha;
            
            DPoint3 p = new DPoint3();
            // After a swap pn2 holds the old last atom, so both branches build from atom cn-1.
            if(d == -1)
            {
                p.x = pn2.x + Math.cos(beta)*dlon;
                p.y = pn2.y + Math.sin(beta)*dlon;
            }
            else
            {
                p.x = pprev.x + Math.cos(beta)*dlon;
                p.y = pprev.y + Math.sin(beta)*dlon;
            }
            
            tinvrot.transform(p);
            a.setLocation(p);
        }
        else if(cn > 2 && dpn2 > 0 && dpn2 < dlon*0.5)
        {
            chainMol.removeAtom(cn-1);
        }
        
    }

    static boolean isChainInHand(MoleculeGraph m)
        {
            // Four atoms, the size createChainMol builds.
            return isChain(m) && m.getAtomCount() == 4;
        }

    static boolean isChain(MoleculeGraph m)
        {
            int n = m.getAtomCount();

            // Atoms 0 and n-1 must have one bond, all others two, with n-1 bonds in total.
            if(n < 2)
                return false;
            if (m.getBondCount() != n-1)
                return false;
            if(m.getAtom(0).getBondCount() != 1)
                return false;
            if(m.getAtom(n-1).getBondCount() != 1)
                return false;
            for(int i=1; i<n-1; i++)
                if(m.getAtom(i).getBondCount() != 2)
                    return false;
            if(m instanceof Molecule)
            {
                Molecule mol = (Molecule) m;
                // Structures with Sgroups or an input format are not treated as chains.
                if(mol.getSgroupCount() != 0)
                    return false;
                if(mol.getInputFormat() != null)
                    return false;
            }
            return true;
        }

      /** Finds the atom in &lt;b> mol &lt;/b> having the same location as
	  &lt;b> a &lt;/b>, using bond similarity if more than one is found. The
	  molecule searched is the union of all frag molecules*/
    public static MolAtom findAtomInMol(MoleculeGraph mol ,MolAtom a)
        {
            DPoint3 pa = a.getLocation(), paa = new DPoint3(0,0,0);
            List<MolAtom> v = new ArrayList<MolAtom>();
            
            MoleculeGraph umol = mol.getGraphUnion();
            // Searches the union of mol's graphs. Finding a itself returns at once, even if
            // same-location atoms were collected before.
            with_aa: for(int i=0; i<umol.getAtomCount(); i++)
                {
                    MolAtom aa = umol.getAtom(i);
                    if (aa == a)
                        return a;
                    
                    // paa is reused as a buffer for each atom's location.
                    aa.getLocation(paa);
                    if(!paa.equals(pa))
                        continue with_aa;
                    v.add(aa);
                }
                //exactly one atom found
            if(v.size() == 1)
                return v.get(0);
                //more atoms found, deciding
                
            for(int i=v.size()-1; i>=0; i--)
            {
                MolAtom aa = v.get(i);
                if(!aa.haveSimilarBonds(a))
                    v.remove(i);
            }
            if(v.size() == 1)
                return v.get(0);
            
            return null;
         }


    
}
