package beldetia.marvin.paint.internal.util;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.Vector2D;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Drawing utilities.
 */
public class DrawingUtil {

    private static Pattern CARET_TO_REMOVE_PATTERN = null;

    /**
     * Calculates polymer bracket for ladder type polymer.
     * @param u0 first end of the first crossing bond.
     * @param u1 second end of the first crossing bond.
     * @param u2 first end of the second crossing bond.
     * @param u3 second end of the second crossing bond.
     * @param u coordinates.
     */
    public static void calcLadderTypePolymerBracket(DPoint3 u0, DPoint3 u1, DPoint3 u2, DPoint3 u3, DPoint3 [] u) {

        DPoint3 np1 = CleanUtil.calcDividingPoint(u0, u1, 0.7);
        DPoint3 np2 = CleanUtil.calcDividingPoint(u2, u3, 0.7);
        u[0] = CleanUtil.calcDividingPoint(np1, np2, -0.25);
        u[1] = CleanUtil.calcDividingPoint(np2, np1, -0.25);

        DPoint3 p1f = new DPoint3((u0.x + u2.x) / 2, (u0.y + u2.y) / 2, (u0.z + u2.z) / 2);
        DPoint3 [] qs = CleanUtil.calcBracketEndPoints(u, p1f, 0.385);
        u[2] = qs[0];
        u[3] = qs[1];
       }
    
    /**
     * Calculates the angle between the 
     * p0->c and p1->c vectors. 
     * ( In the range 0 to PI. )
     */
    public static double calculateAngle2D(DPoint3 p0, DPoint3 p1, DPoint3 c)
    {
      double dx = p0.x - c.x;
      double dy = p0.y - c.y;
      double d0 = Math.sqrt(dx * dx + dy * dy);
      dx = p1.x - c.x;
      dy = p1.y - c.y;
      double d1 = Math.sqrt(dx * dx + dy * dy);
      if (d0 != 0.0 && d1 != 0.0)
      {
        // This is the cosine of the angle, found from the dot product divided by the product of
        // the lengths; rounding can push it just past 1 or -1, so it is clamped before acos.
        double p = ((p0.x - c.x) * (p1.x - c.x) + (p0.y - c.y) * (p1.y - c.y)) / (d0 * d1);
        return Math.acos(Math.max(-1.0, Math.min(1.0, p)));
      } 
      else {
        // A zero-length arm has no direction, so the angle is reported as 0.
        return 0.0;
      }
    }

    /**
     * Returns polymer bracket coordinates.
     * @param sg sgroup to which the polymer bracket is associated to
     * @return polymer bracket coordinates.
     */
    public static double[][] getBracketCoords(Sgroup sg)
    {

      double[][] coords = new double[2][9];
      double atomBoxExtra = 0.7840000000000001;
      MolAtom[] atoms = sg.getAtomArray();
      double xmin = Double.MAX_VALUE;
      double xmax = -Double.MAX_VALUE;
      double ymin = Double.MAX_VALUE;
      double ymax = -Double.MAX_VALUE;
      // With no atoms the bounds stay at +/-Double.MAX_VALUE before the padding is applied.
      for (int ati = 0; ati < atoms.length; ati++)
      {
        MolAtom atom = atoms[ati];
        double x = atom.getX();
        if ((x>xmax)) xmax = x;
        if ((x<xmin)) xmin = x;
        double y = atom.getY();
        if ((y>ymax)) ymax = y;
        if ((y<ymin)) ymin = y;
      }
      xmin -= atomBoxExtra;
      xmax += atomBoxExtra;
      ymin -= atomBoxExtra;
      ymax += atomBoxExtra;
      // Row 1 is the left bracket, running from bottom to top at xmin. Row 0 is the right bracket,
      // running from top to bottom at xmax. Entries 6 to 8 stay 0.
      coords[1][0] = xmin;
      coords[1][1] = ymin;
      coords[1][2] = 0.0;
      coords[1][3] = xmin;
      coords[1][4] = ymax;
      coords[1][5] = 0.0;
      coords[0][0] = xmax;
      coords[0][1] = ymax;
      coords[0][2] = 0.0;
      coords[0][3] = xmax;
      coords[0][4] = ymin;
      coords[0][5] = 0.0;

    return coords;
  }
    
    /**
     * Returns polymer bracket coordinates.
     * Polymer bracket of the parent group and of all of its recursive children is considered.
     * @param sg sgroup to which the polymer bracket is associated to
     * @return polymer bracket coordinates.
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sg) {
        double[][] coords = getBracketCoords(sg);
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            double[][] childCoords = getBracketCoordsfromChildren(sg.getChildSgroup(i));
            int subscriptLength = removeCaret(sg.getSubscript()) == null ? 0 : removeCaret(sg.getSubscript()).length();
            int superscriptLength = sg.getSuperscript() == null ? 0 : sg.getSuperscript().length();
            double brdeltaref = 0.5133333333333333;
            // The right side of each child box is widened by the longer of the sub- and
            // superscript. For example, a script of length 2 gives 2.0+0.5133*2=3.027.
            double atomBoxExtra = 2.0 + brdeltaref * Math.max(subscriptLength, superscriptLength);

            // The left, top and bottom sides grow by brdeltaref, and the right side grows by
            // atomBoxExtra.
            childCoords[1][1] = childCoords[1][1] - brdeltaref;
            childCoords[0][4] = childCoords[0][4] - brdeltaref;
            childCoords[1][0] = childCoords[1][0] - brdeltaref;
            childCoords[1][3] = childCoords[1][3] - brdeltaref;

            childCoords[1][4] = childCoords[1][4] + brdeltaref;
            childCoords[0][1] = childCoords[0][1] + brdeltaref;
            childCoords[0][3] = childCoords[0][3] + atomBoxExtra;
            childCoords[0][0] = childCoords[0][0] + atomBoxExtra;

            if (coords == null) {
                coords = childCoords;
            } else {
                // The parent box is the union of its own box and each padded child box, so it only
                // grows.
                coords[1][0] = Math.min(coords[1][0], childCoords[1][0]);
                coords[1][1] = Math.min(coords[1][1], childCoords[1][1]);
                coords[1][3] = Math.min(coords[1][3], childCoords[1][3]);
                coords[0][4] = Math.min(coords[0][4], childCoords[0][4]);

                coords[1][4] = Math.max(coords[1][4], childCoords[1][4]);
                coords[0][1] = Math.max(coords[0][1], childCoords[0][1]);
                coords[0][3] = Math.max(coords[0][3], childCoords[0][3]);
                coords[0][0] = Math.max(coords[0][0], childCoords[0][0]);
            }
        }
        return coords;
    }

      /**
   *  Calculate simple polymer bracket coordinates.
   * @param sru the repeating unit sgroup
   * @return polymer bracket coordinates, one row per crossing bond.
   */
  public static double [][] getSimpleBracketCoords(RepeatingUnitSgroup sru) {
        // With no crossing bonds, the brackets come from the atom bounding boxes instead.
        MolBond [] b = sru.findCrossingBonds();
        if (b.length == 0) {
            return getBracketCoordsfromChildren(sru);
        }
        double [][] coords = new double[b.length][9];
        for (int i = 0; i < b.length; i++) {
          // Picks the end of the crossing bond that lies inside the sgroup. The other end gives
          // the bracket direction.
          MolAtom a1 = (sru.indexOf(b[i].getAtom1()) >= 0) ? b[i].getAtom1() : b[i].getAtom2();
          DPoint3 [] q = CleanUtil.calcSimplePolymerBracket(a1.getLocation(), b[i].getOtherAtom(a1).getLocation(), 0.7);
          // Normalises the order of the end points. When q[0] lies left of q[2], q[0] becomes the
          // lower end; otherwise it becomes the upper end.
          if (q[0].x < q[2].x) {
            if (q[0].y > q[1].y) {
              DPoint3 tmp = q[0];
              q[0] = q[1];
              q[1] = tmp;
            }
          } else {
            if (q[0].y < q[1].y) {
              DPoint3 tmp = q[0];
              q[0] = q[1];
              q[1] = tmp;
            }
          }
          coords[i][0] = q[0].x;
          coords[i][1] = q[0].y;
          coords[i][2] = q[0].z;
          coords[i][3] = q[1].x; 
          coords[i][4] = q[1].y;
          coords[i][5] = q[1].z;
          coords[i][6] = 0;
          coords[i][7] = 0;
          coords[i][8] = 0;
        }

    return coords;
  }

  /**
   * Calculates polymer bracket coordinates.
   * @param sru sgroup to which the polymer bracket is associated to
   * @return polymer bracket coordinates.
   */
  public static double [][] getBracketCoords(RepeatingUnitSgroup sru) {

    double[][] coords = new double[2][];
    
    MolBond[] b = sru.getTailCrossingBonds();
    coords[0] = getBracketCoords(b, sru);

    b = sru.getHeadCrossingBonds();
    coords[1] = getBracketCoords(b, sru);

    return coords;
  }
    
    public static double[] getBracketCoords(MolBond[] b, RepeatingUnitSgroup sru) {
        
        double[] coords = new double[9];
        
        // Expects at least two crossing bonds in b. Only the first two are used.
        MolAtom inSgroup0 = (sru.indexOf(b[0].getAtom1()) > -1) ? b[0].getAtom1() : b[0].getAtom2();
        MolAtom inSgroup1 = (sru.indexOf(b[1].getAtom1()) > -1) ? b[1].getAtom1() : b[1].getAtom2();
        DPoint3 [] q = new DPoint3[4];
        calcLadderTypePolymerBracket(inSgroup0.getLocation(), b[0].getOtherAtom(inSgroup0).getLocation(), inSgroup1.getLocation(), b[1].getOtherAtom(inSgroup1).getLocation(), q);
        // This uses the same end-point ordering rule as getSimpleBracketCoords.
        if (q[0].x < q[2].x) {
            if (q[0].y > q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        } else {
            if (q[0].y < q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        }
        coords[0] = q[0].x;
        coords[1] = q[0].y;
        coords[2] = q[0].z;
        coords[3] = q[1].x;
        coords[4] = q[1].y;
        coords[5] = q[1].z;
        coords[6] = 0;
        coords[7] = 0;
        coords[8] = 0;
    
        return coords;
    }

  /**
   * Helping method of calcScriptPosition: 
   * It divides segment q0q1 with distance measure d from q0.
   */
  private static DPoint3 divideSegment(DPoint3 q0, DPoint3 q1, int d) {
  
    DPoint3 position = new DPoint3();
    // r is the ratio of the part before the cut to the part after it, so the result lies d units
    // from q0. For example, q0=(0,0), q1=(10,0) and d=4 give r=4/6 and x=(4/6*10)/(10/6)=4. Only x
    // and y are set; z keeps the DPoint3 default.
    double r = d / (q0.distance(q1) - d);
    position.x = (r * q1.x + q0.x) / (1 + r);
    position.y = (r * q1.y + q0.y) / (1 + r);
  
    return position;

  }

  /**
   * Calculates sub- and superscript positions from the bracket points.
   * Returns null if the first two bracket points coincide.
   */
  public static DPoint3 [] calcScriptPosition(Rectangle subScriptBounds, Rectangle superScriptBounds, DPoint3 [] q) { 
      
    DPoint3 [] sc = new DPoint3[2];

    // A degenerate bracket has no direction to place the scripts along.
    if (q[0].distance(q[1]) == 0) {
        return null;
    }

    // The caller's array is reordered in place. Points 2 and 3 are swapped together with points 0
    // and 1, so each pair stays matched.
    if (q[0].y < q[1].y) {                            //> Bracket follows the y value of the
       DPoint3 tmp = q[0];                            //> uppermost point. Exchange if necessary
       q[0] = q[1];
       q[1] = tmp;
       tmp = q[2];
       q[2] = q[3];
       q[3] = tmp;
    }
    if (q[0].x <= q[2].x && q[0].y > q[2].y) {        //> Left side vertical
       if (GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0], q[1]) > Math.PI / 4) {
                                                      //> q[1] is closer to vertical then to horizontal
          sc[1] = new DPoint3(q[1].x - superScriptBounds.width-2, q[1].y+2, 0);
          sc[0] = divideSegment(q[0], q[1], subScriptBounds.height);
          sc[0].x = sc[0].x - (subScriptBounds.width+2);
          sc[0].y = sc[0].y + 2;          
      } else {                                        //> q[0] is closer to vertical then to horizontal
          sc[1] = divideSegment(q[1], q[0], superScriptBounds.width);
          sc[1].x = sc[1].x - (superScriptBounds.width+2);
          sc[1].y = sc[1].y+2;
          sc[0] = new DPoint3(q[0].x - subScriptBounds.width-2, q[0].y+2, 0);
       } 
    } else if (q[0].x > q[2].x && q[0].y > q[2].y) {  //> Bottom side horizontal
       if (GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0], q[1]) > Math.PI / 4) { 
                                                      //> q[1] is closer to vertical then to horizontal
          sc[1] = new DPoint3(q[1].x +2, q[1].y + 2, 0);
          sc[0] = divideSegment(q[0], q[1], subScriptBounds.height);
          sc[0].x = sc[0].x + 2;
          sc[0].y = sc[0].y + 2;
      } else {                                        //> q[0] is closer to vertical then to horizontal
          sc[1] = divideSegment(q[1], q[0], superScriptBounds.width);
          sc[1].x = sc[1].x +2;
          sc[1].y = sc[1].y +2;
          sc[0] = new DPoint3(q[0].x + 2, q[0].y + 2, 0);
       } 
    } else if (q[0].x > q[2].x && q[0].y <= q[2].y) { //> Right side vertical
       // phi is the angle at q[0] between the bracket and the horizontal through q[1]. The PI/4
       // threshold separates steep brackets from flat ones.
       double phi = GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0], q[1]);
       // phi == 0 means the bracket is exactly horizontal, which goes to the else branch.
       if ((phi < (Math.PI / 4)) && (phi != 0.0)) { 
                                                      //> q[1] is closer to vertical then to horizontal
          sc[1] = new DPoint3(q[1].x +2, q[1].y - 2 - superScriptBounds.height, 0);
          sc[0] = divideSegment(q[0], q[1], subScriptBounds.width);
          sc[0].x = sc[0].x + 2;
          sc[0].y = sc[0].y - (subScriptBounds.height+2);          
       } else {                                       //> q[0] is closer to vertical then to horizontal
          sc[1] = divideSegment(q[1], q[0], superScriptBounds.height);
          sc[1].x = sc[1].x + 2;
          sc[1].y = sc[1].y - (superScriptBounds.height + 2);
          sc[0] = new DPoint3(q[0].x + 2, q[0].y - subScriptBounds.height-2, 0);
       }  
    } else {                                          //> Top side horizontal
       double phi = GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0], q[1]);
       if (!(phi > (Math.PI / 4)) && (phi != 0.0)) { 
          sc[1] = new DPoint3(q[1].x - superScriptBounds.width, q[1].y - superScriptBounds.height, 0);
          sc[0] = divideSegment(q[0], q[1], subScriptBounds.width);
          sc[0].x = sc[0].x - subScriptBounds.width;
          sc[0].y = sc[0].y - subScriptBounds.height;          
       } else {
          sc[1] = divideSegment(q[1], q[0], superScriptBounds.height);
          sc[1].x = sc[1].x - superScriptBounds.width;
          sc[1].y = sc[1].y - superScriptBounds.height;
          sc[0] = new DPoint3(q[0].x - subScriptBounds.width, q[0].y - subScriptBounds.height, 0);
       }  

    }
        return sc;
  }

	/**
	 * Calculates bond box points for wavy bond.
	 * @param w half width of the bond
	 * @param p1 lower left
	 * @param p2 lower right
	 * @return bond box points, the last point repeats the first one
	 */
	public static DPoint3[] getBondBounds(int w, DPoint3 p1, DPoint3 p2) {
		// Builds a closed hexagon. At each end there are two points offset by w perpendicular to
		// the bond, plus one point extended w past that end.
		DPoint3[] np = new DPoint3[7];
		double d = p1.distance2D(p2);
		// dp1 lies w units from p1 toward p2. Rotating dp1-p1 by 90 degrees gives the
		// perpendicular offsets.
		DPoint3 dp1 = CleanUtil.calcDividingPoint(p1, p2, w / d);
		DPoint3 dp2 = CleanUtil.calcDividingPoint(p2, p1, w / d);
		np[0] = new DPoint3(p1.y - dp1.y + p1.x, dp1.x - p1.x + p1.y, 0);
		// This mirrors dp1 through p1, giving the cap point outside the bond.
		np[1] = new DPoint3(-dp1.x + 2 * p1.x, -dp1.y + 2 * p1.y, 0);
		np[2] = new DPoint3(dp1.y - p1.y + p1.x, p1.x - dp1.x + p1.y, 0);
		np[3] = new DPoint3(p2.y - dp2.y + p2.x, dp2.x - p2.x + p2.y, 0);
		np[4] = new DPoint3(-dp2.x + 2 * p2.x, -dp2.y + 2 * p2.y, 0);
		np[5] = new DPoint3(dp2.y - p2.y + p2.x, p2.x - dp2.x + p2.y, 0);
		// Repeats np[0] so the outline is closed.
		np[6] = new DPoint3(p1.y - dp1.y + p1.x, dp1.x - p1.x + p1.y, 0);

		return np;
	}

	/**
	 * Checks if the point is on the segment.
	 * @param segment the segment
	 * @param point the point to check
	 * @return true if the point is on the segment
	 */
	public static boolean containsPoint(Line2D.Double segment, Point2D point) {
		return containsPointWithDiff(segment, point, 1.0);
	}

	public static boolean containsPointWithDiff(Line2D.Double segment, Point2D point, double diff) {
		// By the triangle inequality the two distances to the ends add up to the segment length
		// only for points on the segment. Elsewhere the difference is negative. For example,
		// segment (0,0)-(10,0) and point (5,1) give 10-2*sqrt(26)=-0.198, which is inside the
		// default tolerance of 1.0. The tolerance is a length difference, not a perpendicular
		// distance.
		double distanceDiff = segment.getP2().distance(segment.getP1()) - point.distance(segment.getP1()) - point.distance(segment.getP2());
		return Math.abs(distanceDiff) < diff;
	}

	/**
	 * Finds the (longest) segment which belongs to the given polygon and is on
	 * the same line of the segment given by its start and end points.
	 * 
	 * @param V
	 *            polygon points, polygon should be cyclic in this implementation
	 *            for getting the right result set +1 point which helps the loop
	 *                     cycle through the beginning and end point of the sequence
	 *            of points
	 */
	public static Line2D.Double intersect2DSegPoly(double x0, double y0, double x1, double y1, DPoint3[] V) {

		// This is parametric clipping of the segment against each polygon edge. tE and tL bound
		// the visible part of the segment, starting from the whole segment [0,1].
		double tE, tL, N, D;
		tE = 0;
		tL = 1;

		Vector2D sp1 = new Vector2D(x1, y1);
		Vector2D sp0 = new Vector2D(x0, y0);
		Vector2D dS = new Vector2D(0, 0);
		Vector2D.subtract(dS, sp1, sp0);
		Vector2D e = new Vector2D(0, 0);
		double t;

		Vector2D[] vects = new Vector2D[V.length];
		for (int i = 0; i < V.length; i++) {
			vects[i] = new Vector2D(V[i].x, V[i].y);
		}

		// Edges run from V[i] to V[i+1], so the closing edge is tested only if the last point
		// repeats the first one.
		for (int i = 0; i < vects.length - 1; i++) {
			e.set(V[i + 1].x - V[i].x, V[i + 1].y - V[i].y);
			N = Vector2D.perp(e, sp0.subtract(vects[i]));
			// D is zero when the segment runs parallel to the edge. Its sign tells whether the
			// segment enters or leaves across this edge.
			D = -1 * Vector2D.perp(e, dS);

			// test cases when S is parallel to e_1
			if (Math.abs(D) < 0.00000001f) { // S is nearly parallel to this edge
				if (N < 0) { // P_0 is outside this edge
					return null; // S can not yield a segment in this polygon

				} else {
					continue; // S might be still inside this polygon
				}
			}

			t = N / D;
			if (D < 0) { // segment S is entering across this edge
				if (t > tE) { // new max tE
					tE = t;
					if (tE > tL) { // S enters after leaving polygon
						return null; // S cannot yield a segmnet in this polygon
					}
				}
			} else { // segment S is leaving across this edge
				if (t < tL) { // new min tL
					tL = t;
					if (tL < tE) { // S leaves before S enters
						return null; // S cannot yield a segmnet in this polygon
					}
				}
			}
		}
		// Both ends are points on the input segment, at parameters tE and tL.
		return new Line2D.Double(sp0.add(dS.scalar(tE)).toPoint2D(), sp0.add(dS.scalar(tL)).toPoint2D());
	}
	

	/*
	 * Calculates the ladder type bracket for the two crossing bonds into u.
	 * Returns the midpoints of the inner (pf[0]) and outer (pf[1]) bond ends.
	 */

	private static DPoint3[] calcLadderTypeCrossings(Sgroup sg, MolBond b1, MolBond b2, DPoint3[] u) {

		DPoint3 [] pf = new DPoint3[2];        
		DPoint3 p1 = b1.getAtom1().getLocation();
		DPoint3 p2 = b1.getAtom2().getLocation();
		DPoint3 p3 = b2.getAtom1().getLocation();
		DPoint3 p4 = b2.getAtom2().getLocation();

		// p is the end outside the sgroup and s the end inside it. The same holds for q and t.
		DPoint3 p = sg.indexOf(b1.getAtom1()) < 0 ? p1 : p2;
		DPoint3 q = sg.indexOf(b2.getAtom1()) < 0 ? p3 : p4;
		DPoint3 s = p == p1 ? p2 : p1; 
		DPoint3 t = q == p3 ? p4 : p3; 

		// pf[1] averages the outer ends and pf[0] the inner ends.
		pf[1] = new DPoint3((p.x + q.x) / 2, (p.y + q.y) / 2, (p.z + q.z) / 2);  
		pf[0] = new DPoint3((s.x + t.x) / 2, (s.y + t.y) / 2, (s.z + t.z) / 2);  

		calcLadderTypePolymerBracket(s, p, t, q, u);

		return pf;
	 }

	 /**
	  * Generates polymer bracket for ladder type of polymers.
	  */
	 public static void generateLadderBrackets(Sgroup sg, MolBond b1, MolBond b2, int btype) {

		DPoint3 [] u = new DPoint3[4];
	
		calcLadderTypeCrossings(sg, b1, b2, u);
		CleanUtil.createBracket(sg, u, btype);
	}

	/**
	 * Returns values of subscript of the polymer bracket as an <code>DPoint3</code> 
	 * instance. Returns null if no subscript
	 *
	 * @param sg is the Sgroup in which the polymer bracket is sought
	 */
	public static DPoint3 getSubScriptPosition(Sgroup sg) {

		ArrayList<MBracket> brackets = sg.getBrackets();
		// Positions are defined only when there is exactly one bracket. With zero or several
		// brackets the result is null.
		if (brackets != null && brackets.size() == 1) {
			return brackets.get(0).getPoint(2).getLocation();
		}
		return null;

	}

	/**
	 * Returns values of superscript of the polymer bracket as an <code>DPoint3</code> 
	 * instance. Returns null if no superscript
	 *
	 * @param sg is the Sgroup in which the polymer bracket is sought
	 */
	 public static DPoint3 getSuperscriptPosition(Sgroup sg) {

		ArrayList<MBracket> brackets = sg.getBrackets();
		if (brackets != null && brackets.size() == 1) {
			return brackets.get(0).getPoint(1).getLocation();
		}
		return null;

	}

	/**
	 *  Test if the points form a rectangle.
	 */
	public static boolean isRectangle(DPoint3 p0, DPoint3 p1, DPoint3 p2, DPoint3 p3) {

		boolean isRect = true;
		// Each corner must be a right angle within GeomUtil.EPS, and sides p0p1 and p2p3 must be
		// of equal length.
		isRect &= Math.abs(GeomUtil.calculateAngle(p0, p3, p1) - (Math.PI / 2)) < GeomUtil.EPS;
		isRect &= Math.abs(GeomUtil.calculateAngle(p1, p2, p0) - (Math.PI / 2)) < GeomUtil.EPS;
		isRect &= Math.abs(GeomUtil.calculateAngle(p2, p1, p3) - (Math.PI / 2)) < GeomUtil.EPS;
		isRect &= Math.abs(GeomUtil.calculateAngle(p3, p0, p2) - (Math.PI / 2)) < GeomUtil.EPS;
		isRect &= Math.abs(p0.distance(p1) - p2.distance(p3)) < GeomUtil.EPS;

		return isRect;

	}

	public static DPoint3 findTopLeft(DPoint3 [] p) {

		int topleft = 0;	
		for (int i = 0; i < p.length; i++) {
			// Uses <=, so on ties the later point wins. Index 0 is kept when no point is both
			// further left and higher.
			if ((p[i].x <= p[topleft].x) && (p[i].y >= p[topleft].y)) {
				topleft = i;
			}
		}
		return p[topleft];
	}

	public static DPoint3 findBottomRight(DPoint3 [] p) {

		int bottomright = 0;	
		for (int i = 0; i < p.length; i++) {
			if ((p[i].x >= p[bottomright].x) && (p[i].y <= p[bottomright].y)) {
				bottomright = i;
			}
		}
		return p[bottomright];
	}

  public static double[] calcIntersectPointOf2Lines(
    double x11,
    double y11,
    double x12,
    double y12,
    double x21,
    double y21,
    double x22,
    double y22) {

    double[] ipcoords = new double[2];
    double m1 = x12 - x11;
    double m1i = Math.abs(m1);
    double n1 = y12 - y11;
    // A line whose x change is below 0.001 is treated as vertical; the x of its first point is the
    // answer. Otherwise slope-intercept form is used.
    if (m1i < 0.001) {
      ipcoords[0] = x11;
      double m2 = x22 - x21;
      double n2 = y22 - y21;
      double d2 = n2 / m2;
      ipcoords[1] = y21 - d2 * x21 + d2 * ipcoords[0];
    } else {
      double d1 = n1 / m1;
      double m2 = x22 - x21;
      double m2i = Math.abs(m2);
      double n2 = y22 - y21;
      if (m2i < 0.001) {
        ipcoords[0] = x21;
      } else {
        double d2 = n2 / m2;
        // Solves y11 + d1*(x - x11) = y21 + d2*(x - x21) for x.
        ipcoords[0] = (y21 - x21 * d2 - y11 + x11 * d1) / (d1 - d2);
      }
      ipcoords[1] = y11 - d1 * x11 + d1 * ipcoords[0];
    }
    return ipcoords;
  }

  /**
   * Arrays hold x1, y1, x2, y2. The rules are the same as in the eight-argument version.
   */
  public static double[] calcIntersectPointOf2Lines(double[] line1, double[] line2) {
    double[] ipcoords = new double[2];
    double m1 = line1[2] - line1[0];
    double m1i = Math.abs(m1);
    double n1 = line1[3] - line1[1];
    if (m1i < 0.001) {
      ipcoords[0] = line1[0];
      double m2 = line2[2] - line2[0];
      double n2 = line2[3] - line2[1];
      double d2 = n2 / m2;
      ipcoords[1] = line2[1] - d2 * line2[0] + d2 * ipcoords[0];
    } else {
      double d1 = n1 / m1;
      double m2 = line2[2] - line2[0];
      double m2i = Math.abs(m2);
      double n2 = line2[3] - line2[1];
      if (m2i < 0.001) {
        ipcoords[0] = line2[0];
      } else {
        double d2 = n2 / m2;
        ipcoords[0] = (line2[1] - line2[0] * d2 - line1[1] + line1[0] * d1) / (d1 - d2);
      }
      ipcoords[1] = line1[1] - d1 * line1[0] + d1 * ipcoords[0];
    }
    return ipcoords;
  }

  public static DPoint3 calcIntersectPointOf2Lines(java.awt.geom.Line2D line1, java.awt.geom.Line2D line2) {

    double[] l1 = new double[4];
    double[] l2 = new double[4];
    l1[0] = line1.getX1();
    l1[1] = line1.getY1();
    l1[2] = line1.getX2();
    l1[3] = line1.getY2();
    l2[0] = line2.getX1();
    l2[1] = line2.getY1();
    l2[2] = line2.getX2();
    l2[3] = line2.getY2();

    double[] l = calcIntersectPointOf2Lines(l1, l2);
    return new DPoint3(l[0], l[1], 0);
  }

  /**
   * Calculates the angle bisecting line
   * from two input lines.
   */
  public static double[] calcAngleBisectingOf2Lines(double[] line1, double[] line2) {

    double[] abcoords = new double[4];
    double m1 = line1[2] - line1[0];
    double m1i = Math.abs(m1);
    double n1 = line1[3] - line1[1];
    double n1i = Math.abs(n1);
    double m2 = line2[2] - line2[0];
    double m2i = Math.abs(m2);
    double n2 = line2[3] - line2[1];
    double n2i = Math.abs(n2);
    // Slopes below 0.001 in either component are taken as 0.
    double d1 = (n1i < 0.001 || m1i < 0.001) ? 0 : n1 / m1;
    double d2 = (n2i < 0.001 || m2i < 0.001) ? 0 : n2 / m2;
    // When the lines share an end point, that point is the vertex. Otherwise the vertex is the
    // intersection of the two lines.
    if (((line1[0] == line2[0]) && (line1[1] == line2[1])) || ((line1[0] == line2[2]) && (line1[1] == line2[3]))) {
      abcoords[0] = line1[0];
      abcoords[1] = line1[1];
    } else if (((line1[2] == line2[0]) && (line1[3] == line2[1])) || ((line1[2] == line2[2]) && (line1[3] == line2[3]))) {
      abcoords[0] = line1[2];
      abcoords[1] = line1[3];
    } else if (m1i < 0.001) {
      abcoords[0] = line1[0];
      abcoords[1] = line2[1] - d2 * line2[0] + d2 * abcoords[0];
    } else {
      if (m2i < 0.001) {
        abcoords[0] = line2[0];
      } else {
        // A NaN intersection falls back to x = 0.
        abcoords[0] = Double.isNaN((line2[1] - line2[0] * d2 - line1[1] + line1[0] * d1) / (d1 - d2)) ? 0 : (line2[1] - line2[0] * d2 - line1[1] + line1[0] * d1) / (d1 - d2);
      }
      abcoords[1] = line1[1] - d1 * line1[0] + d1 * abcoords[0];
    }

    double[] f1 = new double[4];
    double[] f2 = new double[4];
    // Steps 10 units along line 1 from the vertex, toward the side where line 1's own points lie.
    double dx1 = Math.sqrt((1) / (1 + d1 * d1)) * 10.0;
    double dy1 = d1 * dx1;
    if (m1i < 0.001) {
      if (line1[1] < abcoords[1] || line1[3] < abcoords[1]) {
        f1[0] = abcoords[0];
        f1[1] = abcoords[1] - 10.0;
      } else {
        f1[0] = abcoords[0];
        f1[1] = abcoords[1] + 10.0;
      }
      f1[2] = f1[0] + 10.0;
      f1[3] = f1[1];
    } else {
      if (line1[0] < abcoords[0] || line1[2] < abcoords[0]) {
        f1[0] = abcoords[0] - dx1;
        f1[1] = abcoords[1] - dy1;
      } else {
        f1[0] = abcoords[0] + dx1;
        f1[1] = abcoords[1] + dy1;
      }
      // The second point of f1 sets a direction perpendicular to line 1, with slope -1/d1. The
      // perpendiculars raised at equal distances along both lines meet on the bisector.
      f1[2] = n1i > 0.001 ? f1[0] + 10.0 : f1[0];
      f1[3] = n1i > 0.001 ? f1[1] - 10.0 / d1 : f1[1] + 10.0;
    }

    double dx2 = Math.sqrt((1) / (1 + (d2 * d2))) * 10.0;
    double dy2 = d2 * dx2;
    if (m2i < 0.001) {
      if (line2[1] < abcoords[1] || line2[3] < abcoords[1]) {
        f2[0] = abcoords[0];
        f2[1] = abcoords[1] - 10.0;
      } else {
        f2[0] = abcoords[0];
        f2[1] = abcoords[1] + 10.0;
      }
      f2[2] = f2[0] + 10.0;
      f2[3] = f2[1];
    } else {
      if (line2[0] < abcoords[0] || line2[2] < abcoords[0]) {
        f2[0] = abcoords[0] - dx2;
        f2[1] = abcoords[1] - dy2;
      } else {
        f2[0] = abcoords[0] + dx2;
        f2[1] = abcoords[1] + dy2;
      }
      f2[2] = n2i > 0.001 ? f2[0] + 10.0 : f2[0];
      f2[3] = n2i > 0.001 ? f2[1] - 10.0 / d2 : f2[1] + 10.0;
    }

    // That meeting point is the second point of the bisecting line.
    double[] ipc = calcIntersectPointOf2Lines(f1, f2);

    abcoords[2] = ipc[0];
    abcoords[3] = ipc[1];

    return abcoords;
  }

  public static boolean arePointsCollinear(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
    // cross product of two vectors is zero if the vectors are collinear.
    double d1x = p1.x - p3.x;
    double d1y = p1.y - p3.y;
    double d1z = p1.z - p3.z;
    double d2x = p1.x - p2.x;
    double d2y = p1.y - p2.y;
    double d2z = p1.z - p2.z;
    // cross product of d1 and d2 vectors, then square it
    double epsilon = 0.0076D; // sine squared of about 5 deg
    double d1xd2x = d1y * d2z - d1z * d2y;
    double d1xd2y = d1z * d2x - d1x * d2z;
    double d1xd2z = d1x * d2y - d1y * d2x;
    // squared length of d1xd2
    double d1xd2LengthSq = d1xd2x * d1xd2x + d1xd2y * d1xd2y + d1xd2z * d1xd2z;
    // squared lengths of d1 and d2
    double d1LengthSq = d1x * d1x + d1y * d1y + d1z * d1z;
    double d2LengthSq = d2x * d2x + d2y * d2y + d2z * d2z;
    // Coincident points give zero on both sides, and 0 < 0 is false, so such input is not reported
    // as collinear.
    return d1xd2LengthSq < d1LengthSq * d2LengthSq * epsilon;
  }

  /**
   * An exchange sort into ascending diffs. angles, bi and ai (when not null) are permuted the same
   * way, so the entries stay aligned.
   */
  public static void sortDiffs(double[] diffs, double[] angles, int[] bi, int[] ai) {
    int n = diffs.length;
    for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
        if (diffs[i] > diffs[j]) {
          double f = diffs[i];
          diffs[i] = diffs[j];
          diffs[j] = f;
          f  = angles[i];
          angles[i] = angles[j];
          angles[j] = f;
          int d = bi[i];
          bi[i] = bi[j];
          bi[j] = d;
          if (ai != null) {
            d = ai[i];
            ai[i] = ai[j];
            ai[j] = d;
          }
        }
      }
    }
  }


  public static int[][] bondIndices1(MolAtom a0) {
    int[][] bi = new int[2][];
    int n = 0;
    for (int i = 0; i < a0.getBondCount(); i++) {
      // n ends up as 0 or 1. It is 1 when any ligand has more than one bond.
      if (a0.getLigand(i).getBondCount() > 1) {
        n++;
               break;
      }	    
    }
    
    // bi[0] is empty when n is 0. Both rows cover every bond except the last.
    bi[0] = new int[n * (a0.getBondCount() - 1)];
    bi[1] = new int[a0.getBondCount() - 1];

    for (int i = 0; i < a0.getBondCount() - 1; i++) {
         if (a0.getLigand(i).getBondCount() > 1) {
             if (n > 0) {
                 // 1 marks a ligand with further bonds and -1 marks a terminal ligand.
                 bi[0][i] = 1;
             }
             bi[1][i] = i;
         } else {
           if (n > 0) {
               bi[0][i] = -1;
           }  
                bi[1][i] = i;
         }
     }
     return bi;
  }

  // returns true if all values are equal when compared as floats
  public static boolean regular(double[] diffs) {
    boolean reg = true;
    for (int i = 0; i < diffs.length-1; i++) {
        // Comparing as floats ignores differences below float precision. Empty or one-element
        // input counts as regular.
        float f1 = new Double(diffs[i]).floatValue();
        float f2 = new Double(diffs[i+1]).floatValue();
        if (f1 != f2) {
            reg = false;
            break;
        }
    }
    return reg;
  }
  
  public static int detDesBondIndex(double[] angles, int[] bi) {

      int index = 0;
      // Sorting reorders bi in place, so the index below refers to the sorted order.
      GeomUtil.sortAngles(angles, bi, null); 	
      for (int i = 0; i < bi.length; i++) {
          if (bi[i] == 1) {
              // Gives the position after the last 1 entry, wrapping to 0 at the end. It is 0 when
              // no entry is 1.
              index = i+1;
          }
      }
      if (index >= bi.length) {
              index -= bi.length;
      }
      return  index;	  
  }

  public static boolean areLinesParallel(double[] line1, double[] line2) {

    double q1;
    double q2;
    // Compares inverse slopes dx/dy. A dy below 0.001 gives q = 0, and lines within 0.2 of each
    // other count as parallel.
    if (Math.abs(line1[1] - line1[3]) > 0.001) {
	  q1 = (line1[0] - line1[2]) / (line1[1] - line1[3]);
	}
    else {
	  q1 = 0.0;
	}
    if (Math.abs(line2[1] - line2[3]) > 0.001) {
	  q2 = (line2[0] - line2[2]) / (line2[1] - line2[3]);
	}
    else {
	  q2 = 0.0;
	}
    return Math.abs(q1 - q2) < 0.2;
  }

  public static String removeCaret(String subscript) {
    if (subscript == null) {
      return "";
    }
    // The pattern is compiled on the first call and reused by every later call.
    if (CARET_TO_REMOVE_PATTERN == null) {
      // Matches an optional backslash, one caret and a single letter or digit, and keeps only that
      // character. For example "n^2" becomes "n2" and "\^a" becomes "a".
      CARET_TO_REMOVE_PATTERN = Pattern.compile("\\\\{0,1}\\^{1}(\\p{Alnum}{1})");
    }
    return CARET_TO_REMOVE_PATTERN.matcher(subscript).replaceAll("$1");
  }

  public static int getBondSideToPoint(DPoint3 p1, DPoint3 p2, DPoint3 p) {
      
   /*  There's a bond from p1 to p2. Determine which side is the point positioned.
    *  @result  1 = clockwise side
    *             (left side if the points were the corners of a triangle)
    *          -1 = counterclockwise side
    *             (right side if the points were the corners of a triangle)
    *           0 = the point is on the linear extension of the bond
    */
     
      double alpha = p1.angle2D(p2.x, p2.y);
      // A bond pointing straight along -x may give an angle near -PI. It is moved to +PI so the
      // side test below treats that direction consistently.
      if ((alpha < 0) && (Math.abs(Math.PI + alpha) < 0.0001)){
          alpha = alpha + (2 * Math.PI);
      }
      double beta = p1.angle2D(p.x, p.y);
      // The point is on the clockwise side when its direction lies between alpha-PI and alpha.
      if ((alpha - beta > 0) && (alpha - Math.PI - beta < 0 )) {
          return 1;  //>clockwise side
      } else if (((beta - alpha > 0) || (beta - alpha + Math.PI < 0))) {
          return -1;  //>counterclockwise side
      }    
      return 0;  //> on linear extension
  } 
  
}
