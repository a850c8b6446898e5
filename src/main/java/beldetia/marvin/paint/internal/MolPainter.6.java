package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.GroupUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObjectContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Painter class for 2D or pseudo 3D molecular structures.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable
{
    private MolPainterCommon common;
    
    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();
            
    private void paintLigandOrder(Graphics2D g, MoleculeGraph mol,MolAtom a) {
        int rgroups = 0;
        int order = 0;
        
        if(mol instanceof RgMolecule) {
            RgMolecule rgmol = ((RgMolecule)mol);
            int rgindex = rgmol.findRgroupIndex(a.getRgroup());
            // An Rgroup without a definition counts as having no members.
            rgroups = rgindex == -1 ? 0 :rgmol.getRgroupMemberCount(rgindex);
            order = rgmol.getMaxAttachmentPointOrder(a.getRgroup());   
        }
        
        boolean skipOrderDrawing = 
                common.getLigandOrderVisibility()=="showOnlyWithDefinition" && rgroups == 0; 
        
        if(!skipOrderDrawing) {
            
            // Bonds up to the maximum attachment order are drawn normally; the rest exceed it and
            // can be shown in error colours.
            int count = Math.min(order,a.getBondCount());
            for (int i=0; i < count; i++) {
                // Order labels are 1-based.
                paintBondOrder(g, a.getBond(i), i + 1, a, Color.white, Color.GRAY, Color.BLACK);
            }
            
            for (int i=count; i < a.getBondCount(); i++) {
                if(common.isLigandErrorVisible()) {
                    paintBondOrder(g, a.getBond(i), i + 1, a, Color.white, ColorCollection.PINK, ColorCollection.RED);
                }
                else {
                    paintBondOrder(g, a.getBond(i), i + 1, a, Color.white, Color.GRAY, Color.BLACK);
                }
            }
        }
    }

    private void removeExtraClips(Graphics2D g) {
        // The clip becomes its bounding rectangle, so an earlier non-rectangular clip is not
        // restored exactly.
        Area clip = new Area(g.getClip());
        Rectangle2D bounds = clip.getBounds2D();
        g.setClip(bounds);
        coveringLabels.clear();
    }

    private void setExtraClips(Graphics2D g) {
        Area clip = new Area(g.getClip());
        
        for(int i = 0; i != coveringLabels.size() ; i++) {
            // Covering labels are cut out of the clip so lines drawn later do not run through
            // them.
            clip.subtract(new Area(coveringLabels.get(i)));
        }
        
        g.setClip(clip);
    }

    public void paintIncipientBond(Graphics2D g,
                                   MolAtom[] atoms,
                                   MDocument doc)
    {
        LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(),
                getLineThicknessAsInt());
        paintIncipientBond(g, lpainter, atoms, doc);
    }


    private void paintIncipientBond(Graphics2D g, LinePainter lpainter,
                                    MolAtom[] atoms, MDocument doc)
    {
        MolAtom a1 = atoms[0];
        MolAtom a2 = atoms[1];

        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        calcGP(p1);
        calcGP(p2);
        Shades shades;
        // A bond between two selected atoms is drawn fully in the selection colour, with no
        // per-end colours.
        if (a1.isSelected() && a2.isSelected())
        {
            ColorCollection colors = getColors();
            shades = new Shades(colors.getSelectionColor());
            g.setColor(colors.getSelectionColor());
            lpainter.setEndColors(null, null);
        }
        else
        {
            shades = getShades(atoms[0], doc);
            lpainter.setEndColors(getColor(a1, doc), getColor(a2, doc));
        }
        lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 8, 3, g, shades);
        // The painter may be reused, so end colours are reset to keep them from reaching later
        // lines.
        lpainter.setEndColors(null, null);
    }


    /**
     * Returns the attachment mark string according to the atom
     * attachment mode, or returns "*?"  if the attachment mode is
     * unknown. Calculates the location of the mark.
     *
     *
     * @param a  the atom to be examined
     * @param pretrf  the 3D transform (e.g. rotation) to be applied to the atom coordinates
     * @param scale  multiply x and y pixel amounts by this before adding to the location
     * @param p  here is returned the attachment location in internal units
     * @param bwght  array for scratch in atom.bondweights(); the weighted direction vector on return
     * @return  the string to draw; its location is stored in p.x and p.y
     */
    private static String prepareDrawAttach(MolAtom a, CTransform3D pretrf,
                                            double scale, DPoint3 p,
                                            double bwght[])
    {
        String s = "*?";
        switch (a.getAttach())
        {
        case 1:
            s = "*";
            break;
        case 2:
            s = "*\"";
            break;
        case 3:
            s = "* *\'";
            break;
        }

        a.bondweights(bwght, pretrf);
        // Make a vector in the bond weight direction
        double r = Math.sqrt(bwght[0] * bwght[0] + bwght[1] * bwght[1] +
                             bwght[2] * bwght[2]);
        // A near-zero bond weight vector (no bonds, or bonds that cancel) has no usable direction,
        // so the mark falls back to a fixed offset of half the scale along y instead of dividing
        // by a tiny r.
        if (r <= 0.0015400000000000001)
        {
            bwght[0] = 0.0;
            bwght[1] = -0.5 * scale;
            bwght[2] = 0.0;
        }
        else
        {
            // The negative factor points the mark away from the bonds, at length 0.5*scale; e.g.
            // bwght (3,4,0), r 5, scale 1.54 gives c -0.154 and offset (-0.462,-0.616), length
            // 0.77.
            double c = -0.5 * scale / r;
            bwght[0] *= c;
            bwght[1] *= c;
            bwght[2] *= c;
        }
        p.x += bwght[0];
        p.y -= bwght[1]; // the MoleculeGraph y axis points up and up is negative here

        return s;
    }
    
    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] mols, double atsiz, double bw,
            boolean templ, boolean enlargeFor3dRot, double[] xyrr, CTransform3D pretrf, double scale,
            MolImageSize imSize) {
        calcBounds(common, mols, atsiz, bw, templ, false, enlargeFor3dRot, xyrr, pretrf, scale, imSize, true, false);
    }

    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] mols,
            double atsiz, double bw, boolean templ, boolean inToolbar,
            boolean enlargeFor3dRot, double[] xyrr, CTransform3D pretrf,
            double scale, MolImageSize imSize, boolean calcDoc,
            boolean calcHighlight) {
        // Layout is {xmin, ymin, xmax, ymax}, started inverted so the first point sets it; xmin
        // still at MAX_VALUE after the loop means nothing was added.
        double xyminm[] = { Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE };

        atsiz *= 1.54;
        bw *= 1.54;
        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());

        int[] lcenter = new int[7];
        // Font metrics are in pixels; multiplying by onept converts them to coordinate units, e.g.
        // atsiz 1 gives onept 1.54/12, about 0.128.
        double onept = atsiz / 12.0;

        // calculate glyph bounding box metrics
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;
        double h = ascent + descent;

        double maxascent, maxdescent;
        if (templ) {
            maxascent = ascent;
            maxdescent = descent;
        } else {
            maxascent = sfm.getAscent() * onept * 3.0 / 2.0;
            // getAscent() is an int, so halving it truncates before scaling.
            maxdescent = (sfm.getAscent() / 2 + sfm.getDescent()) * onept;
        }
        // choose largest values
        if (ascent > maxascent)
            maxascent = ascent;
        if (descent > maxdescent)
            maxdescent = descent;

        double bwght[] = new double[3];
        double sgds[] = new double[4];
        AtomLabeller alabeller = new AtomLabeller(common);

        for (int imol = 0; imol < mols.length; imol++) {
            MoleculeGraph graph = mols[imol];
            alabeller.setMol(graph);
            calcMolBounds(graph, onept, xyminm, h, templ, 
                    enlargeFor3dRot, common, alabeller, pretrf, 
                    lcenter, bw, bwght, maxascent, sgds, maxdescent, 
                    imSize, calcHighlight);

            MDocument doc = graph.getDocument();
            // With calcDoc the whole document is measured; otherwise only a graph that is itself
            // an MObjectContainer contributes its objects.
            if (doc != null && calcDoc) {
                calcDocBounds(doc, xyminm, pretrf, null, common);
            } else {
                if (graph != null && graph instanceof MObjectContainer) {
                    calcDocBounds(doc, xyminm, pretrf, graph, common);
                }
            }
        }

        // account for reg number strings
        String s[] = (mols == null || mols.length == 0) ? null
                : decodeRegno(mols[0]);
        if (s != null) {
            // Only the registry strings: x spans 0 to the widest line, y spans one descent to one
            // ascent plus a line height per extra line.
            if (xyminm[0] == Double.MAX_VALUE) { // only reg.no given without atoms
                xyminm[0] = Math.min(xyminm[0], 0.0);
                for (int i = 0; i < s.length; i++)
                    xyminm[2] = Math.max(xyminm[2], onept * rfm.stringWidth(s[i]));
                xyminm[1] = Math.min(xyminm[1], onept * rfm.getDescent());
                xyminm[3] = Math.max(xyminm[3], onept * (rfm.getAscent() + rfm.getHeight() * (s.length - 1)));
            } else {
                // With atoms present, only one ascent is added above them.
                xyminm[3] += onept * rfm.getAscent(); // may overlap with margin!
            }
        }

        // factor in the superatom bounding boxes AND the contracted
        // superatom sizes, if needed
        xyminm[0] += sgds[0];
        xyminm[2] += sgds[2];
        xyminm[1] += sgds[3];
        xyminm[3] += sgds[1];

        // reset-empty-bounds case
        if (xyminm[0] > xyminm[2] || xyminm[1] > xyminm[3]) {
            xyminm[0] = 0.0;
            xyminm[1] = 0.0;
            xyminm[2] = 0.0;
            xyminm[3] = 0.0;
        }

        // add margin for the size and an atom diameter
        xyminm[0] -= onept;
        xyminm[2] += onept;
        xyminm[1] -= onept;
        xyminm[3] += onept;

        double xcenter = (xyminm[2] + xyminm[0]) / 2.0;
        double ycenter = (xyminm[3] + xyminm[1]) / 2.0;
        // xyrr holds the center in coordinate units and the half-width and half-height scaled,
        // e.g. x from -1 to 3 with scale 2 gives center 1 and half-width 4.
        xyrr[0] = xcenter;
        xyrr[1] = ycenter;
        xyrr[2] = 0.5 * scale * (xyminm[2] - xyminm[0]);
        xyrr[3] = 0.5 * scale * (xyminm[3] - xyminm[1]);

        if (templ && inToolbar) // make templates nicer
        {
            // This shrink can drive a half-size below zero; the clamps below catch that.
            xyrr[2] -= 3.5 * onept;
            xyrr[3] -= 3.5 * onept;
        }

        // protect against zero and negative sized images
        if (xyrr[2] < 5e-05) {
            if (xyrr[3] < 5e-05) {
                xyrr[1] = 0.0;
                xyrr[0] = 0.0;
                xyrr[3] = 0.5;
                xyrr[2] = 0.5;
            } else
                xyrr[2] = 5e-05;
        }
        if (xyrr[3] < 5e-05)
            xyrr[3] = 5e-05;
    }

    private static void calcAtomBounds(MolAtom a, int atomIndex, int dim, MDocument doc, List<Object> rgdef, DPoint3 center,
            double onept, double xyminm[], double h, boolean templ, boolean enlargeFor3dRot, MolPainterCommon common,
            AtomLabeller alabeller, CTransform3D pretrf, int[] lcenter, double bw, double[] bwght, Toolkit tk, FontMetrics rfm,
            FontMetrics ifm, FontMetrics bfm, FontMetrics sfm, double ascent, double descent, double maxascent,
            double maxdescent, MolImageSize imSize) {
        // rfm = regular font metrics
        // ifm = italic font metrics
        // bfm = bold font metrics
        // sfm = subscript font metrics
        DPoint3 p;
        int j;
        // lcenter is scratch shared across atoms, so values from the previous atom must not leak.
        for (j = 0; j < lcenter.length; j++)
            lcenter[j] = 0;
        double rgw = 0.0;
        if (!rgdef.isEmpty()) {
            int g;
            int rgindex = -1;
            // rgdef alternates Molecule and Integer entries; the scan stops at the first
            // non-Molecule or when the atom's group is found.
            for (g = 0; g < rgdef.size() && rgdef.get(g) instanceof Molecule
                    && rgindex == -1; g += 2) {
                rgindex = ((Molecule) rgdef.get(g)).indexOf(a) != -1 ? ((Integer) rgdef
                        .get(g + 1)).intValue() : -1;
            }
            if (rgindex != -1) {
                String rgs = new String("R" + rgindex + " = ");
                rgw = onept * (rfm.stringWidth(rgs) & 0xffff);
                double thickness = getLineThickness(1, common.getWireThickness(),
                        common.getStickThickness(), common.getDispopts());
                rgw += 2 * thickness; // safety margin
            }
        }
        double extraWidth = 0.0;
        // Radicals and charges are sometimes depicted by small circles.
        boolean isExplLonePairVisible = common.areLonePairsVisible() && !common.areLonePairsAutoCalc()
                && a.getElectronProp() > 0;
        boolean isImplLonePairVisible = common.areLonePairsVisible() && common.areLonePairsAutoCalc()
                && a.getLonePairCount() > 0;
        // One radical character plus two line thicknesses is reserved on the left, right, top and
        // bottom for radical, charge and lone pair marks.
        if (a.getRadical() > 0 || a.getCharge() != 0 || isExplLonePairVisible || isImplLonePairVisible) {
            char radicalChar = MolAtom.RADICAL_CHAR;
            extraWidth = onept * (rfm.charWidth(radicalChar) & 0xffff);
            double thickness = getLineThickness(1, common.getWireThickness(),
                    common.getStickThickness(), common.getDispopts());
            extraWidth += 2 * thickness; // safety margin
        }
        p = a.getLocation();
        pretrf.transform(p);
        double stw = 0.0;
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
            // prepareDrawAttach shifts the point it gets, so a copy keeps p unchanged for the
            // bounds below.
            DPoint3 pp = (DPoint3) p.clone();
            String st = prepareDrawAttach(a, pretrf, imSize.scale, pp, bwght);
            // Twice the mark width is reserved, added to the right, top and bottom extents.
            stw = 2.0 * onept * (bfm.stringWidth(st) & 0xffff);
        }
        // what text does this atom contribute before transformation?
        Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
        Font itf = null, sf = null;
        // Only an atom set font that differs from the base font rebuilds the metrics; bfm stays as
        // passed in.
        if (newFont == null || newFont.equals(common.getBaseFont())) { } else {
            double n = newFont.getSize();
            itf = FontMaker.makeFont(Font.ITALIC, (int) n, newFont);
            sf = FontMaker.makeFont(newFont.getStyle(), (int) n, newFont);
            rfm = tk.getFontMetrics(newFont);
            ifm = tk.getFontMetrics(itf);
            // we do not need bfm here
            sfm = tk.getFontMetrics(sf);
            // calculate glyph bounding box metrics
            ascent = rfm.getAscent() * onept;
            descent = rfm.getDescent() * onept;
            maxascent = (sfm.getAscent()) * onept * 3.0 / 2.0;
            maxdescent = (sfm.getAscent() / 2 + sfm.getDescent()) * onept;
            // choose largest values
            if (ascent > maxascent)
                maxascent = ascent;
            if (descent > maxdescent)
                maxdescent = descent;
        }

        int labelit = alabeller.getLabelVisibility(a, a.getBondCount(), dim);
        boolean hydrit = !templ && a.getImplicitHcount() > 0
                && (labelit & 4) != 0;
        String s = getAtomSymbol(a, hydrit, false, lcenter, pretrf);
        // If getAtomSymbol set no label center, it is searched in the symbol string.
        if (lcenter[0] <= 0 && lcenter[1] <= 0)
        // find center and direction of attachment
            findAtomSymbol(a, s, lcenter, pretrf);
        int vertdir = lcenter[2];
        double w = bw;
        double sldy = 0.0;
        double relx = 0.0;
        int wl = 0;
        // -1 means no repeat center unless the measuring draw below sets one.
        lcenter[5] = -1;
        bondweights(a, bwght, s, pretrf);
        if (!templ || a.getAtno() != 6) { // not if templates and only C atoms
            String sel = alabeller.getLabels(a, atomIndex);
            TextGraphics txtg = new TextGraphics(s, lcenter);
            boolean hasRightNameLabel = a instanceof SgroupAtom
                    && ((SgroupAtom) a).hasAlternativeName()
                    && ((SgroupAtom) a).getRightName() != null;
            // A null graphics only measures; the result packs width in the low 16 bits and height
            // in the high 16 bits.
            int sldim = txtg.draw(0, 0, 0, null, newFont, rfm, itf, ifm, sf, sfm,
                    lcenter, hasRightNameLabel, null, null);
            w = onept * (sldim & 0xffff);
            sldy = onept * (sldim >> 16);
            if (!sel.equals("")) { // different fonts
                txtg = new TextGraphics(sel, null);
                sldim = txtg.draw(0, 0, 0, null, common.getBaseFont(), rfm,
                        common.getBaseItalicFont(), ifm, common
                                .getBaseSmallFont(), sfm, null, hasRightNameLabel,
                        null, null);
                wl = sldim & 0xffff;
                int[] dims = { wl, 0 };
                Point pl = getLabelsP(a, 0, 0, (int) Math.ceil(w), dims, null,
                        null, sfm, rfm, 0);
                relx += onept * pl.x;
                // The label offset is counted twice in y.
                sldy += onept * Math.abs(pl.y) * 2.0; // double
            }
        }
        // When a repeat center is known, the text is shifted left to center on it; bracketed group
        // abbreviations are not shifted.
        if (lcenter[5] >= 0
                && lcenter[6] > 0
                && s.charAt(0) != '[') // if bracketed group abbrev.
        {
            if (a instanceof SgroupAtom) {
                SgroupAtom sa = (SgroupAtom) a;
                int k = sa.getLabelCenter();
                if (k == 0 && !sa.hasAlternativeName()) {
// Non alias groups
                    relx += -0.5 * w * (bwght[0] + 1.0);
                } else {
// Alias groups and other causes of repeat-center
                    relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
                }
            } else {
// Repeat pattern brackets, sgroup brackets
                relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
            }
        }

        w += onept * wl;

        // A 3D rotation about the vertical axis sweeps the atom around the center at radius r in
        // the x-z plane, so x must cover center.x plus and minus r.
        if (dim == 3 && enlargeFor3dRot) { // lots of ugly bounds calculation
            double dx, dz, r, xl;
            dx = p.x - center.x;
            dz = p.z - center.z;
            r = Math.sqrt(dx * dx + dz * dz);
            xl = (center.x - r + relx);
            if (xl - rgw < xyminm[0]) {
                xyminm[0] = xl - rgw;
            }
            xl = center.x + r + relx + w;
            if (xl > xyminm[2]) {
                xyminm[2] = xl + w;
            }
        } else {
            double x = p.x;
            double xl = x + relx;
            double extraw = Math.max(rgw, extraWidth);
            if (xl - extraw < xyminm[0]) {
                xyminm[0] = xl - extraw;
            }
            if (xl + w + extraWidth + stw > xyminm[2]) {
                xyminm[2] = xl + w + extraWidth + stw;
            }
        }

        // estimated extra y heightening for the absolute stereo mark, maybe zero
        double aw = 0.0;
        Molecule aparent = (Molecule) a.getParent();
        if (aparent != null && aparent.isAbsStereo()) {
            aw = onept * (bfm.getHeight() & 0xffff);
        }
        // The symbol is vertically centered on the atom, adjusted by the label height according to
        // vertdir.
        double yl = p.y - ascent / 2.0;
        if (vertdir > 0) {
            yl += sldy;
        } else if (vertdir == 0) {
            yl += sldy / 2; // center, but with symbol below center...
        }
        double y = yl - maxdescent - sldy - extraWidth - stw;

        if (y < xyminm[1]) {
            xyminm[1] = y;
        }
        y = yl + maxascent + extraWidth + aw + stw;
        if (y > xyminm[3]) {
            xyminm[3] = y;
        }
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
            // This call moves p to the mark position, using a fixed scale of 1.54.
            s = prepareDrawAttach(a, pretrf, 1.54, p, bwght);
            double sw = onept * rfm.stringWidth(s);
            DPoint3 q = new DPoint3(p.x - sw / 2, p.y - (ascent - (ascent + descent) / 2.0), 0.0);
            addToBounds(q, xyminm, h, sw);
        }
        caclRgroupAttachmentBounds(a,xyminm,pretrf);
    }

    private static void caclRgroupAttachmentBounds(MolAtom a, double xyminm[], CTransform3D pretrf) {
        // Only atoms with atno 138 that have at least one bond; just the first bond is used.
        if(a.getAtno() == 138 && a.getBondCount() > 0 ) {
            MolBond bond = a.getBond(0);
            DPoint3 otherAtomLocation = bond.getOtherAtom(a).getLocation();
            DPoint3 atomLocation = a.getLocation();
            pretrf.transform(otherAtomLocation);
            pretrf.transform(atomLocation);
            double distance = otherAtomLocation.distance(atomLocation);
                
            // The ratio 0.65/distance keeps the dividing point at a fixed length along the bond,
            // e.g. ratio 0.5 for a bond length of 1.3.
            DPoint3 p1 = CleanUtil.calcDividingPoint(atomLocation, otherAtomLocation, 0.65/distance);
            
            // The two perpendicular points on either side are added as zero-size points.
            float[] coords1 = GroupUtil.getNextDirection(atomLocation, p1, 1, 1, Math.PI / 2);
            float[] coords2 = GroupUtil.getNextDirection(atomLocation, p1, 1, -1, Math.PI / 2);
            
            addToBounds(new DPoint3(coords1[0],coords1[1],0d), xyminm,0,0);
            addToBounds(new DPoint3(coords2[0],coords2[1],0d), xyminm,0,0);
            
        }
    }
}
