package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class StereoCalculations {
  /**
   * @param a the handled atom
   * @param reference the bond leading to the handled atom
   * @return the wedge between <code>a</code> and <code>reference</code>
   *    with respect to <code>a</code>
   */
   public static int convertWedge(MolAtom a, MolBond reference) {
       int w = 0;
       int n = 0;
       int doubleBondCount = 0;
       int bc = a.getBondCount();
       for (int i = 0; i < bc; i++) {
           MolBond b = a.getBond(i);
           if (b.getType() == MolBond.DOUBLE) {
               doubleBondCount++;
           }
           int flag = b.getStereo1(a);
           if (flag != 0) {
               // A wiggly bond makes the result wiggly at once, before the others are looked at.
               if (flag == MolBond.WIGGLY) {
                   return flag;
               }
               if (n == 0) {
                   w = flag;
               }
               n++;
           }
       }
       // With one wedge on an atom of at most three bonds the wedge is used directly; with a
       // double bond present, a reference without a flag takes the opposite wedge by flipping both
       // the UP and DOWN bits.
       if (n == 1 && bc <= 3) {
           if (doubleBondCount == 0) {
               return w;
           }
           int referenceFlag = reference.getStereo1(a);
           return (referenceFlag != 0) ? referenceFlag : w ^ (MolBond.UP | MolBond.DOWN);
       }
       return calculateWedgeFromParity(a, reference);
   }


  /**
   * @param a the handled atom
   * @param reference the bond leading to the handled atom
   * @return the wedge between <code>a</code> and <code>reference</code>
   *    with respect to <code>a</code> calculated from the parity
   */
  private static int calculateWedgeFromParity(MolAtom a, MolBond reference) {
      int bc = a.getBondCount();
      if (bc > 4) {
          return 0;
      }
      DPoint3[] c = new DPoint3[4];
      int ups = 0;
      int downs = 0;
      int referenceIdx = -1;

      for (int i = 0; i < bc; i++) {
          // Holds at most four ligands; atoms with more bonds return 0 above.
          c[i] = a.getLigand(i).getLocation();

          MolBond b = a.getBond(i);
          if (b == reference) {
              referenceIdx = i;
          }
          int flag = b.getStereo1(a);
          if (flag == MolBond.UP) {
              // A wedge lifts its ligand by one unit in z so that a flat drawing gains a
              // handedness.
              c[i].z = c[i].z + 1.0;
              ups++;
          } else if (flag == MolBond.DOWN) {
              c[i].z = c[i].z - 1.0;
              downs++;
          }
      }

      // Returns 0 when the reference bond is not attached to the atom.
      if (referenceIdx < 0) {
          return 0;
      }
      if (bc == 3) {
          // With three ligands the centre atom stands in as the fourth point.
          c[3] = a.getLocation();
      }
      if (ups == 0 && downs == 0) {
          return 0;
      }
      if (ups == 4 || downs == 4) {
          return 0;
      }

      // Note that this call subtracts c[3] from c[0..2] in place, so the points are rebuilt below.
      int p = determinantToParity(c, 2);
      if (p == 3) {
          return 0;
      }
      for (int i = 0; i < bc; i++) {
          c[i] = a.getLigand(i).getLocation();
          c[i].z = 0.0;
      }
      if (bc == 3) {
          c[3] = a.getLocation();
      }
      // Only the reference ligand is lifted; if that parity matches the drawn one the reference
      // bond is UP.
      c[referenceIdx].z = 1.0;

      if (p == determinantToParity(c, 2)) {
          return MolBond.UP;
      }
      return MolBond.DOWN;
  }


  /**
   * Determines parity based upon the determinant.
   * The first three points are taken relative to the fourth one.
   *
   * @param c array of 4 points
   * @param dim number of dimensions
   *
   * @return the parity of determinant
   */
  private static int determinantToParity(DPoint3[] c, int dim) {
      // Modifies the given points: the first three become vectors from the fourth.
      for (int i = 0; i < 3; i++) {
          c[i].subtract(c[3]);
      }
      return determinantToParity(
              c[0].x, c[0].y, c[0].z,
              c[1].x, c[1].y, c[1].z,
              c[2].x, c[2].y, c[2].z, dim
      );
  }


  /**
   * Calculates parity from additively unrelated points.
   *
   * @param ax displacement in direction x of vector a from origin
   * @param ay displacement in direction y of vector a from origin
   * @param az displacement in direction z of vector a from origin
   * @param bx displacement in direction x of vector b from origin
   * @param by displacement in direction y of vector b from origin
   * @param bz displacement in direction z of vector b from origin
   * @param cx displacement in direction x of vector c from origin
   * @param cy displacement in direction y of vector c from origin
   * @param cz displacement in direction z of vector c from origin
   * @param dim number of dimensions of the system such that remaining experessions may be ignored
   *
   * @return the parity:<ul>
   * <li> 1: the determinant is positive
   * <li> -1: the determinant is negative
   * <li> 3: the determinant is too close to zero, or (for <code>dim</code> &gt; 2)
   *      the normals a x b and a x c are nearly parallel or antiparallel
   * </ul>
   */
  private static int determinantToParity(double ax, double ay, double az,
          double bx, double by, double bz,
          double cx, double cy, double cz,
          int dim) {
      // Relative threshold; the test is scaled by the squared lengths of all three vectors, so it
      // does not depend on units.
      final double DET2_THRESHOLD = 0.000000000000000100000;

      // cross product a x b
      double ab_x = ay * bz - az * by;
      double ab_y = az * bx - ax * bz;
      double ab_z = ax * by - ay * bx;

      // cross product a x c
      double ac_x = ay * cz - az * cy;
      double ac_y = az * cx - ax * cz;
      double ac_z = ax * cy - ay * cx;

      double a_sq = ax * ax + ay * ay + az * az;
      double b_sq = bx * bx + by * by + bz * bz;
      double c_sq = cx * cx + cy * cy + cz * cz;

      // normalize
      // but avoid square roots when ac_length is not needed
      if (dim > 2) {
          double ab_sq = ab_x * ab_x + ab_y * ab_y + ab_z * ab_z;
          double ac_sq = ac_x * ac_x + ac_y * ac_y + ac_z * ac_z;
          double ab_l = Math.sqrt(ab_sq);
          double ac_l = Math.sqrt(ac_sq);

          double dx = ab_x / ab_l - ac_x / ac_l;
          double dy = ab_y / ab_l - ac_y / ac_l;
          double dz = ab_z / ab_l - ac_z / ac_l;
          double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
          // Folds antiparallel onto parallel: unit normals a distance of 2 apart count as near as
          // those 0 apart.
          distance = (distance < Math.abs(distance - 2.0)) ? distance : Math.abs(distance - 2.0);
          if (distance < 0.1) {
              return 3;
          }
      }

      // (a x b) . c is the determinant of the three vectors.
      double rot = (ab_x * cx + ab_y * cy + ab_z * cz);
      if (rot * rot < DET2_THRESHOLD * a_sq * b_sq * c_sq) {
          return 3;
      }
      
      return rot > 0.0 ? 1 : -1;
  }


  /**
   * Calculates the value of an atropostereocenter based on vectors.
   *
   * @param axisToFront vector of the axis atom (front of the molecule) to the stereoactiv part
   * @param axisFrontToAxisBack vector of the axis atom front to axis atom back
   * @param axisToBack vector of the axis atom back to the stereoactiv part
   * @param rotationCenter the rotation center
   *
   * @return value of the atropostereocenter, see
   * {@link beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue AtropStereoValue}
   */
  public static CIPStereoDescriptorIface.CIPValue.AtropStereoValue calculateValueFromVectors(DPoint3 axisToFront,
                                                                    DPoint3 axisFrontToAxisBack,
                                                                    DPoint3 axisToBack, DPoint3 rotationCenter) {
    CIPStereoDescriptorIface.CIPValue.AtropStereoValue result = CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN;

    // An axis with no x or y component, lying along z, skips the whole rotation and leaves the
    // result UNKNOWN.
    if (Math.abs(axisFrontToAxisBack.x) >= 1e-16
        || Math.abs(axisFrontToAxisBack.y) >= 1e-16) {

      // Perpendicular to the axis inside the xy plane, used as the rotation axis that tilts the
      // molecular axis onto z.
      DPoint3 axisOrthoInXY = new DPoint3(axisFrontToAxisBack.y, -axisFrontToAxisBack.x, 0.0);
      DPoint3 axisOrthoToXY = DPoint3.cross(axisFrontToAxisBack, axisOrthoInXY);

      //c. There remains the case where ai not in xy plane. Then,
      if (axisOrthoToXY.z > 0.0) {
        //c1. we rotate around xy_norm until ai_norm is in xy.
        axisOrthoToXY.z = -axisOrthoToXY.z;
        axisOrthoInXY.x = -axisOrthoInXY.x;
        axisOrthoInXY.y = -axisOrthoInXY.y;
      }
      DPoint3 origo = new DPoint3();
      double sinOfRotationAngle = DPoint3.cross(axisFrontToAxisBack, axisOrthoToXY).distance(origo)
          / axisFrontToAxisBack.distance(origo) / axisOrthoToXY.distance(origo);
      // Clamps the sine into [-1, 1] against rounding so asin cannot return NaN.
      double rotationAngle = sinOfRotationAngle > 1
          ? Math.PI / 2 : sinOfRotationAngle < -1 ? -Math.PI / 2 : Math.asin(sinOfRotationAngle);
      CTransform3D transform = new CTransform3D();
      transform.setRotation(-axisOrthoInXY.x, -axisOrthoInXY.y, -axisOrthoInXY.z, rotationAngle);
      transform.transform(axisToFront);
      // The back vector is shifted to start from the front atom before rotating, then shifted back
      // after.
      axisToBack = DPoint3.add(axisToBack, axisFrontToAxisBack);
      transform.transform(axisToBack);
      transform.transform(axisFrontToAxisBack);
      axisToBack.subtract(axisFrontToAxisBack);

      //c2. Now we rotate the coordinates onto xy' along ab_norm, so that ab is parallel to z.
      //It would be enough to use a coordinates projected from ab to xy: doing so and comparing
      //the rotation angles of i and j effectively gives us the same result (both can angles can
      //be increased by Pi). However, the mathematical formula used to convert to E/Z can be made
      //simpler by making sure that ab is parallel to z.

      //c3. Then we compare the angles of ij projected to xy and use the E/Z rules: one of these
      //angles is on the clockwise, the other on the anti-clockwise side of ab, but there are two
      //ways of measuring the angle between them: either from ij to ji clockwise or anti-clockwise.
      //However, a rotation of 180 degrees on one of the substituents does not change the value,
      //besides rotating in steps of 360 degrees, so In find the clockwise angle between i and j,
      //rotating clockwise, and the smaller clockwise angle among i or j plus 180 degrees and the
      //other.
      double frontAngle = origo.angle2D(axisToFront.x, axisToFront.y);
      double backAngle = origo.angle2D(axisToBack.x, axisToBack.y);
      if (backAngle < frontAngle) {
        backAngle += Math.PI*2.0;
      }
      // 0.0872... rad is 5 degrees; substituents within 5 degrees of eclipsed or of opposite give
      // UNKNOWN.
      if (Math.abs(backAngle - frontAngle) < 0.08726646259971647
          || Math.abs(backAngle - frontAngle - Math.PI*2.0) < 0.08726646259971647) {
        result = CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN;
      } else if (Math.abs(backAngle-frontAngle-Math.PI) < 0.08726646259971647) {
        result = CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN;
      } else {
        result = ((backAngle > (frontAngle + Math.PI))
            ? CIPStereoDescriptorIface.CIPValue.AtropStereoValue.ODD
            : CIPStereoDescriptorIface.CIPValue.AtropStereoValue.EVEN);
      }
    } else {
      //b. if ai tends towards z (in xy plane) then we do:
      if (axisFrontToAxisBack.z > 0.0) {
        axisToFront.y = -axisToFront.y;
        axisToBack.y = -axisToBack.y;
      }
    }
    return result;
  }


  /**
   * Calculates the value of an axial stereocenter based on vectors.<br>
   * This method in reality calls {@link #calculateValueFromVectors(DPoint3, DPoint3, DPoint3, DPoint3) 
   * calculateValueFromVectors()}, therefore the parameters should be exactly the same as they would be for that call.
   * 
   * @param vFront vector of the axis atom (front of the molecule) to the stereoactiv part
   * @param vBack vector of the axis atom back to the stereoactiv part
   * @param c the rotation center
   * @param vFrontBack vector of the axis atom front to axis atom back
   * 
   * @return value of the axial stereoatom.
   * 
   * @see #calculateValueFromVectors(DPoint3, DPoint3, DPoint3, DPoint3)
   */
  public static CIPStereoDescriptorIface.CIPValue.AxialStereoValue calculateValue(DPoint3 vFront, DPoint3 vBack,
                                                                    DPoint3 c, DPoint3 vFrontBack) {
    CIPStereoDescriptorIface.CIPValue.AtropStereoValue sv = calculateValueFromVectors(vFront, vFrontBack, vBack, c);
    CIPStereoDescriptorIface.CIPValue.AxialStereoValue savinsv = CIPStereoDescriptorIface.CIPValue.AxialStereoValue.UNKNOWN;

    switch (sv) {
    case ODD:
      savinsv = CIPStereoDescriptorIface.CIPValue.AxialStereoValue.ODD;
      break;
    case EVEN:
      savinsv = CIPStereoDescriptorIface.CIPValue.AxialStereoValue.EVEN;
      break;
    case UNKNOWN:
      savinsv = CIPStereoDescriptorIface.CIPValue.AxialStereoValue.UNKNOWN;
      break;
    case WIGGLY:
      savinsv = CIPStereoDescriptorIface.CIPValue.AxialStereoValue.WIGGLY;
      break;
    default:
      // Unreachable for the current four values; any new value would give null.
      savinsv = null;
    }
    return savinsv;
  }

	/**
	 * Get the maximum value from an array of ints.
	 *
	 * @param vals the array
	 * @return maximum value
	 */
	public static int getMaxValue(int[] vals) {
		// An empty array returns Integer.MIN_VALUE.
		int maxValue = Integer.MIN_VALUE;
		for (int i : vals) {
			if (i > maxValue) {
				maxValue = i;
			}
		}
		return maxValue;
	}

	
	
	
}
