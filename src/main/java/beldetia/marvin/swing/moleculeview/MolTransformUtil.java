package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Point;

/**
 * General molecule transformation methods for painters and fragment zooming. 
 * Parameters are not checked and no method of this class ensures that any 
 * object is not modified by others in different threads.
 */
public final class MolTransformUtil{
	
	/**When a molecule is zoomed by its painter to make it fully visible 
	 * then with this value the zoom will be scaled to make the molecule smaller in order 
	 * to have some extra panel space next to the molecule.*/
	public static final double RELATIVE_PAINTER_SCALEFACTOR = 0.6;
	
	/**Constant to be used with R-group painting methods if the molecule does not 
	 * contain the specified group ID.*/
	public static final int NOT_AN_RGROUP = -1;
	
	//code to calculate an angle from 3 points' coordinates:
	
	/**
	 * <p>	
     * Returns the angle of start - mainPoint - end.
     * The angle is negative if the cross product of the vectors 
     * mainPoint-to-start and start-to-end is positive.
     * 
     * @param start one of the three points, the first point
     * @param mainPoint the vertex of the angle
     * @param end the final point
     * @return the start - mainPoint - end angle value in rad, or 0 if start 
     * or end equals mainPoint
     */
	public static double calcAngle(Point start, Point mainPoint, Point end){
		
		//vectors relative to mainPoint:
		Point startPos	= getDifference(start, mainPoint);
		// All vectors are integer pixel differences, so lengths are exact for the given points.
		Point endPos	= getDifference(end, mainPoint);
		Point posDiff	= getDifference(end, start);
		
		//vector lengths:
		double startLength	= MolTransformUtil.getLength(startPos);
		double endLength	= MolTransformUtil.getLength(endPos);
		// Despite the name, this is first a length, |startPos - endPos|, i.e. the side opposite
		// mainPoint; it is reused below for the cosine.
		double sLminusELsquare = MolTransformUtil.getLength(getDifference(startPos, endPos));
		
		//start or end coincides with mainPoint:
		if (startLength * endLength == 0){
			// A zero-length side would divide by zero below; the product is zero exactly when one
			// side is.
			return 0d;
		}
		
		//law of cosines: a^2 = b^2 + c^2 - 2bc cos(alpha)
		//cosine limited to [-1, 1]:
		sLminusELsquare = Math.max(-1, Math.min(	1,
									(sLminusELsquare 	* sLminusELsquare - 
									 startLength 		* startLength - 
									 endLength 			* endLength) / 
									(-2 * startLength * endLength)));
		
		// The cosine is capped to [-1, 1] against rounding so acos never returns NaN.
		double alpha = Math.acos(sLminusELsquare);
		
		//sign from the cross product of mainPoint-to-start and start-to-end 
		//vectors on the plane:
		return startPos.x * posDiff.y - startPos.y * posDiff.x > 0 ?
				-alpha : alpha;
	}
	
	/**
	 * Returns a {@link Point} as (minuend {@link Point} x coordinate - 
	 * subtrahend {@link Point} x coordinate, minuend {@link Point} y 
	 * coordinate - subtrahend {@link Point} y coordinate).
	 * @param minuend point to subtract from
	 * @param subtrahend point to subtract
	 * @return minuend {@link Point} x coordinate - 
	 * subtrahend {@link Point} x coordinate, minuend {@link Point} y 
	 * coordinate - subtrahend {@link Point} y coordinate
	 */
	public static Point getDifference(final Point minuend, final Point subtrahend){

		return new Point(minuend.x - subtrahend.x, minuend.y - subtrahend.y);
	}
	
	//calculates length from the origin (0,0)
	private static double getLength(Point point){
		// Integer products are computed before widening to double, so coordinates beyond about
		// 46340 overflow.
		return Math.sqrt(point.x * point.x + point.y * point.y);
	}
	
	/**
	 * Translates the molecule in the painter with the specified translation 
	 * by adding it to the painter's corner. If a coordinate is 0 
	 * then the given direction will remain intact.
	 * @param dx translation magnitude along x direction.
	 * @param dy translation magnitude along y direction.
	 * @param painter MolPainter to hold the result of translation.
	 * @see #scale(double, Point, MolPainter)
	 */
	public static void translate(int dx, int dy, MolPainter painter){

		Point corner = painter.getCorner();
		// A new Point is set rather than changing the one returned by the painter.
		painter.setCorner(new Point(corner.x + dx, corner.y + dy));
	}
	
	/**
	 * Sets zoom level of the molecule in the given painter by scaling.
	 * <br>
	 * Scaling volume is the factor that will be multiplied with the old scaling 
	 * coefficient. The painter's corner is moved so that the scaling is done 
	 * relative to the fix point.
	 * @param scalingVolume level of zoom calculated from current zoom level.
	 * @param fixPoint points of the scaled image are scaled from the 
	 * distance of this point.
	 * @param painter to store the scaling result.
	 * @see #translate(int, int, MolPainter)
	 */
	public static void scale(double scalingVolume, Point fixPoint, MolPainter painter){
			
		CTransform3D scaling = new CTransform3D();
		scaling.setScale(scalingVolume);
		// Scaling is applied first, then the corner is moved so the fix point stays on the same
		// pixel.
		painter.transform(scaling, true);
		
		Point corner = painter.getCorner();
		
		// Offsets from the fix point are scaled; e.g. corner (-100,0), fix (50,0), factor 2 gives
		// x = -50 - 2*(100-50) = -150.
		painter.setCorner(new Point(-fixPoint.x - (int) Math.round(scalingVolume * (-corner.x - fixPoint.x)),
									-fixPoint.y - (int) Math.round(scalingVolume * (-corner.y - fixPoint.y))));
	}
	
	/**
	 * Rotates the molecule about each rotation axis if the angle along that 
	 * axis is not zero.
	 * <br>
	 * @param rotationCenter center of all rotations
	 * @param xAngle angle to rotate around x axis (no rotation if zero)
	 * @param yAngle angle to rotate around y axis (no rotation if zero)
	 * @param zAngle angle to rotate around z axis (no rotation if zero)
	 * @param painter must not be null
	 * 
	 * @see #scale(double, Point, MolPainter)
	 */
	public static void rotate(DPoint3 rotationCenter, double xAngle, double yAngle, double zAngle, MolPainter painter){
		
		CTransform3D rotation = new CTransform3D();
					
		// Rotations are applied one after another about x, then y, then z; changing the order
		// changes the result.
		if (xAngle != 0f){
			rotation.setRotation(1, 0, 0, xAngle);
			rotation.setRotationCenter(rotationCenter);
			painter.transform(rotation, false);
		}
		
		if (yAngle != 0f){
			// Reset before each axis so earlier rotations are not applied again.
			rotation.setIdentity();
			rotation.setRotation(0, 1, 0, yAngle);
			rotation.setRotationCenter(rotationCenter);
			painter.transform(rotation, false);
		}
		
		if (zAngle != 0f){
			rotation.setIdentity();
			rotation.setRotation(0, 0, 1, zAngle);
			rotation.setRotationCenter(rotationCenter);
			painter.transform(rotation, false);
		}
	}
				
	/**
	 * Zooms to a specific fragment. The painter is fitted to the fragment 
	 * for the component size, the center point is moved to the center of 
	 * the component, then the molecule is scaled by 
	 * {@value #RELATIVE_PAINTER_SCALEFACTOR} around the component center.
	 * 
	 * @param molGraphArray molecules to focus on; must not be null and must not 
	 * contain null values.
	 * @param mainPoint the molecule zoom will be centered at this point; 
	 * if null the geometric center of the molecules will be used as center.
	 * @param componentSize used to zoom to the molecule to make it fully visible 
	 * for the component
	 * @param painter does the drawing of the molecule for which the zoom 
	 * parameters are set by this method
	 * @param rGroupID R-group ID passed to the painter's fitting
	 */
	public static void zoomToFragment(	MoleculeGraph[] molGraphArray,
												DPoint3 mainPoint,
												Dimension componentSize,
												MolPainter painter,
												int rGroupID){
		
		// Fitting comes first; the later translation and scale work on the fitted corner and zoom.
		painter.fitFragment(molGraphArray, rGroupID, componentSize);
		
		//default focus is the center of the molecules:
		DPoint3 coo = mainPoint == null ? calcMolGraphsCenter(molGraphArray) : mainPoint;
		
		// Screen position of the focus point after fitting, used to move it to the component
		// center.
		Point panelCenter = painter.calcGP(coo.x, coo.y, coo.z);
		
		Point componentCenter = new Point(componentSize.width / 2, componentSize.height / 2);
		
		MolTransformUtil.translate(
				panelCenter.x - componentCenter.x,
				panelCenter.y - componentCenter.y, painter);
		
		// Zooms out to 0.6 around the component center so the focused point stays centered with
		// margin around the fragment.
		MolTransformUtil.scale(RELATIVE_PAINTER_SCALEFACTOR, componentCenter, painter);
	}
	
	/**
	 * Same as the rGroupID-including version of this method with R-group ID 0.
	 */
	public static void zoomToFragment(	MoleculeGraph[] molGraphArray,
										DPoint3 mainPoint,
										Dimension componentSize,
										MolPainter painter){
		
		// Passes 0, whereas the overload without a center passes NOT_AN_RGROUP (-1).
		zoomToFragment(molGraphArray, mainPoint, componentSize, painter, 0);
	}
	
	/**
	 * Same as the rGroupID-including version of this method with the 
	 * geometric center of the molecules as center.
	 */
	public static void zoomToFragment(	MoleculeGraph[] molGraphArray,
												Dimension componentSize,
												MolPainter painter,
												int rGroupID){
		
		zoomToFragment(molGraphArray, null, componentSize, painter, rGroupID);
	}
	
	/**
	 * Same as the rGroupID-including version of this method with the 
	 * geometric center of the molecules as center and {@link #NOT_AN_RGROUP}.
	 */
	public static void zoomToFragment(	MoleculeGraph[] molGraphArray,
												Dimension componentSize,
												MolPainter painter){
		
		zoomToFragment(molGraphArray, null, componentSize, painter, NOT_AN_RGROUP);
	}
	
	/**
	 * Center of the bounding box of all atoms, not the mean of the atom positions.
	 */
	private static DPoint3 calcMolGraphsCenter(MoleculeGraph[] molGraphArray){
		
		double smallestX = Double.MAX_VALUE;
		double smallestY = Double.MAX_VALUE;
		double smallestZ = Double.MAX_VALUE;
		// -MAX_VALUE is the most negative double; Double.MIN_VALUE would be positive and wrong
		// here.
		double largestX = -Double.MAX_VALUE;
		double largestY = -Double.MAX_VALUE;
		double largestZ = -Double.MAX_VALUE;
		
		for (MoleculeGraph mg: molGraphArray){
			for (MolAtom atom: mg.getAtomArray()){
				smallestX = Math.min(smallestX, atom.getX());
				smallestY = Math.min(smallestY, atom.getY());
				smallestZ = Math.min(smallestZ, atom.getZ());
				
				largestX = Math.max(largestX, atom.getX());
				largestY = Math.max(largestY, atom.getY());
				largestZ = Math.max(largestZ, atom.getZ());
			}
		}
		
		// With no atoms at all the sums are MAX_VALUE + -MAX_VALUE, giving a center of (0,0,0).
		return new DPoint3((smallestX + largestX) / 2, (smallestY + largestY) / 2, (smallestZ + largestZ) / 2);
	}
}
