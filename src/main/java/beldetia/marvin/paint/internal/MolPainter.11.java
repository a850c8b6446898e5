package beldetia.marvin.paint.internal;

import beldetia.common.util.text.SimpleTeX;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Serializable;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private MolPainterCommon common;

    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();

    private ColorCollection theColors;

    // Transparency of the background. 
    private boolean isTransparent = false;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0);
    private boolean centralized = false;

    // Cached bounds: center x, center y, half width, half height.
    private double[] boundsXYRR = new double[4];

    // relative atom label size, used to calculate the font sizes
    private double atomSize = 0.4;

    // fonts used for drawing the labels
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient Font bigBoldFont = null;

    // used to calc x-positions when drawing string
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;

    public void initFonts(Graphics2D g) {
        // Without a graphics context the metrics come from the default toolkit.
        Font[] fts = this.initFonts();
        if ((normalFont = fts[0]) != null) {
            normalFontMetrics = getFontMetrics(fts[0], g);
            if (g != null) {
                g.setFont(fts[0]);
            }
        }
        if ((italicFont = fts[1]) != null) {
            italicFontMetrics = getFontMetrics(fts[1], g);
        }
        if ((smallFont = fts[2]) != null) {
            smallFontMetrics = getFontMetrics(fts[2], g);
        }
        if ((labelFont = fts[3]) != null) {
            labelFontMetrics = getFontMetrics(fts[3], g);
        }
        if ((boldFont = fts[4]) != null) {
            boldFontMetrics = getFontMetrics(fts[4], g);
        }
        if ((bigBoldFont = fts[5]) != null) {
            bigBoldFontMetrics = getFontMetrics(fts[5], g);
        }
    }

    // calculates the fonts suggested to be used to draw text of this molecule,
    // taking atomSize into account
    public Font[] initFonts() {
        // The currently cached fonts are passed in and are null before the first call.
        // initFonts(Graphics2D) reads entries 0 to 5 of the result, so it must have at least six.
        Font[] fts0 = new Font[4];
        fts0[0] = this.normalFont;     // [0]: base
        fts0[1] = this.italicFont;     // [1]: italic
        fts0[2] = this.smallFont;      // [2]: small
        fts0[3] = this.labelFont;      // [3]: label
        Font[] fts = FontMaker.initFonts(
                fts0, this.imageSize.scale, this.atomSize, common.getBaseFont());
        return fts;
    }

    // fills 'w' with the bond weights of the atom, adjusted for the label,
    // and returns 1 if w[1] is negative, -1 if it is positive, 0 otherwise
    private static int bondweights(MolAtom a, double[] w, String s, CTransform3D preTransform) {
        a.bondweights(w, preTransform);
        // The direction is taken from the raw weights, before the label adjustments below can zero
        // w[1]. A null label leaves the weights as computed.
        int dir = w[1] < 0 ? 1 : w[1] > 0 ? -1 : 0;
        if (s != null) {
            int l = s.length();
            // Labels of one character, and two-character labels that are not all upper case, lose
            // their horizontal weight. For example "C" and "Cl" get w[0]=0 and "CO" keeps it.
            if (l <= 1 || l == 2 && !s.equals(s.toUpperCase())) {
                w[0] = 0;
            }
            // shift down only if begins with a bracket
            if (l >= 1 && s.charAt(0) != '[') {
                w[1] = 0;
            }
        }
        return dir;
    }

    private static FontMetrics getFontMetrics(Font f, Graphics2D g) {
        if (g != null) {
            return g.getFontMetrics(f);
        } else {
            return Toolkit.getDefaultToolkit().getFontMetrics(f);
        }
    }

    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return FontMaker.makeFont(style, size, common.getBaseFont());
    }

    private int getDim(MoleculeGraph mol, int opts) {
        return getDim(mol, opts, this.preTransform);
    }

    private static int getDim(MoleculeGraph mol, int opts, CTransform3D t) {
        // The transform counts as 3D whenever the molecule is 3D, the preTransform is 3D, or the
        // 0x38 bits of opts equal exactly 24 (bits 3 and 4 set, bit 5 clear). Every other case
        // gives 2.
        return (mol.getDim() == 3 || (opts & 0x38) == 24 || t.is3d()) ? 3 : 2;
    }

    public void initZoom() {
        // Both transforms are reset together so the inverse stays consistent. updateTransform then
        // rebuilds the derived state.
        this.preTransform.setScale(1);
        this.invPreTransform.setScale(1);
        this.updateTransform();
    }

    private static Point getLabelsP(
            MolAtom a0, int xl, int yl, int wsl, int[] xy, double[] rotation,
            int[] lcenter, FontMetrics sfm, FontMetrics fm, int ballR) {
        int nb = a0.getBondCount();
        if (nb > 0) {
            boolean isAttached = a0.getAttach() != 0;
            double[] largest = GeomUtil.getLargestBondAngle2D(a0);
            double langle = largest[0];
            double ldiff = largest[1];
            double rangle = langle + ldiff / 2;
            if (Math.abs(rangle) < 1e-5) {
                rangle = 0.0;
            }
            // With one bond the label goes opposite that bond. Adding or subtracting PI keeps the
            // angle within -PI..PI.
            if (nb == 1) {
                rangle = (langle > 0) ? (langle - Math.PI) : (langle + Math.PI);
            }
            if (isAttached) {
                // show the central position ...
                rangle += ldiff / 4;
            }

            // xy is in/out: xy[0] comes in as a width, then both entries are overwritten. xy[0]/2
            // is integer division before rounding, so xy[0]=15 gives maxdx 7+6=13.
            int maxdx = Math.round(xy[0] / 2) + 6;
            int maxdy = sfm.getAscent();
            int dy = -(int) Math.round(Math.tan(rangle) * maxdx);
            int dx =
                    (int) Math.round(1 / Math.tan(rangle) * maxdy);

            // Near-horizontal angles give a huge cotangent, and rangle 0 gives an infinite one.
            // Both fall to the stretch branch, which is why line 163 snaps tiny angles to exactly
            // 0. Example: rangle PI/4, maxdx 13, maxdy 10 gives dy -13, dx 10, so dx stays 10.
            if (Math.abs(dx) <= maxdx && rangle != 0.0) {
                // this is the normal situation: dx is really small
                dx = (Math.cos(rangle) > 0) ? (dx = Math.abs(dx)) : -Math.abs(dx);
            } else {
                // stretch to dx
                dx = (Math.cos(rangle) > 0) ? maxdx : -maxdx;
            }

            // Screen y grows downward, so a positive sine moves the label up with a negative dy.
            // In the PI/4 example |dy| 13 exceeds maxdy 10 and dy is clamped to -10.
            if (Math.abs(dy) > maxdy) {
                // not an often case
                dy = Math.sin(rangle) > 0 ? -maxdy : maxdy;
            } else {
                // this is the normal situation. Upper: 0 <= rangle <= PI, lower: PI < rangle < 2*PI
                dy = Math.sin(rangle) > 0 ? (dy = -Math.abs(dy)) : Math.abs(dy);
            }

            // Shift to avoid blur on label: add to x the length which
            // hangs out on left-right side (label length minus bond length)
            // so white-space is ahead of text.
            int ddx = -Math.round(xy[0] / 2)
                    + Math.round(wsl / 2)
                    + (int) Math.round(Math.cos(rangle) * wsl / 2);
            int ddy =
                    -Math.round(maxdy / 2);

            if (lcenter != null) {
                // like [n
                ddy += (lcenter[2] == -1) ? fm.getAscent() : 0;
            }
            xy[0] = dx + ddx;
            xy[1] = Math.abs(dy + ddy); // y: always positive please.

            // shift with the value of the radius of the circle around the
            // (radical) center point:
            ddx += (int) Math.round(Math.cos(rangle) * ballR);
            // The label is pushed out by the radius of the ball around the atom center, along the
            // same angle.
            ddy -= (int) Math.round(Math.sin(rangle) * ballR);

            if (rotation != null) {
                rotation[0] = rangle;
            }

            return new Point(xl + dx + ddx, yl + dy + ddy);
        } else {
            // An atom with no bonds gets a fixed offset of 10 to the left and 10 down, and a
            // rotation of -3PI/4.
            if (rotation != null) {
                rotation[0] = -Math.PI * 3 / 4;
                xy[1] = 10;
            }
            return new Point(xl - 10, yl + 10);
        }
    }

    // Finds the start index of the atom symbol in the label into lcenter[0]
    // and its length into lcenter[1].
    private static void findAtomSymbol(
            MolAtom a, String s, int[] lcenter, CTransform3D preTr) {
        if (a instanceof SgroupAtom) {
            // For a superatom the position may be -1 when the attachment symbol is not found. The
            // length is always 1.
            lcenter[0] = findBondCharPosition(a, s, preTr);
            lcenter[1] = 1;
            return;
        }
        // An empty label leaves lcenter untouched.
        if (s.length() == 0) {
            return;
        }
        char c = s.charAt(0);
        int i = 0;
        // Leading ": " pairs are skipped two characters each. For example ": : N" starts the
        // search at index 4.
        if (s.startsWith(": ")) {
            String ss = s;
            while (ss.startsWith(": ")) {
                ss = ss.substring(2);
                i += 2;
            }
            c = s.charAt(i);
        }
        // "_{12}C" skips the braced group, leaving lcenter[0]=5. Without braces the symbol is
        // taken to start right after the marker.
        if (c != '_' && c != '^') {
            lcenter[0] = i;
        } else {
            // skip the leading subscript or superscript
            i++;
            int level = 0;
            if (s.charAt(i) == '{') {
                level = 1;
                i++;
                for (; level > 0 && i < s.length(); i++) {
                    c = s.charAt(i);
                    if (c == '{') {
                        level++;
                    } else if (c == '}') {
                        level--;
                    }
                }
            }
            // Unbalanced braces return with lcenter[0] left unset.
            if (level != 0) {
                return;
            } else {
                lcenter[0] = i; // start index of the symbol
            }
        }

        // Trailing " :" pairs are dropped so they do not count toward the symbol length, e.g. "N :
        // :" becomes "N".
        while (s.endsWith(" :")) {
            s = s.substring(0, s.length() - 2);
        }

        // the symbol ends at the next subscript or superscript
        for (; i < s.length() && s.charAt(i) != '_' && s.charAt(i) != '^'; i++);
        lcenter[1] = i - lcenter[0]; // length of the symbol
    }

    /**
     * Returns the atom label as it is displayed.
     * @param hydrit whether implicit hydrogens are shown in the label
     */
    private static String getAtomSymbol(
            MolAtom a, boolean hydrit, boolean lppaint, int[] lcenter, CTransform3D pretrf) {
        int opts = 0;
        if (hydrit) {
            opts |= 2;
        }
        // Bit 8 is also set for a negative atom whose electron flow carries two electrons, not
        // just when lone pairs are painted or the charge is hidden.
        if (lppaint || !LonePairPainter.isChargeVisible(a)) {
            opts |= 8;
        } else {
            if (LonePairPainter.getEFlowFrom(a) != null
                    && a.getCharge() < 0
                    && LonePairPainter.getEFlowFrom(a).getNumElectrons() == 2) {
                opts |= 8;
            }
        }
        String s = a.getAtomSymbol(opts, a.getFlags(), lcenter, pretrf);
        int atno = a.getAtno();
        if (atno == 136) {
            s = "\\italic{" + s + "}";
        } else if (atno == 135) {
            s = SimpleTeX.convertShort2TeX(s, 0);
        } else if (atno == 137 && a.getBondCount() == 0 && a.getCharge() == 0) {
            s = s.concat("*");
        } else if (atno == 138) {
            s = "";
        }
        // The caret is removed last, after the atom-number-specific wrapping above.
        return DrawingUtil.removeCaret(s);
    }

    // according to the current multipage settings calculates the dimension of all 
    // input molecules.
    // The result may not fit in with the size of the canvas in which case the 
    // sub-images of the molecules will be seen. 
    public Dimension calcMolMultipageRectangle(MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }

        // calculate the full page dimension in molecule points
        DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
        // The whole grid of pages is the cell size times the column or row count.
        double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

        // grab the screen points     
        Point p1 = this.calcGP(upperLeft.x, upperLeft.y, 0);
        Point p2 = this.calcGP(upperLeft.x + width, upperLeft.y + height, 0);

        // convert to molecule points 
        DPoint3 mp1 = this.calcMolP(p1.x - this.getCorner().x, p1.y - this.getCorner().y);
        DPoint3 mp2 = this.calcMolP(p2.x - this.getCorner().x, p2.y - this.getCorner().y);

        // This rounds up, so any partial unit of page area still counts.
        return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
    }

    /**
     * Calculates the dimension of the part of the painter bounds that overlaps
     * with the multipage area, in molecule coordinates.
     * The current painter should have its corners set.
     * @param document the document, may be null
     * @return dimension
     */
    public Dimension calcMolMultipageBoundingRectangle(MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }

        // calculate the full page dimension in molecule points
        DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
        double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

        Rectangle r1 = getBounds();

        // grab the screen points     
        Point p1 = this.calcGP(upperLeft.x, upperLeft.y, 0);
        Point p2 = this.calcGP(upperLeft.x + width, upperLeft.y + height, 0);

        // The painter bounds are clipped to the page grid, so only the overlap is measured.
        int xmin = Math.max(r1.x, p1.x - this.getCorner().x);
        int ymin = Math.max(r1.y, p1.y - this.getCorner().y);
        int xmax = Math.min(r1.x + r1.width, p2.x);
        int ymax = Math.min(r1.y + r1.height, p2.y);

        // convert to molecule points 
        DPoint3 mp1 = this.calcMolP(xmax, ymax);
        DPoint3 mp2 = this.calcMolP(xmin, ymin);

        return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
    }

    // calc the cell coordinates of the selected page in PageSettings
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        // don't modify the pagesettings upper left point
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        // Row-major page index. With 3 columns, page 7 is column 1, row 2.
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();
        upperLeft.x += column * ps.getWidth();
        upperLeft.y += row * ps.getHeight();
        // The clone is what calcGP receives, so the PageSettings point keeps its molecule
        // coordinates.
        this.calcGP(upperLeft);
        return upperLeft;
    }

    public Dimension getMultipageCellBounds(PageSettings ps) {
        Dimension bounds = new Dimension(0, 0);
        // don't modify the pagesettings upper left point
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        // calculate the current cells coordinates in screen units
        this.calcGP(upperLeft);
        this.calcGP(bottomRight);

        bounds.height = (int) Math.abs(upperLeft.y - bottomRight.y);
        bounds.width = (int) Math.abs(upperLeft.x - bottomRight.x);
        return bounds;

    }

    // scale that fits to the current canvas width
    public double getWidthFitScale(Dimension size, MDocument document) {
        // don't modify the pagesettings
        PageSettings ps = document.getPageSettings();
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        this.calcGP(upperLeft);
        this.calcGP(bottomRight);
        double width = Math.abs(upperLeft.x - bottomRight.x);
        // This keeps a 5-pixel margin and gives a multiplier on the current scale. A 505-wide
        // canvas and a 250-pixel cell give 2.0. document must not be null.
        return (size.width - 5) / width;
    }

    // scale that fits to the current canvas height
    public double getHeightFitScale(Dimension size, MDocument document) {
        // don't modify the pagesettings
        PageSettings ps = document.getPageSettings();
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        this.calcGP(upperLeft);
        this.calcGP(bottomRight);
        double height = Math.abs(upperLeft.y - bottomRight.y);
        return (size.height - 5) / height;
    }

    // selects the page that lies at the center of the canvas
    public void updateMultipage(PageSettings ps, Dimension size) {
        double id, jd;
        double cx = size.width / 2;
        double cy = size.height / 2;

        // dont modify the pagesettings
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        this.calcGP(upperLeft);
        this.calcGP(bottomRight);
        double width = Math.abs(upperLeft.x - bottomRight.x);
        double height = Math.abs(upperLeft.y - bottomRight.y);

        id = (cx - upperLeft.x) / width;
        jd = (cy - upperLeft.y) / height;

        // The cast truncates toward zero, and the clamps below keep the selection inside the grid.
        // Example: cx 400, upper left x 100, cell width 250 give id 1.2, so column 1.
        int column = (int) id;
        int row = (int) jd;

        if (row < 0) {
            row = 0;
        }
        if (row >= ps.getRowCount()) {
            row = ps.getRowCount() - 1;
        }
        if (column < 0) {
            column = 0;
        }
        if (column >= ps.getColumnCount()) {
            column = ps.getColumnCount() - 1;
        }

        // Pages are numbered row-major, the same way getSelectedMultipageCell decodes them.
        ps.setSelectedPage(row * ps.getColumnCount() + column);
    }

    // Check the position number of the attachment atom in the symbol string. 
    // Returns -1 if it is not found or there is no symbol.
    private static int findBondCharPosition(MolAtom a, String sym, CTransform3D preTr) {
        int charPos = -1;
        if (sym != null) {
            if (a instanceof SgroupAtom) {
                SuperatomSgroup sa = ((SgroupAtom) a).getSgroup();
                MolAtom[] linkAtoms = sa.getAttachAtoms();
                if (linkAtoms.length > 0) {
                    String linkSym = linkAtoms[0].getSymbol();
                    int labelDir;
                    if (preTr != null) {
                        labelDir = a.getPreferredLabelDir(preTr, 0);
                    } else {
                        labelDir = 0;
                    }
                    // Only a label pointing in direction 1 with a left name searches from the end.
                    // This picks the last occurrence of the attachment symbol.
                    if (labelDir == 1 && ((SgroupAtom) a).getLeftName() != null) {
                        charPos = sym.lastIndexOf(linkSym);
                    } else {
                        charPos = sym.indexOf(linkSym);
                    }
                }
            } else {
                String linkSym = a.getSymbol();
                charPos = sym.indexOf(linkSym);
            }
        }
        return charPos;
    }

    // draws the given multipage info text at the bottom of the canvas
    public void paintMultipageInfo(Graphics2D g, Dimension size, String string) {
        Color oldColor = g.getColor();
        Font oldFont = g.getFont();

        g.setFont(this.getCommon().getBaseFont()); 

        g.setColor(this.getBackground());
        // The strip is 1.5 times the font size high. With a size-12 font that is 18 pixels, and
        // the text sits 6 pixels from the left and from the bottom.
        g.fillRect(0, size.height - (int) (this.getCommon().getBaseFont().getSize() * 1.5), size.width, size.height);

        // The caller's color is restored before drawing, so the text uses it rather than the
        // background.
        g.setColor(oldColor);

        int m = (int) (this.getCommon().getBaseFont().getSize() * 0.5);
        g.drawString(string, m, size.height - m);
        g.setFont(oldFont);
    }

    private double getRgroupLabelWidth(int rgid) {
        // rgid 0 gives "  R = ". Any other id is put after the R.
        String s = (rgid != 0) ? "  R" + rgid + " = " : "  R = ";
        double width;
        if (this.bigBoldFontMetrics == null) {
            // estimate when no font metrics are available yet
            width = 0.5133333333333333 * s.length();
        } else {
            FontMetrics fm = this.boldFontMetrics;
            width = fm.stringWidth(s);

        }
        return width;
    }

    // Scales the painter so that the given fragments fill the canvas,
    // leaving room for the R-group label if id is nonzero,
    // and returns the centered bounds.
    public Rectangle fitFragment(MoleculeGraph[] molg, int id, Dimension canvasSize) {
        double labelWidth = 0.0;
        Rectangle bounds = new Rectangle(0, 0);
        this.calcBounds(common, molg, atomSize, common.getBondSpacing(),
                false, false, true, this.boundsXYRR, this.preTransform,
                1.0 / Math.abs(this.preTransform.getScale()), this.imageSize, false, false);
        // calcBounds rewrote boundsXYRR, so the centering is reapplied before the bounds are read.
        this.setCentralized(this.centralized);
        bounds = getBounds();
        double boundsx = bounds.x;
        double boundswidth = bounds.width;
        double boundsheight = bounds.height;
        if (id != 0) {
            labelWidth = getRgroupLabelWidth(id);
            boundsx -= labelWidth;
            boundswidth += labelWidth;
        }

        // The smaller ratio makes both dimensions fit. For example canvas 400x300 and bounds
        // 200x100 give mw 2, mh 3, so m=2.
        double mw = canvasSize.width / boundswidth;
        double mh = canvasSize.height / boundsheight;
        double m = Math.min(mw, mh);
        this.setScale(this.getScale() * m);

        // freshen up ...
        bounds = getBounds();
        boundsx = bounds.x;
        boundswidth = bounds.width;
        boundsheight = bounds.height;
        double boundsy = bounds.y;
        if (id != 0) {
            // The label width was measured at the old scale, so it is scaled by the same factor as
            // the bounds.
            labelWidth = labelWidth * m;
            boundsx -= labelWidth;
            boundswidth += labelWidth;
        }

        // center
        if (m == mh) {
            boundsx -= (canvasSize.width - boundswidth) / 2;
        } else {
            boundsy -= (canvasSize.height - boundsheight) / 2;
        }
        bounds.x = (int) Math.ceil(boundsx);
        bounds.y = (int) Math.ceil(boundsy);
        bounds.width = (int) boundswidth;
        bounds.height = (int) boundsheight;
        return bounds;
    }

    /**
     * Resets the position and size of the given MNameTextBox which belongs to the given Molecule.
     *
     * If the box is auto aligned, it is centered horizontally to the molecule bounding box,
     * otherwise its position is kept.
     * If the box is auto resized, its size is set by the font and content,
     * otherwise its size is kept.
     */
    public void alignNameBox(Graphics2D g, Molecule mol, MNameTextBox nameBox) {
        // A box with neither auto setting is left exactly as it is.
        if (!nameBox.isAutoAlign() && !nameBox.isAutoResize()) {
            return;
        }

        double textBoxWidth = 0.0;
        double textBoxHeight = 0.0;
        double x = 0.0;
        double y = 0.0;
        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = mol;
        double[] XYRR = new double[4];

        this.calcBounds(
                common, mols, this.atomSize, common.getBondSpacing(),
                false, false, true, XYRR, this.preTransform,
                1.0 / Math.abs(this.preTransform.getScale()), this.imageSize, false, true);
        x = XYRR[0] - XYRR[2];
        y = XYRR[1] - XYRR[3];

        double boundingBoxWidth = 2 * XYRR[2];

        textBoxWidth = nameBox.calcWidth(g, this.getScale() / 1.54);
        textBoxHeight = Math.abs(nameBox.getPoint(0).getLocation().y - nameBox.getPoint(2).getLocation().y);
        // A box with no height falls back to two lines of the normal font, in molecule units. This
        // needs initFonts to have run first.
        textBoxHeight = (textBoxHeight == 0.0) ? 2 * normalFontMetrics.getHeight() / this.getScale() : textBoxHeight;

        // position: centered to the x-size of the molecule
        double dx = Math.abs(textBoxWidth - boundingBoxWidth) / 2;
        // Whether the box is wider or narrower than the molecule, this centers it on the
        // molecule's x extent.
        x += textBoxWidth > boundingBoxWidth ? -dx : dx;

        if (!nameBox.isAutoAlign()) {
            x = nameBox.getPoint(0).getLocation().x;
            y = nameBox.getPoint(0).getLocation().y;
        }

        // size: is it fixed by the font and content ?
        if (!nameBox.isAutoResize()) {
            textBoxWidth = Math.abs(nameBox.getPoint(0).getLocation().x - nameBox.getPoint(2).getLocation().x);
            textBoxHeight = Math.abs(nameBox.getPoint(0).getLocation().y - nameBox.getPoint(2).getLocation().y);
        }

        // set the dimension and position by 2 corners
        MPoint p1 = new MPoint(x, y);
        // The second corner lies below y by the box height.
        MPoint p2 = new MPoint(x + textBoxWidth, y - textBoxHeight);
        // The flag is saved before setCorners and written back after, so the box keeps its
        // auto-resize setting.
        boolean oldResizingBehavior = nameBox.isAutoResize();
        nameBox.setCorners(p1, p2);
        nameBox.setAutoResize(oldResizingBehavior);

        if (nameBox.isAutoResize()) {
            nameBox.setAutoHeight(true);
        }

        // set back
        nameBox.setAutoResize(oldResizingBehavior);
    }

    // releases the color collection
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The color collection is returned through common when the painter is collected.
        getCommon().freeColorCollection(this.theColors);
    }

    /**
     * Returns "true" if this painter has transparent background, "false" otherwise.
     * 
     * @return "true" if this painter has transparent background, "false" otherwise.
     */
    public boolean isTransparent() {
        return this.isTransparent;
    }

    /**
     * If transparent is "true" than this painter will have transparent background,
     * opaque otherwise.
     */
    public void setTransparent(boolean transparency) {
        this.isTransparent = transparency;
    }
}
