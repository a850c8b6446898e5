package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The Molecule Painter module
 * MolPainter is responsible to know where and how to draw a molecule image
 *
 */

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
	
    /**
     * This is the lock held while bounds and translation are read or updated.
     */
    private MolPainterCommon common;
    
    private MolImageSize imageSize = new MolImageSize(0, 0, 0);
	
// translations
    private double trax = 0.0;
    private double tray = 0.0;

// whether the molecule is centralized inside the screen
    private boolean centralized = false;

// when set, the bounds are not recalculated by setBoundsFor
    private boolean fixbounds;
	
// bounds of the whole molecule: centre (x,y) and radii (x,y)
    private double[] boundsXYRR = new double[4];
	
    /**
     * mag0 divides the screen size in setCentralized, so it must be nonzero before centring.
     */
    private double mag0;                // magnification

// size of the atoms
    private double atomSize = 0.4;
	
    private transient Font bigBoldFont = null;

// FontMetrics
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;

// 3D transform matrix
    private CTransform3D transformMatrix = new CTransform3D();

// the transform used when calculating the bounds
    private CTransform3D preTransform = new CTransform3D();

// inverted pre-transform, used to transform the bounds back
    private CTransform3D invPreTransform = new CTransform3D();
	
// flag for optimizing performance: when no solid line option is set
// there cannot be any solid lines (not even from coords)
    private boolean anyBondIsSolidLine = false;

    private ColorCollection theColors;
	
    /**
     * Rotation angles shown by rotStr are relative to this angle.
     */
    double zPhi;
    
    private void rotStr(double phi, Graphics2D g) {
        g.setColor(getColors().getForeground());
        FontMetrics fm = g.getFontMetrics();
        phi = Math.toDegrees( phi - zPhi );
        // The loops bring the angle into (-360, 360], and the single steps below then map it to
        // [-180, 180]. For example, 7 rad relative to zPhi is about 401.07° and is shown as
        // 41.07°.
        while (phi > 360) {
            phi -= 360;
        }
        while (phi < -360) {
            phi += 360;
        }
        if (phi < -180) {
            phi += 360;
        }
        if (phi > 180) {
            phi -= 360;
        }
        String phiS = String.format("%2.2f\u00b0",phi);
        int phiW = fm.stringWidth(phiS) + 1;
        // The text sits at the top-right corner of the clip, with one pixel of margin.
        drawStringToCanvas(phiS, g, g.getClipBounds().x + g.getClipBounds().width - phiW,
                           g.getClipBounds().y + fm.getHeight());
    }
    
    private void rotPic(DPoint3 q, double r, double phi, CTransform3D t, int n, boolean saw, Graphics2D g) {
        common.setAntialiasing(g, true);
        r *= imageSize.scale/ 1.54;
        double d = r/3;
        
        g.setColor(getColors().getAtomHighlightColor());
        LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());
        
        // In saw mode each step adds a second point at radius r + d, so the ring has 2n vertices
        // forming teeth.
        DPoint3[] pts1 = new DPoint3[saw? 2*n: n];
        DPoint3[] pts2 = new DPoint3[saw? 2*n: n];
        
        double dz = r/3;
        for (int i = 0; i < n; i++) {
            double f = phi + 2*Math.PI*i/n;
            double c = Math.cos(f);double s = Math.sin(f);
            int k = saw? 2*i: i;
            pts1[k] = new DPoint3(q.x + r*c, q.y - r*s, q.z + dz);
            pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
            if (saw) {
                pts1[k + 1] = new DPoint3(q.x + (r + d)*c, q.y - (r + d)*s, q.z + dz);
                pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y, q.z - dz);
            }
        }
        
        // A null transform leaves the points in untransformed coordinates.
        if (t != null) {
            for (int i = 0; i < pts1.length; i++ ) {
                t.transform(pts1[i]);
                t.transform(pts2[i]);
            }
        }
        
        for (int i = 0; i < pts1.length; i++) {
            // The modulo closes the ring from the last vertex back to the first.
            int k = (i + 1)%pts1.length;
            // Edges of a ring are drawn only when both ends lie behind the centre, meaning their z
            // is below q.z.
            if (pts1[i].z < q.z &&  pts1[k].z < q.z)
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0, pts1[k].x, pts1[k].y, 0, null, false);
            if (pts2[i].z < q.z && pts2[k].z < q.z)
                lpainter.drawLine(g, pts2[i].x, pts2[i].y, 0, pts2[k].x, pts2[k].y, 0, null, false);
            if (pts1[i].z < q.z || pts2[k].z < q.z)
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0, pts2[i].x, pts2[i].y, 0, null, false);
        }
        
        common.setAntialiasing(g, false);
    }
    
    private void drawStringToCanvas(String str, Graphics2D g, int x, int y) {
        int w = g.getFontMetrics().stringWidth(str);
        int h = g.getFontMetrics().getHeight();
        // The text is clamped inside the clip with a 1-pixel margin. y is the baseline, so its
        // minimum is one font height below the clip top. This requires g to have a clip set.
        if ( x > g.getClipBounds().x + g.getClipBounds().width - w - 1 ) {
            x = g.getClipBounds().x + g.getClipBounds().width - w - 1;
        } else if ( x < g.getClipBounds().x + 1 ) {
            x = g.getClipBounds().x + 1;
        }
        
        if ( y < g.getClipBounds().y + h ) {
            y = g.getClipBounds().y + h;
        } else if ( y > g.getClipBounds().y + g.getClipBounds().height) {
            y = g.getClipBounds().y + g.getClipBounds().height;
        }
        g.drawString(str, x, y);
    }
    
    /** Sets the components dimensions after they have changed. */
    public void setScreen(Dimension d) {
        // The translation is re-derived only when the size really changes.
        if (imageSize.width != d.width || imageSize.height != d.height) {
            imageSize.width = d.width;
            imageSize.height = d.height;
            setCentralized(centralized);
        }
    }
    
    public MolImageSize getImageSize() {
        return (MolImageSize) imageSize.clone();
    }

    /** returns whether the molecule bounds has been set one or more times */
    public boolean areBoundsSet() {
        synchronized (common) {
            return (boundsXYRR != null && boundsXYRR[2] != 0 && boundsXYRR[3] != 0);
        }
    }
    
    public double maxScale(Dimension d) {
        synchronized (common) {
            // A zero radius gives an infinite ratio for that direction. For width 300, height 200
            // and radii 5 and 5, m = min(30, 20) = 20 and the result is 30.8.
            double m1 = d.width/ (2*boundsXYRR[2]);
            double m2 = d.height/ (2*boundsXYRR[3]);
            double m = (m1 > m2)? m2: m1;
            return m*1.54;
        }
    }

    /**
     * Sets whether the molecule shall be displayed centralized in the screen.
     * It is adjusted in each time the screen (component) dimensions have changed!
     */
    public void setCentralized(boolean v) {
        synchronized (common) {
            centralized = v;
            if (v) {
                // Translation in molecule units is half the screen size minus the bounds radius.
                // With width 400, mag0 20 and rx 5, trax = 10 - 5 = 5. When v is false the
                // previous translation is kept.
                trax = imageSize.width/ (2*mag0) - boundsXYRR[2];
                tray = imageSize.height/ (2*mag0) - boundsXYRR[3];
            }
            updateTransform();
        }
    }

    /**
     * Returns the bounds of the molecule as two corner points
     * transformed back by the inverted pre-transform:
     * bounds[0..2]:    corner (x-, y+)
     * bounds[3..5]:    corner (x+, y-)
     */
    public double[] preCalcBounds(MoleculeGraph m) {
        return preCalcBounds(m, false /*templ*/, false /*issg*/);
    }
    private double[] preCalcBounds(MoleculeGraph m, boolean templ, boolean issg) {
        double[] bnds = new double[6];
        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = m;
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                                templ, !issg, bnds, preTransform, 1/Math.abs(preTransform.getScale()), imageSize);
        transformBounds(bnds);
        return bnds;
    }
    
    private void transformBounds(double[] bnds) {
        // Both corners are read from bnds before any entry is overwritten. Writing first would
        // corrupt the centre and radii still needed for p2. The four entries of centre and radii
        // become six entries of two corners.
        DPoint3 p1 = new DPoint3(bnds[0] - bnds[2], bnds[1] +bnds[3] , 0);	// x-, y+
        DPoint3 p2 = new DPoint3(bnds[0] + bnds[2], bnds[1] -bnds[3] , 0);	// x+, y-
        invPreTransform.transform(p1);
        bnds[0] = p1.x; bnds[1] = p1.y; bnds[2] = p1.z;
        invPreTransform.transform(p2);
        bnds[3] = p2.x; bnds[4] = p2.y; bnds[5] = p2.z;
    }


    public Rectangle getBounds() {
        synchronized (common) {
            // The corner passed is (x - rx, y + ry), the top-left in screen terms. Sizes are
            // rounded to the nearest pixel.
            Point p = calcGP(boundsXYRR[0] - boundsXYRR[2], boundsXYRR[1] + boundsXYRR[3], 0);
            return new Rectangle(p.x, p.y, (int) (2*boundsXYRR[2]*mag0 + 0.5), (int) (2*boundsXYRR[3]*mag0 + 0.5));
        }
    }

    /** returns the size of mols (in Java pixels) if it would be painted with mag scale */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double mag) {
        double[] xyrr = new double[4];
        MolImageSize imSize = new MolImageSize(imageSize);
        imSize.scale = mag;
        // The current transform and a factor of 1.0 are used, so xyrr comes back in pixels for
        // scale mag.
        calcBounds(common, mols, atomSize*Math.abs(transformMatrix.getScale()),
                                common.getBondSpacing(), false, false, xyrr, transformMatrix, 1.0, imSize);
        // One pixel of margin is added on each side. With xyrr = (100, 50, 20, 10) the result is
        // (79, 39, 41, 21).
        return new Rectangle((int) Math.round(xyrr[0] - xyrr[2] - 1.0), (int) Math.round(xyrr[1] - xyrr[3] - 1.0), (int) (2*xyrr[2] + 0.5) + 1, (int) (2*xyrr[3] + 0.5) + 1);
    }

    /** Returns the size of  all molecules (in Java pixels) if they have been painted with mag scale */
    public Rectangle getBoundsFor(MDocument doc, double mag) {
        Molecule[] mols = doc.getAllMolecules();
        return getBoundsFor(mols, mag);
    }

    public FontMetrics getNormalFontMetrics() {
        return normalFontMetrics;
    }

    public static Rectangle getDataLabelBounds(DataSgroup dsg, FontMetrics fm) {
        // These defaults apply when no FontMetrics is given. Width is then estimated as
        // height·length/3, so 9 characters give 48 pixels.
        int height = 16;
        int asc = 12;
        int desc = 3;
        if (fm != null) {
            height = fm.getHeight();
            asc = fm.getAscent();
            desc = fm.getDescent();
        }
        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();

        double minx = 0;
        double miny = 0 - asc;
        double maxx = minx;
        double maxy = miny;
        // A displayedLines value of 0 means all lines are shown.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }
        String line;
        int lineWidth;
        for (int i = 0; i < lineCount; i++) {
            line = dsg.getLineOnScreen(i);
            maxy += height;
            if (fm != null) {
                lineWidth = fm.stringWidth(line);
            } else {
                lineWidth = height*line.length()/3;  
            }
            if (minx + lineWidth > maxx) {
                maxx = minx + lineWidth;
            }
        }
        // The box is relative to the first line's baseline and padded by the descent on all four
        // sides. With no metrics and lines of 6 and 9 characters it is (-3, -15, 54, 38).
        miny -= desc;
        maxy += desc;
        minx -= desc;
        maxx += desc;
        
        return new Rectangle((int) minx, (int) miny, (int) (maxx - minx), (int) (maxy - miny));
    }


    /**
     * Set the bounds (that is the size and translation of the molecule)
     * to the bounds of 'm' molecule
     */
    public void setBoundsFor(Molecule m, boolean istmpl, boolean calcHighlight) {
        setBoundsFor(m, istmpl, false /*inToolbar*/, calcHighlight);
    }
    /**
     * Set the bounds (that is the size and translation of the molecule)
     * to the bounds of 'm' molecule
     */
    public void setBoundsFor(Molecule m, boolean istmpl, boolean inToolbar, boolean calcHightlight) {
        // Fixed bounds are never recalculated. setCentralized then re-derives the translation from
        // the new bounds.
        if (fixbounds || m == null) {
            return;
        }
        Molecule[] mols = new Molecule[1];
        mols[0] = m;
        calcBounds(common, mols, atomSize, common.getBondSpacing(), istmpl, inToolbar, true, boundsXYRR, preTransform, 1/Math.abs(preTransform.getScale()), imageSize, true, calcHightlight);
        setCentralized(centralized);	// centralize the molecule image if necessary
    }
	
    /**
     * Set the bounds (that is the size and translatino of the molecule)
     * to the bounds of all molecules in mols
     */
    public void setBoundsFor(Molecule[] mols) {
        if (fixbounds || mols == null || mols.length <= 0) {
            return;
        }
        calcBounds(common, mols, atomSize, common.getBondSpacing(), false /*istmpl*/, true /*inToolbar*/, boundsXYRR, preTransform, 1/Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);	// centralize the molecule image if necessary
    }

    public void setBoundsFor(MoleculeGraph[] moleculeGraph) {
        if (moleculeGraph == null) {
            return;
        }
        calcBounds(common, moleculeGraph, atomSize, common.getBondSpacing(), false /*istmpl*/, true /*inToolbar*/, boundsXYRR, preTransform, 1/Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);	// centralize the molecule image if necessary
    }

    /** Sets the bounds of all molecule found in doc */
    public void setBoundsFor(MDocument doc) {
        if (doc == null) {
            return;
        }
        Molecule[] mols = doc.getAllMolecules();
        setBoundsFor(mols);
    }

    /**
     * Directly sets the bounds centre coordinates (x,y) and radii (rx,ry)
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        // The translation is not recalculated here. setCentralized must follow for the new bounds
        // to take effect.
        boundsXYRR[0] = x;
        boundsXYRR[1] = y;
        boundsXYRR[2] = rx;
        boundsXYRR[3] = ry;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public ColorCollection getColors() {
        return theColors;
    }

    /**
     * Decides from the display options, or else from the "anyBondsFromCoords"
     * property of the molecule or its parents, whether any bond may be
     * painted as a solid line.
     * @param	m	the molecule
     */
    private void setBondOptions(MoleculeGraph m) {
        // Only these two option bits decide solid bonds. Zero defers to the "anyBondsFromCoords"
        // property. Any other value is solid only when it equals exactly 0x400000, so both bits
        // set means not solid.
        int f = (common.getDispopts() & 0x600000);
        if (f == 0) {
            anyBondIsSolidLine = false;
            // The first molecule up the parent chain that has the property decides, and the walk
            // stops at the first parent that is not a Molecule. If none has it, the flag stays
            // false.
            for (MoleculeGraph p = m; p != null && p instanceof Molecule; p = p.getParent()) {
                String s = ((Molecule) p).getProperty("anyBondsFromCoords");
                if (s != null) {
                    anyBondIsSolidLine = s.equals("true");
                    return;
                }
            }
        } else {
            anyBondIsSolidLine = (f == 0x400000);
        }
    }

    private void paintReaction(Graphics2D g, RxnMolecule rxmol) {
        Map<MRArrow, RxnMolecule> msLogic = rxmol.getMSLogic();
        if (msLogic != null) {
            // Multistep reactions get plus signs per step. Single-step reactions are handled
            // directly.
            ArrayList steps = rxmol.getReactionSteps();
            Iterator iter = steps.iterator();
            while (iter.hasNext()) {
                paintReactionPlusSign(g, (RxnMolecule) iter.next());
            }
        } else {
            paintReactionPlusSign(g, rxmol);
        }
        common.setAntialiasing(g, true);
    }

    private void paintReactionPlusSign(Graphics2D g, RxnMolecule rxmol) {
        Color oldColor = g.getColor();
        g.setColor(getColors().getForeground());
        common.setAntialiasing(g, true);

        DPoint3[][] centers = new DPoint3[2][];
        CTransform3D trf = transformMatrix;
        for (int i = 0; i < centers.length; i++) {
            int n = rxmol.getComponentCount(i);
            centers[i] = new DPoint3[n];
            for (int j = 0; j < n; j++) {
                DPoint3 p = rxmol.getCenter(i, j);
                trf.transform(p);
                centers[i][j] = p;
            }
        }

        for (int i = 0; i < centers.length; i++) {
            for (int j = 0; j < centers[i].length; j++) {
                DPoint3 oj = centers[i][j];
                int kmin = -1;
                double rmin = 0;
                for (int k = 0; k < centers[i].length; k++) {
                    if (j == k) {
                        continue;
                    }
                    DPoint3 ok = centers[i][k];
                    double dx = ok.x - oj.x;
                    double dy = ok.y - oj.y;
                    double dz = ok.z - oj.z;
                    // Only components at or left of component j (in transformed x) are candidates,
                    // and the nearest one wins. A component with nothing on its left gets no plus
                    // sign.
                    if (dx <= 0) {
                        double r = dx*dx + dy*dy + dz*dz;
                        if (kmin < 0 || r < rmin) {
                            kmin = k; rmin = r;
                        }
                    }
                }
                // The sign is also skipped while bigBoldFont is null, because its metrics are
                // needed below.
                if (kmin < 0 || bigBoldFont == null) {
                    continue;
                }
                Molecule mj = rxmol.getComponent(i, j);
                Molecule mk = rxmol.getComponent(i, kmin);
                DPoint3 ok = centers[i][kmin];
                // The plus sign goes midway between the far edge of j (its largest u toward k) and
                // the near edge of k (its smallest u). This keeps it in the gap between the two
                // drawings, not between their centres.
                double uj = calcUMaxOrMin(oj, ok, mj, 0);
                double uk = calcUMaxOrMin(oj, ok, mk, 1);
                double u = (uj + uk)/2;
                double x = oj.x + u*(ok.x - oj.x);
                double y = oj.y + u*(ok.y - oj.y);
                int w = bigBoldFontMetrics.stringWidth("+");
                int h = bigBoldFontMetrics.getHeight();
                g.setFont(bigBoldFont);
                // The baseline is lowered by 7/24 of the font height to centre the glyph
                // vertically on the computed point.
                g.drawString("+", (float) (x - w/2), (float) (y + 7*h/24));
            }
        }
        g.setColor(oldColor);
        common.setAntialiasing(g, false);
    }

    /**
     * Returns where the atoms of m lie along the line from o1 to o2, as a fraction of that
     * distance, with 0 at o1 and 1 at o2. Type 0 gives the largest value and type 1 the smallest.
     * It returns 0 when o1 equals o2 or when m has no atoms.
     */
    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, Molecule m,
                                                             int type) {
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        double d = Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (d == 0) {
            return 0;
        }
        // Dividing by d twice turns the dot product into a fraction of the distance. For
        // o1=(0,0,0), o2=(10,0,0) and an atom at x=4, u = 0.4.
        double fx = dx/d/d;
        double fy = dy/d/d;
        double fz = dz/d/d;
        double umax = 0;
        // With sign -1 the maximum search finds the most negative projection, and the final
        // multiply restores its sign, so type 1 yields the minimum.
        double sign = (1 - 2*type);
        int n = 0;
        CTransform3D trf = transformMatrix;
        for (int k = m.getAtomCount() - 1; k >= 0; k--) {
            DPoint3 p = m.getAtom(k).getLocation();
            trf.transform(p);
            double u = sign*(fx*(p.x - o1.x) + fy*(p.y - o1.y) + fz*(p.z - o1.z));
            if (n == 0 || u > umax) {
                umax = u;
            }
            n++;
        }
        umax *= sign;
        return umax;
    }
    
    private void paintCheckerReport(Graphics2D g, MDocument doc) {
        MDocument.CheckerMark[] marks = doc.getCheckerMarks();
        if (marks != null) {
            for (int i = 0; i < marks.length; i++) {
                MolAtom[] atoms = marks[i].getAtoms();
                if (atoms != null) {
                    for (MolAtom atom : atoms) {
                        if (atom != null) {
                            paintAtomShadow(g, atom, marks[i].getColor());
                        }
                    }
                }
                MolBond[] bonds = marks[i].getBonds();
                if (bonds != null) {
                    for (MolBond bond : bonds) {
                        paintBondShadow(g, bond, marks[i].getColor());
                    }
                }
            }
        }
    }
    
    /**
     * This converts atom size to pixels. With atomSize 0.4, imageSize.scale 28 and scale 1, it
     * gives about 7.27.
     */
    private double getRadius(double scale) {
        double sr = getAtomSize();
        sr *= imageSize.scale/1.54;
        sr *= scale;
        return sr;
    }

    /**
     * Draws a shadow around the atom with the given color.
     * The screen location of the atom, as calculated by calcGP(), will be
     * returned (maybe out of the visual area of the graphics)
     */
    public DPoint3 paintAtomShadow(Graphics2D g, MolAtom atom, Color color) {
        DPoint3 location = atom.getLocation();
        // After this call, location holds the screen position returned to the caller.
        calcGP(location);
        paintAtomShadow(g, location, color, color, 1);
        return location;
    }

    /**
     * Draws a dark shadow around the point with fillColor and borderColor
     * The point is given in pixel coordinates as calculated by calcGP().
     */
    public DPoint3 paintAtomShadow(Graphics2D g, DPoint3 point, Color fillColor, Color borderColor, double scale) {
        // Colour and antialiasing changes stay on this copy and are dropped by dispose(), leaving
        // the caller's g unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        common.setAntialiasing(g2, true);
        double sr = getRadius(scale);
        int w = (int) (2*sr + 0.5);
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fillOval((int) (point.x - sr), (int) (point.y - sr), w, w);
        }
        if (borderColor != null) {
            g2.setColor(borderColor);
            g2.drawOval((int) (point.x - sr), (int) (point.y - sr), w, w);
        }
        g2.dispose();
        // For sr = 10 this returns (x - 6, y + 6.5).
        return new DPoint3(point.x - 0.6*sr, point.y + 0.65*sr, 0);
    }

    /**
     * Draws a shadow around the bond with the given color
     */
    public void paintBondShadow(Graphics2D g, MolBond bond, Color color) {
        Graphics2D g2 = (Graphics2D) g.create();
        common.setAntialiasing(g2, true);
        g2.setColor(color);
        double sr = getAtomSize();
        sr *= imageSize.scale/1.54;
        int w = (int) (2*sr + 0.5);

        DPoint3 p1 = bond.getAtom1().getLocation();
        calcGP(p1);
        DPoint3 p2 = bond.getAtom2().getLocation();
        calcGP(p2);

        // Each outline is also filled, so the edge pixels match the filled area.
        g2.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.drawOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        g2.fillOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        
        double xd, yd;
        // The band extends sr to both sides, perpendicular to the bond. A vertical bond gets a
        // horizontal offset of sr, and a horizontal one gets yd = sr.
        if (p2.x != p1.x) {
            double m = (p2.y - p1.y)/ (p2.x - p1.x);
            double phi = Math.atan(m);
            xd = sr*Math.sin(phi);
            yd = sr*Math.cos(phi);
        } else {
            xd = sr;
            yd = 0;
        }
        // widen the band slightly
        xd += 0.25;
        yd += 0.25;
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = (int) (p1.x + xd);
        y[0] = (int) (p1.y - yd);

        x[1] = (int) (p1.x - xd);
        y[1] = (int) (p1.y + yd);

        x[2] = (int) (p2.x - xd);
        y[2] = (int) (p2.y + yd);

        x[3] = (int) (p2.x + xd);
        y[3] = (int) (p2.y - yd);
        
        g2.drawPolygon(x, y, x.length);
        g2.fillPolygon(x, y, x.length);
        g2.dispose();
    }

    private void paintSgroupShadow(Graphics2D g, Molecule mm) {
        int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            for (int i = 0; i < nsg; i++) {
                Sgroup sg = mm.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup msg = (MulticenterSgroup) sg;
                    // Only multicenter S-groups with a non-coordinate bond get a shadow.
                    if (msg.hasNonCoordinateBond()) {
                        paintShadow(g, msg);
                    }
                }
            }
        }
    }

    private void paintSgroupBrackets(Graphics2D g, Molecule mm) {
        int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            // One SelectionMolecule is reused for every bracket in the loop.
            SelectionMolecule m = new SelectionMolecule();
            g.setColor(getColors().getForeground());
            for (int i = 0; i < nsg; i++) {
                Sgroup sg = mm.getSgroup(i);
                if (sg.isBracketVisible()) {
                    paintSgroupBrackets(g, sg, m, false);
                }
                // Data S-groups are painted whether or not their bracket is visible.
                if (sg instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sg);
                }
            }
        }
    }

}
