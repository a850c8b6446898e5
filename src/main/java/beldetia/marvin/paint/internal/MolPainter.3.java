package beldetia.marvin.paint.internal;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

	private MolPainterCommon common;

	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0d);

    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font smallFont;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;

    private transient DPoint3[] screenCoords;           // calculated screen coords preserved for multiple hilit calls

    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();

	private CTransform3D transformMatrix = new CTransform3D();

	boolean wasDragged = false;
    double zPhi;

	/** Rotation direction of the previous call. */
	int prevAxis;

    private final GraphicsPresentationChooser grPres;
	
    /**
     * The per-atom x,y pixel offsets, indexed like the molecule's atoms.
     */
    private double[][] atomCoordsOffVect;

    private void paintSelectedPage(Graphics2D g,MDocument doc){
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        PageSettings ps = doc.getPageSettings();

        g.setColor(getMultipageSelectionColor());
        ///top line
        
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();
            
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        // Both ends take the page plane's z before projection.
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        // Each edge is drawn twice, the copy shifted one pixel, giving a two-pixel border.
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y)+1, (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)+1);
            
            
        ///right line
        p1.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x)-1, (int)Math.ceil(p1.y), (int)Math.ceil(p2.x)-1, (int)Math.ceil(p2.y));
            
        ///bottom line
        
        p1.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y)-1, (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)-1);
        
        ///left line
        
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row)*ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x)+1, (int)Math.ceil(p1.y), (int)Math.ceil(p2.x)+1, (int)Math.ceil(p2.y));
    }


    public void paintMultipageHeader(Graphics2D g, MDocument doc) {

        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        // The color is set even when the method returns early.
        g.setColor(getMultipageColor());
        
        if (doc == null) {
            return;
        }
        PageSettings ps = doc.getPageSettings();

        if (!ps.isMultiPageEnabled()) {
            return;
        }
        
        Font originalFont = g.getFont();
        
        if (normalFont == null) {
            initFonts(g);
            // If fonts still cannot be created, nothing is drawn.
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
        int allPages = ps.getRowCount() * ps.getColumnCount();
        for (int j = 0; j < ps.getColumnCount(); j++) {
            for (int i = 0; i < ps.getRowCount(); i++) {
                p1.x = ps.getUpperLeftPoint().x + j * ps.getWidth();
                p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
                p1.z = ps.getUpperLeftPoint().z;

                p2.x = ps.getUpperLeftPoint().x + (j+1) * ps.getWidth();
                p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
                p2.z = ps.getUpperLeftPoint().z;

                calcGP(p1);
                calcGP(p2);

                ///Paint molecule name

                String title = "";
                MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    title = "        " + ((Molecule)m).getName();
                }
                g.drawString(title, (int)Math.ceil(p1.x), (int)Math.ceil(p1.y+2*normalFontMetrics.getHeight()));

                ///Paint pageNumber

                String pageNumbering = "Page " + Integer.toString(i * ps.getColumnCount() + j + 1) + " of " + Integer.toString(allPages) + "        ";
                // The text is right-aligned to the page's top-right corner. The trailing spaces
                // keep it off the edge.
                g.drawString(pageNumbering, (int)Math.ceil(p2.x - normalFontMetrics.stringWidth(pageNumbering)), (int)Math.ceil(p2.y+2*normalFontMetrics.getHeight()));
            }

        }
        g.setFont(originalFont);
        
    }

    ////Molecular Stuff

    /**
      *Returns the atom arrays at the sink ends of the electron flow arrows (incipient bonds),
      *or null if no incipient bond is found.
      */
    private static List<MolAtom[]> findIncipientBonds(MDocument doc){
        List<MolAtom[]> result = null;
        for(int i=0;i<doc.getObjectCount();i++){
            MObject object = doc.getObject(i);
            if(object instanceof MEFlow){
                Object sink = ((MEFlow)object).getMolObject(1); // sink end of the flow
                if(sink != null && sink instanceof MolAtom[]){
                    MolAtom[] atoms = (MolAtom[])sink;
                    if(result == null){
                        result = new ArrayList<MolAtom[]>();
                    }
                    result.add(atoms);
                }
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when incipient is null or nothing matches. Note that the
     * caller's list is modified.
     */
    private static List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> incipient,MoleculeGraph m){
        List<MolAtom[]> result = null;
        if(incipient != null){
            for(int i=0;i<incipient.size();i++){
                MolAtom[] atoms = incipient.get(i);
                // Only the first sink atom decides which molecule owns the incipient bond.
                if(m.contains(atoms[0])){
                    if(result == null){
                        result = new ArrayList<MolAtom[]>();
                    }
                    result.add(atoms);
                    // A matched entry is removed so that later molecules cannot claim the same
                    // flow. The index steps back so the element shifted into slot i is not
                    // skipped.
                    incipient.remove(i);
                    i--;
                }
            }
        }
        return result;
    }
    
    private static String[] decodeRegno(MoleculeGraph mg){
        Molecule m = (mg instanceof Molecule) ? (Molecule)mg : null;
        String s = m != null ? m.getProperty("$REGNO") : null;
        boolean reac = false;
        if(s != null && s.length() > 2){
            char firstChar = s.charAt(0);
            char secondChar = s.charAt(1);
            if(!('M' == firstChar || 'R' == firstChar) || !('I' == secondChar || 'E' == secondChar)){
                return new String[]{
                    "Invalid regno:",
                    s
                };
            }
            reac = 'R' == firstChar;
            if(m.isEmpty() || m.isReaction() != reac){
                return new String[]{
                    ('I' == secondChar ? "Internal" : "External") + (reac ? " reaction" : " molecule"),
                    "regno = " + s.substring(2)
                };
            }
        }
        return null;
    }

    /**
     * For optimization, moves atom coordinates to screen coordinates then stores them in member variable screenCoords.
     * The method returns true if the atom Z-coordinates have different values else returns false.
     */
    public boolean recalcScreenCoords(MoleculeGraph mol) {
        // The union graph is used so that the indices match atoms of every fragment.
        mol = mol.getGraphUnion();
        int na = mol.getAtomCount();

        // The array is rebuilt only when the atom count changes, and the cached covering labels
        // are dropped at the same time. Same-sized arrays are reused, and every point is refilled
        // below.
        if ((screenCoords == null) || (screenCoords.length != na)) {
            screenCoords = new DPoint3[na];
            coveringLabels.clear();

            for (int i = 0; i < na; i++) {
                calcGP(screenCoords[i] = new DPoint3());
            }
        }

        double maxz = -Double.MAX_VALUE;
        double minz = Double.MAX_VALUE;

        for (int i = 0; i < na; i++) {
            DPoint3 p = screenCoords[i];

            mol.getAtom(i).getLocation(p); // X,Y,Z - original coords

            if (maxz < p.z) {
                maxz = p.z;
            }

            if (minz > p.z) {
                minz = p.z;
            }

            calcGP(p);
        }

        // The z spread is measured on the model coordinates, before calcGP rewrites each point.
        // For a graph with no atoms maxz - minz is negative infinity, so the result is false.
        return (maxz - minz) > 0.1; // Z-scale different
    }


    ////////////////////////////////////////////////////////////
    // High level drawing primitives used for highlighting
    ////////////////////////////////////////////////////////////
    

    /**
     *Draws a ringlike highlight between two points.
     */
    public void ringAround(DPoint3 p1, DPoint3 p2, double r, Graphics2D g) {

        common.setAntialiasing(g, true);

		// calcGP rewrites the point in place, so copies keep the atoms' locations unchanged.
		DPoint3 q1 = (DPoint3)p1.clone();
		DPoint3 q2 = (DPoint3)p2.clone();
		calcGP(q1);
		calcGP(q2);

		// The radius is scaled from model units to pixels. For r = 0.77 and scale = 20, r becomes
		// 10 and w = 20. With the initial scale of 0, every highlight radius is 0.
		r *= imageSize.scale / 1.54;
 		final int w = (int)(2 * r + 0.5);

        final double dx = q2.x - q1.x; 
		final double dy = q2.y - q1.y;

		final double epsilon = 1.5400000000000001e-12; // very short bond tolerance
		int f = 0;

		// For points that coincide on screen, f stays 0 so the arcs still get a defined
		// orientation.
		if (dx*dx+dy*dy > epsilon*epsilon) 
		{
			// Math.atan2 gives (-180°, 180°], so f is 0..359 after the +180.5 rounding and % 360.
			// Y is negated because screen y grows downward. For dx = 10, dy = 0, f = 180, so the
			// arc at q1 spans 90°..270° and the arc at q2 spans 270°..450°: each half-ring opens
			// away from the other point.
			f = (int)(180.5+180.0*Math.atan2(-dy, dx)/Math.PI) % 360;
		}
		g.drawArc((int)(q1.x - r),(int)(q1.y - r), w, w, f-90, 180);
		g.drawArc((int)(q2.x - r),(int)(q2.y - r), w, w, f+90, 180);

        common.setAntialiasing(g, false);
    } // end ringAround


    public void hilitAtom(Molecule mol, MolAtom a, double r, Graphics2D g){
        java.lang.String chargeString = null;
        // The charge is added to the highlight only when it is nonzero and not already shown.
        if ((!LonePairPainter.isChargeVisible(a)) && (a.getCharge() != 0)) {
            chargeString = LonePairPainter.getChargeString(a.getCharge());
        }
        int atom_index = mol.indexOf(a);

        // The offset is looked up by atom index. When the table is missing, too short, or the atom
        // is not in mol, a zero offset is used.
        if ((atomCoordsOffVect != null) && (atom_index > -1) && (atomCoordsOffVect.length > atom_index)) {
            hilitPoint(a.getLocation(), atomCoordsOffVect[atom_index], r, g, chargeString);
        } else {
            hilitPoint(a.getLocation(), new double[2], r, g, chargeString);
        }
    }

    private void hilitPoint(DPoint3 p, double[] offsetVect, double r, Graphics2D g, String chargeString) {

        common.setAntialiasing(g, true);

        hilitPoint0(new DPoint3(p), offsetVect, r, g, chargeString);

        common.setAntialiasing(g, false);
    } // end hilitPoint

    public void hilitPoint(DPoint3 p, double r, Graphics2D g, String chargeString) {

        common.setAntialiasing(g, true);

        hilitPoint0(new DPoint3(p), new double[2], r, g, chargeString);

        common.setAntialiasing(g, false);
    } // end hilitPoint


    /**
     *Draws an oval around a point.
     */
    private void hilitPoint0(DPoint3 p, double[] offsetVect, double r, Graphics2D g, String chargeString) {

        g.setColor(getColors().getAtomHighlightColor());
        
        calcGP(p);

        // The offset is added after projection, so it is in pixels.
        p.x += offsetVect[0];
        p.y += offsetVect[1];
        r *= imageSize.scale / 1.54;
 		final int w = (int)(2 * r + 0.5);

        g.drawOval((int)(p.x - r),(int)(p.y - r), w, w);

        if (chargeString != null) { ///draw string
            // The charge text sits just outside the oval's upper right.
            int x = (int)(p.x + r + 0.5);
            int y = (int)(p.y - r - 0.5);
            drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, x, y - normalFontMetrics.getAscent(), 0, null, chargeString, true);
        }
        
    } // end hilitPoint0


    /** Highlights the atom's multicenter Sgroup. */
    private void hilitMulticenter(MolAtom a, MoleculeGraph molg, Graphics2D g) {
        if (a.getAtno() == 137 &&
                molg instanceof Molecule) {
            Molecule molecule = (Molecule)molg;
            Sgroup sg = molecule.findContainingMulticenterSgroup(a);
            if (sg != null) {
                hilitSgroup(molecule, sg, g);
            }
        }
    }

    /**
     * Order: the multicenter Sgroups first, then the ring, then the bond repainted on top of the
     * ring.
     */
    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics2D g){

        // 137: multicenter atom
        if(b.getAtom1().getAtno() == 137){
            hilitMulticenter(b.getAtom1(), mol, g);
        }
        if(b.getAtom2().getAtno() == 137){
            hilitMulticenter(b.getAtom2(), mol, g);
        }

        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);

        // hilitAtomPair switches antialiasing off on return, so it is switched on again for the
        // bond repaint.
        common.setAntialiasing(g, true);
        Object[] objs = new Object[]{b};
        // setBondOptions and the painters work on the shared common state, so this setup and paint
        // run under its lock.
        synchronized(common){
            if(normalFont == null){
                initFonts(g); // for bond paint
            }
            setBondOptions(mol);

            AtomLabeller alabeller = new AtomLabeller(common);
            alabeller.setMol(mol);

            //Create LinePainter
            LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());

            paintBond(g, lpainter, objs, 0, mol.getGraphUnion(), alabeller, mol.getDocument());
            
        }
        common.setAntialiasing(g, false);
    } // end hilitBond

    public void hilitAtomPair(MolAtom a1, MolAtom a2, double r, Graphics2D g) {

        common.setAntialiasing(g, true);
        g.setColor(getColors().getAtomHighlightColor());

        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
		ringAround(p1, p2, r, g);
        common.setAntialiasing(g, false);
    } // end hilitAtomPair


    /* Choose object's color and paint (if it has renderer). */
    public void hilitObject(MDocument doc, MObject o, Graphics2D g)
    {
        ColorCollection colors = getColors();
        common.setAntialiasing(g, true);

		Color c = o.getColor();
        if(c == null){
            c = colors.getForeground();
        }
        int flags = common.getDispQuality() > 0 ? 1 : 0; // antialiasing
        if(doc.getFocus() == o){
            flags |= 2; // focused
        }

        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if(molg instanceof RgMolecule){
            // For R-group molecules, the root holds the reaction arrow.
            molg = ((RgMolecule)molg).getRoot();
        }

        GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
        // For the reaction arrow's own points, the midpoint is not highlighted and the other
        // points always use the atom highlight color.
        if(isReactionArrowPoint(molg,o)){
            if(!(o instanceof MMidPoint)){
                gp.paint(o, g, transformMatrix, flags, c,colors.getSelectionColor(), colors.getAtomHighlightColor());
            }
        } else {
            gp.paint(o, g, transformMatrix, flags, c, colors.getSelectionColor(), o instanceof MTextBox ? colors.getTextBoxColor() : colors.getAtomHighlightColor());
        }

		common.setAntialiasing(g, false);
    }

    private static boolean isReactionArrowPoint(MoleculeGraph molg,MObject o){
        boolean isEndPoint = false;
        // True only for an MPoint that belongs to the reaction's arrow.
        if(o instanceof MPoint && (molg instanceof RxnMolecule)){
            MPolyline arrow = ((RxnMolecule)molg).getItsArrow();
            isEndPoint = arrow != null && o.isChildOf(arrow);
        }
        return isEndPoint;
    }

    /*
      Paints Sgroup Related Object.
    */
    private void highlightRelatedObject(Sgroup sg, Graphics2D g, MoleculeGraph mol, MoleculeGraph m){
        paintSgroupBrackets(g,sg,m,false);
        if(sg.getBracketCount() != 0 && !(sg.getType() == 1 && sg.getXState() == 1)){
        
            ArrayList<MBracket> objects = sg.getBrackets();
            Color c = null;
            for(int i = 0; i < objects.size(); i++)
            {
                MObject object = objects.get(i);

                c = object.getColor();

                // hilitObject paints with the object's own color, so each bracket is recolored
                // only for this call and then given back its original color.
                object.setColor(getColors().getAtomHighlightColor());
                hilitObject(mol.getDocument(), object, g);

                object.setColor(c);
            }
            return;
        }
    }


    /*
      This method paints the link of the Sgroup.
      It calls hilitPoint for each atom of the Sgroup.
    */
    public void hilitSgroup(MoleculeGraph mol, Sgroup sg, Graphics2D g)
    {
        common.setAntialiasing(g, true);
        SelectionMolecule m = new SelectionMolecule();
        g.setColor(getColors().getAtomHighlightColor());
        highlightRelatedObject(sg, g, mol, m);
        // Highlight ovals are half the atom size.
        double sr = 0.5d*getAtomSize();

        for (int i = 0; i < sg.getAtomCount(); i ++)
        {
            hilitPoint(sg.getAtom(i).getLocation(),
                       sr, g, null);
        }
        
        // Special cases

        // Central atom of Multicenter Sgroup
        if (sg instanceof MulticenterSgroup) {
            MulticenterSgroup msg = (MulticenterSgroup)sg;
            // The central atom is highlighted separately and may be null.
            if (msg.getCentralAtom() != null) {
                hilitPoint(msg.getCentralAtom().getLocation(),
                           sr, g, null);
            }
        }

        // Related attached Sgroup for Data
        if(sg instanceof DataSgroup){
            ///Paint the parent sgroup if exists
            if(sg.getAtomCount() == 0 && sg.getParentSgroup() != null){
                highlightRelatedObject(sg.getParentSgroup(),g, mol, m);
            }
            hilitDataSgroup((DataSgroup)sg, g);
        }

        common.setAntialiasing(g, false);
    } // end hilitSgroup


    /*
      Highlights the label of a DataSgroup.
     */
    private void hilitDataSgroup(DataSgroup dsg, Graphics2D g)
    {
        Rectangle r = getDataLabelBounds(dsg, normalFontMetrics);
            
        // Labels of this field type are repainted in blue and the color is then restored.
        if (dsg.getFieldType() == 4) {
              Color originalColor = g.getColor();
              g.setColor(Color.BLUE);
              paintDataSgroup(g, dsg);
              g.setColor(originalColor);
        }
        

        if (dsg.isDataDetached()) {
            // A detached label gets one box at its absolute position. An attached one gets a box
            // at every atom, with r taken as an offset from that point.
            DPoint3 p1 = dsg.getAbsoluteXY();
            calcGP(p1);
            g.drawRect((int)(p1.x)+r.x, (int)(p1.y) + r.y, r.width, r.height);
        } else {
            DPoint3 p1 = new DPoint3();

            // z is fixed at 0, so atom depth does not move the label boxes.
            p1.z = 0;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom atom = dsg.getAtom(i);
                p1.x = atom.getX();
                p1.y = atom.getY();
                calcGP(p1);

                g.drawRect((int)(p1.x)+r.x, (int)(p1.y) + r.y, r.width, r.height);
            }
        }
     
    }

    // for select
    public void movPic(DPoint3 point, double r, Graphics2D g)
	{
        common.setAntialiasing(g, true);
		DPoint3 p = (DPoint3)point.clone();
		calcGP(p);

		r *= imageSize.scale / 1.54;
		// The square's side is the rounded diameter, centered on the point.
		final int w = (int)(2 * r + 0.5);

        g.setColor(getColors().getAtomHighlightColor());

		g.drawRect((int)(p.x - r), (int)(p.y - r), w, w);
        common.setAntialiasing(g, false);
	}

	public void rot2dPic(DPoint3 p, double r, double phi, Graphics2D g, boolean dragged)
	{
		DPoint3 q = (DPoint3)p.clone();
		calcGP(q);
		
		// zPhi holds the angle at the start of a drag. It is reset when no drag is in progress,
		// then captured on the first dragged call.
		if(!dragged)
		{
			wasDragged = false;
			zPhi = 0.0;
		}
		if((wasDragged==false) && (dragged==true))
		{
			wasDragged = true;
			zPhi = phi;
		}

		if(dragged) rotStr(phi, g);
        rotPic(q, r, phi,null,6, true, g);
	}

	public void rot3dPic(DPoint3 p, double r, double xphi, double yphi, double phi,
	                     Graphics2D g, boolean dragged, int rotateDirection)
	{
		DPoint3 q = (DPoint3)p.clone();
		calcGP(q);

		CTransform3D t = new CTransform3D();

        if((xphi == 0.0d && yphi == 0.0d)) {
            /* if mouse is exactly on rotation center we need some fake axis
             * for reasonable rotation image so we choose vertical axis */
            xphi = 1.0d;
        }
        
		t.setRotation(-yphi, xphi, 0., 0.5*Math.PI);

		t.setRotationCenter(q);
		// The angle text is drawn only while dragging about a chosen axis.
		boolean paintString = dragged && (rotateDirection != 0);

        // Changing the rotation axis restarts the angle shown from the current phi.
        if(rotateDirection != prevAxis){
            zPhi = phi;
            prevAxis = rotateDirection;
        }

		// A non-drag call clears all drag state. This runs after the axis check, so prevAxis ends
		// at 0.
		if(!dragged){
			prevAxis = 0;
			wasDragged = false;
			zPhi = 0.0;
		}
		if(!wasDragged && dragged){
			wasDragged = true;
			zPhi = phi;
		}

		if(paintString) rotStr(phi, g);
		rotPic(q, r, phi, t, 9, false, g);	
	}

}
