package beldetia.marvin.paint.internal;

import beldetia.common.util.text.SimpleTeX;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;

public class MolPainter implements DispOptConsts, StereoConstants,Serializable {

    private MolPainterCommon common;

    private double mag0;

    /**
     * These are transient and so null after deserialization; they are rebuilt on demand.
     */
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient Font bigBoldFont = null;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;

    private transient DPoint3[] screenCoords;
    
    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();

    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();

    private double minScreenZ, maxScreenZ;

    private boolean isTransparent = false;
    private boolean isClipping = true;

    private boolean isFogApplicable;

    private double[][] atomCoordsOffVect;

    private void paintLonePairs(Graphics2D g, MolAtom a, int atomIndex, int lp, boolean implh) {
        MarvinModule mm = (MarvinModule)MarvinModule.load("LonePairPainter", null);
        Object[] args;
        // Without a valid offset for this atom, a zero offset is passed. The argument order is
        // what the loaded module reads.
        if (this.atomCoordsOffVect != null && this.atomCoordsOffVect.length > atomIndex && atomIndex > -1) {
            args = new Object[] {
                g,
                this.preTransform,
                this.transformMatrix,
                a, 
                new Double(0.4 * this.mag0 * 1.54),
                new Integer(lp),
                new Boolean(implh),
                this.smallFont, 
                this.atomCoordsOffVect[atomIndex]
            };
        } else {
            args = new Object[] {
                g,
                this.preTransform,
                this.transformMatrix,
                a, 
                new Double(0.4 * this.mag0 * 1.54),
                new Integer(lp),
                new Boolean(implh),
                this.smallFont, 
                new double[2]
            };
        }
        mm.modfunc(args);
    }

    private int getLabelVisibility(MolAtom a, AtomLabeller alabeller,
				   DPoint3 p, MoleculeGraph mol) {
		int nb = a.getBondCount();
		int ret = alabeller.getLabelVisibility(a, nb, mol.getDim());
		int style = this.common.getRenderingStyle();

	
		// This applies only in rendering style 0, in 2D, to an atom whose label is not yet visible
		// and which has exactly two bonds of equal type.
		if (style == 0 && 	
		    (ret & 1) == 0 &&
		    nb == 2 && a.getBond(0).getType() == a.getBond(1).getType() &&
		    mol.getDim() == 2) {
		    MolBond b1 = a.getBond(0);
		    MolBond b2 = a.getBond(1);
		    if (nb != a.getBondCount()) {
				b1 = null;
				b2 = null;
				int j = 0;
				while (b2 == null) {
				    MolBond b = a.getBond(j++);
				    MolAtom otheratom = b.getOtherAtom(a);
				    if (otheratom.getAtno() != 1) {
						if (b1 == null)
						    b1 = b;
						else
						    b2 = b;
				    }
				}
		    }
		    MolAtom a1 = b1.getOtherAtom(a);
		    MolAtom a2 = b2.getOtherAtom(a);
		    int i1 = mol.indexOf(a1);
		    int i2 = mol.indexOf(a2);

		    if (i1 >= 0 && i2 >= 0) {
			    DPoint3 p1 = screenCoords[i1];
			    DPoint3 p2 = screenCoords[i2];
			    double dx1 = p1.x - p.x;
			    double dy1 = p1.y - p.y;
			    double dx2 = p2.x - p.x;
			    double dy2 = p2.y - p.y;
			    double c = dx1 * dx2 + dy1 * dy2;
			    if (c < 0) {
					// Squares the dot product over both squared lengths, giving cos² of the angle
					// between the two bonds. This is only reached when the angle is obtuse. For
					// example, (1,0) and (-1,0.1) give 1/1.01 ≈ 0.990.
					c *= c / (dx1 * dx1 + dy1 * dy1) / (dx2 * dx2 + dy2 * dy2);
					// Above 0.98 the two bonds are nearly collinear, so the label is forced
					// visible to mark the atom.
					if (c > 0.98) {
					    ret |= 1;

					    // invisible H
					    int h = a.getImplicitHcount() + a.getExplicitHcount();
					    int dispopts = this.common.getDispopts();
					    if (h != 0 &&
						(dispopts & 3) != 0)
							ret |= 4;
					}
			    }
		    }
		}
		
		// For a bonded carbon the display options decide: with neither flag its label is hidden
		// unless selected, and 0x20000000 always shows it. This overrides the collinearity rule
		// above.
		if (a.getAtno() == 6 && a.getBondCount() != 0) {
		    int f = this.common.getDispopts() & 0x30000000;
		    if (f == 0 && !a.isSelected())
				ret &= ~1;
		    else if (f == 0x20000000)
				ret |= 1;
		} else if (a.getAtno() == 138) {
		    ret &= ~1;
		}
		
		return ret;
    }

    private void paintBondLabels(Graphics2D g,  MoleculeGraph mol) {
		ColorCollection colors = this.getColors();
		for (int i = 0; i < mol.getBondCount(); i++) {
		    MolBond b = mol.getBond(i);
		    String s = this.createBondLabel(b, mol, new StringBuffer());
		    if (s != null) {
				MolAtom a1 = b.getAtom1();
				MolAtom a2 = b.getAtom2();

				DPoint3 p1 = this.screenCoords[mol.indexOf(a1)];
				DPoint3 p2 = this.screenCoords[mol.indexOf(a2)];

				double dx = p2.x - p1.x;
				double dy = p2.y - p1.y;
				double dr = Math.sqrt(dx*dx + dy*dy);

				double nx = -dy / dr;
				double ny = dx / dr;
				// The normal is flipped so that nx >= 0, which always puts the label on the same
				// side regardless of atom order.
				if (nx < 0) {
				    nx = -nx;
				    ny = -ny;
				}
		
				double r = 2 * this.common.getBondSpacing() * this.getScale();
				double x0 = 0.5 * (p1.x + p2.x);
				double y0 = 0.5 * (p1.y + p2.y);

				double x = x0 + nx * r;
				double y = y0 + ny * r;

				// choose font
		
				FontMetrics fm;
				Font f;
				// Plain topology, length and E/Z labels use the small font. A "\"" or "?" label,
				// or a bond with flag bits 0xfc00, coordinate or conjugated, uses the normal font.
				if (!s.equals("\"") &&
				    !s.equals("?") &&
				    (b.getFlags() & 0xfc00) <= 0 &&
				    !b.isCoordinate() &&
				    !b.isConjugated()) {
				    fm = this.smallFontMetrics;
				    f = this.smallFont;
				} else {
				    fm = this.normalFontMetrics;
				    f = this.normalFont;
				}
				if (fm != null) {
				    Color c = (a1.isSelected() && a2.isSelected()) ?
					    colors.getSelectionColor() : colors.getForeground();
				    
				    c = GraphicsUtil.applyFog(c, this.getBackground(),
						    GraphicsUtil.calcFogFactor(
							    this.screenCoords[mol.indexOf(a1)].z,
							    this.minScreenZ, this.maxScreenZ,
							    this.getFogFactor()));
				    
				    // Align 3 centres the text both ways on (x, y). The fog depth is taken from
				    // the first atom.
				    this.drawText(g, f, fm, 
						  this.italicFont, this.italicFontMetrics,
						  f, fm,
						  x, y, 3, c, s, true);
				}
		    }
		}
    }

    private void paintBond(Graphics2D g, LinePainter lpainter,
			   Object[] objs, int i,  
			   MoleculeGraph mol, AtomLabeller alabeller, 
				MDocument doc) {
		int dispopts = this.common.getDispopts();
		MolBond b = (MolBond) objs[i];
		int bondset = b.getSetSeq();
		int flags = b.getFlags();
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		int style = this.common.getRenderingStyle();
		int atom1_index = mol.indexOf(a1);
		int atom2_index = mol.indexOf(a2);
	
		Color color1;		// color1 is the color of the atom at the
		Color color2;		// beginning of the bond
		ColorCollection colors = this.getColors();
	
		// selection takes precedence over the custom colors
		boolean selected = a1.isSelected() && a2.isSelected();
		
		int stflags = flags & 0x3f0;
		// Selection wins over bond-set colouring, and both win over the atom and stereo colour
		// rules below.
		if (selected ||
		    (this.common.isSetColoringEnabled() && doc != null
				    && doc.getBondSetColor(bondset) != null)) {
		    	Color c;
		    	if (selected)
		    		c = colors.getSelectionColor();
		    	else
		    		c = this.common.getBondSetColor(b.getSetSeq(), doc, colors);
		    	
				GraphicsUtil.setColor(g, c, this.getBackground(),
						this.screenCoords[atom1_index].z,
						this.minScreenZ, this.maxScreenZ,
						this.getFogFactor());
				this.bondLine(g, lpainter, mol, b, 3, alabeller,
					      doc, i, objs);
		} else if (stflags == 0 || stflags == 0x80 || stflags == 0x40) {
		    // not fixed stereo bonds (no color scheme)

		    // calc end colors of atoms when necessary/possible
		    color1 = null;
		    if (a1.getSetSeq() == 0 || a1.getSetSeq() != 0 && doc != null)
			color1 = this.getColor(a1, doc);
		    if (color1 == null)
			color1 = colors.getForeground();

		    color2 = null;
		    if (a2.getSetSeq() == 0 || a2.getSetSeq() != 0 && doc != null)
			color2 = this.getColor(a2, doc);
		    if (color2 == null)
			color2 = colors.getForeground();

		    // apply fog
		    if ((dispopts & 0x40000000) != 0) {
			    color1 = GraphicsUtil.applyFog(color1, this.getBackground(), 0.5);
		    	color2 = GraphicsUtil.applyFog(color2, this.getBackground(), 0.5);
		    }

			GraphicsUtil.setColor(g, color1, this.getBackground(),
					this.screenCoords[atom1_index].z,
					this.minScreenZ, this.maxScreenZ,
					this.getFogFactor());
			
		    // This compares references, so two equal but distinct Color objects take the
		    // two-colour path.
		    if (color1 == color2) {
				this.bondLine(g, lpainter, mol, b, 3, alabeller,
					      doc, i, objs);
		    } else if (style > 131072 && 
			       !(this.getLineThickness() < 1.5)) {
				this.bondLine(g, lpainter, mol, b, 1, alabeller,
					      doc, i, objs);
				GraphicsUtil.setColor(g, color2, this.getBackground(),
						this.screenCoords[atom2_index].z,
						this.minScreenZ, this.maxScreenZ,
						this.getFogFactor());
				
				this.bondLine(g, lpainter, mol, b, 2, alabeller,
					      doc, i, objs);
		    } else {
		    	color1 = GraphicsUtil.applyFog(color1, this.getBackground(), 
		    				    GraphicsUtil.calcFogFactor(
		    			    this.screenCoords[atom1_index].z,
		    			    this.minScreenZ, this.maxScreenZ, this.getFogFactor()));
		    	color2 = GraphicsUtil.applyFog(color2, this.getBackground(), 
		    				    GraphicsUtil.calcFogFactor(
		    			    this.screenCoords[atom2_index].z,
		    			    this.minScreenZ, this.maxScreenZ, this.getFogFactor()));

		    	lpainter.setEndColors(color1, color2);
		    	this.bondLine(g, lpainter, mol, b, 3, alabeller,
					      doc, i, objs);
		    	// The end colours must be cleared, or every later bond drawn with this painter
		    	// would keep this gradient.
		    	lpainter.setEndColors(null, null);
		    }
		} else {
			// fixed stereo bonds: colored like the first atom for some stereo types
			Color endColor = this.getColor(a1, doc);
			Color c;
			// Only stereo types 16 and 32 take the first atom's colour, and only when it has one.
			// All other fixed stereo bonds use the foreground.
			if (stflags != 16 && stflags != 32 && stflags != 3 || endColor == null)
				c = colors.getForeground();
			else
				c = endColor;
			if ((dispopts & 0x40000000) != 0)
				c = GraphicsUtil.applyFog(c, this.getBackground(), 0.5);
			GraphicsUtil.setColor(g, c, this.getBackground(),
					this.screenCoords[atom1_index].z,
					this.minScreenZ, this.maxScreenZ,
					this.getFogFactor());
		    this.bondLine(g, lpainter, mol, b, 3, alabeller,
				  doc, i, objs);
		}
    }
    
    
    private double getFogFactor() {
    	if (!this.isFogApplicable)
    		return 0;
		// For example, 60 atoms (basic 0.75) with a common fog setting of 50 give 0.375. Without
		// fog it is 0, so colours stay unchanged.
		return this.getBasicFogFactor() * this.common.getFogFactor() / 100;
    }
    
    private double getBasicFogFactor() {
		// count the atoms to determine the power
		int atomCount = this.screenCoords.length;
		// Larger molecules get stronger fog: under 10 atoms 0.25, under 50 0.5, under 200 0.75,
		// otherwise 1.0.
		if (atomCount < 10)
		    return 0.25;
		else if (atomCount >= 10 && atomCount < 50)
		    return 0.5;
		else if (atomCount >= 50 && atomCount <200)
		    return 0.75;
		else if (atomCount >= 200)
		    return 1.0;
		return 0.0;
    }

    private void paintBondOrder(Graphics2D g, MolBond b, int order, MolAtom p,
            Color bgCol, Color borderCol, Color symCol) {
        DPoint3 p1 = p.getLocation();
        this.calcGP(p1);
        MolAtom q = b.getOtherAtom(p);
        DPoint3 p2 = q.getLocation();
        this.calcGP(p2);

        // Integer division: R-group 5 gives 2/2 = 1 and R-group 12 gives 3/2 = 1. Both boxes are
        // 2*radius wide.
        int rgrouplen = String.valueOf(p.getRgroup()).length() + 1;
        double radius = this.getRadius(1);
        double x0 = p1.x - radius * (rgrouplen / 2);
        double y0 = p1.y - radius;
        DPoint3[] V = new DPoint3[5];
        V[0] = new DPoint3(x0, y0, 0);
        V[1] = new DPoint3(x0 + 2 * radius * (rgrouplen / 2), y0, 0);
        V[2] = new DPoint3(x0 + 2 * radius * (rgrouplen / 2), y0 + 2 * radius,
                0);
        V[3] = new DPoint3(x0, y0 + 2 * radius, 0);
        // The last vertex repeats the first to close the polygon for the intersection test.
        V[4] = new DPoint3(x0, y0, 0);

        Line2D intersectionSegment =
                DrawingUtil.intersect2DSegPoly(p1.x, p1.y, p2.x, p2.y, V);

        // The length of the bond that lies inside the label box plus one more diameter, used as a
        // ratio of the full bond length. This places the symbol along the bond just past the box.
        double distance1 = intersectionSegment.getP1().distance(
                intersectionSegment.getP2())
                + 2 * radius;
        double distance2 = p1.distance(p2);

        DPoint3 intersection = CleanUtil.calcDividingPoint(p1, p2, distance1 /
                distance2);

        this.paintOrderSymbol(g, order, bgCol, borderCol, symCol, intersection);
    }

    private void paintOrderSymbol(Graphics2D g, int order, Color bgCol,
            Color border, Color symbolCol, DPoint3 p) {

        // The text is drawn from the lower-left point returned by the shadow painter. The graphics
        // colour is restored afterwards.
        DPoint3 leftBottomPoint = this.paintAtomShadow(g, p, bgCol, border, 0.6);

        if (this.smallFont != null) {
            g.setFont(this.smallFont);
            Color origColor = g.getColor();
            g.setColor(symbolCol);
            g.drawString(String.valueOf(order),
                    (int)Math.ceil(leftBottomPoint.x),
                    (int)Math.ceil(leftBottomPoint.y));
            g.setColor(origColor);
        }
    }

    private Rectangle getTextBounds(Graphics2D g, String sorig) {
	// Fonts are created on first use. If they still cannot be made, an empty rectangle is
	// returned.
	if (normalFont == null) {
	    initFonts(g);
	    if (normalFont == null)
		return new Rectangle(0, 0);
	}
	int ascent = this.normalFontMetrics.getAscent(); 
	int descent = this.normalFontMetrics.getDescent();

	TextGraphics txtg = new TextGraphics(sorig, null);
	int sldim = txtg.draw(0, 0, 0, g,
			      normalFont, normalFontMetrics,
			      italicFont, italicFontMetrics,
			      smallFont, smallFontMetrics, null, null);
	return new Rectangle(sldim, ascent + descent);
    }


    public void drawText(Graphics2D g, DPoint3 p, String s) {
        this.calcGP(p);
		drawText(g, 
			 this.normalFont, this.normalFontMetrics,
			 this.italicFont, this.italicFontMetrics,
			 this.smallFont, this.smallFontMetrics,
			 p.x, p.y - this.normalFontMetrics.getAscent(), 0,
			 null, SimpleTeX.convertShort2TeX(s, 0), true);
    }

    public void drawTextNoSubscript(Graphics2D g, DPoint3 p, String s) {
        this.calcGP(p);
		drawText(g, 
			 this.normalFont, this.normalFontMetrics,
			 this.italicFont, this.italicFontMetrics,
			 this.smallFont, this.smallFontMetrics,
			 p.x, p.y - this.normalFontMetrics.getAscent(), 0,
			 null, s, true);
    }

    private void drawText(Graphics2D g,
			  Font fnt, FontMetrics fm, 
			  Font ifnt, FontMetrics ifm,
			  Font sfnt, FontMetrics sfm,
			  // bounding box topleft position
			  double x, double y, int align, Color color, String s,
			  boolean clearBackground) {
		Color prevcolor = g.getColor();
		int ascent = fm.getAscent(); 
		int descent = fm.getDescent(); 
		TextGraphics txtg = new TextGraphics(s, null);
		int sldim = txtg.draw(0, 0, 0, null,
				      fnt, fm,
				      ifnt, ifm,
				      sfnt, sfm, null, null);
		// The measuring pass (null graphics) packs the width into the low 16 bits and extra height
		// into the high bits.
		int w = sldim & 0xffff;
		int h = ascent + descent + (sldim>>16);
		// Bit 1 centres horizontally and bit 2 centres vertically. Otherwise (x, y) is the
		// top-left corner.
		if ((align & 1) != 0)
		    x -= 0.5 * w;
		if ((align & 2) != 0)
		    y -= 0.5 * h;

        // clear background
        if (clearBackground) {
	        // The background is cleared first so the foreground text is not covered. No fill
	        // colour is passed when transparent or not clipping.
	        txtg.draw(2, (int) Math.round(x), (int) Math.round(y + ascent), g, 
				      fnt, fm,
				      ifnt, ifm,
				      sfnt, sfm, null, false, this.coveringLabels, 
				      !this.isTransparent && this.isClipping ? this.getBackground() : null);
        }

        // draw foreground
		g.setColor(color != null ? color : prevcolor);
		txtg.draw(1, (int) Math.round(x), (int) Math.round(y + ascent), g, 
			      fnt, fm,
			      ifnt, ifm,
			      sfnt, sfm, null, false, this.coveringLabels, 
			      !this.isTransparent && this.isClipping ? this.getBackground() : null);
		g.setColor(prevcolor);
	}

    /**
     * This uses stored atom locations, not screen coordinates. It returns null when the bonds do
     * not cross.
     */
    public static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		int i1 = umol.indexOf(a1);
		int i2 = umol.indexOf(a2);

		return crossing(umol, bb, a1, a2, i1, i2, null);
	}

    private static DPoint3 crossing(MoleculeGraph umol, MolBond bb,
				    MolAtom a1, MolAtom a2, int i1, int i2,
				    DPoint3[] scrcoords) {
		MolAtom aa1 = bb.getAtom1();
		MolAtom aa2 = bb.getAtom2();

		// Bonds that share an atom never count as crossing.
		if (a1 == aa1 || a1 == aa2 ||
		    a2 == aa1 || a2 == aa2) return null;
	
		int ii1 = umol.indexOf(aa1);
		int ii2 = umol.indexOf(aa2);

		// The test gives up if any atom is not in the molecule.
		if (i1 < 0 || i2 < 0 || ii1 < 0 || ii2 < 0)
		    return null;

		DPoint3 p1, p2, q1, q2;
		if (scrcoords != null) {
		    p1 = scrcoords[i1];
		    p2 = scrcoords[i2];
		    q1 = scrcoords[ii1];
		    q2 = scrcoords[ii2];
		} else {
		    p1 = a1.getLocation();
		    p2 = a2.getLocation();
		    q1 = aa1.getLocation();
		    q2 = aa2.getLocation();
		}
		
		// If the second segment is vertical the roles are swapped, so the x-range test below runs
		// on a non-vertical segment. Two vertical segments give d == 0 and no crossing.
		if (q2.x - q1.x == 0) {
		    DPoint3 t;
		    t = p1;
		    p1 = q1;
		    q1 = t;
		    t = p2;
		    p2 = q2;
		    q2 = t;
		}

		double f = (p1.y - q1.y) * (q2.x - q1.x) -
		    (p1.x - q1.x) * (q2.y - q1.y);
		double g = (p2.x - p1.x) * (q2.y - q1.y) -
		    (p2.y - p1.y) * (q2.x - q1.x);
		if (g != 0) {
		    // parameter of the intersection point along p1->p2
		    double t = f / g;
		    
		    double d = q2.x - q1.x;
		    if (t > 0 && t < 1 && d != 0) {
				double tt = p1.x - q1.x + t * (p2.x - p1.x);
				if (d < 0) {
				    tt = -tt;
				    d = -d;
				}
				// The point must also lie strictly within the other segment's x-range.
				if (tt > 0 && tt < d) {
				    return new DPoint3(p1.x + t * (p2.x - p1.x),
						       p1.y + t * (p2.y - p1.y),
						       p1.z + t * (p2.z - p1.z));
				}
		    }
		}
		return null;
    }

    private String createBondLabel(MolBond b, MoleculeGraph mol,
				   StringBuffer sbuf) {
	sbuf.setLength(0);
	int dispopts = this.common.getDispopts();
	int flags = b.getFlags();
    int stereo2 = flags & 0x1c0;
	if ((stereo2 & 0x100) != 0)
	    sbuf.append("C/T?");		
		int topology = flags & 0xc00;
		if (topology != 0) {
		    if (sbuf.length() != 0)
				sbuf.append(' ');
		    // Topology 1024 reads as ring. Any other nonzero topology value reads as chain.
		    sbuf.append(topology == 1024 ? "rng" : "chn");
		}
		
		if ((dispopts & 0x10000) != 0) {
		    if (sbuf.length() != 0)
				sbuf.append('\n');
		    int ez = mol.getStereo2(b);
		    if (ez != 0)
				sbuf.append(ez == 128 ? "\\small{(Z)}" :
					    ez == 64 ? "\\small{(E)}" :
					    "\\small{(?)}");
		}

		if ((dispopts & 0x2000) != 0) {
		    if (sbuf.length() != 0)
				sbuf.append(' ');
		    // The length is rounded to two decimals. For example, 1.505 gives l=151 and "1.51",
		    // and 1.04 gives "1.04" because of the zero padding.
		    int l = (int) (100 * b.getLength() + 0.5);
		    sbuf.append(String.valueOf(l / 100));
		    sbuf.append('.');
		    String s = "0" + l % 100;
		    sbuf.append(s.substring(s.length() - 2, s.length()));
		}

		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

        // querystr
        String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuf.append(querystr);
		}

		// unspecified parity display
		int stereo1 = flags & 0x30;
		if (stereo1 == 32 ||
		    stereo1 == 16) {
		    // The atom whose stereo1 value matches the bond's wedge type carries the parity flag.
		    MolAtom parityatom = b.getStereo1(a1) == stereo1 ? a1 : a2;
		    int unspecparity = parityatom.getFlags() & 4;
		    if (unspecparity == 4) 
				sbuf.append("?");
		}

		// Returning null, not "", lets callers skip bonds that have no label.
		return sbuf.length() != 0 ? sbuf.toString() : null;
    }

    private void resetFonts0() {
	this.normalFont = null;
	this.normalFontMetrics = null;
	this.italicFont = null;
	this.italicFontMetrics = null;
	this.boldFont = null;
	this.boldFontMetrics = null;
	this.smallFont = null;
	this.smallFontMetrics = null;
	this.labelFont = null;
	this.labelFontMetrics = null;
	this.bigBoldFont = null;
	this.bigBoldFontMetrics = null;
    }

    public void resetFonts() {
		this.resetFonts0();
		// Shared FontMaker state is reset as well, so the next use rebuilds fonts everywhere.
		FontMaker.staticReset();
    }
}
