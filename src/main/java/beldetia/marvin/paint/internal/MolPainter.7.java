package beldetia.marvin.paint.internal;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class
MolPainter
  implements DispOptConsts, StereoConstants,Serializable
{
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0,0,0.0);

    private transient FontMetrics   normalFontMetrics = null;
    private transient DPoint3[]     screenCoords;

    private static void
    calcMolBounds(MoleculeGraph graph,
		  double onept,
		  double[] xyminm,
		  double h,
		  boolean templ,
		  boolean enlargeFor3dRot,
		  MolPainterCommon common,
		  AtomLabeller alabeller,
		  CTransform3D pretrf,
		  int[] lcenter,
		  double bw,
		  double[] bwght,
		  double maxascent, double[] sgds,
		  double maxdescent,
		  MolImageSize imSize,
		  boolean calcHighlight) {
	int dispopts = common.getDispopts();
	
	Toolkit tk = Toolkit.getDefaultToolkit();
	FontMetrics rfm  = tk.getFontMetrics(common.getBaseFont());
	FontMetrics ifm  = tk.getFontMetrics(common.getBaseItalicFont());
	FontMetrics sfm  = tk.getFontMetrics(common.getBaseSmallFont());
	FontMetrics bfm  = tk.getFontMetrics(common.getBaseBoldFont());
	FontMetrics lfm  = tk.getFontMetrics(common. getBaseBigBoldFont());

	double ascent   = rfm.getAscent() * onept;
	double descent  = rfm.getDescent() * onept;
	List<Object> rgdef = new ArrayList<Object>();

	if(graph instanceof Molecule) {
	    Molecule mol = (Molecule)graph;
	    
	    calcSgroupBounds(mol, calcHighlight, sgds, onept, bfm,sfm, xyminm,lfm, pretrf,common);

	    if(mol instanceof RgMoleculeGraphIface) {
	        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
	        int rgcount = rgmol.getRgroupCount();
	        int members = 0;

	        for(int k = 0; k < rgcount; k++) {
		    // When bit 0x4000000 is clear, no R-group members are collected and only the root
		    // graph is measured below.
		    if((dispopts & 0x4000000) == 0) {
			members = 0;
		    } else {
			members = rgmol.getRgroupMemberCount(k);
		    }
		    for(int l = 0; l < members; l++) {
			// rgdef is a flat list of pairs: a member graph followed by the Integer id of its
			// R-group.
			rgdef.add(rgmol.getRgroupMemberG(k, l));
			rgdef.add(new Integer(rgmol.getRgroupId(k)));
		    }
		}
	    }

	    if((mol instanceof RgMoleculeGraphIface) && ((dispopts & 0x4000000)== 0)) {
		graph = ((RgMoleculeGraphIface)mol).getRootG();
	    } else {
		graph = mol.getGraphUnion();
	    }
	}

	// A single atom gets no text height. Otherwise h is one line of the base font.
	h = (graph.isAtom() ? 0 : ascent + descent);
	DPoint3 center = graph.calcCenter();

	// extend the bounds with each atom
	for(int i = 0; i < graph.getAtomCount(); i++) {
	    MolAtom a = graph.getAtom(i);
	    
	    calcAtomBounds(a, i, graph.getDim(), 
			   graph.getDocument(), rgdef, center, 
			   onept, xyminm, h, templ, enlargeFor3dRot, common, alabeller, pretrf,
			   lcenter, bw, bwght,
			   tk, rfm, ifm, bfm, sfm, ascent, descent, maxascent, maxdescent, imSize);
	}
    }// calcMolBounds


    private static void
    calcSgroupBounds(Molecule mol, boolean prepareforhighlight, double[] sgds, double onept, FontMetrics bfm,  FontMetrics sfm, double[] xyminm, FontMetrics lfm, CTransform3D pretrf, MolPainterCommon common) {
	if(mol instanceof RgMolecule && !common.isRgDefinitionVisible()) {
	    mol = ((RgMolecule)mol).getRoot();
	}
	for(int i = 0; i < mol.getSgroupCount(); i++) {
	    Sgroup sg = mol.getSgroup(i);

	    if(sg.getType() == 0) {
		continue;
	    }
	    // Data sgroups (type 10) reserve script margins only when preparing for highlight. sgds[2]
	    // keeps the widest script seen plus 7 points. For example, onept 0.05 and a 30-pixel
	    // script give 1.85.
	    if(sg.getType() != 10 || prepareforhighlight) {
		sgds[1] = onept * (bfm.getHeight()+1);
		sgds[3] = -onept * (sfm.getDescent()+1);

		sgds[0] = -7 * onept;
		int ws = 0;
		String sup = getSuperScript(sg);
		String sub = DrawingUtil.removeCaret(sg.getSubscript());

		int wsup = sfm.stringWidth(sup), wsub = bfm.stringWidth(sub);

		ws = (wsup > wsub ? wsup : wsub);

		double d = onept * (7 + ws);

		if(d > sgds[2]) {
		    sgds[2] = d;
		}
	    }
	    if(sg.getType() == 10) {
		DataSgroup dsg = (DataSgroup)sg;
		
		
		Rectangle r = getDataLabelBounds(dsg, lfm);

		if(dsg.isDataDetached()) {
		    DPoint3 dap1 = calcDataLocation(dsg);

		    if(dap1 != null) {
			pretrf.transform(dap1);
			dap1.y += onept * r.y;
			dap1.x += onept * r.x;
			addToBounds(dap1, xyminm, onept * r.height, onept * r.width);
		    }
		} else if(dsg.isVisible()) {
		    for(int m = 0; m < dsg.getAtomCount(); m++) {
			DPoint3 dap1 = dsg.getAtom(m).getLocation();
			pretrf.transform(dap1);

			// Attached data labels are shifted an extra 0.154 in both x and y from each atom.
			dap1.y += onept * r.y + 0.154;
			dap1.x += onept * r.x + 0.154;

			addToBounds(dap1, xyminm, onept * r.height, onept * r.width);
		    }
		} else {
		    // hidden but needs to be inserted in bounds (e.g. hilite)
		    DPoint3 dap1 = getParentDataLocation(dsg);

		    if(dap1 != null) {
			pretrf.transform(dap1);
			addToBounds(dap1, xyminm, onept * r.height, onept * r.width);
		    }
		}
	    }
	}
    }//calcSgroupBounds
    
    /**
     * xyminm is {xmin, ymin, xmax, ymax}. q is moved in place to its far corner. For example, q =
     * (1, 2) with w = 3 and h = 0.5 tests the minimum at (1, 2) and the maximum at (4, 2.5).
     */
    private static void
    addToBounds(DPoint3 q, double[] xyminm, double h, double w) {
	if(q.x < xyminm[0]) {
	    xyminm[0] = q.x;
	}
	if(q.y < xyminm[1]) {
	    xyminm[1] = q.y;
	}
	q.x += w;
	if(q.x > xyminm[2]) {
	    xyminm[2] = q.x;
	}
	q.y += h;
	if(q.y > xyminm[3]) {
	    xyminm[3] = q.y;
	}
    }//addToBounds

    private static void 
    calcDocBounds(MDocument doc, double[] xyminm, 
		  CTransform3D pretrf, 
		  MoleculeGraph molg, 
		  MolPainterCommon common) {
	// handle non-chemical objects
	List<MObject> list;

	// A container graph supplies its own objects; otherwise the whole document's objects are
	// measured. Hidden objects never extend the bounds.
	if(molg != null && molg instanceof MObjectContainer) {
	    list = ((MObjectContainer)molg).getAllObjects();
	} else {
	    list = doc.getAllObjects();
	} 
	int n = list.size();
	
	for(int j = 0; j < n; j++) {
	    MObject mo = list.get(j);
	    if(isVisibleObject(common, mo, doc)) {
		mo.updateBoundingRect(xyminm, pretrf);
	    }
	}	 
    }//calcDocBounds
    
    public static boolean 
    isVisibleObject(MolPainterCommon common, MObject mo, MDocument doc) {
	// Without a document, every object counts as visible. Extra objects of an R-group molecule
	// whose definitions are hidden count only if the root holds them.
	if(doc == null) {
	    return true;
	}
	MoleculeGraph moleculeGraph = doc.getMainMoleculeGraph();

	if(doc.isExtraObject(mo) && 
	   (moleculeGraph instanceof RgMolecule) && 
	   !common.isRgDefinitionVisible()) {
	    
	    Molecule root = ((RgMolecule)moleculeGraph).getRoot();
	    return root.getAllObjects().contains(mo);
	} 
	return true;
    }//isVisibleObject


    private static boolean 
    isAttachVisible(MolAtom a, MolPainterCommon common) {
	// Attachment points are hidden when an atom inside an sgroup bonds to an atom whose smallest
	// sgroup differs. Atoms outside any sgroup always show them if the global option is on.
	if(!common.areAttachmentPointsVisible()) {
	    return false;
	}
	MoleculeGraph g = a.getParent();

	if(g != null && g instanceof Molecule) {
	    Molecule m = (Molecule) g;
	    
	    Sgroup sg = m.findSmallestSgroupContaining(a); 
	    
	    if(sg != null) {
		for(int i = 0; i < a.getBondCount(); i++) {
		    MolAtom aa = a.getLigand(i);
		    if(m.findSmallestSgroupContaining(aa) != sg) {
			return false;
		    }
		}
	    }
	}   
	return true;
    }//isAttachVisible


    /**
       Draws a bond between two atoms.  If the atoms have labels,
       enough space is left in front of the labels not to draw
       through them.
    */
    public void
    bondLine(Graphics2D g, LinePainter lpainter, MoleculeGraph mol, MolBond b, int halves, AtomLabeller alabeller, MDocument doc, int index, Object[] objs) {
	// tmpPoints is a shared scratch buffer, so locking common keeps concurrent painters from
	// overwriting each other's points. Slots 0 and 1 hold the segment passed on, slot 2 the bond
	// centre, and slots 3 and 4 the label-shortened ends, so at least five slots are needed.
	synchronized(common) {
	    DPoint3[] tmpPoints = common.tmpPoints;
	    DPoint3 p1 = tmpPoints[0];
	    DPoint3 p2 = tmpPoints[1];
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();

	    int i1 = mol.indexOf(a1);
	    int i2 = mol.indexOf(a2);

	    int style = common.getRenderingStyle();

	    DPoint3 p10, p20;
	    int lab1 = 0, lab2 = 0;

	    // Screen coordinates and label trimming are used only when both atoms belong to mol and
	    // the style is at most 262144.
	    if(i1 >= 0 && i2 >= 0 && style <= 262144) {
		p10 = screenCoords[i1]; 
		p20 = screenCoords[i2];

		lab1 = getLabelVisibility(a1, alabeller, p10, mol) & 1;
		lab2 = getLabelVisibility(a2, alabeller, p20, mol) & 1;

		FontMetrics fm = normalFontMetrics;

		if((lab1 > 0 || lab2 > 0) && fm != null) {
		    double dx = p20.x - p10.x;
		    double dy = p20.y - p10.y;
		    double dz = p20.z - p10.z;

		    double r = Math.sqrt(dx * dx + dy * dy);

		    // how much of the distance is occupied by a label?
		    int ascent = fm.getAscent();

		    // This is the share of the bond hidden behind each label. For example, ascent 10 and r
		    // 20 give q = 10 / 28.28 ≈ 0.35. Capping q at 0.5 keeps the two shortened ends from
		    // crossing the midpoint. Zero length gives an infinite q, which the cap turns into 0.5
		    // while dx and dy stay 0.
		    double q = ascent / (r * Math.sqrt(2));

		    if(q > 0.5) {
			q = 0.5;
		    }
		    
		    dx *= q;
		    dy *= q;
		    dz *= q;

		    if(lab1 > 0) {
			DPoint3 p = tmpPoints[3];

			p.x = p10.x + dx;
			p.y = p10.y + dy;
			p.z = p10.z + dz;

			p10 = p;
		    }

		    if(lab2 > 0) {
			DPoint3 p = tmpPoints[4];

			p.x = p20.x - dx;
			p.y = p20.y - dy;
			p.z = p20.z - dz;

			p20 = p;
		    }
		}
	    } else {
		p10 = a1.getLocation();
		p20 = a2.getLocation();

		if(style == 393216) {
		    double dx = p20.x - p10.x;
		    double dy = p20.y - p10.y;
		    double dz = p20.z - p10.z;
		    double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

		    // Coincident atoms have no direction, so the ball-radius trimming is skipped for them.
		    if(r > 0) {
			dx /= r;
			dy /= r;
			dz /= r;

			// shorten the bond by the ball radii at both ends
			double f = common.getBallRadius();
			double rr = f * MolAtom.covalentRadiusOf(a1.getAtno(), 1);

			p10.x += dx * rr;
			p10.y += dy * rr;
			p10.z += dz * rr;

			rr = f * MolAtom.covalentRadiusOf(a2.getAtno(), 1);

			p20.x -= dx * rr;
			p20.y -= dy * rr;
			p20.z -= dz * rr;
		    }
		}

		calcGP(p10); 
		calcGP(p20);
	    }

	    int[] types = new int[2];
	    int n = 5, flags = b.getFlags();

	    if((flags & 0x200) != 0) {
		DPoint3 p = tmpPoints[2];

		p.x = (p10.x + p20.x) / 2.0;
		p.y = (p10.y + p20.y) / 2.0;
		p.z = (p10.z + p20.z) / 2.0;

		// mark the bond center with a small square
		int r = (int) (imageSize.scale * common.getBondSpacing() + 0.5);

		g.drawRect((int)(p.x - r), 
			   (int)(p.y - r), 2 * r, 2 * r);
	    }

	    if(a1.isLinkNode() && isOuterBondOfLinkNode(a1, a2)) {
		drawLinkNodeBracket(g, a1, p10, p20);
	    }
	    if(a2.isLinkNode() && isOuterBondOfLinkNode(a2, a1)) {
		drawLinkNodeBracket(g, a2, p20, p10);
	    }

	    // Type 5 is split into n = 5 pieces that alternate by i & 1 as 1, 2, 1, 2, 1, so both ends
	    // are type 1. Every other value draws the bond once, with its full flags.
	    switch(flags & 0x0f) {
	    case 5: // drawn as alternating single and double segments
		types[0] = 1; 
		types[1] = 2;

		break;
	    default:
		break;
	    }

	    if(types[0] != 0) {
		double dx = (p20.x - p10.x) / n;
		double dy = (p20.y - p10.y) / n;
		double dz = (p20.z - p10.z) / n;
		int i;
		for(i = 0; i < n; i++) {
		    p1.x = p10.x + dx * i;
		    p1.y = p10.y + dy * i;
		    p1.z = p10.z + dz * i;
		    p2.x = p1.x + dx;
		    p2.y = p1.y + dy;
		    p2.z = p1.z + dz;
		    bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2, types[i & 1], halves, true, doc, objs, index, a1, a2, i1, i2);
		}
	    } else { 
		p1.x = p10.x;
		p1.y = p10.y;
		p1.z = p10.z;
		p2.x = p20.x;
		p2.y = p20.y;
		p2.z = p20.z;
		bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2, flags, halves, false, doc, objs, index, a1, a2, i1, i2);
	    }
	}
    }//bondLine
    
    /**
       Clips out the areas of the later bonds of the same molecule that
       cross this bond. Returns the previous clip, or null if the clip
       was not changed.
     */
    private Shape
    coverCrossingBonds(Graphics2D g, MoleculeGraph umol, Object[] objs, MolBond b, int i, MolAtom a1, MolAtom a2, int index1, int index2) {
	// Only bonds after i in objs with the same parent are clipped out. The width is not reset per
	// bond, so an unrecognised type keeps the previous width, which starts at 4 * thickness.
	Area clip = null;
	Shape savedClip = null;
	int thickness = getLineThicknessAsInt();
	int w = 4 * thickness;
	
	for(int j = i + 1; j < objs.length; j++) {
	    if(!(objs[j] instanceof MolBond)) {
		continue;
	    }

	    MolBond bb = (MolBond)objs[j];

	    if(bb.getParent() != b.getParent()) {
		continue; // two different molecules are involved
	    }
	    
	    DPoint3 p = crossing(umol, bb, a1, a2, index1, index2, screenCoords);
	    
		if(p != null) {
		    if(bb.getType() == 3) {
		    	w = 7 * thickness;
		    } else if(bb.getType() == 2) {
		    	w = 4 * thickness;
		    } else if(bb.getType() == 1) {
		    	w = 2 * thickness;
		    }
		    DPoint3[] polylinePoints = DrawingUtil.getBondBounds(w, 
		    		screenCoords[umol.indexOf(bb.getAtom1())], 
		    		screenCoords[umol.indexOf(bb.getAtom2())]);
	   		// This builds the bond outline from six points: a curve through 1 to 2, a straight
	   		// side to 3, and a curve through 4 to 5.
	   		GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, polylinePoints.length);
	   		polyline.moveTo(Math.round(polylinePoints[0].x), Math.round(polylinePoints[0].y));
	   		polyline.quadTo(Math.round(polylinePoints[1].x), Math.round(polylinePoints[1].y), Math.round(polylinePoints[2].x), Math.round(polylinePoints[2].y));
	   		polyline.lineTo(Math.round(polylinePoints[3].x), Math.round(polylinePoints[3].y));  
	   		polyline.quadTo(Math.round(polylinePoints[4].x), Math.round(polylinePoints[4].y), Math.round(polylinePoints[5].x), Math.round(polylinePoints[5].y));
	   		polyline.closePath();
		    Area area = new Area(polyline);
		    // The first crossing saves the original clip so the caller can restore it. With no
		    // crossing, the clip is left alone and null is returned.
		    if(clip == null) {
		    	savedClip = g.getClip();
		   		clip = new Area(g.getClip());
		    }
		    clip.subtract(area);
		}
	}//for j..

	if(clip != null) {
	    g.setClip(clip);
	}
	return savedClip;
    }//coverCrossingBonds
    
    /**
     * This applies the same crossing and width rules as coverCrossingBonds but leaves the clip
     * unchanged. It returns an empty array when nothing crosses.
     */
    private DPoint3[][]
    getCoveringPolygons(MoleculeGraph umol, Object[] objs, MolBond b, int i, MolAtom a1, MolAtom a2, int index1, int index2) {
		ArrayList<DPoint3[]> polygonPoints = new ArrayList<DPoint3[]>();
		int thickness = getLineThicknessAsInt();
		int w = 4 * thickness;
		for(int j = i + 1; j < objs.length; j++) {
		    if(!(objs[j] instanceof MolBond)) {
			continue;
		    }
	
		    MolBond bb = (MolBond)objs[j];
	
		    if(bb.getParent() != b.getParent()) {
			continue; // two different molecules are involved
		    }
		    
		    DPoint3 p = crossing(umol, bb, a1, a2, index1, index2, screenCoords);
		    
			if(p != null) {
			    if(bb.getType() == 3) {
			    	w = 7 * thickness;
			    } else if(bb.getType() == 2) {
			    	w = 4 * thickness;
			    } else if(bb.getType() == 1) {
			    	w = 2 * thickness;
			    }
			    polygonPoints.add(DrawingUtil.getBondBounds(w, 
			    		screenCoords[umol.indexOf(bb.getAtom1())], 
			    		screenCoords[umol.indexOf(bb.getAtom2())]));
			}
		}//for j..
		DPoint3[][] ppoints = new DPoint3[polygonPoints.size()][];
		polygonPoints.toArray(ppoints);
		return ppoints;
     }//getCoveringPolygons

	

    private static String getSuperScript(Sgroup sg) {
        String superScript = sg.getSuperscript();

        // The total charge is appended only when the charge location is 2 and the charge is
        // nonzero.
        if (sg.getChargeLocation() == 2 && sg.getTotalCharge() != 0) {
            superScript = superScript + LonePairPainter.getChargeString(sg.getTotalCharge());
        }

        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg;

            // Repeating units with connectivity 2 that are not flipped, or with exactly one
            // crossing bond, show no superscript.
            if ( (sg.getConnectivity() == 2 && !rsg.isFlipped()) || (sg.findCrossingBonds().length == 1)) {
                return new String("");
            }
        }

        return superScript;
    } //getSuperScript

    private DPoint3[] calcScriptPositions(Sgroup sg, Graphics2D g, DPoint3[] q) {
	DPoint3[] sc = null;

	// A null sgroup yields null positions.
	if(sg != null) {
	   
           Rectangle subScriptBounds = getTextBounds(g, DrawingUtil.removeCaret(sg.getSubscript())), 
	       superScriptBounds = getTextBounds(g, getSuperScript(sg));

	    sc = DrawingUtil.calcScriptPosition(subScriptBounds, superScriptBounds, q);
	}
	return sc;
    } //calcScriptPositions
    
    /**
       Checks whether the bond between link node atom a1 and atom a2
       is one of the outer bonds of the link node.
       @param a1 link node atom
       @param a2 bond atom
    */
    private static final boolean
    isOuterBondOfLinkNode(MolAtom a1, MolAtom a2) {
	int outer1 = a1.getLinkNodeOuterAtom(0);
	int outer2 = a1.getLinkNodeOuterAtom(1);

	// -1 marks an absent outer atom, so it never matches a2.
	return ((outer1 != -1 && a1.getLigand(outer1) == a2) ||
		(outer2 != -1 && a1.getLigand(outer2) == a2));
    }//isOuterBondOfLinkNode

    private void
    drawLinkNodeBracket(Graphics2D g, MolAtom a, DPoint3 p1, DPoint3 p2) {
	int max = a.getMaxRepetitions();

	// The bracket is drawn only for more than one repetition and distinct end points. It sits one
	// third of the way from p1 to p2, across the bond. Its half-width c is a quarter of scale *
	// 1.54; for example, scale 40 gives c = 15.4. The two end hooks are offset by c / 3.
	if(max > 1) {
	    double r = p1.distance(p2);

	    if(r > 0) {
		double c = (imageSize.scale * 1.54) / 4;
		double ex = (p1.x - p2.x) / r;
		double ey = (p1.y - p2.y) / r;
		double  x0 = (2*p1.x+p2.x)/3, y0 = (2*p1.y+p2.y)/3;
		double fx = -ey, fy = ex;

		double dx = fx*c, dy = fy*c;
		double x1 = x0-dx, y1 = y0-dy;
		double x2 = x0+dx,y2 = y0+dy;

		int[] x = new int[4];
		int[] y = new int[4];

		x[0] = (int)Math.round(x1+(ex-fx)*c/3);
		y[0] = (int)Math.round(y1+(ey-fy)*c/3);
		x[1] = (int)Math.round(x1);
		y[1] = (int)Math.round(y1);
		x[2] = (int)Math.round(x2);
		y[2] = (int)Math.round(y2);
		x[3] = (int)Math.round(x2-(ey-fy)*c/3);
		y[3] = (int)Math.round(y2+(ex-fx)*c/3);

		for(int i = 0; i < 3; i++) {
		    g.drawLine(x[i],y[i],x[i+1],y[i+1]);
		}
	    }
	}
    }//drawLinkNodeBracket
    
}
