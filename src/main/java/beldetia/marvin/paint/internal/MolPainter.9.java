package beldetia.marvin.paint.internal;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private static String os = System.getProperty("os.name");

    // <editor-fold defaultstate="collapsed" desc="field declarations">
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private double mag0;
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient FontMetrics normalFontMetrics = null;
    private transient DPoint3[] screenCoords;
    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();

    private CTransform3D transformMatrix = new CTransform3D();

    private CTransform3D preTransform = new CTransform3D();
    //Leftmost and topmost painted atom screen coordinates.
    private int atomMinx, atomMiny;
    //The atom coords in the screen coordinate system minimum and maximum in the Z axis.
    //It is using for simulating fog
    private double minScreenZ, maxScreenZ;
    private boolean isTransparent = false;
    private boolean isClipping = true;
    //Stores offset vectors related to atoms.
    // The offset vectors by the atom index shift the painted structure on the image. (They are not modifying coordinates.)
    private double[][] atomCoordsOffVect;
    // </editor-fold>

    private void paintAtom(Graphics2D g, LinePainter lpainter, MolAtom a, MoleculeGraph umol, MoleculeGraph molg, RgMoleculeGraphIface rgmol, boolean[][] showChiral, AtomLabeller alabeller, List<MolAtom> attachpts, double[] bwght, MDocument doc) {

        //a.temporaryObject is used in paintLonePairs() and LonePairPainter.paintCharge(),
        //reset it to avoid using WRONG results from previous paint()
        a.storeTemporaryObject("negativeChargeCoords", null);

        int dispopts = common.getDispopts();

        // show r,s labels only if the scale is large enough
        boolean showRS = this.imageSize.scale >= 5.0 && checkShowRS(a, umol, molg, rgmol, showChiral);

        int atomIndex = umol.indexOf(a);
        DPoint3 p = screenCoords[atomIndex];
        int intpx = (int) (Math.round(p.x));
        int intpy = (int) (Math.round(p.y));

        // These track the leftmost and topmost pixel painted for any atom, ball or label.
        if (intpx < atomMinx) {
            atomMinx = intpx;
        }
        if (intpy < atomMiny) {
            atomMiny = intpy;
        }

        if (a.getAttach() != 0 &&
                isAttachVisible(a, this.common)) {
            attachpts.add(a);
        }

        int style = this.common.getRenderingStyle();
        int ballR = 0;

        int labelit = getLabelVisibility(a, alabeller, p, umol);
        boolean hydrit =
                (labelit & 4) != 0;
        if (style == 393216 || style == 524288) {
            // The ball radius is the covalent radius times scale/1.54. For example, 0.77 at scale
            // 20 gives r 10 and w 20. The style 393216 radius then gets scaled by the ball radius
            // option.
            Image img = getBallImage(a, molg, imageSize.scale / 1.54);
            if (img != null) {
                double covr = MolAtom.covalentRadiusOf(a.getAtno(), 1);
                double r = covr * imageSize.scale / 1.54;
                if (style == 393216) {
                    r *= common.getBallRadius();
                }
                ballR = (int) (Math.round(r));
                // The diameter is rounded separately from ballR, so w may differ from 2*ballR by
                // one. For example, r 10.3 gives ballR 10 but w 21.
                int w = (int) ((2 * r) + 0.5);
                int x = (int) (Math.round(p.x - r));
                int y = (int) (Math.round(p.y - r));
                g.drawImage(img, x, y, w, w, null);
                if (x < atomMinx) {
                    atomMinx = x;
                }
                if (y < atomMiny) {
                    atomMiny = y;
                }

            }
        }
        // This is true for -2, -1 and positive values, and false for 0 and anything at or below
        // -3.
        boolean showLonePairs = a.getElectronProp() != 0 &&
                a.getElectronProp() > -3;
        boolean showRadical = a.getRadical() > 0;
        // && binds tighter than ||, so a null normalFontMetrics always takes this branch, whatever
        // the atom shows.
        if (labelit == 0 && (!showRS || atomIndex < 0) && (!showLonePairs) && (!showRadical) || normalFontMetrics == null) // no label to show
        {
            if (style == 131072) {
                Color color = this.getColor(a, doc);
                GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atomIndex].z, minScreenZ, maxScreenZ, getFogFactor());
                int w = this.getLineThicknessAsInt();
                // This fills a square of side 2w+1 centred on the atom. For example, w 2 gives
                // 5x5.
                g.fillRect((int) (Math.round(p.x - w)), (int) (Math.round(p.y - w)), 2 * w + 1, 2 * w + 1);
            }

            a.setCorners(0, 0, 0, 0);
            // OFF VECTORS
            if (atomCoordsOffVect != null && atomCoordsOffVect.length > atomIndex && atomIndex > -1) {

                LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, atomCoordsOffVect[atomIndex]);

            } else {
                // Atoms without an offset entry get their charge placed with a zero offset.
                LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, new double[2]);
            }
            a.storeTemporaryObject("lonePairCoords", null);
            a.storeTemporaryObject("radicalCoords", null);
        } else {
            int[] lcenter = new int[7];

            StringBuffer sym = new StringBuffer();
            String lab = "";

            int lp = 0;
            boolean lppaint =
                    (dispopts & 0x1000000) != 0;
            boolean autocalc =
                    (dispopts & 0x8000000) != 0;
            if (autocalc && lppaint) {
                lp = molg.getLonePairCount(atomIndex);
            } else {
                lp = a.getElectronProp();
            }
            // An electron property of -1 means one lone pair, and -2..-4 mean none. Any other
            // value is used as the count.
            if (lp == -1) {
                lp = 1;
            } else if (lp == -2 || lp == -3 || lp == -4) {
                lp = 0;
            }

            // A radical is drawn through paintLonePairs, so painting is forced on. If lone pairs
            // were not requested, lp is zeroed so that only the radical shows.
            if (a.getRadical() != 0) {
                if (!lppaint) {
                    lp = 0;
                }
                lppaint = true;
            }
            if ((labelit & 1) != 0) {
                // mark it as invalid so that it is recalculated if needed
                lcenter[5] = -1;
                int aamap = a.getAtomMap();
                int atno = a.getAtno();
                if (atno == 209 || atno == 210) {
                    sym.append(aamap == 0 ? "Unmap" : "Map:" + aamap);
                    // Forcing labelit to 1 clears bit 2 as well, so mapping atoms never get the
                    // atom label added below. aamap 0 gives "Unmap", aamap 5 gives "Map:5".
                    labelit = 1;
                } else {
                    String s = getAtomSymbol(a, hydrit, lppaint, lcenter, preTransform);
                    // look for label mode
                    if (lcenter[0] <= 0 && lcenter[1] <= 0) {
                        findAtomSymbol(a, s, lcenter, preTransform);
                    }
                    // unselected hydrogens get no symbol in the ball styles
                    if (style <= 262144 ||
                            !s.equals("H") || a.isSelected()) {
                        sym.append(s);
                    }
                }
            }

            if ((labelit & 2) != 0) {
                lab = alabeller.getLabels(a, atomIndex);
            }

            if (showRS) {
                int rs = umol.getChirality(atomIndex);
                if (rs != 0) {
                    appendRS(sym, rs, lcenter);
                }
            }

            boolean chargePainted = false;
            if (sym.length() != 0 ||
                    lab.length() != 0) { // symbol or label to be shown
                paintAtomLabel(g, lpainter, a, atomIndex, sym.toString(), lab, p, lcenter, bwght, ballR, style, doc);
                // The charge is left for the separate paintCharge call only when all of these
                // hold: the atom has a two-electron flow source, its charge is visible, and the
                // charge is negative. In every other case the label is taken as having shown it.
                chargePainted = LonePairPainter.getEFlowFrom(a) == null
                        || LonePairPainter.getEFlowFrom(a).getNumElectrons() != 2
                        || !LonePairPainter.isChargeVisible(a) || a.getCharge() >= 0;
            }
            if (lppaint) {
                Color color = this.getColor(a, doc);
                GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atomIndex].z, minScreenZ, maxScreenZ, getFogFactor());
                // Painting lone pairs also counts as painting the charge, so paintCharge is
                // skipped below.
                paintLonePairs(g, a, atomIndex, lp, hydrit);
                chargePainted = true;
            } else {
                // erase traces from previous paint()
                a.storeTemporaryObject("lonePairCoords", null);
                a.storeTemporaryObject("radicalCoords", null);
            }
            if (!chargePainted) {
                // OFF VECTORS
                if (atomCoordsOffVect != null && atomCoordsOffVect.length > atomIndex && atomIndex > -1) {

                    LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, atomCoordsOffVect[atomIndex]);

                } else {
                    LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, new double[2]);
                }
            }
        }
    }

    private static void appendRS(StringBuffer sym, int rs, int[] lcenter) {
        // Bit 4 only adds "?"; the first matching bit picks the letter. For example, rs = 8|4
        // gives "\italic{(R?)}". M (256) is tested before P (128), and no matching bit appends
        // nothing.
        String unspec = (rs & 4) == 4 ? "?" : "";
        String s;
        if ((rs & 8) == 8) {
            s = "\\italic{(R" + unspec + ")}";
        } else if ((rs & 0x10) == 16) {
            s = "\\italic{(S" + unspec + ")}";
        } else if ((rs & 0x20) == 32) {
            s = "\\italic{(r" + unspec + ")}";
        } else if ((rs & 0x40) == 64) {
            s = "\\italic{(s" + unspec + ")}";
        } else if ((rs & 0x100) == 256) {
            s = "\\italic{(M" + unspec + ")}";
        } else if ((rs & 0x80) == 128) {
            s = "\\italic{(P" + unspec + ")}";
        } else {
            s = "";
        }
        if (sym.length() == 0 && s.length() != 0) {
            // Only when the descriptor is the whole text; a descriptor following a symbol leaves
            // the label mode alone.
            lcenter[1] = 3; // style if rs shown without symbol and label
        }
        sym.append(s);
    }

    private boolean checkShowRS(MolAtom a, MoleculeGraph umol, MoleculeGraph molg, RgMoleculeGraphIface rgmol, boolean[][] showChiral) {
        int dispopts = common.getDispopts();
        // Bits 14-15 give 0..3. For example, dispopts 0x8000 gives 2.
        int chiralitySupport = (dispopts & 0xc000) >> 14;
        boolean showRS = false;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            if (molg.indexOf(a) >= 0) {
                if (rgmol.getRootG().isAbsStereo()) {
                    showRS = true;
                }
            } else {
                long id = rgmol.getRgroupMemberID(a);
                // An id of -1 means the atom belongs to no R-group member, so no descriptor is
                // shown.
                if (id != -1L) {
                    int rgindex = rgmol.getRgroupIndex(id);
                    int mindex = rgmol.getRgroupMemberIndex(id);
                    if (showChiral[rgindex][mindex]) {
                        showRS = true;
                    }
                }
            }
            // For R-group structures, support values 1 and 2 act alike; the per-fragment flags
            // above decide.
            showRS = showRS && (chiralitySupport == 2 || chiralitySupport ==
                    1);
        } else {
            // Value 2 shows descriptors everywhere. Value 1 shows them only for absolute-stereo
            // molecules or atoms whose stereo group type is 1.
            showRS = (chiralitySupport == 2) || (chiralitySupport == 1 &&
                    (umol.isAbsStereo() || a.getStereoGroupType() ==
                            1));
        }
        return showRS;
    }

    private void paintAtomLabel(Graphics2D g, LinePainter lpainter, MolAtom a, int atom_index, String sym, String lab, DPoint3 p, int[] lcenter, double[] bwght,
            int ballR, int style, MDocument doc) {
        ColorCollection colors = getColors();
        TextGraphics symtxt = new TextGraphics(sym, lcenter);

        // switch to a better font if preferred
        Font oldNormal = normalFont;
        Font oldItalic = italicFont;
        Font oldSmall = smallFont;
        Font oldLabel = labelFont;
        Font newFont = common.getAtomSetFont(
                a.getSetSeq(), doc);
        if (newFont != null) {
            // All of this is int arithmetic: the int product is divided by 12 before widening to
            // double. With size 10 and scale 20: (int)(8.5) = 8, and 10*8/12 = 6, not 6.67.
            double newSize = newFont.getSize() *
                    (int) (this.imageSize.scale * 0.4 + 0.5) / 12;
            normalFont = FontMaker.makeFont(newFont.getStyle(), (int) newSize, newFont);
            italicFont = FontMaker.makeFont(Font.ITALIC, (int) newSize,
                    newFont);
            smallFont = FontMaker.makeFont(newFont.getStyle(), (int) (newSize / 1.3), newFont);
            labelFont = FontMaker.makeFont(newFont.getStyle(), (int) (newSize / 1.3), newFont);
        }


        int dispopts = common.getDispopts();
        FontMetrics fontm = getFontMetrics(normalFont, g);
        FontMetrics ifontm = getFontMetrics(italicFont, g);
        FontMetrics sfontm = getFontMetrics(smallFont, g);
        FontMetrics lfontm = getFontMetrics(labelFont, g);
        //SgroupAtom
        boolean hasRightNameLabel = a instanceof SgroupAtom &&
                ((SgroupAtom) a).hasAlternativeName() &&
                ((SgroupAtom) a).getRightName() != null;

        final int symdim = symtxt.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter, hasRightNameLabel, null, null);
        int labdim = 0, caldim_1 = 0, caldim_2 = 0, caldim_3 = 0;
        TextGraphics labtxt = null,
                labcoretxt = null, caltxt1 = null, caltxt2 = null,
                caltxt3 = null;

        if (!lab.equals("")) { //Atom label is not empty
            labcoretxt = labtxt = new TextGraphics(lab, null);
            labdim = labtxt.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
            // separate the extra label from the core of the atom label

            String extraLabel = a.getExtraLabel();
            if (extraLabel != null && !extraLabel.equals("")) { //Label of this Atom contains extra label
                // This requires lab to contain extraLabel, since substring fails when indexOf
                // returns -1. The core is the text before it, closed with "}".
                labcoretxt = new TextGraphics(lab.substring(0, lab.indexOf(extraLabel)) + "}", null);
                if (extraLabel.indexOf("|") == -1) { // only one
                    caltxt1 = new TextGraphics("_{" + extraLabel + "}", null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                } else { // two parts separated by '|', painted with a ',' between them
                    // Only the first '|' splits, so "1|2|3" becomes "1" and "2|3".
                    int idx = extraLabel.indexOf("|");
                    caltxt1 = new TextGraphics("_{" + extraLabel.substring(0, idx) + "}", null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                    caltxt2 = new TextGraphics("_{,}", null);
                    caldim_2 = caltxt2.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                    caltxt3 = new TextGraphics("_{" + extraLabel.substring(idx + 1) + "}", null);
                    caldim_3 = caltxt3.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                }
            }
        }
        // The measuring draw packs the width into the low 16 bits and the vertical extent above
        // them. For example, 0x00050030 gives wsym 48 and symdy 5.
        int wsym = symdim & 0xFFFF;
        int symdy = symdim >> 16;

        int ascent = fontm.getAscent();
        int descent = fontm.getDescent();
        int h = ascent + descent;
        int vertdir = lcenter[2];

        if (style <= 262144) {
            bondweights(a, bwght, sym, preTransform);
        }

        int xl = (int) (Math.round(p.x));
        int yl = (int) (Math.round(p.y)); // moved later

        if (sym.length() > 0) {
            if (lcenter[5] >= 0 && lcenter[6] > 0 && sym.charAt(0) != '[') {

                SgroupAtom sa = null;
                int k = 0;
                if (a instanceof SgroupAtom) {
                    sa = (SgroupAtom) a;
                    k = sa.getLabelCenter();
                }
                // An Sgroup atom with label centre 0 and no alternative name centres on the whole
                // symbol width.
                if (sa != null && k == 0 && !sa.hasAlternativeName()) {
                    xl = (int) (Math.round(p.x - (wsym) * 0.5));
                } else {
                    // This centres the label-mode segment starting at lcenter[5] with width
                    // lcenter[6]. For example, 10 and 8 shift the text left by 14.
                    xl = (int) (Math.round(p.x - (0.5) * (2 * lcenter[5] + lcenter[6])));
                }

            } else {
                // bwght[0] slides the text along the atom. With wsym 20: -1 starts it at the atom,
                // 0 centres it, and 1 ends it at the atom.
                xl = (int) (Math.round(p.x - wsym * 0.5 * (bwght[0] + 1.0)));
            }
        }

        // os is read once when the class loads. On Linux the baseline offset comes from the
        // maximum advance rather than the font height.
        if (os.equals("Linux")) {
            yl = (int) (Math.round(p.y + 0.225 * fontm.getMaxAdvance()));
        } else {
            yl = (int) (Math.round(p.y + 0.3 * fontm.getHeight()));
        }
        // A positive vertdir raises the text by its full extra height, 0 raises it by half, and a
        // negative value leaves it unchanged.
        if (vertdir > 0) {
            yl -= symdy;
        } else if (vertdir == 0) {
            yl -= symdy / 2;
        }
        // OFF VECTORS
        if (atomCoordsOffVect != null && atomCoordsOffVect.length > atom_index && atom_index > -1) {
            xl += (int) (Math.round(atomCoordsOffVect[atom_index][0])); //x offset
            yl += (int) (Math.round(atomCoordsOffVect[atom_index][1])); //y offset
        }


        boolean selected = a.isSelected();
        boolean valenceerr = ((this.common.isValenceErrorVisible() &&
                this.common.isErrorVisible()) || this.common.isValenceErrorVisibleInView()) && a.hasValenceError();
        // The clearing colour is red for selected atoms with a valence error, the selection colour
        // for other selected atoms, and the background otherwise.
        Color color = selected ? (valenceerr ? Color.red :
                colors.getSelectionColor()) : colors.getBackground();
        GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());

        //Calculate Corners in molecule space
        DPoint3 nw = calcMolP(xl, yl - ascent);
        DPoint3 se = calcMolP(xl + wsym, yl + descent);
        preTransform.transform(nw);
        preTransform.transform(se);
        a.setCorners(nw.x, nw.y, se.x, se.y);

        // This parses as (ball style test && bonded && non-empty symbol) || selected, so selected
        // atoms are always cleared.
        if (style <= 262144 && a.getBondCount() != 0 &&
                !sym.equals("") || selected) {
            // clear the background
            h += symdy;
            // Narrow symbols still get a clear box at least half as wide as the text is high. For
            // example, h 16 turns wsym 6 into 8.
            if (wsym < h / 2) {
                wsym = h / 2;
            }

            MoleculeGraph molg = doc == null ? null : doc.getMainMoleculeGraph();
            // Command 3 clears with the selection colour and command 2 with the background.
            int cmd = selected ? 3 :
                    2;
            boolean toClear = true;
            if (!selected && a.getAtno() == 138 &&
                    a.getRgroupAttachmentPointOrder() > 0) {
                toClear = false;
            }
            if (!selected && molg != null && (molg instanceof Molecule)) {
                Molecule mol = (Molecule) molg;
                Sgroup sg = mol.findSmallestSgroupContaining(a);
                if (sg != null && sg.getType() ==
                        14) {
                    toClear = false;
                }
            }
            // Atoms outlined by a checker mark, directly or as a bond end, keep their background
            // so that the outline stays visible. The loops stop at the first match.
            if (doc != null) {
                MDocument.CheckerMark[] marks = doc.getCheckerMarks();
                if (marks != null) {
                    for (int i = 0; i < marks.length && toClear; i++) {
                        MolAtom[] atoms = marks[i].getAtoms();
                        if (atoms != null) {
                            for (int j = 0; j < atoms.length && toClear; j++) {
                                if (a == molg.findAtomClone(atoms[j])) {
                                    toClear = false; // outlined atom
                                }
                            }
                        }
                        if (toClear) {
                            MolBond[] bonds = marks[i].getBonds();
                            if (bonds != null) {
                                for (int j = 0; j < bonds.length && toClear; j++) {
                                    MolBond bond = bonds[j];
                                    if (a == molg.findAtomClone(
                                            bond.getAtom1()) ||
                                            a == molg.findAtomClone(
                                                    bond.getAtom2())) {
                                        toClear = false; // outlined bond
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (toClear) {
                symtxt.draw(cmd, xl, yl, g, normalFont, fontm, italicFont, ifontm, smallFont, sfontm,
                        lcenter, hasRightNameLabel, coveringLabels, !this.isTransparent && this.isClipping ? getBackground() : null);
            }

        }
        color = colors.getForeground();
        // Selected atoms and ball styles keep the foreground colour. Other atoms use their own
        // colour, and the 0x40000000 option then fades it halfway to the background.
        if (!selected && style <= 262144) {
            color = this.getColor(a, doc);
        }
        if ((dispopts & 0x40000000) != 0) {
            color = GraphicsUtil.applyFog(color, getBackground(), 0.5);
        }
        GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
        symtxt.draw(1, xl, yl, g, normalFont, fontm, italicFont, ifontm, smallFont, sfontm,
                lcenter,
                hasRightNameLabel, null, getBackground());

        if (labtxt != null) { // atom label
            // to switch colors between labels

            GraphicsUtil.setColor(g, colors.getForeground(), getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
            int[] dims = {labdim, 0};
            Point elp = getLabelsP(a, xl, yl, wsym, dims, null, lcenter, sfontm, fontm, ballR);

            GraphicsUtil.setColor(g, colors.getExtraLabelColor(), getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());

            labcoretxt.draw(1, elp.x, elp.y,
                    g, normalFont, fontm, italicFont, ifontm, labelFont,
                    lfontm, null, getBackground());


            // if label was separated, draw in different color than
            // usual
            if (caltxt1 != null) {
                // An extra-label colour of 0 means the foreground colour.
                Color c = a.getExtraLabelColor(0) == 0 ? colors.getForeground()
                        : new Color(a.getExtraLabelColor(0));

                GraphicsUtil.setColor(g, c, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
                // The parts are right-aligned to the end of the full label width. For labdim 40
                // and part widths 6, 3 and 5, they start at +26, +32 and +35.
                caltxt1.draw(1,
                        elp.x + labdim - (caldim_1 + caldim_2 + caldim_3), elp.y, g,
                        normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, getBackground());

                if (caltxt2 != null) {
                    // The comma uses the atom's text colour, not an extra-label colour.
                    GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
                    caltxt2.draw(1,
                            elp.x + labdim - (caldim_2 + caldim_3), elp.y, g, normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null, getBackground());
                    c = a.getExtraLabelColor(1) == 0 ? colors.getForeground()
                            : new Color(a.getExtraLabelColor(1));
                    GraphicsUtil.setColor(g, c, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
                    caltxt3.draw(1,
                            elp.x + labdim - (caldim_3), elp.y, g, normalFont, fontm,
                            italicFont, ifontm, labelFont, lfontm, null, getBackground());
                }
            }
            // This restores the atom text colour after the extra-label colours.
            g.setColor(color);
        }

        if (xl < atomMinx) {
            atomMinx = xl;
        }
        // The top bound is the top of the text, not the baseline.
        if (yl - ascent < atomMiny) {
            atomMiny = yl - ascent;
        }
        if (valenceerr && !selected) {
            GraphicsUtil.setColor(g, Color.red, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
            // The underline runs one pixel below the baseline, across the possibly widened symbol
            // width.
            lpainter.drawLine(g, xl, yl + 1, 0d, xl + wsym, yl + 1, 0d, null, false);
        }

        //Set back the original fontset
        normalFont = oldNormal;
        italicFont = oldItalic;
        smallFont = oldSmall;
        labelFont = oldLabel;

    }

}
