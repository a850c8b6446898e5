package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private transient DPoint3[] screenCoords;
    private Map<Integer, ArrayList<Integer>> ringBondIndexes = new HashMap<>();
    private boolean anyBondIsSolidLine = false;
    private boolean isClipping = true;
    private double[][] atomCoordsOffVect;

    /*
     * Draws a single bond: its line style, wedges, aromatic rings and double-bond sides,
     * then restores the wire and line thickness.
     */
    private void bondLine(Graphics2D g,
                          LinePainter lpainter,
                          MoleculeGraph mol,
                          MolBond bond,
                          DPoint3 start,
                          int lab1,
                          DPoint3 end,
                          int lab2,
                          int flags,
                          int halves,
                          boolean chain,
                          MDocument doc,
                          Object[] objs, int index,
                          MolAtom atom1, MolAtom atom2,
                          int index1, int index2) {
        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        int t = flags & 15;
        int stereo1 = flags & 48;
        int stereo2 = flags & 448;
        int setNo = bond.getSetSeq();
        boolean near1 = false;
        Shades shades;
        // The current thicknesses are saved before the bond-set override. The end of the method
        // restores both on every path, so one bond's set thickness never leaks into the next bond.
        double oldThickness = common.getWireThickness();
        double oldlpThickness = this.getLineThickness();
        if (doc != null) {
            if (doc.getBondSetThickness(setNo) != 0) {
                double thickness = doc.getBondSetThickness(setNo);
                common.setWireThickness(thickness);
                lpainter.setLineThickness(this.getLineThickness());
            }
        }

        if (halves == 3) {
            shades = getShades(bond, doc);
            // For a whole bond, near1 looks at the atom whose endpoint has the larger z; on equal
            // z this is atom2. It is true only if that atom is terminal.
            if (end.z < start.z) {
                near1 = atom1.getBondCount() == 1;
            } else {
                near1 = atom2.getBondCount() == 1;
            }
            // multi-center atoms
            if (atom1.getAtno() == 137) {
                start = atom1.getLocation();
                calcGP(start);
            }
            if (atom2.getAtno() == 137) {
                end = atom2.getLocation();
                calcGP(end);
            }
        } else if (halves < 3) {
            double x = (start.x + end.x) / 2.0D;
            double y = (start.y + end.y) / 2.0D;
            double z = (start.z + end.z) / 2.0D;
            // Half bonds overwrite the caller's start or end point in place with the midpoint.
            // halves 1 keeps the atom1 half, and any other value below 3 keeps the atom2 half.
            if (halves == 1) {
                near1 = end.z < start.z && atom1.getBondCount() == 1;
                end.x = x;
                end.y = y;
                end.z = z;
                shades = getShades(atom1, doc);
                // multi-center atom
                if (atom1.getAtno() == 137) {
                    start = atom1.getLocation();
                    calcGP(start);
                }
            } else {
                near1 = start.z < end.z && atom2.getBondCount() == 1;
                start.x = x;
                start.y = y;
                start.z = z;
                shades = getShades(atom2, doc);
                // multi-center atom
                if (atom2.getAtno() == 137) {
                    end = atom2.getLocation();
                    calcGP(end);
                }
            }
        } else {
            shades = null;
        }
        // When every bond is to be solid, type 0 is promoted to a single line, so the dashed case
        // never runs.
        if (t == 0 && anyBondIsSolidLine) {
            t = 1;
        }

        Shape savedClip = null;
        if (objs != null) {
            // Crossing bonds are covered by clipping only in styles up to 131072 and for molecules
            // under 300 bonds. savedClip stays null otherwise, so the clip is left untouched.
            if (style <= 131072) {
                if (mol.getBondCount() < 300) {
                    if (this.isClipping) {
                        savedClip = coverCrossingBonds(g, mol, objs, bond, index, atom1, atom2, index1, index2);
                    }
                }
            }
        }
        // Without clipping, the covering polygons are handed to the line painters instead.
        DPoint3[][] cpoints = null;
        if (!this.isClipping) {
            if (objs != null) {
                cpoints = getCoveringPolygons(mol, objs, bond, index, atom1, atom2, index1, index2);
            }
        }

        // && binds tighter than ||, so near1 counts only when style equals 262144. Types 0 and 4
        // and up are always drawn in front.
        boolean front = t < 1 || t > 3 || style == 262144 && near1;
        int aromdash = -1;
        int sidedness = 0;
        // Case 4 falls through into 6 and 7, and each later case sets aromdash only while it is
        // still -1. So case 4 keeps 3 (or 4 when bold), case 6 gets 1 and case 7 gets 4. All three
        // then share the ring and sidedness code below.
        switch (t) {
            case 4:
                aromdash = 3;
                if (bond.isBold()) {
                    aromdash = 4;
                }
            case 6:
                if (aromdash == -1) {
                    aromdash = 1;
                }
            case 7:
                if (aromdash == -1) {
                    aromdash = 4;
                }
                AromatiCalc ac = new AromatiCalc(screenCoords, mol);

                int idx = mol.indexOf(bond);
                int ringtodraw = -1;
                boolean dashtodraw = true;
                int sssr[][] = mol.getSSSR();
                int sssrIdx[][] = mol.getSSSRIdxesForAtoms();
                if (mol.isRingBond(idx)) {
                    ArrayList<Integer> rings = ac.getRingsContainingBond(bond, sssrIdx);
                    if (rings.size() > 0) {
                        ArrayList<ArrayList<Integer>> aromrings = ac.getAromaticRings(rings, sssr);
                        // 1st ring
                        if (aromrings.size() > 0) {
                            double ringCoords[] = new double[6];
                            boolean[] ringColors = new boolean[4];
                            // The same ringBondIndexes map is passed for every bond, so whatever
                            // it records carries over between calls.
                            ringtodraw = ac.calculateRingCoords(bond, atom2, aromrings.get(0), ringCoords,
                                                                ringColors, ringBondIndexes, imageSize.scale,
                                                                (imageSize.scale * common.getBondSpacing()) / 2.0);
                            if (ringtodraw > 0) {
                                lpainter.drawAromaticRing(g, doc, bond, atom2, ringCoords, ringColors);
                            }
                            // A ring result of 0 draws nothing and also suppresses the dash. The
                            // dash survives only when every computed ring returned a negative
                            // value.
                            dashtodraw = (ringtodraw < 0);
                        }
                        // 2nd ring
                        if (aromrings.size() > 1) {
                            double ringCoords[] = new double[6];
                            boolean[] ringColors = new boolean[4];
                            ringtodraw = ac.calculateRingCoords(bond, atom2, aromrings.get(1), ringCoords,
                                                                ringColors, ringBondIndexes, imageSize.scale,
                                                                (imageSize.scale * common.getBondSpacing()) / 2.0);
                            if (ringtodraw > 0) {
                                lpainter.drawAromaticRing(g, doc, bond, atom2, ringCoords, ringColors);
                            }
                            dashtodraw &= (ringtodraw < 0);
                        }
                    }
                }
                if (dashtodraw) {
                    sidedness = ac.calcAromaticBondSidedness(bond, atom1, atom2, start, end, sssr, sssrIdx);
                }
                // The central aromatic line is skipped for bold or stereo bonds; those get their
                // outline from the offset code below.
                if (!bond.isBold() && stereo1 == 0) {
                    lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front);
                }
                break;
            case 9:
                if (atom1.getAtno() != 137 && atom2.getAtno() != 137) {
                    if (common.getCoordinateBondStyle() == "arrow") {
                        lpainter.drawArrow(g, start, end, true, 0, cpoints);
                        common.setAntialiasing(g, true);
                    } else {
                        lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, cpoints);
                    }
                } else {
                    if (common.getCoordinateBondStyleAtMulticenter() == "hashed") {
                        lpainter.paintBondHashed(g, shades, front, imageSize.scale * common.getBondSpacing(), start,
                                                 end);
                    } else {
                        lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, cpoints);
                    }
                }
                break;
            case 1:
                if (bond.isHashed()) {
                    lpainter.paintBondHashed(g, shades, front, imageSize.scale * common.getBondSpacing(), start, end);
                } else if (stereo1 == 0 && !bond.isBold()) {
                    lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, cpoints);
                }
                break;
            case 0:
                lpainter.dashedLine(start.x, start.y, start.z, end.x, end.y, end.z, 4, 0, g, shades);
                break;
            case 2:
                if (!chain && stereo2 != 192 && style <= 131072) {
                    ac = new AromatiCalc(screenCoords, mol);
                    sssr = mol.getSSSR();
                    sssrIdx = mol.getSSSRIdxesForAtoms();
                    sidedness = ac.calcDoubleBondSidedness(bond, atom1, atom2, start, end, lab1, lab2, sssr, sssrIdx);
                    if (sidedness != 0) {
                        // any positive value marks a sided double bond
                        aromdash = Integer.MAX_VALUE;
                    }
                }
                break;
            case 3:
                // In styles up to 131072 a triple bond draws nothing here; draw2or3Line draws all
                // of its lines later.
                if (stereo1 == 0 && style > 131072) {
                    lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front);
                    break;
                }
                break;
        }
        // Bits 12 to 15 of flags select reacting-center marks, drawn over any bond type.
        int rcFlag = flags & 61440;
        if (rcFlag > 0) {
            lpainter.drawReactingCenter(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, rcFlag);
        }

        // Only dashed, multiple and aromatic types, plus single bonds that are bold or stereo,
        // need the perpendicular offset geometry.
        if (t == 0 || t >= 2 && t <= 7 || t == 1 && (stereo1 != 0 || bond.isBold())) {
            double x12 = 0.0;
            // x difference counts only when the rounded screen coordinates differ
            int x12i = (int) (Math.round(end.x) - Math.round(start.x));
            if (x12i != 0) {
                x12 = end.x - start.x;
            }
            double y12 = end.y - start.y;
            double r12 = Math.sqrt(x12 * x12 + y12 * y12);

            double ex = 0.0;
            double ey = 0.0;
            // A zero-length bond leaves ex and ey at 0, which makes every offset 0 instead of
            // dividing by zero.
            if (r12 != 0.0) {
                ex = x12 / r12;
                ey = y12 / r12;
            }
            if (t != 0) {
                double d = imageSize.scale * common.getBondSpacing();
                if (t == 2 && !bond.isBold() && stereo1 == 0) {
                    if (aromdash < 0) {
                        // A plain double bond with no side chosen uses a third of the spacing. For
                        // example, scale 20 and spacing 0.18 give d = 3.6, then 1.2.
                        d *= 1.0 / 3.0;
                    }
                } else if ((t == 1 || t == 2 || t == 4) && (stereo1 != 0 || bond.isBold()) &&
                           !common.isOnButton()) {
                    // Bold and wedge outlines scale with the wire thickness, not the bond spacing.
                    // For example, scale 20 and thickness 0.1 give d = 2.5.
                    d = imageSize.scale * common.getWireThickness() * 1.25;
                }
                // (dx, dy) is the unit direction rotated by 90 degrees and scaled by d. With ex =
                // 1 and ey = 0, dx = 0 and dy = -d, so the parallel lines sit d above and below
                // the bond.
                double dx = d * ey;
                double dy = -d * ex;
                double x1p = start.x + dx;
                double y1p = start.y + dy;
                double x1m = start.x - dx;
                double y1m = start.y - dy;
                double x2p = end.x + dx;
                double y2p = end.y + dy;
                double x2m = end.x - dx;
                double y2m = end.y - dy;
                if (bond.isBold()) {
                    lpainter.paintBoldBond(g, mol, bond, atom1, atom2, start, end, lab1, lab2, screenCoords, x1p, y1p,
                                           x1m, y1m, x2p, y2p, x2m, y2m, ex, ey, d);

                } else if (stereo1 == 16) {
                    lpainter.paintBondUp(g, mol, bond, atom1, atom2, start, end, lab1, lab2, screenCoords, x1p, y1p,
                                         x1m, y1m, x2p, y2p, x2m, y2m, ex, ey, d);
                }
                if (aromdash >= 1) {
                    d = imageSize.scale * common.getBondSpacing();
                    AromatiCalc ac = new AromatiCalc(screenCoords, mol);
                    if (sidedness == 1) {
                        double d1 = 0.0;
                        double d2 = 0.0;
                        // The inner line is shortened at an end only when that half is drawn and
                        // the atom there has no label.
                        if ((halves & 1) == 1 && lab1 == 0) {
                            d1 = d * ac.calcLineEnd(bond, atom1, 1.0);
                        }
                        if ((halves & 2) == 2 && lab2 == 0) {
                            d2 = d * ac.calcLineEnd(bond, atom2, -1.0);
                        }
                        if (Double.isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (Double.isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        double ax1p = x1p + d1 * ex;
                        double ay1p = y1p + d1 * ey;
                        double ax2p = x2p - d2 * ex;
                        double ay2p = y2p - d2 * ey;
                        // For bold or stereo bonds the inner line is shifted further by d minus
                        // the line thickness, so it clears the wider outline.
                        dx = (d - this.getLineThickness()) * ey;
                        dy = -(d - this.getLineThickness()) * ex;
                        if (t == 2 && !bond.isBold() && stereo1 == 0) {
                            lpainter.draw2Lines(g, start.x, start.y, end.x, end.y, ax1p, ay1p, ax2p, ay2p,
                                                this.getLineThickness(), cpoints);
                        } else if (!bond.isBold() && stereo1 == 0) {
                            lpainter.dashedLine(ax1p, ay1p, 0.0, ax2p, ay2p, 0.0, 7, aromdash, g, shades);
                        } else if (t == 2 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.drawLine(g, ax1p + dx, ay1p + dy, ax2p + dx, ay2p + dy, this.getLineThickness());
                        } else if (t == 4 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.dashedLine(ax1p + dx, ay1p + dy, 0.0, ax2p + dx, ay2p + dy, 0.0, 7,
                                                aromdash, g, shades, false);
                        }
                        // Half of the inner line's shift is recorded for the terminal atom,
                        // bounds-checked against the array. When both atoms are terminal, only
                        // atom1 is recorded.
                        if (atom1.getBondCount() == 1 && atomCoordsOffVect != null &&
                            atomCoordsOffVect.length > index1 && index1 > -1) {
                            atomCoordsOffVect[index1][0] = (ax1p - start.x) / 2.0;
                            atomCoordsOffVect[index1][1] = (ay1p - start.y) / 2.0;
                        } else if (atom2.getBondCount() == 1 && atomCoordsOffVect != null &&
                                   atomCoordsOffVect.length > index2 && index2 > -1) {
                            atomCoordsOffVect[index2][0] = (ax2p - end.x) / 2.0;
                            atomCoordsOffVect[index2][1] = (ay2p - end.y) / 2.0;
                        }
                    }
                    // The mirror of the branch above: the inner line goes on the minus side, and
                    // the calcLineEnd signs are swapped.
                    if (sidedness == -1) {
                        double d1 = 0.0;
                        double d2 = 0.0;
                        if ((halves & 1) == 1 && lab1 == 0) {
                            d1 = d * ac.calcLineEnd(bond, atom1, -1.0);
                        }
                        if ((halves & 2) == 2 && lab2 == 0) {
                            d2 = d * ac.calcLineEnd(bond, atom2, 1.0);
                        }

                        if (Double.isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (Double.isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }

                        double ax1m = x1m + d1 * ex;
                        double ay1m = y1m + d1 * ey;
                        double ax2m = x2m - d2 * ex;
                        double ay2m = y2m - d2 * ey;
                        dx = (d - this.getLineThickness()) * ey;
                        dy = -(d - this.getLineThickness()) * ex;
                        if (t == 2 && !bond.isBold() && stereo1 == 0) {
                            lpainter.draw2Lines(g, start.x, start.y, end.x, end.y, ax1m, ay1m, ax2m, ay2m,
                                                this.getLineThickness(), cpoints);
                        } else if (!bond.isBold() && stereo1 == 0) {
                            lpainter.dashedLine(ax1m, ay1m, 0.0, ax2m, ay2m, 0.0, 7, aromdash, g, shades);
                        } else if (t == 2 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.drawLine(g, ax1m - dx, ay1m - dy, ax2m - dx, ay2m - dy, this.getLineThickness());
                        } else if (t == 4 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.dashedLine(ax1m - dx, ay1m - dy, 0.0, ax2m - dx, ay2m - dy, 0.0, 7,
                                                aromdash, g, shades, false);
                        }
                        if (atom1.getBondCount() == 1 && atomCoordsOffVect != null &&
                            atomCoordsOffVect.length > index1 && index1 > -1) {
                            atomCoordsOffVect[index1][0] = (ax1m - start.x) / 2.0;
                            atomCoordsOffVect[index1][1] = (ay1m - start.y) / 2.0;
                        } else if (atom2.getBondCount() == 1 && atomCoordsOffVect != null &&
                                   atomCoordsOffVect.length > index2 && index2 > -1) {
                            atomCoordsOffVect[index2][0] = (ax2m - end.x) / 2.0;
                            atomCoordsOffVect[index2][1] = (ay2m - end.y) / 2.0;
                        }
                    }
                } else if (stereo2 == 192) {
                    // Joining x1p to x2m and x1m to x2p draws two crossing lines rather than
                    // parallel ones.
                    lpainter.drawLine(g, x1p, y1p, 0.0, x2m, y2m, 0.0, shades, front);
                    lpainter.drawLine(g, x1m, y1m, 0.0, x2p, y2p, 0.0, shades, front);
                } else if (stereo1 == 32) {
                    lpainter.paintBondDown(g, lpainter, shades, front, halves, ((dispopts & 0x100000) != 0), start,
                                           x12, y12, r12, dx, dy);
                } else if (stereo1 == 48) {
                    lpainter.paintBondEither(g, lpainter, shades, front, halves, start, d, x12, y12, r12, dx, dy);
                } else if (!bond.isBold() && stereo1 == 0) {

                    if (style <= 131072) {
                        lpainter.draw2or3Line(g, start.x, start.y, end.x, end.y,
                                              imageSize.scale * common.getBondSpacing(), getLineThickness(), t, cpoints);
                    } else {
                        if (halves < 3) {
                            x1p = start.x + dx;
                            y1p = start.y + dy;
                            x1m = start.x - dx;
                            y1m = start.y - dy;
                            x2p = end.x + dx;
                            y2p = end.y + dy;
                            x2m = end.x - dx;
                            y2m = end.y - dy;
                        }
                        lpainter.drawLine(g, x1p, y1p, 0.0, x2p, y2p, 0.0, shades, front);
                        lpainter.drawLine(g, x1m, y1m, 0.0, x2m, y2m, 0.0, shades, front);
                    }
                }
            }
        }
        // The clip set by coverCrossingBonds is undone here, before the next bond is drawn.
        if (savedClip != null) {
            g.setClip(savedClip);
        }
        common.setWireThickness(oldThickness);
        lpainter.setLineThickness(oldlpThickness);
    }
}
