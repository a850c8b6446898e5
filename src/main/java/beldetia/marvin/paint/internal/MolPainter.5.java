package beldetia.marvin.paint.internal;

import beldetia.common.util.text.SimpleTeX;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.util.DrawingUtil;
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
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Molecule drawing module.
 *
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private MolPainterCommon common;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0);

    private double atomSize = 0.4;


    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
    private transient Font smallFont;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;

    private transient DPoint3[] screenCoords;
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();

    private Map<Integer, ArrayList<Integer>> ringBondIndexes = new HashMap<Integer, ArrayList<Integer>>();

    private int atomMinx;
    private int atomMiny;

    private boolean isTransparent = false;
    private boolean isClipping = true;

    private double[][] atomCoordsOffVect;

    private void paintShadow(Graphics2D g, MulticenterSgroup sg) {
        Color oldColor = g.getColor();

        g.setColor(getShadowColor());
        common.setAntialiasing(g, true);

        double sr = getAtomSize();
        // Shadow radius in pixels. For example, atomSize 0.4 and scale 30 give sr = 0.4 * 30 /
        // 1.54 ≈ 7.79, and w = (int)(15.58 + 0.5) = 16.
        sr *= imageSize.scale / 1.54;

        int w = (int) (2 * sr + 0.5);

        for (int i = 0; i < sg.getAtomCount(); ++i) {
            MolAtom atom = sg.getAtom(i);
            DPoint3 p1 = atom.getLocation();

            calcGP(p1); // calculate transformed pixel coords

            g.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
            g.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);

            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolAtom otherAtom = atom.getBond(j).getOtherAtom(atom);

                // Only bonds whose both ends belong to the Sgroup get a shadow band.
                if (sg.indexOf(otherAtom) < 0) {
                    continue;
                }

                DPoint3 p2 = otherAtom.getLocation();
                calcGP(p2);

                double xd, yd;
                if (p2.x != p1.x) {
                    // Offset the shadow's edges perpendicular to the bond. For angle phi, (sin
                    // phi, -cos phi) is normal to (cos phi, sin phi), so vertices 0/3 and 1/2 lie
                    // on opposite sides of the bond line, sr pixels away.
                    double m = (p2.y - p1.y) / (p2.x - p1.x); // slope of the line joining the atoms
                    double phi = Math.atan(m);

                    xd = sr * Math.sin(phi);
                    yd = sr * Math.cos(phi);
                } else {
                    xd = sr;
                    yd = 0;
                }

                // Widens the band slightly before the int truncation below. Each bond inside the
                // group is drawn twice, once from each end atom, which is harmless because the
                // fill is opaque.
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

                g.drawPolygon(x, y, x.length);
                g.fillPolygon(x, y, x.length);
            }
        }

        g.setColor(oldColor);
        // Antialiasing is always switched off afterwards, whatever it was on entry.
        common.setAntialiasing(g, false);
    }

    /**
     * Draws a data Sgroup in graphics after necessary steps.
     *
     * @param g   graphics to paint on
     * @param dsg data Sgroup to draw
     */
    private void paintDataSgroup(Graphics2D g, DataSgroup dsg) {
        DPoint3 loc = new DPoint3();
        // A data Sgroup with no atoms of its own borrows its parent's atoms and brackets.
        Sgroup sgroup = dsg.getAtomCount() == 0 && dsg.getParentSgroup() != null ?
            dsg.getParentSgroup() : dsg;

        // Order matters: detached placement wins, then a stored bracket, then per-atom labels when
        // visible, and the parent superatom last.
        if (dsg.isDataDetached()) {
            loc = calcDataLocation(dsg);
            drawDataSgroupData(g, loc, dsg);
        } else if (sgroup.getBracketCount() != 0) {
            // The offsets are in molecule units, before calcGP converts loc to pixels: x + 0.154,
            // y - 0.308.
            loc = sgroup.getBrackets().get(0).getPoint(1).getLocation();
            loc.x += 0.154;
            loc.y -= 0.308;
            drawDataSgroupData(g, loc, dsg);
        } else if (dsg.isVisible()) { // draw at each positions
            for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                MolAtom atom = sgroup.getAtom(i);
                // loc is reset on every iteration because drawDataSgroupData converts and advances
                // it in place.
                loc.x = atom.getX() + 0.154;
                loc.y = atom.getY() + 0.154;
                drawDataSgroupData(g, loc, dsg);
            }
        } else {
            loc = getParentDataLocation(dsg);

            if (loc != null) {
                drawDataSgroupData(g, loc, dsg);
            }
        }
    }

    /**
     * Calculate the drawable (x, y) coordinates for the given data Sgroup.
     *
     * @param dsg
     *         data Sgroup whose location is calculated
     *
     * @return the location derived from the parent superatom Sgroup if the data Sgroup is
     *         neither visible nor absolutely placed, otherwise its absolute location
     */
    private static DPoint3 calcDataLocation(DataSgroup dsg) {
        DPoint3 loc = null;

        if (!dsg.isVisible() && !dsg.isAbsolutePlacement()) {
            loc = getParentDataLocation(dsg);
        } else {
            loc = dsg.getAbsoluteXY();
        }

        return loc;
    }

    /**
     * @param dsg
     *         data Sgroup whose location is calculated
     *
     * @return Point if the given data Sgroup is in a superatom Sgroup, null otherwise
     */
    private static DPoint3 getParentDataLocation(DataSgroup dsg) {
        DPoint3 loc = null;

        Sgroup parent = dsg.getParentSgroup();
        // Returns null for any other parent, and the caller then draws nothing.
        if (parent != null && parent.getType() == 0) { // superatom Sgroup
            loc = ((SuperatomSgroup) parent).getSuperAtom().getLocation();
            loc.x += 0.154;
            loc.y += 0.154;
        }

        return loc;
    }

    /**
     * Draws the data of a data Sgroup in graphics in a Point with normal font.
     *
     * @param g   graphics to paint on
     * @param loc position to paint at
     * @param dsg data Sgroup to get the data
     */
    private void drawDataSgroupData(Graphics2D g, DPoint3 loc, DataSgroup dsg) {
        Font originalFont = g.getFont();

        // Fonts are created lazily. If initFonts cannot make them, the data is silently skipped.
        if (normalFont == null) {
            initFonts(g);

            if (normalFont == null) {
                return;
            }
        }

        g.setFont(normalFont);
        int height = normalFontMetrics.getHeight();

        // loc is converted to pixels in place, and the caller's point is changed.
        calcGP(loc);

        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();

        // limit to the number of displayed lines if it is set
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }

        for (int i = 0; i < lineCount; ++i) {
            String line = dsg.getLineOnScreen(i);

            // Empty lines are not drawn but still advance y, so the line spacing is kept.
            if (line.length() > 0) {
                g.drawString(line, (float) loc.x, (float) loc.y);
            }

            loc.y += height;
        }

        g.setFont(originalFont);
    }

    /**
     * Calculates the bounds of an Sgroup by its type and state and its child Sgroups (if any) in
     * the form of pixel coordinates. In case the Sgroup is a contracted superatom Sgroup, a null
     * value is returned.
     *
     * @param g
     *         Graphics object. Used to measure the Sgroups's sub- and superscript
     * @param m
     *         MoleculeGraph object cleared and used for internal coordinate calculations
     * @param sg
     *         Sgroup whose bounds is calculated
     * @param templ
     *         whether bond length is calculated from the atom coordinates
     *
     * @return new Point[2] array with the upper-left and lower-right corner of the bounding box in
     *         pixel coordinates, or null in case the Sgroup is a contracted superatom Sgroup
     *
     * @see #paintSgroupBrackets(Graphics2D, Sgroup, MoleculeGraph, boolean)
     */
    private Point[] preCalcBoundsOfSgroupFromChildren(Graphics2D g, MoleculeGraph m, Sgroup sg, boolean templ) {

        // Padding in pixels that is added around child bounds to leave room for their brackets.
        double d = 0.385 * getScale();

        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup) sg;
            if (!ssg.isExpanded()) {
                return null;
            }
        }

        if (sg instanceof DataSgroup) {
            DataSgroup dsg = (DataSgroup) sg;
            Sgroup parent = dsg.getParentSgroup();

            // A data Sgroup without atoms takes its parent's bounds, widened on the right by the
            // parent's subscript, which is measured in the current font of g.
            if (dsg.getAtomCount() == 0 && parent != null) {
                double[] pbnds = preCalcBoundsOfSgroup(m, parent, templ);

                Point[] p = new Point[2];
                p[0] = calcGP(pbnds[0], pbnds[1], pbnds[2]);
                p[1] = calcGP(pbnds[3], pbnds[4], pbnds[5]);

                Rectangle subScriptBounds = getTextBounds(g, DrawingUtil.removeCaret(SimpleTeX.convertShort2TeX(parent.getSubscript(), 0)));

                p[1].x += subScriptBounds.getWidth();

                return p;
            }
        }

        double[] bnds = preCalcBoundsOfSgroup(m, sg, templ);

        Point[] p = new Point[2];
        p[0] = calcGP(bnds[0], bnds[1], bnds[2]);
        p[1] = calcGP(bnds[3], bnds[4], bnds[5]);

        if (sg.getChildSgroupCount() != 0) {
            for (int i = 0; i < sg.getChildSgroupCount(); ++i) {
                Sgroup csg = sg.getChildSgroup(i);
                // m is shared, but each call refills it and finishes with it before recursing, so
                // reuse is safe here.
                Point[] childBnds = preCalcBoundsOfSgroupFromChildren(g, m, csg, templ); // recursion

                // A contracted superatom child returns null bounds and is skipped before it is
                // dereferenced.
                if (csg instanceof SuperatomSgroup) {
                    if (!((SuperatomSgroup) csg).isExpanded()) {
                        continue;
                    }

                    // extend the bound upwards and downwards
                    childBnds[0].y -= d;
                    childBnds[1].y += d;
                } else { // is not a superatom Sgroup
                    if (smallFont != null) {
                        // look up whether the sub- and superscripts of the new Sgroup
                        // exceed the current maximal right bound
                        g.setFont(smallFont);

                        Rectangle subScriptBounds = getTextBounds(g, DrawingUtil.removeCaret(SimpleTeX.convertShort2TeX(csg.getSubscript(), 0)));
                        Rectangle2D superScriptBounds = smallFontMetrics.getStringBounds(getSuperScript(csg), g);

                        // The right edge grows by the wider of the subscript and superscript, then
                        // by the padding.
                        childBnds[1].x += Math.max(subScriptBounds.getWidth(), superScriptBounds.getWidth());
                        childBnds[1].x += d;

                        // extend the bound upwards as much as Sgroup brackets
                        childBnds[0].y -= d;
                        childBnds[1].y += d;
                    }

                    // Type 1 children get no horizontal padding.
                    if (csg.getType() != 1) { // extend horizontally
                        childBnds[0].x -= d;
                        childBnds[1].x += d;
                    }

                }

                if (p == null) { // union
                    p = childBnds;
                } else {
                    p[0].x = Math.min(p[0].x, childBnds[0].x);
                    p[0].y = Math.min(p[0].y, childBnds[0].y);
                    p[1].x = Math.max(p[1].x, childBnds[1].x);
                    p[1].y = Math.max(p[1].y, childBnds[1].y);
                }
            }
        }

        return p;
    }

    /**
     * Renders the superscript and subscript associated with the specified Sgroup's brackets.
     * Visible repeating unit Sgroups are painted by {@link #paintSruScript}. If the Sgroup has no
     * stored brackets, two brackets are drawn around the bounds of its atoms and children.
     *
     * @param g
     *         Graphics object. Used to draw the Sgroups's sub- and superscript.
     * @param sg
     *         Sgroup to paint.
     * @param m
     *         MoleculeGraph object cleared and used for internal coordinate calculations.
     * @param templ
     *         whether bond length is calculated from the atom coordinates.
     *
     * @see #paintSruScript
     */
    private void paintSgroupBrackets(Graphics2D g, Sgroup sg, MoleculeGraph m, boolean templ) {
        if (!sg.hasBrackets()) {
            return;
        }

        if (sg instanceof RepeatingUnitSgroup && sg.isVisible()) {
            paintSruScript(g, (RepeatingUnitSgroup) sg);

            return;
        }

        int x1 = 0, x2 = 0;
        int y1 = 0, y2 = 0;

        // Bounds are computed from atoms and children when no brackets are stored, or for type 1
        // in x-state 1. Otherwise script positions come from the stored brackets.
        if (sg.getBracketCount() == 0 ||
            (sg.getType() == 1 && sg.getXState() == 1)) {
            // Null means a contracted superatom, which gets neither brackets nor scripts.
            Point[] p = preCalcBoundsOfSgroupFromChildren(g, m, sg, templ);
            if (p == null) {
                return;
            }

            x1 = p[0].x;
            y1 = p[0].y;
            x2 = p[1].x;
            y2 = p[1].y;

            // Brackets are drawn only around a group that owns atoms. Its scripts are still placed
            // from the computed bounds.
            if (sg.getAtomCount() != 0) {
                // Bracket hook length in pixels. For example, atomSize 0.4 and scale 30 give 0.4 *
                // 30 / 1.54 * 0.5 ≈ 3.9, rounded to 4.
                int dx = (int) Math.round(atomSize * imageSize.scale / 1.54 * 0.5);

                x1 -= 2;
                y1 -= 1;
                x2 += 1;
                y2 += 1;

                // left Sgroup bracket
                LinePainter.gDrawLine(g, x1 + dx, y1, x1, y1);
                LinePainter.gDrawLine(g, x1, y1, x1, y2);
                LinePainter.gDrawLine(g, x1, y2, x1 + dx, y2);

                // right Sgroup bracket
                LinePainter.gDrawLine(g, x2 - dx, y1, x2, y1);
                LinePainter.gDrawLine(g, x2, y1, x2, y2);
                LinePainter.gDrawLine(g, x2, y2, x2 - dx, y2);
            }
        } else {
            // In this branch x1 is never set, and x2, y1 and y2 stay 0 when a script position is
            // null.
            DPoint3 subp = DrawingUtil.getSubScriptPosition(sg);
            DPoint3 superp = DrawingUtil.getSuperscriptPosition(sg);

            if (subp != null) {
                calcGP(subp);
                x2 = (int) subp.x + 2;
                y2 = (int) subp.y + 1;
            }

            if (superp != null) {
                calcGP(superp);
                y1 = (int) superp.y - 1;
            }
        }

        if (smallFont != null) {
            g.setFont(smallFont);

            // Superatoms never get a superscript. A charge location of 2 selects the bold font.
            if (!(sg instanceof SuperatomSgroup) && getSuperScript(sg).length() != 0
                && sg.isVisible()) { // draw superscript
                Font font;
                FontMetrics fontMetrics;

                if (sg.getChargeLocation() == 2) { // bold charge
                    font = boldFont;
                    fontMetrics = boldFontMetrics;
                } else {
                    font = normalFont;
                    fontMetrics = normalFontMetrics;
                }

                drawText(g,
                         // normal font, regular metrics
                         font,
                         fontMetrics,
                         // italic font, italic metrics
                         italicFont,
                         italicFontMetrics,
                         // small font, small metrics
                         smallFont,
                         smallFontMetrics,

                         // position
                         x2 + 1,
                         y1 + 1,

                         0, // horizontal alignment
                         null, // pre-defined color

                         // normal font or small indexed
                         getSuperScript(sg),

                         // whether the background should be cleared
                         true);
            }

            if (DrawingUtil.removeCaret(sg.getSubscript()).length() != 0) { // draw subscript
                if (!sg.isVisible()) {
                    return;
                }

                drawText(g,
                         // normal font, regular metrics
                         normalFont,
                         normalFontMetrics,
                         // italic font, italic metrics
                         italicFont,
                         italicFontMetrics,
                         // small font, small metrics
                         smallFont,
                         smallFontMetrics,

                         x2 + 1,
                         y2 - 1 - normalFontMetrics.getAscent(),

                         0, // horizontal alignment
                         null, // pre-defined color

                         // superatom subscripts are interpreted as script
                         sg.getType() == 0 ?
                         DrawingUtil.removeCaret(SimpleTeX.convertShort2TeX(sg.getSubscript(),
                                                                            0)) :
                         DrawingUtil.removeCaret(sg.getSubscript()),

                         // whether the background should be cleared
                         true);
            }
        }
    }

    private void paintSruScript(Graphics2D g, RepeatingUnitSgroup sg) {
        DPoint3[] maxsc = null;
        ArrayList<MBracket> brackets = sg.getBrackets();
        for (int j = brackets.size() - 1; j >= 0; j--) {
            DPoint3[] sc = null;
            sc = calcScriptPositions(g, (MBracket) brackets.get(j),
                                     sg);
            if (maxsc == null) {
                maxsc = sc;
            } else if (sc != null &&
                       sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y) {
                maxsc = sc;
            }
        }
        if (maxsc != null) {
            // Fonts are created lazily, only when a script position was found. If they still
            // cannot be made, nothing is drawn.
            if (normalFont == null) {
                initFonts(g);
                if (normalFont == null) {
                    return;
                }
            }

            // maxsc[0] holds the subscript position and maxsc[1] the superscript position. Neither
            // is drawn on a cleared background.
            drawText(g,
                     normalFont, normalFontMetrics, italicFont,
                     italicFontMetrics, smallFont, smallFontMetrics,
                     maxsc[0].x + 2, maxsc[0].y, 0, null,
                     DrawingUtil.removeCaret(sg.getSubscript()), false);

            drawText(g,
                     normalFont, normalFontMetrics, italicFont,
                     italicFontMetrics, smallFont, smallFontMetrics,
                     maxsc[1].x + 2, maxsc[1].y, 0, null,
                     getSuperScript(sg), false);
        }
    }

    /**
     * Determines the superscript and subscript position belonging to the given S-Group bracket.
     *
     * @param b the S-Group bracket on which the two positions are to be determined.
     *
     * @return the superscript and subscript position.
     */
    private DPoint3[] calcScriptPositions(Graphics2D g, MBracket b, RepeatingUnitSgroup sg) {
        DPoint3[] u = new DPoint3[4];

        MPoint[] points = b.getPoints();

        // Orientation 5 stores the corners in a different order, so they are remapped to the same
        // lower-left, upper-left, lower-right, upper-right layout.
        if (b.getBracketOrientation() == 5) {
            u[0] = points[1].getLocation(); // lower-left
            u[1] = points[2].getLocation(); // upper-left
            u[2] = points[0].getLocation(); // lower-right
            u[3] = points[3].getLocation(); // upper-right
        } else {
            u[0] = points[0].getLocation(); // lower-left
            u[1] = points[3].getLocation(); // upper-left
            u[2] = points[1].getLocation(); // lower-right
            u[3] = points[2].getLocation(); // upper-right
        }

        for (int i = 0; i < points.length; i++) { // apply rotation and gscale, then convert
            calcGP(u[i]); // to pixel coords
        }

        return calcScriptPositions(sg, g, u);
    }

    /**
     * Calculate the minimum bounding box for the atoms in an Sgroup.
     *
     * @param m
     *         MoleculeGraph object. Cleared before use and filled with the atoms of the Sgroup.
     * @param sg
     *         Sgroup whose bounding box is calculated.
     * @param templ
     *         whether bond length is calculated from the atom coordinates.
     *
     * @return a double array of 6 coordinates which form two 3D points: the upper-left and lower-right
     *         corners of the bounding box in transformed coordinates.
     */
    private double[] preCalcBoundsOfSgroup(MoleculeGraph m, Sgroup sg, boolean templ) {
        // Removes whatever m held before. Callers must not rely on its previous contents.
        m.removeAll();

        for (int j = 0; j < sg.getAtomCount(); j++) {
            MolAtom a = sg.getAtom(j);
            m.add(a);
        }

        // Layout: [x1, y1, z1, x2, y2, z2], where the first point is the upper-left corner and the
        // second the lower-right.
        double[] bnds = new double[6];

        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = m;

        // Bounds are computed at scale 1.0 and only then passed through preTransform.
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                   templ, false, bnds, preTransform, 1.0, imageSize);

        transformBounds(bnds); // apply global preTransform

        return bnds;
    }

    private void paintObjects(Graphics2D g, LinePainter lpainter, int nobjs, Object[] objs,
                              MoleculeGraph umol, MoleculeGraph molg, RgMoleculeGraphIface rgmol,
                              boolean[][] showChiral, MDocument doc,
                              GraphicsPresentationChooser grPres) {
        ColorCollection colors = getColors();
        MObject focusedMObject = (doc != null) ? doc.getFocus() : null;
        MObject draggedMObject = (doc != null) ? doc.getDraggedObject() : null;
        int mobjflags = ((common.getDispQuality() > 0)) ? 1 : 0;

        // Reset to MAX_VALUE so that later minimum comparisons start from any painted atom.
        atomMinx = Integer.MAX_VALUE;
        atomMiny = Integer.MAX_VALUE;

        Font font0 = g.getFont();
        double[] bwght = common.tmpBondWeights;
        List<MolAtom> attachpts = common.tmpAttachpts;
        common.setAntialiasing(g, true);
        boolean antialias_on = true;
        setBondOptions(molg);

        AtomLabeller alabeller = new AtomLabeller(common);
        alabeller.setMol(umol);

        int paintedAtoms = 0;
        int totalAtomCount = umol.getAtomCount();

        // drawing offset added to each atom
        atomCoordsOffVect = new double[totalAtomCount][2];

        ringBondIndexes.clear();

        for (int i = 0; i < nobjs; ++i) {
            Object obj = objs[i];
            if (obj instanceof MolBond) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintBond(g, lpainter, objs, i, umol, alabeller, doc);
            } else if (obj instanceof MolAtom) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }

                paintAtom(g, lpainter, (MolAtom) obj,
                          umol, molg, rgmol, showChiral, alabeller, attachpts,
                          bwght, doc);

                ++paintedAtoms;

                // Extra clips are set exactly once, right after the last atom of umol is painted,
                // and only when clipping is on and the painter is transparent.
                if (isClipping && isTransparent() && paintedAtoms == totalAtomCount) {
                    setExtraClips(g);
                }
            } else if (obj instanceof MoleculeGraph) {
                Molecule m = (Molecule) obj;
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintRgSgRxn(g, m);
                paintBondLabels(g, m);
            } else if (obj instanceof MObject) {
                MObject o = (MObject) obj;
                // check flags, don't use xor logic
                mobjflags &= ~2;
                if (doc.getFocus() == o) {
                    mobjflags |= 2;
                }
                Color c = o.getColor();
                if (c == null) {
                    c = colors.getForeground();
                }
                boolean highlighted = doc.isHighlighted(o) ||
                                      // highlight if it has focus
                                      o == focusedMObject ||
                                      // highlight if it is dragged ...
                                      o == draggedMObject ||
                                      // ... or contained in dragged object
                                      (draggedMObject != null && draggedMObject.isChildOf(o));
                Color highlightColor = (o instanceof MTextBox) ?
                                       colors.getTextBoxColor() :
                                       colors.getAtomHighlightColor();

                Font oldFont = g.getFont();
                if (o instanceof MAssigner) {
                    g.setFont(normalFont);
                }
                GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
                gp.paint(o, g, transformMatrix,
                              mobjflags,
                              c,
                              colors.getSelectionColor(),
                              highlighted ? highlightColor : null);
                // The MObject painter may leave antialiasing changed, so the flag is cleared and
                // atoms, bonds and molecules switch it back on before painting.
                antialias_on = false;
                g.setFont(oldFont);
            }
        }
        if (!"off".equals(common.getLigandOrderVisibility())) {
            paintAttachmentPointInformation(g, molg);
        }
        boolean isRealRgMol = false;
        if (molg instanceof RgMolecule) {
            isRealRgMol = (((RgMolecule) molg).getRgroupCount() > 0);
        }

        // If graph is RgMol, only paint definition when asked
        if (common.isRgDefinitionVisible() || !isRealRgMol) {
            paintAttachmentShadow(g, molg, lpainter, doc);
        }

        if (isClipping && isTransparent()) {
            removeExtraClips(g);
        }

        if (!antialias_on) {
            common.setAntialiasing(g, true);
            antialias_on = true;
        }

        if (attachpts.size() != 0 && normalFont != null) {
            g.setColor(colors.getForeground());
            g.setFont(normalFont);
            FontMetrics bfm = boldFontMetrics;
            for (int i = attachpts.size() - 1; i >= 0; --i) {
                MolAtom a = (MolAtom) attachpts.get(i);
                // Cloned so that prepareDrawAttach can move p without altering the stored screen
                // coordinate.
                DPoint3 p = (DPoint3) screenCoords[umol.indexOf(a)].clone();
                String s = prepareDrawAttach(a, preTransform, imageSize.scale,
                                             p, bwght);
                double x = p.x - 0.5 * bfm.stringWidth(s);
                int asc = bfm.getAscent();
                // Vertically centres the label on p: y = p.y + (ascent - descent) / 2. For
                // example, ascent 12 and descent 4 put the baseline 4 px below p.
                double y = p.y + (asc - 0.5 * (asc + bfm.getDescent()));

                g.drawString(s, (float) x, (float) y);
            }
        }

        g.setFont(font0);
        // attachpts is a shared temporary list in common and must be emptied for the next paint.
        attachpts.clear();

        common.setAntialiasing(g, false);
    }

    private void paintAttachmentPointInformation(Graphics2D g, MoleculeGraph graph) {
        MoleculeGraph molg;
        if (graph instanceof RgMolecule) {
            // With definitions visible, ligand orders are searched over the whole union. Otherwise
            // only the root structure is searched.
            molg = common.isRgDefinitionVisible() ?
                   graph.getGraphUnion() : ((RgMolecule) graph).getRoot();
        } else {
            molg = graph;
        }
        for (int j = 0; j < molg.getAtomCount(); j++) {
            MolAtom atom = molg.getAtom(j);
            // Only atoms of this atno with more than one bond get a ligand order label.
            if (atom.getAtno() == 134 && atom.getBondCount() > 1) {
                paintLigandOrder(g, graph, atom);
            }
        }
    }

}
