package beldetia.core.util;

import beldetia.common.util.GeomCalc;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for bond crossings, bond angles, layout badness and saving coordinates.
 */
public class GeomUtil {
    /**
     * Returns the crossing bonds of an edge defined by its two endpoints <code>pt1</code> and
     * <code>pt2</code>.
     *
     * @param b   bond list where to search for crossing bonds
     * @param pt1 edge start point
     * @param pt2 edge end point
     * @param is3D if set TRUE, the calculation is 3D
     * @return the crossing bonds of the edge
     */
    public static MolBond[] getCrossingBonds(MolBond[] b, DPoint3 pt1, DPoint3 pt2, boolean is3D) {
        List<MolBond> list = new ArrayList<MolBond>();
        int i;
        double d;
        DPoint3 b1, b2;
        // In 2D mode the z of the atom locations is set to 0, changing the atoms' stored
        // coordinates if getLocation returns the live point.
        for (i = b.length - 1; i >= 0; i--) {
            b1 = b[i].getAtom1().getLocation();
            b2 = b[i].getAtom2().getLocation();
            if (!is3D) {
                b1.z = 0;
                b2.z = 0;
            }
            d = dist3DSegmentToSegment(b1, b2, pt1, pt2);
            // A bond counts as crossing when its segment comes within EPS (0.1) of the edge.
            if (d < EPS) {
                list.add(b[i]);
            }
        }
        MolBond[] crossingBonds = new MolBond[list.size()];
        list.toArray(crossingBonds);
        return crossingBonds;
    }
    /**
     * Shortest distance between segments l10-l11 and l20-l21, using parameters s on the first and
     * t on the second clamped to 0..1; for example, crossing unit segments give 0.
     */
    public static double dist3DSegmentToSegment(DPoint3 l10, DPoint3 l11, DPoint3 l20, DPoint3 l21) {
        int u = GeomCalc.newVector((float) (l11.x - l10.x), (float) (l11.y - l10.y), (float) (l11.z - l10.z));
        int v = GeomCalc.newVector((float) (l21.x - l20.x), (float) (l21.y - l20.y), (float) (l21.z - l20.z));
        int w = GeomCalc.newVector((float) (l10.x - l20.x), (float) (l10.y - l20.y), (float) (l10.z - l20.z));

        float a = GeomCalc.dot(u, u);          // always >= 0
        float b = GeomCalc.dot(u, v);
        float c = GeomCalc.dot(v, v);          // always >= 0
        float d = GeomCalc.dot(u, w);
        float e = GeomCalc.dot(v, w);
        // D is zero for parallel segments, so that case fixes s at 0 and solves t alone.
        float D = a * c - b * b;               // always >= 0
        float sc, sN;
        float sD = D;      // sc = sN / sD, default sD = D >= 0
        float tc, tN;
        float tD = D;      // tc = tN / tD, default tD = D >= 0

        // compute the line parameters of the two closest points
        if (D < SMALL_NUM) { // the lines are almost parallel
            sN = 0.0f;         // force using point P0 on segment S1
            sD = 1.0f;         // to prevent possible division by 0.0 later
            tN = e;
            tD = c;
        } else {                 // get the closest points on the infinite lines
            sN = (b * e - c * d);
            tN = (a * e - b * d);
            // Clamps s to the segment ends; t is then solved for the chosen end.
            if (sN < 0.0) {        // sc < 0 => the s=0 edge is visible
                sN = 0.0f;
                tN = e;
                tD = c;
            } else if (sN > sD) {  // sc > 1  => the s=1 edge is visible
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // If t falls outside 0..1 it is clamped and s is solved again against that end of the
        // second segment.
        if (tN < 0.0) {            // tc < 0 => the t=0 edge is visible
            tN = 0.0f;
            // recompute sc for this edge
            if (-d < 0.0) {
                sN = 0.0f;
            } else if (-d > a) {
                sN = sD;
            } else {
                sN = -d;
                sD = a;
            }
        } else if (tN > tD) {      // tc > 1  => the t=1 edge is visible
            tN = tD;
            // recompute sc for this edge
            if ((-d + b) < 0.0) {
                sN = 0;
            } else if ((-d + b) > a) {
                sN = sD;
            } else {
                sN = (-d + b);
                sD = a;
            }
        }

        // finally do the division to get sc and tc
        sc = (float) (Math.abs(sN) < SMALL_NUM ? 0.0 : sN / sD);
        tc = (float) (Math.abs(tN) < SMALL_NUM ? 0.0 : tN / tD);

        GeomCalc.scale(u, sc);
        GeomCalc.scale(v, tc);
        int dP = GeomCalc.sub(u, v);
        // Distance vector is w + sc*u - tc*v, the gap between the two closest points.
        GeomCalc.increase(dP, w);

        return GeomCalc.length(dP);
    }

    /**
     * Estimated error.
     */
    public static double EPS = 0.1;

    /**
     * Estimated error. <BR>
     * Admissible.
     */
    public static final float SMALL_NUM = 0.00000001f;


    /**
     * Returns a bond angle in radians.
     * @param p0 first 3D point
     * @param p1 second 3D point
     * @param c 3D center point
     * @return the angle between p0, c, and p1 in radians
     */
    public static double calculateAngle(DPoint3 p0, DPoint3 p1, DPoint3 c) {
        double angle;
        double d0 = p0.distance(c);
        double d1 = p1.distance(c);
        // Returns 0 when either point coincides with the centre, avoiding division by zero.
        if (d0 == 0 || d1 == 0) {
            return 0.0;
        }
        // Cosine of the angle; rounding can push it just past 1 or -1, so it is clamped before acos.
        double p = ((p0.x - c.x) * (p1.x - c.x) + (p0.y - c.y) * (p1.y - c.y) + (p0.z - c.z) * (p1.z - c.z)) / (d0 * d1);
        angle = Math.acos(Math.max(-1.0, Math.min(1.0, p)));   //acos((p0-c)(p1-c)/|p0-c||p1-c|)
        return angle;
    }

    /**
    * compute largest empty angle around a given central atom. 
    * The method returns the largest angle and the corresponding
    *  bond angle difference
    * @param a MolAtom the input atom
    * @return bond angle in 0..2pi range
    */

   public static double[] getLargestBondAngle2D(MolAtom a) {
       // Uses all bonds of the atom, in their stored order.
       int nb = a.getBondCount();
       int[] bi = new int[nb];
       for (int i = 0; i < nb; i++) bi[i] = i;
       return getLargestBondAngle2D(bi, bondAngles(a, bi));
   }
   
   


   /**
    * compute largest empty angle around a atom defined by the bondtable. 
    * The method returns the largest angle and the corresponding
    * bond angle difference
    * @param bi bond indices, the content will be reordered
    * @param angles bond angles, the content will be reordered
    * @return bond angle in 0..2pi range
    */

   public static double[] getLargestBondAngle2D(ArrayList<Integer> bi, ArrayList<Double> angles) {
     
	   // Sorts both lists together in place, so the caller's lists are reordered.
	   int n = angles.size();
       sortAngles(angles, bi);
       double[] diffs = calcAngleDiffs(angles, bi);
       double ldiff = 0;
       
       double langle = 0;
       for (int i = 0; i < n; i++)
           if ((double) Math.abs(diffs[i]) - (double) Math.abs(ldiff) > 1.0e-10) {
               langle = angles.get(i);
               ldiff = diffs[i];
           }
       double[] r = new double[2];
       r[0] = langle;
       r[1] = ldiff;
       return r;
   }
   
   
   /**
    * Each diff is the gap to the next angle; the last wraps round through 2*pi, so for angles 0
    * and pi/2 the diffs are pi/2 and 3pi/2.
    */
   public static double[] calcAngleDiffs(ArrayList<Double> angles, ArrayList<Integer> bi) {
	   int n = angles.size();
       sortAngles(angles, bi);
       double[] diffs = new double[n];
       for (int i = 0; i < n - 1; i++)
           diffs[i] = angles.get(i + 1) - angles.get(i);
       if (n > 0)
           diffs[n - 1] = angles.get(0) - angles.get(n - 1) + 2 * Math.PI;
       return diffs;
   }
   
   /**
    * Simple quadratic swap sort, keeping the bond index list aligned with the angles.
    */
   public static void sortAngles(ArrayList<Double> angles, ArrayList<Integer> bi) {
	   int n = angles.size();
       double f;
       int d;
       for (int i = 0; i < n; i++)
           for (int j = i + 1; j < n; j++)
               if (angles.get(i) > angles.get(j)) {
                   f = angles.get(i);
                   angles.set(i, angles.get(j));
                   angles.set(j, f);

                   d = bi.get(i);
                   bi.set(i, bi.get(j));
                   bi.set(j, d);
               }
   }


    /**
     * compute largest empty angle around a atom defined by the bondtable. <br>
     * The method returns the largest angle and the corresponding
     *  bond angle difference
     * @param bi bondtable to check, the content will be reordered
     * @param angles bond angles, sorted into ascending order
     * @return bond angle in 0..2pi range
     */
    public static double[] getLargestBondAngle2D(int[] bi, double[] angles) {
        // Returns the start angle of the widest gap and its size; with no bonds both are 0.
        int n = angles.length;
        sortAngles(angles, bi, null);
        double[] diffs = calcAngleDiffs(angles, bi, null);
        double ldiff = 0;
        double langle = 0;
        for (int i = 0; i < n; i++) {
            if (Math.abs(diffs[i]) > ldiff) {
                langle = angles[i];
                ldiff = diffs[i];
            }
        }
        double[] r = new double[2];
        r[0] = langle;
        r[1] = ldiff;
        return r;
    }

    /**
     * @return bond angles in 0..2pi, all angles must be set with setX(), setY()
     */
    public static double[] bondAngles(MolAtom a0, int[] bi) {
        double[] angles = new double[bi.length];
        DPoint3 p0 = a0.getLocation();

        for (int i = 0; i < bi.length; i++) {
            MolAtom a = a0.getLigand(bi[i]);
            angles[i] = p0.angle2D(a.getX(), a.getY());
        }
        return angles;
    }

    /**
     * sort bond angles into ascending order
     * @param angles the bond angles, all in 0..2pi
     * @param bi bond indices, sorted by angles
     * @param ai ligand indices, sorted by angles
     */
    public static void sortAngles(double[] angles, int[] bi, int[] ai) {
        int n = angles.length;
        double f;
        int d;
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (angles[i] > angles[j]) {
                    f = angles[i];
                    angles[i] = angles[j];
                    angles[j] = f;

                    d = bi[i];
                    bi[i] = bi[j];
                    bi[j] = d;

                    if (ai != null) {
                        d = ai[i];
                        ai[i] = ai[j];
                        ai[j] = d;
                    }
                }
    }

    /**
     * Angles should be in 0..2pi range
     * Angles must be set with setX(), setY()
     * This method reorders the bond indices bi and (optionally the atom indices ai)
     * if the bond angles are sorted
     * @param angles the bond angles, all in 0..2pi
     * @return angle diffs
     */
    public static double[] calcAngleDiffs(double[] angles, int[] bi, int[] ai) {
        int n = angles.length;
        sortAngles(angles, bi, ai);
        double[] diffs = new double[n];
        for (int i = 0; i < n - 1; i++)
            diffs[i] = angles[i + 1] - angles[i];
        if (n > 0)
            diffs[n - 1] = angles[0] - angles[n - 1] + 2 * Math.PI;
        return diffs;
    }

    /**
     * The badness value is un-normalized:
     * It is calculated in a way, that adding more badness from a later evaluation
     * to the previous total values increases this value for a worse layout.
     * <ul>
     * <li> bond length: 0 = perfect, 1 = bad
     * <li> non bonded: 0 = perfect, 2 = bad
     * </ul>
     * @param xbonds array of crossing bonds, to be considered for calculation 
     * @param sa special atom (to be considered for calculation)
     */
    public static double calcBadness(MoleculeGraph mol1, MoleculeGraph mol2, MolAtom sa, MolBond[] xbonds) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        double badness = 0;
        MolAtom[] atomArr1 = mol1.getAtomArray();
        MolAtom[] atomArr2 = mol2.getAtomArray();
        List<MolAtom> atoms1 = new ArrayList<MolAtom>(atomArr1.length);
        for (int i = 0; i < atomArr1.length; i++)
            atoms1.add(atomArr1[i]);

        List<MolAtom> atoms2 = new ArrayList<MolAtom>(atomArr2.length);
        for (int i = 0; i < atomArr2.length; i++)
            atoms2.add(atomArr2[i]);

        for (int i = 0; i < atoms2.size(); i++) {
            MolAtom a = (MolAtom) atoms2.get(i);
            // Removes mol2's atoms by equality, leaving the atoms of mol1 that are not in mol2.
            atoms1.remove(a);
        }

        if (sa != null) {
            if (!atoms2.contains(sa))
                atoms2.add(sa);
        }

        for (int i = 0; i < atoms1.size(); i++) {
            MolAtom a1 = (MolAtom) atoms1.get(i);
            a1.getLocation(p1);

            for (int j = 0; j < atoms2.size(); j++) {
                MolAtom a2 = (MolAtom) atoms2.get(j);
                a2.getLocation(p2);

                double dx = p2.x - p1.x;
                double dy = p2.y - p1.y;
                double dz = p2.z - p1.z;
                double rsq = dx * dx + dy * dy + dz * dz;

                // either a1..a2 is a bond
                MolBond b = null;

                // The bonds of a1 are searched first; the xbonds are only searched when no bond to
                // a2 is found there.
                for (int k = 0; k < a1.getBondCount() && b == null; k++) {
                    MolBond bb = a1.getBond(k);
                    if (bb.getAtom1() == a2 || bb.getAtom2() == a2)
                        b = bb;
                }

                if (xbonds != null) {
                    for (int k = 0; k < xbonds.length && b == null; k++) {
                        MolBond bb = xbonds[k];
                        MolAtom c1 = bb.getAtom1();
                        MolAtom c2 = bb.getAtom2();
                        if ((c1 == a1 && c2 == a2) || (c1 == a2 && c2 == a1))
                            b = bb;
                    }
                }

                if (b != null) {
                    double l0 = mol1.getDesiredLength(b);
                    double lsq = l0 * l0;
                    // Bonded pairs score 0 at the desired length and approach 1 as the distance
                    // ratio grows or shrinks.
                    if (rsq < lsq)
                        badness += 1.0 - rsq / lsq;
                    else
                        badness += 1.0 - lsq / rsq;
                }
                // or not
                else {
                    // Non-bonded pairs use a 1.54 squared reference distance: below it the score
                    // rises towards 2, beyond it the score falls as lsq/rsq.
                    double lsq = 2.3716;
                    if (rsq < lsq)
                        badness += 2.0 - rsq / lsq;
                    else
                        badness += lsq / rsq;
                }
            }
        }
        return badness;
    }

    /**
     * Three slots per atom for x, y and z, in atom order.
     */
    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        int na = g.getAtomCount();
        return new double[3 * na];
    }

    /**
     * The array must hold at least 3 times the atom count.
     */
    public static void saveCoords(MoleculeGraph g, double[] coords) {
        int na = g.getAtomCount();
        int k = 0;
        for (int i = 0; i < na; i++) {
            MolAtom a = g.getAtom(i);
            coords[k++] = a.getX();
            coords[k++] = a.getY();
            coords[k++] = a.getZ();
        }
    }

    /**
     * Atom count and order must match the graph used when the coordinates were saved.
     */
    public static void restoreCoords(MoleculeGraph g, double[] coords) {
        int na = g.getAtomCount();
        int k = 0;
        for (int i = 0; i < na; i++) {
            double x = coords[k++];
            double y = coords[k++];
            double z = coords[k++];
            g.getAtom(i).setXYZ(x, y, z);
        }
    }
}
