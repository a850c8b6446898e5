/*
 * Draws the electron dots (lone pairs and radical electrons) and the charge label around one atom
 * of a molecule drawing, and records where it put them. modfunc unpacks a positional argument
 * array and calls paint, which gets dot positions from calcDotCoords, draws them with paintDots,
 * then places the charge or "+" label through getPlusSignLocation. Each dot direction comes from
 * getBestAngle, which works from the gap that GeomUtil.getLargestBondAngle2D reports among bonds,
 * an implicit-H label and dots already placed. An electron flow arrow that starts at the atom
 * takes part in the first slot. Positions are also stored on the atom as temporary objects, mapped
 * back through the inverse screen transform, and the two coordinate lists are instance state
 * refilled on each paint call.
 */
package beldetia.marvin.modules;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEFlow;

import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * Used through modfunc with an argument array or directly through paint; the static helpers
 * paintCharge, getChargeString, getEFlowFrom and isChargeVisible need no instance.
 */
public class LonePairPainter extends MarvinModule {
    
    /**
     * Screen-space positions collected by calcDotCoords during one paint call: the midpoint of
     * each lone pair, and each radical dot. paint reads them to build the stored temporaries, so
     * they must be reset before calcDotCoords runs.
     */
    private List<DPoint3> lonePairCoords = null;
    private List<DPoint3> radicalCoords = null;
    
    /**
     * getChargeString uses this only for a charge of exactly -1; larger negative charges get a
     * plain hyphen.
     */
    private static char NEGATIVE_CHARGE_CHAR;
    /**
     * Tolerance in radians for the angle comparisons and wrap-around tests below, so an angle
     * within 0.1 of a limit counts as reaching it.
     */
    private static double treshold = 0.1;

    static {
        // plain hyphen with Java 1.3.1 on Windows, en dash otherwise
        String jver = System.getProperty("java.version");
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows") && jver.startsWith("1.3.1")) {
            NEGATIVE_CHARGE_CHAR = '-';
        } else {
            NEGATIVE_CHARGE_CHAR = '\u2013';
        }
    }
    
    @Override
    public Object modfunc(Object arg) {
        // Positional layout: graphics, bond transform, screen transform, atom, radius (Double),
        // lone pair count (Integer), implicit-H flag (Boolean), font, and an optional x/y offset;
        // other types or a short array throw ClassCastException or ArrayIndexOutOfBoundsException.
        Object[] args = (Object[])arg;
        Graphics g = (Graphics)args[0];
        CTransform3D transform = (CTransform3D)args[1];
        CTransform3D tscr = (CTransform3D)args[2];
        MolAtom atom = (MolAtom)args[3];
        // The dot center is the atom location under tscr, while transform is used later for bond
        // directions.
        DPoint3 center = atom.getLocation();
        tscr.transform(center);
        // Radius is truncated to two decimals, e.g. 12.347 becomes 12.34.
        double radius = Math.floor(((Double)args[4]).doubleValue()*100)/100;
        int lpc = ((Integer)args[5]).intValue();
        boolean implh = ((Boolean)args[6]).booleanValue();
        Font font = (Font)args[7];
        double[] atomCoordsOff = (double[])args[8];
        
        paint(g, transform, tscr, atom, center, radius, lpc, implh, font, atomCoordsOff);
        return null;
    }
    
    public void paint(Graphics g, CTransform3D transform, CTransform3D tscr,
        MolAtom atom, DPoint3 center, double radius, int lpc, boolean implh, Font font,
        double[] atomCoordsOff) {
            // Reset on every call so positions from an earlier atom or frame never carry over; the
            // stored temporaries are cleared too and are set again below only when there is
            // something to record.
            lonePairCoords = new ArrayList<DPoint3>();
            radicalCoords = new ArrayList<DPoint3>();
            atom.storeTemporaryObject("lonePairCoords", null);
            atom.storeTemporaryObject("radicalCoords", null);
            DPoint3[][] dots = calcDotCoords(transform, tscr, atom, center, radius, lpc, implh);
            
            // A null offset means no shift; a zero pair keeps the arithmetic below uniform.
            if (atomCoordsOff == null) {
                atomCoordsOff = new double[2];
            }
            
            if (dots.length != 0) {
                // Stored positions are mapped back through the inverse of tscr, into the same
                // frame as atom.getLocation(); the drawing offset is added first so they match
                // what is drawn.
                CTransform3D invtscr = new CTransform3D(tscr);
                invtscr.invert();
                
                // Radical dots are recorded only when a one-electron flow arrow starts at this
                // atom; each getEFlowFrom call scans the whole document.
                if (getEFlowFrom(atom) != null && getEFlowFrom(atom).getNumElectrons() == 1
                    && radicalCoords.size() > 0) {
                        DPoint3[] radcoords = new DPoint3[radicalCoords.size()];
                        radicalCoords.toArray(radcoords);
                        for (int i = 0; i < radcoords.length; i++) {
                            DPoint3 p = new DPoint3(radcoords[i]);
                            p.x += atomCoordsOff[0];
                            p.y += atomCoordsOff[1];
                            invtscr.transform(p);
                            radcoords[i] = p;
                        }
                        atom.storeTemporaryObject("radicalCoords", radcoords);
                }

                // Each lone pair is recorded by the midpoint of its two dots.
                if (lonePairCoords.size() > 0) {
                    DPoint3[] lonepaircoords = new DPoint3[lonePairCoords.size()];
                    lonePairCoords.toArray(lonepaircoords);
                    for (int i = 0; i < lonepaircoords.length; i++) {
                        DPoint3 p = new DPoint3(lonepaircoords[i]);
                        p.x += atomCoordsOff[0];
                        p.y += atomCoordsOff[1];
                        invtscr.transform(p);
                        lonepaircoords[i] = p;
                    }
                    atom.storeTemporaryObject("lonePairCoords", lonepaircoords);
                }
            }
            
            paintDots(g, dots, radius, atomCoordsOff);
            
            // The charge label is drawn unless an Sgroup takes over its display; for a negative
            // charge with a two-electron arrow, the label position is stored, in the atom-location
            // frame, as negativeChargeCoords.
            if (atom.getCharge() != 0 && isChargeVisible(atom)) {
                paintPlusSign(g, atom, center.x, center.y, radius, transform, font, true, atomCoordsOff);
                if (atom.getCharge() < 0 && getEFlowFrom(atom) != null && getEFlowFrom(atom).getNumElectrons() == 2) {
                    int[] plusSignCoords = getPlusSignLocation(atom, center.x, center.y, radius, transform);
                    DPoint3 negativeChargeCoords = new DPoint3(plusSignCoords[0]+atomCoordsOff[0],plusSignCoords[1]+atomCoordsOff[1], atom.getLocation().z);
                    CTransform3D invtscr = new CTransform3D(tscr);
                    invtscr.invert();
                    invtscr.transform(negativeChargeCoords);
                    atom.storeTemporaryObject("negativeChargeCoords", negativeChargeCoords);
                }
            } else if (atom.getAtno() == 0 && (atom.getElectronProp() == -1 || atom.getElectronProp() == -2 || atom.getElectronProp() == -4)) {
                paintPlusSign(g, atom, center.x, center.y, radius, transform, font, false, atomCoordsOff);
            }
    }
    
    /**
     * Unlike paint, this projects the atom with transform and also inverts transform when storing
     * negativeChargeCoords. It still runs for zero charge, where getChargeString gives an empty
     * string.
     */
    public static void paintCharge(Graphics g, MolAtom atom, double radius, CTransform3D transform, Font font, double[] atomCoordsOff) {
        DPoint3 p = atom.getLocation();
        transform.transform(p);
        if (atomCoordsOff == null) {
            atomCoordsOff = new double[2];
        }
        paintPlusSign(g, atom, p.x, p.y, radius, transform, font, true, atomCoordsOff);
        if (atom.getCharge() < 0) {
            MEFlow eflow = getEFlowFrom(atom);
            if (eflow != null && eflow.getNumElectrons() == 2) {
                int[] plusSignCoords = getPlusSignLocation(atom, p.x, p.y, radius, transform);
                DPoint3 negativeChargeCoords = new DPoint3(plusSignCoords[0]+atomCoordsOff[0],plusSignCoords[1]+atomCoordsOff[1], atom.getLocation().z);
                CTransform3D invtscr = new CTransform3D(transform);
                invtscr.invert();
                invtscr.transform(negativeChargeCoords);
                atom.storeTemporaryObject("negativeChargeCoords", negativeChargeCoords);
            }
        }
    }
    
    private DPoint3[][] calcDotCoords(CTransform3D transform, CTransform3D tscr, MolAtom atom, DPoint3 center, double radius, int lpc, boolean implh) {
        // A two-electron flow arrow starting at the atom makes the first dot a lone pair, even
        // where the radical rules would put a radical dot there.
        boolean lonepairNeededFirst = (getEFlowFrom(atom) != null && getEFlowFrom(atom).getNumElectrons() == 2 && lpc > 0);
        
        // Set when that forced lone pair displaced a radical dot; the next non-radical slot then
        // becomes the radical dot, so the counts stay the same.
        boolean changeLonePairToRad = false;
        int nb = atom.getBondCount();
        
        // create bond indices
        
        ArrayList<Integer> bi = new ArrayList<Integer>();
        for (int i = 0; i < nb; i++) {
            bi.add(Integer.valueOf(i));
        }
        // Index nb stands for the implicit-H label, whose angle bondAngles takes from the
        // preferred label direction instead of a ligand.
        if (implh) {
            bi.add(Integer.valueOf(nb));
            nb++;
        }
        
        // sort bond indices by angle
        ArrayList<Double> angles = bondAngles(atom, bi, nb, transform, implh);
        // Indices are sorted together with their angles, so each index keeps its matching angle.
        GeomUtil.sortAngles(angles, bi);
        
        int rad = atom.getRadical();
        int radcount = atom.getRadicalCount();
        
        // Radical codes add single-electron slots to lpc, e.g. code 1 with lpc 2 gives three
        // slots: one radical dot and two lone pairs.
        if (rad == 10 || rad == 2) {
            lpc += 2;    // radical electrons
        } else if (rad == 1 || rad == 6) {
            lpc++;    // radical electron
        } else if (rad == 3 || rad == 7) {
            lpc += 2;    // radical electrons
        } else if (rad == 11) {
            lpc += 3;    // 3 electrons displayed as separate dots
        } else if (rad == 4) {
            lpc += 4;    // 4 electrons displayed as separate dots
        }
        
        // One entry per slot: a one-point array for a radical dot or a two-point array for a lone
        // pair.
        DPoint3[][] dotpoints = new DPoint3[lpc][];
        
        boolean rad2first = false;
        for (int i = 0; i < lpc; i++) {
            double phi = getBestAngle(atom, transform, bi, angles, i, lpc, rad, center, tscr, radius);
            
            // Determine whether to draw lone pair or radical dot
            boolean raddot = false;
            // radcount 3 also makes the first slot a radical dot, whatever rad is.
            if ((rad == 1 || radcount == 3) && i == 0) {
                raddot = true;
            } else if ((rad == 11 && i < 3) || (rad == 4 && i < 4)) {
                raddot = true;
            } else if (rad == 10 || rad == 2) {
                if (i == 0) {
                    double[] largest = GeomUtil.getLargestBondAngle2D(bi, angles);
                    if (largest[1] - Math.PI >= treshold && largest[1] - 4 * Math.PI / 3 <= treshold || lpc == 2) {
                        raddot = true;
                        rad2first = true;
                    }
                } else if (rad2first) {
                    raddot = (i == 1 && lpc == 2 || i == 2);
                } else if (i == lpc - 2 || i == lpc - 1) {
                    raddot = true;
                }
            }
            
            // A radical dot is drawn when the slot is radical and no lone pair is owed first, or
            // when a displaced radical is carried over into this lone-pair slot.
            if ((raddot && !lonepairNeededFirst) || (!raddot && changeLonePairToRad) ) {
                changeLonePairToRad = false;
                DPoint3[] dc = new DPoint3[1];
                dc[0] = calcRadicalDot(center, radius, phi);
                dotpoints[i] = dc;
                radicalCoords.add(dc[0]);
            } else {
                // The forced lone pair is used up after one slot.
                if (lonepairNeededFirst) {
                    lonepairNeededFirst = false;
                    if (raddot) {
                        changeLonePairToRad =  true;
                    }
                }
                dotpoints[i] = calcLonePair(center, radius, phi);
                lonePairCoords.add(new DPoint3((dotpoints[i][0].x + dotpoints[i][1].x) / 2, (dotpoints[i][0].y + dotpoints[i][1].y) / 2, (dotpoints[i][0].z + dotpoints[i][1].z) / 2));
            }
            
            // The chosen direction is appended as if it were a bond so later slots avoid it; the
            // new index equals the current list size and so never repeats. The angle list is not
            // re-sorted here.
            angles.add(Double.valueOf(phi));
            bi.add(Integer.valueOf(bi.size()));
        }
        return dotpoints;
    }
    
    private static void paintDots(Graphics g, DPoint3[][] dots, double radius, double[] atomCoordsOff) {
        // Dot diameter is a fifth of the radius, at least 1 pixel: radius 15 gives d 1.5 and a
        // 3-pixel oval whose corner is shifted by d so it centers on the point.
        double d = 0.1 * radius;
        int w = (int)Math.round(Math.max(2 * d, 1));
        for (int i = 0; i < dots.length; i++) {
            DPoint3[] points = dots[i];
            for (int j = 0; j < points.length; j++) {
                DPoint3 p = points[j];
                g.fillOval((int)Math.round(p.x + atomCoordsOff[0] - d), (int)Math.round(p.y + atomCoordsOff[1] - d), w, w);
            }
        }
    }
    
    private static double getBestAngle(MolAtom atom, CTransform3D transform, ArrayList<Integer>  bi, ArrayList<Double>  angles, int i , int lpc, int radical, DPoint3 center, CTransform3D tscr, double radius) {
        MEFlow eflow = getEFlowFrom(atom);
        // For the first slot, the arrow's direction counts as one more occupied angle; the lists
        // are copied so the caller's lists keep only real entries.
        if (eflow != null && i == 0) {
            double phi = getEFlowAngle(atom, eflow, transform, lpc, radius);
            ArrayList<Integer>  bitemp = new ArrayList<Integer> (bi);
            bi = bitemp;
            bi.add(Integer.valueOf(bi.size()));
            ArrayList<Double> anglestemp = new ArrayList<Double> (angles);
            angles = anglestemp;
            angles.add(Double.valueOf(phi));
        }
        
        // largest is used as a start angle and a span; the slot is placed a third, a fifth or half
        // of that span past the start.
        double[] largest = GeomUtil.getLargestBondAngle2D(bi, angles);
        int nb = atom.getBondCount();
        double ang4_3 = 4 * Math.PI / 3;
        double ang3_2 = 3 * Math.PI / 2;
        double phi;
        // With exactly two slots and a wide enough gap, the first goes a third of the way in,
        // leaving room for the second.
        if (lpc == 2 && i == 0 && largest[1] >= 3.7699111843077517) {
            phi = largest[0] + largest[1] / 3;
        } else if (lpc > 2 && i == 0 && radical != 4 && (largest[1] >= Math.PI && largest[1] < 4 * Math.PI / 3 || radical == 11 && nb == 2 && largest[1] < 3 * Math.PI / 2)) {
            phi = largest[0] + largest[1] / 3;
        } else if (i == 0 && radical == 4 && nb == 1) {
            phi = largest[0] + largest[1] / 5;
        } else {
            phi = largest[0] + largest[1] / 2;
        }
        // Results above π + treshold wrap to the negative side, e.g. 5.5 becomes about -0.78.
        if (phi - Math.PI > treshold) {
            phi -= 2 * Math.PI;
        }
        return phi;
    }
    
    private static DPoint3[] calcLonePair(DPoint3 center, double radius, double phi) {
        DPoint3[] p = new DPoint3[2];
        // The two dots sit at phi ± 15°, 30° apart; y is subtracted so angles grow
        // counterclockwise on a y-down screen. Example: phi 0 and radius 10 give dots at x + 9.66,
        // y + 2.59 and y - 2.59.
        double dphi = Math.PI / 12;
        p[0] = new DPoint3(center.x + radius * Math.cos(phi - dphi), center.y - radius * Math.sin(phi - dphi), center.z);
        p[1] = new DPoint3(center.x + radius * Math.cos(phi + dphi), center.y - radius * Math.sin(phi + dphi), center.z);
        return p;
    }
    
    private static DPoint3 calcRadicalDot(DPoint3 center , double radius, double phi) {
        // A single dot on the circle at phi, with the same y flip as calcLonePair.
        double x = center.x + radius * Math.cos(phi);
        double y = center.y - radius * Math.sin(phi);
        double z = center.z;
        DPoint3 p = new DPoint3(x, y, z);
        return p;
    }
    
    private static int[] getPlusSignLocation(MolAtom atom, double cx, double cy, double radius, CTransform3D transform) {
        // The default spot is 45°, up and right of the atom. With a flow arrow it moves to 135°
        // when the transformed source has the larger y (negative arc angle) or the larger x
        // (otherwise) than the sink.
        double phi = Math.PI / 4;
        MEFlow eflow = getEFlowFrom(atom);
        if (eflow != null) {
            if (eflow.getArcAngle() < 0) {
                DPoint3 source = eflow.getPointRef(0, null).getLocation();
                DPoint3 sink = eflow.getPointRef(1, null).getLocation();
                transform.transform(source);
                transform.transform(sink);
                if (source.y > sink.y) {
                    phi = 3 * Math.PI / 4;
                }
            } else {
                DPoint3 source = eflow.getPointRef(0, null).getLocation();
                DPoint3 sink = eflow.getPointRef(1, null).getLocation();
                transform.transform(source);
                transform.transform(sink);
                if (source.x > sink.x) {
                    phi = 3 * Math.PI / 4;
                }
            }
        }
        
        double deg = Math.PI / 180;
        // If the closest bond is within ±25°, phi moves to exactly 25° from it on the far side.
        // E.g. phi 45° and a bond at 35° give dphi 10°, so phi = 45 + 25 - 10 = 60°. With no bonds
        // dphi is 2π and phi is unchanged.
        double dphi = closestAngleDiff(atom, transform, phi);
        double dphilo = -25 * deg;
        double dphihi = 25 * deg;
        if (dphi > dphilo && dphi < dphihi) {
            if (dphi <= 0) {
                phi += dphilo;
            } else {
                phi += dphihi;
            }
            phi -= dphi;
        }
        
        // The label sits just outside the dot circle, at 1.1 times the radius, rounded to whole
        // pixels; callers pass this point to drawString as the baseline after adding the offset.
        double scaled = 1.1 * radius;
        double fx = cx + scaled * Math.cos(phi);
        double fy = cy - scaled * Math.sin(phi);
        int x = (int)Math.round(fx);
        int y = (int)Math.round(fy);
        int[] ret = new int[2];
        ret[0] = x;
        ret[1] = y;
        return ret;
    }
    
    private static void paintPlusSign(Graphics g, MolAtom atom, double cx, double cy, double radius, CTransform3D transform, Font font, boolean isCharge, double[] atomCoordsOff) {
        // With no font nothing is drawn, although paint still computes and stores positions.
        if (font == null) {
            return;
        }
        int[] plusSignCoords = getPlusSignLocation(atom, cx, cy, radius, transform);
        // The previous font is restored afterwards, so the caller's Graphics keeps its font.
        Font oldf = g.getFont();
        g.setFont(font);
        if (isCharge) {
            if (atom.getCharge() < 0) {
            }
            g.drawString(getChargeString(atom.getCharge()), plusSignCoords[0] + (int)Math.round(atomCoordsOff[0]), plusSignCoords[1] + (int)Math.round(atomCoordsOff[1]));
        } else {
            // With isCharge false a fixed "+" is drawn whatever the charge.
            g.drawString("+", plusSignCoords[0] + (int)Math.round(atomCoordsOff[0]), plusSignCoords[1] + (int)Math.round(atomCoordsOff[1]));
        }
        g.setFont(oldf);
    }
    
    /**
     * Array variant used by closestAngleDiff: the 2D direction from the transformed atom to each
     * transformed ligand in bi order, with the last entry taken from the H-label direction when
     * implh is set.
     */
    private static double[] bondAngles(MolAtom atom, int[] bi, int nb, CTransform3D transform, boolean implh) {
        double[] angles = new double[nb];
        DPoint3 center = atom.getLocation();
        transform.transform(center);
        for (int i = 0; i < nb; i++) {
            double phi;
            if (implh && i == nb - 1) {
                phi = getPreferredHLabelAngle(atom, transform);
            } else {
                MolAtom ligand = atom.getLigand(bi[i]);
                DPoint3 p = ligand.getLocation();
                transform.transform(p);
                phi = center.angle2D(p.x, p.y);
            }
            angles[i] = phi;
        }
        return angles;
    }
    
    /**
     * List variant used by calcDotCoords; nb must not exceed bi.size(), and with implh the last
     * index is never looked up as a ligand.
     */
    private static ArrayList<Double> bondAngles(MolAtom atom, ArrayList<Integer>  bi, int nb, CTransform3D transform, boolean implh) {
        ArrayList<Double> angles = new ArrayList<Double>();
        
        DPoint3 center = atom.getLocation();
        transform.transform(center);
        for (int i = 0; i < nb; i++) {
            double phi;
            if (implh && i == nb - 1) {
                phi = getPreferredHLabelAngle(atom, transform);
            } else {
                MolAtom ligand = atom.getLigand(bi.get(i).intValue());
                DPoint3 p = ligand.getLocation();
                transform.transform(p);
                phi = center.angle2D(p.x,p.y);
            }
            angles.add(Double.valueOf(phi));
        }
        return angles;
    }
    
    /**
     * Returns the first flow object in the document whose start point contains the atom, or null
     * when the atom has no parent, the parent has no document, or no arrow starts there.
     */
    public static MEFlow getEFlowFrom(MolAtom atom) {
        MoleculeGraph m = atom.getParent();
        if (m != null) {
            MDocument doc = m.getDocument();
            if (doc != null) {
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject o = doc.getObject(i);
                    if (o instanceof MEFlow) {
                        MEFlow ef = (MEFlow)o;
                        MPoint p = ef.getPointRef(0, null);
                        if (p.containsAtom(atom)) {
                            return ef;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Direction for the arrow's slot: from the sink toward the source, turned 90° to the side
     * given by the sign of the arc angle. The turn is reversed when the sink lies within 0.01 of
     * the atom, and dropped when the sink lies elsewhere and more than two slots are needed.
     */
    private static double getEFlowAngle(MolAtom atom, MEFlow ef, CTransform3D transform, int lpc, double radius) {
        DPoint3 center = atom.getLocation();
        DPoint3 p2 = ef.getPointRef(1, null).getLocation();
        DPoint3 p1 = ef.getPointRef(0, null).getLocation();
        transform.transform(p1);
        transform.transform(p2);
        double phi = ef.getArcAngle();
        int sign = (phi < 0) ? -1 : 1;
        
        if (Math.abs(p2.x - center.x) < 0.01 && Math.abs(p2.y - center.y) < 0.01) {
            sign *= -1;
        } else if (lpc > 2) {
            sign = 0;
        }
        
        double theta = Math.atan2(p1.y - p2.y, p1.x - p2.x) + sign * Math.PI / 2;
        // Wraps theta into about (-π + treshold, π + treshold].
        theta = (theta - (-Math.PI) < treshold) ? theta + 2 * Math.PI : theta;
        theta = (theta - Math.PI > treshold) ? theta - 2 * Math.PI : theta;
        
        return theta;
    }
    
    private static double getPreferredHLabelAngle(MolAtom atom, CTransform3D transform) {
        int h = atom.getImplicitHcount();
        int dir = atom.getPreferredLabelDir(transform, h);
        double phi;
        // Maps the label direction code to an angle: 0 to 0, 2 to π/2, 1 to π, anything else to
        // 3π/2.
        if (dir == 0) {
            phi = 0;
        } else if (dir == 2) {
            phi = Math.PI/2;
        } else if (dir == 1) {
            phi = Math.PI;
        } else {
            phi = 3 * Math.PI/2;
        }
        return phi;
    }
    
    /**
     * The magnitude comes before the sign: 1 gives "+", 3 gives "3+", -1 gives
     * NEGATIVE_CHARGE_CHAR, -2 gives "2-", 0 gives "". Integer.MIN_VALUE stays negative when
     * negated, so it yields just "-".
     */
    public static String getChargeString(int charge) {
        if (charge == 0) {
            return "";
        }
        boolean pos = (charge > 0);
        char sign = pos ? '+' : (charge == -1 ? NEGATIVE_CHARGE_CHAR : '-');
        int abscharge = pos ? charge : -charge;
        StringBuffer sb = new StringBuffer();
        if (abscharge <= 1) {
            sb.append(sign);
        } else {
            sb.append(abscharge);
            sb.append(sign);
        }
        return sb.toString();
    }
    
    private static double closestAngleDiff(MolAtom atom, CTransform3D transform, double phi) {
        int nb = atom.getBondCount();
        // All real bonds are used; the implicit-H label never is.
        int[] bi = new int[nb];
        for (int i = 0; i < nb; i++) {
            bi[i] = i;
        }
        double[] angles = bondAngles(atom, bi, nb, transform, false);
        return closestAngleDiff(angles, phi);
    }
    
    private static double closestAngleDiff(double[] angles, double phi) {
        // Starting at 2π means an atom with no bonds returns 2π, which getPlusSignLocation treats
        // as having no nearby bond.
        double min = 2 * Math.PI;
        for (int i = 0; i < angles.length; i++) {
            double dphi = phi - angles[i];
            // Each difference is wrapped to about (-π, π], e.g. a difference of -340° becomes 20°.
            if (dphi - (-Math.PI) <= treshold) {
                dphi += 2 * Math.PI;
            } else if (dphi - Math.PI > treshold) {
                dphi -= 2 * Math.PI;
            }
            // A later bond replaces the current minimum unless it is farther away by at least
            // treshold, so near-ties go to the later bond; the sign of the result tells which side
            // the bond lies on.
            if (Math.abs(dphi) - Math.abs(min) < treshold) {
                min = dphi;
            }
        }
        return min;
    }
    
    /**
     * A charge is hidden only when the smallest Sgroup holding the atom reports charge location 2;
     * an atom whose parent is not a Molecule always shows its charge.
     */
    public static boolean isChargeVisible(MolAtom atom) {
        if (atom.getParent() instanceof Molecule) {
            Molecule mol = (Molecule)atom.getParent();
            Sgroup sg = mol.findSmallestSgroupContaining(atom);
            if (sg != null && sg.getChargeLocation() == 2) {
                return false;
            }
        }
        return true;
    }

}
