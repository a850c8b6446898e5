/*
 * Paints the lines, bonds, arrows and ring circles of a molecule drawing onto a Graphics2D. The
 * public drawLine overloads all reach the private drawLine. That method either builds a shaded,
 * rounded-looking strip from several parallelograms through drawLine0 or strokes a flat line, with
 * clip polygons cut out by drawSegmentedLine. The endColors pair is shared by most painters: when
 * its first slot is set, a line is split at its midpoint into two colours. Wedge and bold bonds
 * are assembled as point lists whose corners are moved to meet neighbouring bonds by the
 * correct*Coordinates helpers, then filled by paintBondByPoints. The polygon buffers linePolyX/Y
 * and tmpPolyX/Y are instance fields that are overwritten on every shaded draw.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Bond drawing routines. */
public class LinePainter {

	/**
	 * True only when the java.vendor, os.name and java.version system properties equal these exact
	 * strings; while it is true, drawLine never takes the shaded path.
	 */
	private static final boolean MACJAVA115 = 
		System.getProperty("java.vendor").equals(
			"Netscape Communications Corporation") &&
		System.getProperty("os.name").equals("Mac OS") &&
		System.getProperty("java.version").equals("1.1.5");

	/** Paints a line with a wavy (zig-zag) stroke.
	 */
	public void paintWavyLine(Graphics2D g, Point e1, Point e2) {
		// The previous stroke is saved and put back so the zig-zag stroke, sized from
		// lineThicknessAsInt, applies to this one line only.
		Stroke old = g.getStroke();
		g.setStroke(new ZigZagStroke(lineThicknessAsInt));
		g.drawLine(e1.x, e1.y, e2.x, e2.y);
		g.setStroke(old);
	}

	/**
	 * Orders line segments by how far each segment's start point lies from a fixed reference
	 * point; drawSegmentedLine uses it to order clip pieces along a line.
	 */
	private static class SegmentComparator implements Comparator {
		
		Point2D.Double point = null;

		public SegmentComparator(double x, double y) {
			point = new Point2D.Double(x, y);
		}

		public int compare(Object o1, Object o2) {
			Line2D segment1 = (Line2D) o1;
			Line2D segment2 = (Line2D) o2;
			// The distance difference is rounded up before the cast, so start distances 3.2 and
			// 3.0 compare as 1, while 3.0 and 3.2 give ceil(-0.2), which is 0, and count as equal.
			return (int) Math.ceil((point.distance(segment1.getX1(), segment1.getY1()) - point.distance(segment2.getX1(), segment2.getY1())));
		}

	}

	/**
	 * Supplies the rendering style, shades, antialiasing switch, display options and set colours
	 * that the painters read.
	 */
	private MolPainterCommon common;
	private ColorCollection colorCollection;
	/**
	 * Width used by the shaded path, the flat strokes, arrow proportions and wedge tip widths;
	 * lineThicknessAsInt is the separate integer used for dash units and the zig-zag stroke.
	 */
	private double lineThickness;
	private int lineThicknessAsInt;

	public double getLineThickness() {
		return lineThickness;
	}

	public int getLineThicknessAsInt() {
		return lineThicknessAsInt;
	}

	public void setLineThicknessAsInt(int lineThicknessAsInt) {
		this.lineThicknessAsInt = lineThicknessAsInt;
	}

	/**
	 * Only slot 0 is tested. When it is non-null, lines are drawn in two halves, slot 0 from the
	 * first endpoint to the midpoint and slot 1 from there on. When it is null, the graphics'
	 * current colour is used.
	 */
	private Color[] endColors = new Color[2];

	/** temporary polygons for bond drawing.
	  */
	private double[] linePolyX = new double[4], linePolyY = new double[4];
	/**
	 * Collects the outline of the front end cap in the shaded path; drawLine grows it to 2 * w
	 * entries when needed and never shrinks it.
	 */
	private double[] tmpPolyX = new double[1], tmpPolyY = new double[1];

	public LinePainter(MolPainterCommon c, ColorCollection colors, double fthickness, int ithickness) {
		common = c;
		colorCollection = colors;
		lineThickness = fthickness;
		lineThicknessAsInt = ithickness;
	}

	/** The default is to have no color-gradient.
	  */
	public void setEndColors(Color c0, Color c1) {
		// Passing null as c0 turns the gradient off whatever c1 is, since every painter checks
		// only slot 0.
		endColors[0] = c0;
		endColors[1] = c1;
	}

	public void setLineThickness(double t) {
		lineThickness = t;
	}
	
	/** Draws a line.
	  * @param x1, x2, y1, y2, z1, z2 The endpoints.
	  * @param shades the shading function.
	  * @param front whether the line will _eventually_
	  *	be stored in the isometric buffer.
			It is problematic to query this info from the
			graphics object. Warning: sometimes an
			interactive line (e.g. drag line) is drawn
			in response to the front setting rather than
			the front view setting.
	  * @param cpoints contain the poly-coordinates of several clip
	  *	 regions (or NULL)
	  */
	public void drawLine(Graphics2D g,
				double x1,double y1,double z1,
				double x2,double y2,double z2,
				Shades shades,
				boolean front) {
		// A null clip array means the line is drawn whole, with no regions left out.
		drawLine(g, x1, y1, z1, x2, y2, z2, shades, front, (DPoint3[][]) null);
	}

	/**
	 * Draws a line leaving out the parts covered by the given clip regions.
	 */
	private static void drawSegmentedLine(Graphics2D g, double x1, double y1, double x2, double y2, DPoint3[][] cpoints) {
		// With no clip regions the whole line is drawn in one call.
		if ((cpoints == null) || (cpoints.length == 0)) {
			GraphicsUtil.drawLine(g, x1, y1, x2, y2);
		} else {
			double d = 0;
			// Each clip polygon contributes the piece of the line lying inside it, if any.
			ArrayList<Line2D.Double> segments = new ArrayList<Line2D.Double>();
			for(int j = 0; j < cpoints.length; j++){
				Line2D.Double intersection = DrawingUtil.intersect2DSegPoly(x1 ,y1 , x2, y2, cpoints[j]);
				if (intersection != null) {
					segments.add(intersection);
				}
			}
			
			// the endpoints as zero-length segments
			segments.add(new Line2D.Double(x1, y1, x1, y1));
			segments.add(new Line2D.Double(x2, y2, x2, y2));
			// Sorting by distance from (x1, y1) puts the zero-length start marker first and the
			// end marker last, with the clip pieces in between in order along the line.
			Collections.sort(segments, new SegmentComparator(x1, y1));
			// Pieces that overlap are merged into actualSegment: when a piece starts on it, its
			// end is extended if the piece reaches further, and the piece is removed. The index is
			// stepped back so the element that moves into the freed slot is still checked.
			Line2D.Double actualSegment = null;
			for(int s = 0; s < segments.size(); s++){
				Line2D.Double segment = (Line2D.Double) segments.get(s);
				if (actualSegment != null && DrawingUtil.containsPoint(actualSegment, segment.getP1())) {
					if (DrawingUtil.containsPoint(actualSegment, segment.getP1())) {
						if (!DrawingUtil.containsPoint(actualSegment, segment.getP2())) {
							actualSegment.x2 = segment.x2;
							actualSegment.y2 = segment.y2;
						}
						segments.remove(s);
						s--;
					}
				} else {
					actualSegment = segment;
				}
			}
			// Only the gaps between consecutive pieces are painted. For a line from (0,0) to
			// (10,0) with one clip piece from (3,0) to (6,0), the sorted list is start, clip, end,
			// and the strokes drawn are (0,0)-(3,0) and (6,0)-(10,0).
			for(int i = 0; i < segments.size() -1 ; i++){
				Point2D p1 = ((Line2D) segments.get(i)).getP2();
				Point2D p2 = ((Line2D) segments.get(i+1)).getP1();
				GraphicsUtil.drawLine(g, p1.getX(), p1.getY(), p2.getX(), p2.getY());
			}
		}
	}

	/** Draws a line.
	  * @param x1, x2, y1, y2, z1, z2 The endpoints.
	  * @param shades the shading function.
	  * @param front whether the line will _eventually_
	  *	be stored in the isometric buffer.
			It is problematic to query this info from the
			graphics object. Warning: sometimes an
			interactive line (e.g. drag line) is drawn
			in response to the front setting rather than
			the front view setting.
	  * @param cpoints contain the poly-coordinates of several clip
	  *	 regions (or NULL)
	  */
	public void drawLine(Graphics2D g,
				double x1,double y1,double z1,
				double x2,double y2,double z2,
				Shades shades,
				boolean front,
				DPoint3[][] cpoints) {
		drawLine(g, x1, y1, z1, x2, y2, z2, shades, front, cpoints, true);
	}

	/** Draws a line.
	  * @param x1, x2, y1, y2, z1, z2 The endpoints.
	  * @param shades the shading function.
	  * @param front whether the line will _eventually_
	  *	be stored in the isometric buffer.
			It is problematic to query this info from the
			graphics object. Warning: sometimes an
			interactive line (e.g. drag line) is drawn
			in response to the front setting rather than
			the front view setting.
	  * @param cpoints contain the poly-coordinates of several clip
	  *	 regions (or NULL)
	  * @param decorate whether or not to decorate drawn endpoints of the line(s)
	  */
	private void drawLine(Graphics2D g,
						  double x1,double y1,double z1,
						  double x2,double y2,double z2,
						  Shades shades,
						  boolean front,
						  DPoint3[][] cpoints,
						  boolean decorate) {
		// A NaN y2 is replaced by y1, and a NaN x on one end is replaced by the other end's x.
		// When both x values are NaN they stay NaN.
		if (Double.isNaN(y2)) {
			y2 = y1;
		}
		if (Double.isNaN(x2) && !Double.isNaN(x1)) {
			x2 = x1;
		} else if (Double.isNaN(x1) && !Double.isNaN(x2)) {
			x1 = x2;
		}
		// The shaded path is used only when the width is at least 1.5, the rendering style is
		// above 131072, shades is non-null and MACJAVA115 is false; every other case falls through
		// to the flat stroke below.
		double fw = lineThickness;
		int style = common.getRenderingStyle();
		if (!(fw < 1.5 || style <= 131072 ||
				shades == null ||
				MACJAVA115)) { 
			// Without a gradient the endpoints are swapped so that z1 <= z2, which makes lz below
			// non-negative. With a gradient the order is kept so each colour stays on its own end.
			if (z1> z2 && endColors[0] == null) {
				double t;
				t = x1; x1 = x2; x2 = t;
				t = y1; y1 = y2; y2 = t;
				t = z1; z1 = z2; z2 = t;
			}

			/* looks better if we set endpoints at middle of bonds if
				color gradient is used 
			*/
			double deltax = endColors[0] != null ? (x2 - x1) / 2 : x2 - x1;
			double deltay = endColors[0] != null ? (y2 - y1) / 2 : y2 - y1;
			// A zero screen length returns without drawing, which also keeps the divisions by lr
			// and lxy below from dividing by zero.
			double deltaxy = Math.sqrt(deltax * deltax + deltay * deltay);
			if (deltaxy == 0) {
				return;
			}

			/* Should work for arbitrary angle ! */
			int w = (int) (fw + 0.5);
			// The strip count is the width rounded to the nearest integer, but at least 1; for
			// example, 2.4 gives 2 and 1.5 gives 2.
			if (w == 0) {
				w = 1;
			}
			double lz = z2 - z1;
			// lr is the 3D length of (deltax, deltay, lz), and dividing by it below turns (lx, ly,
			// lz) into a unit direction.
			double lr = Math.sqrt(deltaxy*deltaxy + lz*lz);

			/* the line perpendicular to the line is (tx,ty) */
			double lx = deltax / lr;
			double ly = deltay / lr;
			lz /= lr;
			// lxy is the screen-plane length of the unit direction; it is non-zero here because
			// deltaxy was checked above.
			double lxy = Math.sqrt(lx*lx+ly*ly);
			// (tx, ty) is (lx, ly) turned by a right angle and normalised, so it spans the width
			// of the line on screen.
			double tx = ly / lxy;
			double ty = -lx / lxy;
			/* the line perpendicular to the line and to t
			 is (ex, ey) */
			double ex = lz * lx / lxy;
			// (ex, ey) points along the screen direction of the line, scaled by its depth
			// component; drawLine0 shifts strip edges along it to suggest a round profile.
			double ey = lz * ly / lxy;

			/* (tx,ty) and (ex, ey) can construct a base of the
				plane perpendicular to (lx,ly,lz)
			*/

			/* color of the prevailing line
			*/
			Color prevColor = g.getColor();

			// drawLine0 writes the cap outline at indexes i and w + i for i from 0 to w - 1, so 2
			// * w slots are needed.
			if (front && tmpPolyX.length < 2 * w) {
				tmpPolyX = new double[2 * w];
				tmpPolyY = new double[2 * w];
			}

			// Interior strips are painted first, skipping the middle one, then the middle strip,
			// then the two edge strips 0 and w - 1 with antialiasing, so the edges lie on top. For
			// w = 4 the order is 1, 2, 0, 3; for w = 2 it is 0, 1; for w = 1 only strip 0 is
			// painted.
			for (int i = 1; i < w - 1; i++) {
				if (i == w / 2) {
					continue;
				}
				drawLine0(i, w, x1, y1, deltax, deltay, lz, tx, ty, ex, ey, shades, g, false, front);
			}

			if (w > 2) {
				drawLine0(w / 2, w, x1, y1, deltax, deltay, lz, tx, ty, ex, ey, shades, g, false, front);
			}

			drawLine0(0, w, x1, y1, deltax, deltay, lz, tx, ty, ex, ey, shades, g, true, front);

			if (w > 1) {
				drawLine0(w - 1, w, x1, y1, deltax, deltay, lz, tx, ty, ex, ey, shades, g, true, front);
			}

			// The end cap is filled from the 2 * w points collected by drawLine0. Its shade factor
			// is 0.2 + 0.8 * lz, clamped at 0: lz = 0.5 gives 0.6 and lz = -0.5 gives 0.
			if (front) {
				double f = lz;    /* front  */
				f = 0.2 + 0.8 * f;
				if (f < 0) {
					f = 0;
				}
				Color color = shades.getColor(f);
				g.setColor(color);
				fillPolygon(g, tmpPolyX, tmpPolyY, 2 * w);
			}
			// Puts back the colour that drawLine0 and the cap changed.
			g.setColor(prevColor);
		}
		else {
			// Square caps when decorate is true, butt caps otherwise; the stroke that was set
			// before is put back after drawing.
			Stroke old = setStroke(g, fw, decorate);
			if (endColors[0] == null) {
				drawSegmentedLine(g, x1, y1, x2, y2, cpoints);
			}
			else {
				// Midpoint of the line. The second half ends at 2 * x - x1, which is x2 up to
				// rounding.
				double x = (x1 + x2) / 2.0;
				double y = (y1 + y2) / 2.0;
				g.setColor(endColors[0]);
				drawSegmentedLine(g, x1, y1, x, y, cpoints);
				g.setColor(endColors[1]);
				drawSegmentedLine(g, x, y, 2 * x - x1, 2 * y - y1, cpoints);
			}
			g.setStroke(old);
		}
	}

	/**
	 * Computes the parallel lines of a double or triple line from the unit direction (ex, ey) and
	 * its perpendicular. For three lines, the middle one runs from (x1, y1) to (x2, y2) and the
	 * outer ones are offset by d on each side. For two lines, d is halved first, so a horizontal
	 * line (0,0)-(10,0) with d = 4 gives lines at y = -2 and y = 2.
	 */
	public void draw2or3Line(Graphics2D g, double x1, double y1, double x2, double y2, double d, double w, int lines, DPoint3[][] cpoints) {
		double x12 = x2 - x1;
		double y12 = y2 - y1;
		double r12 = Math.sqrt(x12 * x12 + y12 * y12);
		double ex = x12 / r12;
		double ey = y12 / r12;
		if (lines == 2) {
			d /= 2;
		}
		// (dx1, dy1) is the perpendicular offset. The second outer line is mirrored through (x1,
		// y1) by adding x1 - x1p instead of subtracting the offset.
		double dx1 = d * ey;
		double dy1 = -d * ex;
		double x1p = x1 + dx1;
		double y1p = y1 + dy1;
		double dx2 = x2 - x1;
		double dy2 = y2 - y1;
		if (lines == 3) {
			draw3Lines(g, x1, y1, x2, y2, x1p, y1p, x1p + dx2, y1p + dy2, x1 + (x1 - x1p), y1 + (y1 - y1p), x1 + (x1 - x1p) + dx2, y1 + (y1 - y1p) + dy2, w, cpoints);
		} else {
			draw2Lines(g, x1p, y1p, x1p + dx2, y1p + dy2, x1 + (x1 - x1p), y1 + (y1 - y1p), x1 + (x1 - x1p) + dx2, y1 + (y1 - y1p) + dy2, w, cpoints);
		}
	}

	/**
	 * Without clip regions both lines go through one stroke-control block. With clip regions each
	 * line is cut separately by drawSegmentedLine.
	 */
	private void drawParallelLines(Graphics2D g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b, DPoint3[][] cpoints) {
		if ((cpoints == null) || (cpoints.length == 0)) {
			draw2ParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b);
		}
		else {
			drawSegmentedLine(g, x1a, y1a, x2a, y2a, cpoints);
			drawSegmentedLine(g, x1b, y1b, x2b, y2b, cpoints);
		}
	}

	private void draw2ParallelLines(Graphics2D g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b) {
		// A NaN in any coordinate skips both lines, so a zero-length input to draw2or3Line draws
		// nothing here.
		if (Double.isNaN(x1a) || Double.isNaN(y1a) || Double.isNaN(x2a) || Double.isNaN(y2a) || Double.isNaN(x1b) || Double.isNaN(y1b) || Double.isNaN(x2b) || Double.isNaN(y2b)) {
			return;
		}
		// The object returned by beginPureStrokeControl must be handed back to
		// endPureStrokeControl after the draws; the two calls are always paired.
		Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
		g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
		g.draw(new Line2D.Double(x1b, y1b, x2b, y2b));
		GraphicsUtil.endPureStrokeControl(g, oldsc);
	}
	
	/**
	 * Three-line form of the dispatch above: one stroke-control block when unclipped, three
	 * segmented draws otherwise.
	 */
	private void drawParallelLines(Graphics2D g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b, double x1c, double y1c, double x2c, double y2c, DPoint3[][] cpoints) {
		if ((cpoints == null) || (cpoints.length == 0)) {
			draw3ParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, x1c, y1c, x2c, y2c);
		} else {
			drawSegmentedLine(g, x1a, y1a, x2a, y2a, cpoints);
			drawSegmentedLine(g, x1b, y1b, x2b, y2b, cpoints);
			drawSegmentedLine(g, x1c, y1c, x2c, y2c, cpoints);
		}
	}

	private void draw3ParallelLines(Graphics2D g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b, double x1c, double y1c, double x2c, double y2c) {
		// A NaN in any of the twelve coordinates skips all three lines.
		if (Double.isNaN(x1a) || Double.isNaN(y1a) || Double.isNaN(x2a) || Double.isNaN(y2a) || Double.isNaN(x1b) || Double.isNaN(y1b) || Double.isNaN(x2b) || Double.isNaN(y2b) || Double.isNaN(x1c) || Double.isNaN(y1c) || Double.isNaN(x2c) || Double.isNaN(y2c)) {
			return;
		}
		Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
		g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
		g.draw(new Line2D.Double(x1b, y1b, x2b, y2b));
		g.draw(new Line2D.Double(x1c, y1c, x2c, y2c));
		GraphicsUtil.endPureStrokeControl(g, oldsc);
	}
	
	/** Draws a flat line.
	  * @param x1a, x2a, y1a, y2a defines the line
	  * @param w the thickness of the line
	  */
	public void drawLine(Graphics2D g,
				double x1a,double y1a,
				double x2a,double y2a,
				double w) {
		// A NaN endpoint draws nothing and leaves the stroke unchanged.
		if (Double.isNaN(x1a) || Double.isNaN(y1a) || Double.isNaN(x2a) || Double.isNaN(y2a)) {
			return;
		}
		// Butt caps, so the line ends exactly at its endpoints.
		Stroke old = setStroke(g, w, false);

		double xca, yca;
		if (endColors[0] == null) {
			Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
			g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
			GraphicsUtil.endPureStrokeControl(g, oldsc);
		}
		else {
			// With a gradient the line is split at its midpoint, the first half in endColors[0]
			// and the second in endColors[1], inside one stroke-control block.
			xca = (x1a + x2a) / 2.0;
			yca = (y1a + y2a) / 2.0;
			g.setColor(endColors[0]);
			Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
			g.draw(new Line2D.Double(x1a, y1a, xca, yca));
			g.setColor(endColors[1]);
			g.draw(new Line2D.Double(xca, yca, x2a, y2a));
			GraphicsUtil.endPureStrokeControl(g, oldsc);
		}
		g.setStroke(old);
	}
	
	/** Draws two flat lines.
	  * @param x1a, x2a, y1a, y2a defines line a
	  * @param x1b, x2b, y1b, y2b defines line b
	  * @param w the thickness of the lines
	  */
	public void draw2Lines(Graphics2D g,
				double x1a,double y1a,
				double x2a,double y2a,
				double x1b,double y1b,
				double x2b,double y2b,
				double w, DPoint3[][] cpoints) {
		// Square caps; the stroke in effect before the call is put back at the end.
		Stroke old = setStroke(g, w);
		double xca, yca;
		double xcb, ycb;
		if (endColors[0] == null) {
			drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, cpoints);
		} else {
			// With a gradient each line is split at its own midpoint, so both lines change colour
			// at the same point along their length.
			xca = (x1a + x2a) / 2.0;
			yca = (y1a + y2a) / 2.0;
			xcb = (x1b + x2b) / 2.0;
			ycb = (y1b + y2b) / 2.0;

			g.setColor(endColors[0]);
			drawParallelLines(g, x1a, y1a, xca, yca, x1b, y1b, xcb, ycb, cpoints);

			g.setColor(endColors[1]);
			drawParallelLines(g, xca, yca, x2a, y2a, xcb, ycb, x2b, y2b, cpoints);

		}
		g.setStroke(old);
	}
	
	private void draw3Lines(Graphics2D g,
				double x1a,double y1a,
				double x2a,double y2a,
				double x1b,double y1b,
				double x2b,double y2b,
				double x1c,double y1c,
				double x2c,double y2c,
				double w, DPoint3[][] cpoints) {
		// Same scheme as draw2Lines, applied to three lines.
		Stroke old = setStroke(g, w);
		double xca, yca;
		double xcb, ycb;
		double xcc, ycc;
		if (endColors[0] == null) {
			drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, x1c, y1c, x2c, y2c, cpoints);
		} else {
			xca = (x1a + x2a) / 2.0;
			yca = (y1a + y2a) / 2.0;
			xcb = (x1b + x2b) / 2.0;
			ycb = (y1b + y2b) / 2.0;
			xcc = (x1c + x2c) / 2.0;
			ycc = (y1c + y2c) / 2.0;

			g.setColor(endColors[0]);
			drawParallelLines(g, x1a, y1a, xca, yca, x1b, y1b, xcb, ycb, x1c, y1c, xcc, ycc, cpoints);

			g.setColor(endColors[1]);
			drawParallelLines(g, xca, yca, x2a, y2a, xcb, ycb, x2b, y2b, xcc, ycc, x2c, y2c, cpoints);
		}
		g.setStroke(old);
	}
	
	/**
	 * Create and draw a line with given dash properties.
	 * lp = length of one dash period<br/>
	 * ld = length of the painted part, Integer.MAX_VALUE for a solid line<br/>
	 * Both are given in units of the line thickness.
	 */
	public void dashedLine(double x1, double y1, double z1,
					double x2, double y2, double z2,
					int lp, int ld, Graphics2D g, Shades shades) {
		// Endpoints are decorated with square caps by default.
		dashedLine(x1, y1, z1, x2, y2, z2, lp, ld, g, shades, true);
	}

	/**
	 * Create and draw a line with given dash properties.
	 * lp = length of one dash period<br/>
	 * ld = length of the painted part, Integer.MAX_VALUE for a solid line<br/>
	 * Both are given in units of the line thickness.
	 * @param decorate whether or not to decorate drawn endpoints of the line(s)
	 */
	public void dashedLine(double x1, double y1, double z1,
					double x2, double y2, double z2,
					int lp, int ld, Graphics2D g, Shades shades, boolean decorate) {
		// The endpoints are swapped so the dashes are laid out from the end with the smaller z.
		if (z1 > z2) {
			double t;
			t = x1; x1 = x2; x2 = t;
			t = y1; y1 = y2; y2 = t;
			t = z1; z1 = z2; z2 = t;
		}
		// Integer.MAX_VALUE for ld means a solid line, drawn in one call.
		if (ld == Integer.MAX_VALUE) {
			drawLine(g, x1, y1, z1, x2, y2, z2, shades, true, (DPoint3[][]) null, decorate);
			return;
		}
		// Converts both lengths from thickness units to pixels. The painted length becomes (ld +
		// 1) * t - 1, so with t = 2, lp = 3 and ld = 1, the period is 6 and the dash is 3.
		lp *= lineThicknessAsInt;
		ld = (ld + 1) * lineThicknessAsInt - 1;
		double deltax=x2-x1;
		double deltay=y2-y1;
		double deltaz=z2-z1;
		double rxy2=deltax*deltax+deltay*deltay;
                // A zero screen length returns without drawing.
                if (rxy2 == 0) return;
		// r is the 3D length, so dashes are spaced along the 3D direction q, and their screen
		// spacing shrinks when the line is tilted in depth.
		double r=Math.sqrt(rxy2+deltaz*deltaz);
		double qx=deltax/r; // unit vector q 
		double qy=deltay/r;
		double qz=deltaz/r;
		double px=lp*qx; // step of one dash period
		double py=lp*qy;
		double pz=lp*qz;
		double dx=ld*qx; // one painted dash
		double dy=ld*qy;
		double dz=ld*qz;

		// n full periods fit in the line and m is the remainder. With r = 20 and lp = 6, n = 3 and
		// m = 2.
		int n = (int)(r / lp);
		double m = r - n * lp;
		for (int i = 0; i < n; i++) {
			double x = x1 + px * i;
			double y = y1 + py * i;
			double z = z1 + pz * i;
			drawLine(g, x, y, z, x + dx, y + dy, z + dz, shades, true, (DPoint3[][]) null, decorate);
		}
		double x = x1 + px * n;
		double y = y1 + py * n;
		double z = z1 + pz * n;
		// The last dash is full length only when the remainder covers it; otherwise it is cut to
		// m, so no dash reaches past the far endpoint. In the example above (m = 2, ld = 3) the
		// last dash is 2 long.
		if (m >= ld) {
			drawLine(g, x, y, z, x + dx, y + dy, z + dz, shades, true, (DPoint3[][]) null, decorate);
		} else {
			drawLine(g, x, y, z, x + m * qx, y + m * qy, z + m * qz, shades, true, (DPoint3[][]) null, decorate);
		}
	}
	
	public void drawArrow(Graphics2D g,
				DPoint3 p1, DPoint3 p2,
				boolean front,
				int type, DPoint3[][] cpoints) {
		double lx,ly,lz;
		lx = p2.x-p1.x;
		ly = p2.y-p1.y;
		lz = p2.z-p1.z;
		// r is the line thickness as a fraction of the arrow's 3D length; it is computed before
		// the zero check, but it is only used after it.
		double l = Math.sqrt(lx*lx+ly*ly+lz*lz);
		double r = lineThickness/l;
		if (l == 0) {
			return;
		}
		// Antialiasing is switched on for the arrow and switched off at the end, whatever it was
		// before.
		common.setAntialiasing(g, true);
		Shades shades = common.getShades((MolAtom) null, null, colorCollection); 

		// Type 0 has a head at p2 and type 1 has heads at both ends; types 2 and 3 are built from
		// two offset lines with barbs. Any other type draws nothing.
		switch (type) {

		case 0:
		case 1:
			{
				double ct = 2.0/9.0;
				// The shaft is shortened by 9 line thicknesses at each headed end. Because the
				// head vector is then 9 thicknesses long and ct is 2/9, each side of the head
				// stands 2 thicknesses off the axis.
				double cl = 9.0 * r;
				DPoint3 q2 = new DPoint3(p2.x-lx*cl, p2.y-ly*cl, p2.z-lz*cl); 
				DPoint3 q1 = p1;
				if (type == 1) {
					q1 = new DPoint3(p1.x+lx*cl, p1.y+ly*cl, p1.z+lz*cl); 
				}
				drawLine(g, q1.x,q1.y,q1.z, q2.x,q2.y,q2.z,
						shades, front, cpoints);
				// The linePolyX/Y buffers are reused for the head points, overwriting whatever the
				// last shaded strip left there.
				drawArrowHead(g, q2, p2, ct, linePolyX, linePolyY, 0); 
				if (type == 1)
					drawArrowHead(g, q1, p1, ct, linePolyX, linePolyY, 0); 
			}
			break;
		case 2:
		case 3:
			{
				/* the width of the poiny parts */
				double dw = 1.6*r;
				/* for the arrow */
				double ct = 8.0*r;  /* thickness */
				// dw, ct and cl are multiplied by the raw components of the direction (lx, ly,
				// lz), so in pixels they come to 1.6, 8 and 12 line thicknesses.
				double cl = 12.0*r; /* length */

				/* for the up part */
				double cm = 2.0*dw*cl/ct;

				// pl1 and pl2 are the ends of the line offset dw to one side of p1-p2; pr1 and pr2
				// below are the ends of the line offset to the other side.
				DPoint3 pl1 = new DPoint3(p1.x+ly*dw, p1.y-lx*dw, p1.z);
				DPoint3 pl2 = new DPoint3(p2.x+ly*dw, p2.y-lx*dw, p2.z);
				// For type 2 both barbs meet at p2. For type 3 this side's barb starts at the
				// offset line's p2 end and the other side's barb starts at its p1 end, pointing
				// back.
				DPoint3 pl = type==2 ? p2 : pl2; 
				DPoint3 plb = new DPoint3(pl.x-lx*cl+ly*ct, 
						pl.y-ly*cl-lx*ct, pl.z-lz*cl); 
				// For type 2 the offset line stops cm short of p2, so it ends under the barb. cm =
				// 2 * 1.6 * 12 / 8 = 4.8 thicknesses.
				DPoint3 plm = type==2 ?
					new DPoint3(pl2.x-lx*cm, pl2.y-ly*cm, pl2.z-lz*cm) : pl2; 
				drawLine(g, pl1.x,pl1.y,pl1.z, plm.x,plm.y,plm.z, shades, front);
				drawLine(g, plb.x,plb.y,plb.z, pl.x,pl.y,pl.z, shades, front);
			
				DPoint3 pr1 = new DPoint3(p1.x-ly*dw, p1.y+lx*dw, p1.z);
				DPoint3 pr2 = new DPoint3(p2.x-ly*dw, p2.y+lx*dw, p2.z);
				DPoint3 pr = type==2 ? p2 : pr1; 
				// For type 3 the barb on this side runs forward from p1's offset end, mirroring
				// the barb on the other side.
				DPoint3 prb = type==2 ? 
					new DPoint3(pr.x-lx*cl-ly*ct, pr.y-ly*cl+lx*ct, pr.z-lz*cl) : 
					new DPoint3(pr.x+lx*cl-ly*ct, pr.y+ly*cl+lx*ct, pr.z+lz*cl);
				DPoint3 prm = type==2 ?
					new DPoint3(pr2.x-lx*cm, pr2.y-ly*cm, pr2.z-lz*cm) : pr2; 
				drawLine(g, pr1.x,pr1.y,pr1.z, prm.x,prm.y,prm.z, shades, front);
				drawLine(g, prb.x,prb.y,prb.z, pr.x,pr.y,pr.z, shades, front);
			}
			break;
		}
		common.setAntialiasing(g, false);
	}

	/**
	 * Computes the same head corners as calculateArrowHead, but only outlines them, and returns
	 * the two arrays it was given.
	 */
	public static double[][] drawArrowHead(Graphics2D g,  DPoint3 p1, DPoint3 p2,
			double ct, double [] pxtmp, double [] pytmp, int flags, boolean full) {
		/* ct sets the thickness of the arrow head */
			
			/* a normal vector (dx,dy,dz) to the plane of the arrow */
			/* it actualy represents the arrow's direction */
		double dx,dy,dz;
			
			/* arrow's destination point */
		double xm = p2.x, ym = p2.y, zm = p2.z;
			/* arrow's origin */
		double x0 = p1.x, y0 = p1.y, z0 = p1.z; 
			
			/* a temporary variable */
		double drxy;
		double xa,ya,xb,yb;

		// (dx, dy, dz) runs from the head base p1 to the tip p2; its perpendicular sets the
		// half-width of the base.
		dx = p2.x-p1.x;
		dy = p2.y-p1.y;
		dz = p2.z-p1.z;
  
		/* we map the arrow to a plane that is perpendicular to the
		* screen to simplify matters
		* the (xa, ya) & (xb, yb) denote the sides of the arrow in 
		*	the screen. */
		/* the distance of thickness (ct) from p1 to p2 in the x-y projection*/
		/* ( in practice it might not be a projection because ct<<
				distance between p1 and p2) */
	
		/* a temporary for page-plane distance of the two points is drxy */
		drxy=Math.sqrt(dx*dx+dy*dy); 
		/* if there's no projection it means that the arrow points either
		* into or out the screen and we don't need to map it */
		if (drxy!=0) ct *= Math.sqrt(dx*dx+dy*dy+dz*dz)/drxy;
		// The two base corners lie on either side of p1, offset perpendicular to (dx, dy) by ct
		// times its length.
		xa = x0-dy*ct;
		ya = y0+dx*ct;
		xb = x0+dy*ct; 
		yb = y0-dx*ct; 

		// With the left-half flag the xb corner is kept and the other side collapses to p1; with
		// the right-half flag the xa corner is kept. When no half bit is set, both corners are
		// kept.
		int half = flags & MPolyline.ARROW_HALF_MASK;

		// Points 0 and 3 are both the tip, so the four-point outline drawn by drawPolygon comes
		// back to where it started.
		pxtmp[3] = xm;  pxtmp[0] = xm;
		pytmp[3] = ym;  pytmp[0] = ym;
		if (half == MPolyline.ARROW_HALF_LEFT || half == 0) {
			pxtmp[1] = xb; 
			pytmp[1] = yb; 
		} else {
			pxtmp[1] = x0; 
			pytmp[1] = y0; 
		}

		if (half == MPolyline.ARROW_HALF_RIGHT || half == 0) {
			pxtmp[2] = xa; 
			pytmp[2] = ya; 
		} else {
			pxtmp[2] = x0; 
			pytmp[2] = y0; 
		}

		drawPolygon(g, pxtmp, pytmp);

		// The returned arrays are the caller's own buffers, not copies.
		double [][] p = new double[2][];
		p[0] = pxtmp;
		p[1] = pytmp;
		return p;
	}

	/**
	 * Fills the first four entries of pxtmp and pytmp with tip, corner, corner and tip, so both
	 * arrays need at least four slots.
	 */
	public static void calculateArrowHead(DPoint3 p1, DPoint3 p2,
			double ct, double [] pxtmp, double [] pytmp, int flags) {
		/* ct sets the thickness of the arrow head */
		double dx,dy,dz,xm = p2.x, ym = p2.y, zm = p2.z,x0 = p1.x, y0 = p1.y, z0 = p1.z;
			
			/* a temporary variable */
		double drxy;
		double xa,ya,xb,yb;

		// (dx, dy, dz) is the vector from the base point p1 to the tip p2.
		dx=p2.x-p1.x;
		dy=p2.y-p1.y;
		dz=p2.z-p1.z;
  
		/* we map the arrow to a plane that is perpendicular to the
		* screen to simplify matters
		* the (xa, ya) & (xb, yb) denote the sides of the arrow in 
		*	the screen. */
		/* the distance of thickness (ct) from p1 to p2 in the x-y projection*/
		/* ( in practice it might not be a projection because ct<<
				distance between p1 and p2) */
	
		/* a temporary for page-plane distance of the two points is drxy */
		drxy=Math.sqrt(dx*dx+dy*dy); 
		/* if there's no projection it means that the arrow points either
		* into or out the screen and we don't need to map it */
		if (drxy!=0) ct *= Math.sqrt(dx*dx+dy*dy+dz*dz)/drxy;
		// ct was scaled by the ratio of 3D length to screen length, so the half-width equals ct
		// times the 3D length. For (3, 0, 4) the screen length is 3 and the 3D length is 5, so the
		// offset is 3 * ct * 5/3 = 5 * ct.
		xa=x0-dy*ct;
		ya=y0+dx*ct;
		xb=x0+dy*ct; 
		yb=y0-dx*ct; 

		// Chooses full or half heads as in drawArrowHead.
		int half = flags & MPolyline.ARROW_HALF_MASK;

		pxtmp[3] = xm;  pxtmp[0] = xm;
		pytmp[3] = ym;  pytmp[0] = ym;
		if (half == MPolyline.ARROW_HALF_LEFT || half == 0) {
			pxtmp[1] = xb; 
			pytmp[1] = yb; 
		} else {
			pxtmp[1] = x0; 
			pytmp[1] = y0; 
		}

		if (half == MPolyline.ARROW_HALF_RIGHT || half == 0) {
			pxtmp[2] = xa; 
			pytmp[2] = ya; 
		} else {
			pxtmp[2] = x0; 
			pytmp[2] = y0; 
		}
	}

	public static void drawArrowHead(Graphics2D g,  DPoint3 p1, DPoint3 p2,
						double ct, double [] pxtmp, double [] pytmp, int flags) {
		// The fill uses only the first three points (tip and both corners); the outline then goes
		// over all four.
		calculateArrowHead(p1, p2, ct, pxtmp, pytmp, flags);
		fillPolygon(g, pxtmp, pytmp, 3);
		drawPolygon(g, pxtmp, pytmp);
	}
			
	/** Draws a wedge ("up") bond as a filled triangle from p1 to the
	  * end points (x2p, y2p) and (x2m, y2m).
	  */
	public void paintBondUp(Graphics2D g, DPoint3 p1, double x2p, double y2p, double x2m, double y2m) {
		// The triangle corners are rounded to whole pixels before filling.
		int [] px = new int[3]; 
		int [] py = new int[3]; 
		px[0] = (int)Math.round(p1.x); py[0] = (int)Math.round(p1.y);
		px[1] = (int)Math.round(x2p); py[1] = (int)Math.round(y2p);
		px[2] = (int)Math.round(x2m); py[2] = (int)Math.round(y2m);
		// The first end colour fills the whole wedge, with no midpoint split, and the previous
		// colour is put back afterwards.
		Color c0 = endColors[0];
		if (c0 != null) {
			Color oldcolor = g.getColor();
			g.setColor(c0);
			g.fillPolygon(px, py, 3);
			g.setColor(oldcolor);
		} else {
			g.fillPolygon(px, py, 3);
		}
	}

	/** Draws a "down" bond as a series of cross lines along the bond.
	  */
	public void paintBondDown(Graphics2D g, LinePainter lpainter, Shades shades, boolean front, int halves, boolean daylight, DPoint3 p1, double x12, double y12, double r12, double dx, double dy) {
		// The cross lines are spaced di pixels apart, about 2.5 line thicknesses but at least 2.
		// They run from the far end back towards p1. With r12 = 10 and thickness 1, di = 3 and
		// lines sit at i = 10, 7, 4 and 1.
		int iR = (int) Math.round(r12);
		int di = Math.max((int)Math.round(2.5 * lineThickness + 0.5), 2); 
		for (int i = iR; i >= 0; i -= di) {
			double ql = i / r12;
			// The half-length of each cross line is (dx, dy) scaled by qt. Without daylight it
			// grows towards the p2 end; with daylight it grows towards p1.
			double qt = daylight ? (1.0 - ql) : ql;
			double x = p1.x + x12 * ql;
			double y = p1.y + y12 * ql;

			double dxq = dx * qt;
			double dyq = dy * qt;
			// Drawn through the given painter, not this one, so that painter's thickness and end
			// colours apply.
			lpainter.drawLine(g, x + dxq, y + dyq, 0, x - dxq, y - dyq, 0, shades, front);
		}
	}

	/** Draws a "hashed" bond.
	  * 
	  *  scale - the width factor of the hash lines
	  */
	public void paintBondHashed(Graphics2D g, Shades shades, boolean front, double scale, DPoint3 p1, DPoint3 p2) {
		// The end colours are saved and cleared so that each hash line uses the colour set
		// directly on g here. Both the end colours and g's colour are put back after the loop.
		Color saved_endcolor0 = this.endColors[0];
		Color saved_endcolor1 = this.endColors[1];
		Color oldColor = g.getColor();
                                   
		this.endColors[0] = null;
		this.endColors[1] = null;
		
		double x12 = p2.x - p1.x;
		double y12 = p2.y - p1.y;
		double r12 = Math.sqrt(x12 * x12 + y12 * y12);

		// hiR is the midpoint index where the hashes switch from the second end colour to the
		// first.
		int iR = (int) Math.round(r12);
		int hiR = iR / 2;

		// The half-length of a hash line is scale times (iR / 5) / r12 along the unit
		// perpendicular. Because iR / 5 is integer division, r12 = 20 gives 4 / 20 = 0.2 and a
		// half-length of 0.2 * scale.
		double dxq = scale * (y12 / r12) * ((iR / 5) / r12);
		double dyq = - scale * (x12 / r12) * ((iR / 5) / r12);
		int di = Math.max((int)Math.round(2.5 * lineThickness + 0.5), 2); 
		// Hashes from the p2 end up to the midpoint use endColors[1]; those from the midpoint down
		// to p1 use endColors[0]. With no end colours g's current colour is used.
		if (saved_endcolor1 != null) {
			g.setColor(saved_endcolor1);
		}
		for (int i = iR; i >= 0; i -= di) {
			double ql = i / r12;
			double x = p1.x + x12 * ql;
			double y = p1.y + y12 * ql;
			if (i <= hiR && saved_endcolor0 != null) {
				// switch colour at the middle of the bond
				g.setColor(saved_endcolor0);
			}
			drawLine(g, x + dxq, y + dyq, 0, x - dxq, y - dyq, 0, shades, front);
		}
		this.endColors[0] = saved_endcolor0;
		this.endColors[1] = saved_endcolor1;
		g.setColor(oldColor);
	}
	
	/** Draws an "either" bond as a zig-zag line.
	  * 
	  */
	public void paintBondEither(Graphics2D g, LinePainter lpainter, 
						Shades shades, boolean front, int halves, DPoint3 p1, 
						double d, double x12, double y12, 
						double r12, double dx, double dy) {
		// Each step pairs a point at distance i on one side with a point at i - di on the other,
		// then joins the previous lower point to the new upper one. The sideways offset is scaled
		// along with the distance, so the zig-zag narrows towards p1.
		int iR = (int)(r12 + 0.5);
		Point pc = null;
		// The step is 0.75 * d rounded, but at least 1. With r12 = 10 and d = 4, di = 3 and steps
		// run at i = 10 and 4.
		int di = (int)(0.75*d + 0.5);
		if (di < 1) 
			di = 1;
		double xa, ya, xb, yb, xc=0, yc=0;
		for (int i = iR; i >= di; i -= 2 * di) {
			double qa = i / r12;
			double qb = (i - di) / r12;
			xa = p1.x + (x12 + dx) * qa;
			ya = p1.y + (y12 + dy) * qa;
			xb = p1.x + (x12 - dx) * qb;
			yb = p1.y + (y12 - dy) * qb;
			drawLine(g, xa, ya, 0, xb, yb, 0, shades, front);
			// The first step has no previous point, so the joining line is drawn only from the
			// second step on.
			if (i<iR) drawLine(g, xc, yc, 0, xa, ya, 0, shades, front);
			xc=xb;
			yc=yb;
		}
	}
	private void drawLine0(int i, int w, double x1, double y1, double deltax, double deltay, double lz, double tx, double ty, double ex, double ey, Shades shades, Graphics2D g, boolean antialias, boolean front) {
		// uw is the offset of strip i's centre from the line axis, ranging over -w/2..w/2; uwl and
		// uwr are its edges. For w = 4 and i = 0: uw = -1.5, uwl = -2 and uwr = -1.
		double uw = i + 0.5 - 0.5 * w;
		double uwl = uw - 0.5, uwr = uw + 0.5;

		// vwl and vwr are the depths of a circle of radius w/2 at each edge, with negatives
		// clamped to 0. For w = 4: uwl = -2 gives 0 and uwr = -1 gives sqrt(3).
		double vwl = 0.25 * w * w - uwl * uwl;
		double vwr = 0.25 * w * w - uwr * uwr;
		vwl = vwl > 0 ? Math.sqrt(vwl) : 0;
		vwr = vwr > 0 ? Math.sqrt(vwr) : 0;

		// Each strip edge starts at (x1, y1), is moved across by the offset along t and back by
		// the circular depth along e.
		double xl = x1 - uwl * tx - vwl * ex;
		double yl = y1 - uwl * ty - vwl * ey;

		double xr = x1 - uwr * tx - vwr * ex;
		double yr = y1 - uwr * ty - vwr * ey;

		// u is the strip centre on a -1..1 scale. nz combines the roundness of the profile with
		// how flat the line lies: a line flat in the screen (lz = 0) gives the strongest shading.
		double u = 2 * uw / w;
		double u1 = Math.sqrt(1 - u * u);
		double nz = -u1 * (1 - lz * lz);

		// Shade factor is 0.2 + 0.8 * u1 * (1 - lz * lz), clamped at 0. For w = 4, i = 0 and lz =
		// 0: u = -0.75, u1 ≈ 0.661 and f ≈ 0.729.
		double f = -nz;    /* back  */
		f = 0.2 + 0.8 * f;
		if (f < 0) {
			f = 0;
		}
		Color color = shades.getColor(f);
		g.setColor(color);

		// The strip is a parallelogram: its near edge is the two edge points at (x1, y1), and its
		// far edge is the same points moved by (deltax, deltay).
		double[] px = linePolyX, py = linePolyY;
		px[0] = xl;
		py[0] = yl;
		px[1] = xl + deltax;
		py[1] = yl + deltay;
		px[2] = xr + deltax;
		py[2] = yr + deltay;
		px[3] = xr;
		py[3] = yr;
		// Antialiasing is switched on only for the edge strips; it is not switched back off here.
		if (antialias) {
			common.setAntialiasing(g, antialias);
		}
		GraphicsUtil.fillPolygon(g, px, py);
		drawPolygon(g, px, py);

		// For the front cap, index i gets this strip's far-end left corner and w + i gets that
		// corner mirrored through the far end of the axis, giving the outline that drawLine fills.
		if (front) {
			tmpPolyX[i] = px[1];
			tmpPolyY[i] = py[1];
			tmpPolyX[w + i] = x1 + deltax + (x1 - xl);
			tmpPolyY[w + i] = y1 + deltay + (y1 - yl);
		}
	}

    public void drawReactingCenter(Graphics2D g, double x1, double y1, double z1, double x2, double y2, double z2, Shades shades, boolean front, int rcFlag) {
        // sr is the bond vector divided by 4.5, and its perpendicular (sry, -srx) makes cross
        // lines with a half-length of 1/4.5 of the bond.
        double ratio = 4.5;
        double srx = (x2 - x1) / ratio;
        double sry = (y2 - y1) / ratio;
        // a and b are the ends of a cross line through the midpoint.
        double mx = (x1 + x2) / 2.0;
        double my = (y1 + y2) / 2.0;
        double ax = mx + sry;
        double ay = my - srx;
        double bx = mx - sry;
        double by = my + srx;
        double mbShift = 0.8;
        // The l point is the weighted mean (p1 + 0.8 p2) / 1.8, about 44% of the way from p1.
        double lx = (x1 + mbShift * x2) / (1 + mbShift);
        double ly = (y1 + mbShift * y2) / (1 + mbShift);
        double mcShift = 0.7;
        // The mcl point lies 0.7 / 1.7, about 41% of the way from p1. The r point below uses the
        // inverse weight and lies 1 / 1.7, about 59% of the way along.
        double mclx = (x1 + mcShift * x2) / (1 + mcShift);
        double mcly = (y1 + mcShift * y2) / (1 + mcShift);
        double rx = (x1 + 1 / mcShift * x2) / (1 + 1 / mcShift);
        double ry = (y1 + 1 / mcShift * y2) / (1 + 1 / mcShift);
        // Zero and negative flags draw nothing. Each recognised value below draws its own fixed
        // set of cross lines, and every line keeps z1 at its first end and z2 at its second.
        if (rcFlag > 0) {
            switch (rcFlag) {
                // Two full cross lines, at the midpoint side of a and at the far side of b, plus
                // two half-width lines joining the 41% and 59% points.
                case 4096:
                    this.drawLine(g, ax, ay, z1, mclx - sry, mcly + srx, z2, shades, front);
                    this.drawLine(g, rx + sry, ry - srx, z1, bx, by, z2, shades, front);
                    this.drawLine(g, mclx + sry / 2, mcly - srx / 2, z1, rx + sry / 2, ry - srx / 2, z2, shades, front);
                    this.drawLine(g, mclx - sry / 2, mcly + srx / 2, z1, rx - sry / 2, ry + srx / 2, z2, shades, front);
                    break;
                // Two parallel cross lines, at about 44% and 59% of the bond.
                case 8192:
                    this.drawLine(g, lx + sry, ly - srx, z1, lx - sry, ly + srx, z2, shades, front);
                    this.drawLine(g, rx + sry, ry - srx, z1, rx - sry, ry + srx, z2, shades, front);
                    break;
                // One cross line through the midpoint.
                case 12288:
                    this.drawLine(g, ax, ay, z1, bx, by, z2, shades, front);
                    break;
                // Three parallel cross lines, at about 41%, 59% and the midpoint.
                case 16384:
                    this.drawLine(g, mclx + sry, mcly - srx, z1, mclx - sry, mcly + srx, z2, shades, front);
                    this.drawLine(g, rx + sry, ry - srx, z1, rx - sry, ry + srx, z2, shades, front);
                    this.drawLine(g, ax, ay, z1, bx, by, z2, shades, front);
                    break;
                // Two lines that cross between the 44% and 59% points, forming an X.
                case 20480:
                    this.drawLine(g, lx + sry, ly - srx, z1, rx - sry, ry + srx, z2, shades, front);
                    this.drawLine(g, rx + sry, ry - srx, z1, lx - sry, ly + srx, z2, shades, front);
                    break;
                default:
                    //draw nothing
                    break;
            }
        }
    }

	/**
	 * Fills the outline in endColors[0] when it is set, otherwise in the current colour, and puts
	 * the previous colour back.
	 */
	private void paintBondByPoints(Graphics2D g, ArrayList<Double> pxs, ArrayList<Double> pys) {
		Color c0 = endColors[0];
		if (c0 != null) {
			Color oldcolor = g.getColor();
			g.setColor(c0);
			fillPolygon(g, pxs, pys);
			g.setColor(oldcolor);
		} else {
			fillPolygon(g, pxs, pys);
		}
	}

    public void drawAromaticRing(Graphics2D g, MDocument doc, MolBond b, MolAtom a2,
            double[] ringCoords, boolean[] ringColors) {
        // The ring is stroked at the line thickness; the previous stroke and colour are put back
        // at the end.
        Stroke old = setStroke(g, lineThickness);
        int setNo = b.getSetSeq();
        Color oldcolor = g.getColor();
        // The 0xc0 bits of the display options select the colour scheme; the value 128 takes the
        // colour from the residue type of a2, and any other value uses the foreground colour.
        int scheme = (common.getDispopts() & 0xc0);
        Color c = scheme == 128 ?
			this.colorCollection.getResidueTypeColor(a2.getResidueType()) : 
                this.colorCollection.getForeground();
        // ringColors[0] forces the selection colour. Otherwise entries 1 to 3 decide whether the
        // plain colour c is used or a colour from calcRingColor, which is only computed when a2 is
        // selected.
        if (ringColors[0]) {
            g.setColor(this.colorCollection.getSelectionColor());
        } else {
            if (common.isSetColoringEnabled() && doc != null) {
                // The plain colour is used when flag 3 is off, when the bond's set has no colour
                // and flag 2 is off, or when the atom's set has no colour, flag 1 is off and the
                // residue scheme is not active.
                if (!ringColors[3] || (doc.getBondSetColor(setNo) == null && !ringColors[2]) || 
					(doc.getAtomSetColor(a2.getSetSeq()) == null && !ringColors[1] && scheme != 128)) { 
                    g.setColor(c);
                } else if (a2.isSelected()) {
                    c = this.calcRingColor(doc, this.colorCollection, a2, setNo);
                    g.setColor(c);
                }
            } else if (!ringColors[1]) {
                g.setColor(c);
            } else if (a2.isSelected()) {
                c = this.calcRingColor(doc, this.colorCollection, a2, setNo);
                g.setColor(c);
            }
        }
        // ringCoords holds the centre in entries 0 and 1, the two radii in 3 and 4, and a rotation
        // angle in radians in 5.
        Point center = new Point((int) Math.round(ringCoords[0]), (int) Math.round(ringCoords[1]));
        double angle = ringCoords[5];
        // The graphics is rotated about the ring centre so an ellipse can be drawn tilted, and
        // rotated back by the same angle straight after.
        if (angle != 0.0) {
            g.rotate(angle, center.x, center.y);
        }
        int rx, ry;
        ry = (int) (ringCoords[4] + 0.5);
        // Equal radii give a circle with radius ry. Otherwise the x radius is entry 3 minus 0.5,
        // truncated.
        if (ringCoords[3] == ringCoords[4]) {
            rx = ry;
        } else {
            rx = (int) (ringCoords[3] - 0.5);
        }
        g.draw(new Ellipse2D.Double(center.x - rx, center.y - ry, 2 * rx, 2 * ry));
        if (angle != 0.0) {
            g.rotate(-angle, center.x, center.y);
        }
        g.setColor(oldcolor);
        g.setStroke(old);
    }

    /**
     * Looks for a colour in this order: the bond set colour, then the atom colour, then the
     * foreground colour.
     */
    private Color calcRingColor(MDocument doc, ColorCollection colors, MolAtom a2, int setNo) {
        Color c = null;
        if (common.isSetColoringEnabled() && doc != null && doc.getBondSetColor(setNo) != null) {
            c = common.getBondSetColor(setNo, doc, colors);
        } else if (a2.getSetSeq() == 0 || a2.getSetSeq() != 0 && doc != null) {
            c = common.getColor(a2, doc, this.colorCollection);
        }
        if (c == null) {
            c = colors.getForeground();
        }
        int dispopts = common.getDispopts();
        // When bit 0x40000000 of the display options is set, the colour is fogged halfway towards
        // the background.
        if ((dispopts & 0x40000000) != 0) {
            c = GraphicsUtil.applyFog(c, this.colorCollection.getBackground(), 0.5);
        }
        return c;
    }

	/**
	 * Strokes an open path through exactly the first four points, with no closing segment, so both
	 * arrays need at least four entries.
	 */
	private static void drawPolygon(Graphics2D g, double[] pxs, double[] pys) {
		GeneralPath gp = new GeneralPath();
		gp.moveTo((float)pxs[0], (float)pys[0]);
		for (int i = 1; i < 4; ++i) {
			gp.lineTo((float)pxs[i], (float)pys[i]);
		}
		g.draw(gp);
	}

	/**
	 * flags is the number of points used; g.fill closes the shape itself.
	 */
	private static void fillPolygon(Graphics2D g, double[] pxs, double[] pys, int flags) {
		Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
		GeneralPath gp = new GeneralPath();
		gp.moveTo((float) pxs[0], (float) pys[0]);
		for (int i = 1; i < flags; ++i) {
			gp.lineTo((float)pxs[i], (float)pys[i]);
		}
		g.fill(gp);
		GraphicsUtil.endPureStrokeControl(g, oldsc);
	}

	private static void fillPolygon(Graphics2D g, ArrayList<Double> pxs, ArrayList<Double> pys) {
		Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
		// When the two lists differ in size only the first point is used, so nothing visible is
		// filled. An empty list makes get(0) throw.
		int n = pxs.size() == pys.size() ? pxs.size() : 0;
		GeneralPath gp = new GeneralPath();
		gp.moveTo(pxs.get(0).floatValue(), pys.get(0).floatValue());
		for (int i = 1; i < n; ++i) {
			gp.lineTo(pxs.get(i).floatValue(), pys.get(i).floatValue());
		}
		g.fill(gp);
		GraphicsUtil.endPureStrokeControl(g, oldsc);
	}

	/**
	 * Returns the stroke that was in effect, for the caller to put back with g.setStroke.
	 */
	public static Stroke setStroke(Graphics2D g, double w) {
		Stroke old = g.getStroke();
		Stroke s = new BasicStroke((float) w, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
		g.setStroke(s);
		return old;
	}

	/**
	 * Square caps when decorate is true, butt caps otherwise; returns the previous stroke.
	 */
	public static Stroke setStroke(Graphics2D g, double w, boolean decorate) {
		Stroke old = g.getStroke();
		Stroke s = new BasicStroke((float) w, decorate ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
		g.setStroke(s);
		return old;
	}

	/**
	 * Builds the wedge outline as a point list, starting at the p1 end and then going round the p2
	 * end, and fills it. Each end is adjusted only when its lab value is 0. The search over
	 * neighbouring bonds stops at the first one that gives a correction.
	 */
	public void paintBondUp(Graphics2D g, MoleculeGraph mol, MolBond b, MolAtom a1, MolAtom a2, DPoint3 p1, DPoint3 p2, int lab1, int lab2, DPoint3[] screenCoords, double x1p, double y1p, double x1m, double y1m, double x2p, double y2p, double x2m, double y2m, double ex, double ey, double d) {
		ArrayList<Double> xcoords = new ArrayList<Double>();
		ArrayList<Double> ycoords = new ArrayList<Double>();
		boolean corrected = false;
		if (lab1 == 0) {
			int bna1 = a1.getBondCount();
			for (int j = 0; j < bna1 && !corrected; j++) {
				MolBond ba1 = a1.getBond(j);
				int ba1flags = ba1.getFlags();
				int ba1stereo = ba1flags & 0x30;
				// Only neighbouring bonds that are bold, or whose bits 0x30 equal 16, are tried;
				// the bond itself is skipped.
				if (ba1.equals(b) || (!ba1.isBold() && ba1stereo != 16)) {
					continue;
				}
				// p2 and p1 are passed in swapped order so the helper treats this bond's p1 as the
				// shared vertex.
				double[] coords = correctBondUpVertexCoordinates(mol, p2, p1, screenCoords, a1, ba1, d);
				if (coords != null) {
					// A corrected tip is a single point, so both the plus and minus corners of the
					// p1 end are set to it.
					xcoords.add(x1p = x1m = coords[0]);
					ycoords.add(y1m = y1p = coords[1]);
					corrected = true;
				}
			}
		}
		if (!corrected) {
			// A bond shorter than 2 * d gets a sharp tip at p1. Otherwise the tip is blunt, one
			// line thickness wide: with thickness 2, the corners sit 1 pixel either side of p1.
			double dist = p1.distance2D(p2);
			if (dist < 2.0 * d) {
				xcoords.add(x1m = x1p = p1.x);
				ycoords.add(y1m = y1p = p1.y);
			} else {
				double lt = this.lineThickness / 2.0;
				double ltx = lt * ey, lty = -lt * ex;
				xcoords.add(x1p = p1.x + ltx);
				ycoords.add(y1p = p1.y + lty);
				xcoords.add(x1m = p1.x - ltx);
				ycoords.add(y1m = p1.y - lty);
			}
		}
		corrected = false;
		if (lab2 == 0) {
			int bna2 = a2.getBondCount();
			for (int j = 0; j < bna2 && !corrected; j++) {
				MolBond ba2 = a2.getBond(j);
				int ba2flags = ba2.getFlags();
				int ba2stereo = ba2flags & 0x30;
				if (ba2.equals(b) || (!ba2.isBold() && ba2stereo != 16)) {
					continue;
				}
				// Gets both p2-end corners; they are stored minus corner first so the outline goes
				// round the shape without crossing itself.
				double[] coords = correctBondUpLineCoordinates(mol, p1, p2, screenCoords, x1p, y1p, x1m, y1m, x2p, y2p, x2m, y2m, a2, ba2, d);
				if (coords != null) {
					xcoords.add(x2m = coords[2]);
					ycoords.add(y2m = coords[3]);
					xcoords.add(x2p = coords[0]);
					ycoords.add(y2p = coords[1]);
					corrected = true;
				}
			}
			// When no bold or stereo neighbour gave a correction, the nearest ordinary neighbour
			// bond on each side is looked up. The wedge edges are then cut where they meet a line
			// offset half a thickness along that bond.
			if (!corrected && bna2 > 1) {
				DPoint3[] p3s = findClosestBonds(mol, b, a2, bna2, screenCoords, p1, p2, ex, ey, d, false);
				double ip1[] = new double[2], ip2[] = new double[2];
				if (p3s[1] != null) {
					double lmbp[] = calcSideLineOfBondByPoints(-1, p2, p3s[1]);
					ip1 = DrawingUtil.calcIntersectPointOf2Lines(lmbp[0], lmbp[1], lmbp[2], lmbp[3], x1p, y1p, x2p, y2p);
					ip2 = DrawingUtil.calcIntersectPointOf2Lines(lmbp[0], lmbp[1], lmbp[2], lmbp[3], x1m, y1m, x2m, y2m);
					xcoords.add(ip2[0]);
					ycoords.add(ip2[1]);
					xcoords.add(ip1[0]);
					ycoords.add(ip1[1]);
					corrected = true;
				}
				if (p3s[0] != null) {
					double[] lpbm = calcSideLineOfBondByPoints(1, p2, p3s[0]);
					double[] ipm1 = DrawingUtil.calcIntersectPointOf2Lines(lpbm[0], lpbm[1], lpbm[2], lpbm[3], x1p, y1p, x2p, y2p);
					double[] ipm2 = DrawingUtil.calcIntersectPointOf2Lines(lpbm[0], lpbm[1], lpbm[2], lpbm[3], x1m, y1m, x2m, y2m);
					// When both sides found a neighbour, the two earlier points are replaced by
					// three: ipm2, the crossing point of the two cut lines, and ip1, giving a
					// notched end. remove here gets a boxed Double and drops the first element
					// equal to that value.
					if (corrected) {
						double[] ip = DrawingUtil.calcIntersectPointOf2Lines(ipm1[0], ipm1[1], ipm2[0], ipm2[1], ip1[0], ip1[1], ip2[0], ip2[1]);
						xcoords.remove(ip1[0]);
						ycoords.remove(ip1[1]);
						xcoords.remove(ip2[0]);
						ycoords.remove(ip2[1]);
						xcoords.add(ipm2[0]);
						ycoords.add(ipm2[1]);
						xcoords.add(ip[0]);
						ycoords.add(ip[1]);
						xcoords.add(ip1[0]);
						ycoords.add(ip1[1]);
					} else {
						xcoords.add(ipm2[0]);
						ycoords.add(ipm2[1]);
						xcoords.add(ipm1[0]);
						ycoords.add(ipm1[1]);
						corrected = true;
					}
				}
			}
		}

		// With no correction, the wedge ends on the plain corners passed in.
		if (!corrected) {
			xcoords.add(x2m);
			ycoords.add(y2m);
			xcoords.add(x2p);
			ycoords.add(y2p);
		}
		paintBondByPoints(g, xcoords, ycoords);
	}
	
	/**
	 * For each neighbour bond of a, it finds which side of the p1-p2 line the far atom p3 is on.
	 * It keeps, for each side, the p3 with the smallest angle between 15 and 165 degrees. Entry 0
	 * is side -1 and entry 1 is side 1; an entry stays null when no bond qualifies.
	 */
	private DPoint3[] findClosestBonds(MoleculeGraph mol, MolBond b, MolAtom a, int bna, DPoint3[] screenCoords, DPoint3 p1, DPoint3 p2, double ex, double ey, double d, boolean turnedPoints) {
		DPoint3[] p3s = new DPoint3[2];
		double minanglem = 165 * Math.PI / 180, minanglep = 165 * Math.PI / 180;
		for (int j = 0; j < bna; j++) {
			MolBond ba2 = a.getBond(j);
			int ba2f = ba2.getFlags();
			// Bonds whose flags are not in 1..7, and those with flags equal to 5, are skipped, as
			// is the bond being drawn.
			if (ba2.equals(b) || ba2f <= 0 || ba2f >= 8
				|| ba2f == 5) {
				continue;
			}
			double angle;
			MolAtom a3 = ba2.getOtherAtom(a);
			int i3 = mol.indexOf(a3);
			DPoint3 p3 = screenCoords[i3];
			// A bond with flags equal to 2 counts only when calcDoubleBondSidedness gives a
			// non-zero result for it.
			if (ba2f == 2) {
				AromatiCalc ac = new AromatiCalc(screenCoords, mol);
				int[][] sssr = mol.getSSSR();
				int[][] sssrIdx = mol.getSSSRIdxesForAtoms();
				int sidedness = ac.calcDoubleBondSidedness(ba2, a, a3, p2, p3, sssr, sssrIdx);
				if (sidedness == 0) {
					continue;
				}
			}
			// The angle is measured with p2 in the last position, or with p1 there when
			// turnedPoints is set.
			if (!turnedPoints)
				angle = DrawingUtil.calculateAngle2D(p1, p3, p2);
			else
				angle = DrawingUtil.calculateAngle2D(p2, p3, p1);
			// T is where the bond line p1-p2 meets the line through p3 along (ey, -ex), so the
			// offset of p3 from T gives its side.
			double[] T = DrawingUtil.calcIntersectPointOf2Lines(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p3.x + d * ey, p3.y - d * ex);
			int side;
			// Nearly horizontal and nearly vertical bonds are decided by comparing coordinates
			// directly, since dividing by ey or ex near 0 would be unreliable. Other bonds are
			// side 1 when both offset ratios are positive.
			if (Math.abs(ey) < 0.01 && (p1.x < p2.x && p3.y < p1.y || p1.x > p2.x && p3.y > p1.y) 
							|| Math.abs(ex) < 0.01 && (p1.y > p2.y && p3.x < p1.x || p1.y < p2.y && p3.x > p1.x) 
							|| (p3.x - T[0]) / ey > 0 && (T[1] - p3.y) / ex > 0) {
				side = 1;
			} else {
				side = -1;
			}
			if (side == 1 && angle < minanglep && angle > 15 * Math.PI / 180) {
				minanglep = angle;
				p3s[1] = p3;
			} else if (side == -1 && angle < minanglem && angle > 15 * Math.PI / 180) {
				minanglem = angle;
				p3s[0] = p3;
			}
		}
		return p3s;
	}
	
	/**
	 * Returns the segment from p2 to p3, shifted half a line thickness to the given side, as x1,
	 * y1, x2, y2.
	 */
	private double[] calcSideLineOfBondByPoints(int side, DPoint3 p2, DPoint3 p3s) {
		double[] lsb = new double[4];
		double x23 = 0.0;
		// When p2 and p3 round to the same pixel column, x23 is forced to 0 so the line is exactly
		// vertical; for example, x values of 10.2 and 9.8 both round to 10.
		int x23i = (int) (Math.round(p3s.x) - Math.round(p2.x));
		if (x23i != 0) {
			x23 = p3s.x - p2.x;
		}
		double y23 = p3s.y - p2.y;
		double r23 = Math.sqrt(x23 * x23 + y23 * y23);
		double ex23 = 0, ey23 = 0;
		// When p2 and p3 coincide the shift is 0.
		if (r23 != 0) {
			ex23 = x23 / r23;
			ey23 = y23 / r23;
		}
		double lt = this.lineThickness / 2.0;
		double ltx = lt * ey23, lty = -lt * ex23;
		lsb[0] = p2.x + side * ltx;
		lsb[1] = p2.y + side * lty;
		lsb[2] = p3s.x + side * ltx;
		lsb[3] = p3s.y + side * lty;
		return lsb;
	}
		

	/**
	 * Computes the single tip point of a wedge at p2 from the neighbour bond b2 that runs from p2
	 * to p3. isturnedb2 records that p2's atom is b2's second atom. It returns null when p3 is not
	 * found or when the geometry is rejected below.
	 */
	private double[] correctBondUpVertexCoordinates(MoleculeGraph mol, DPoint3 p1, DPoint3 p2, DPoint3[] screenCoords, MolAtom a2, MolBond b2, double d) {
		double[] bcoords = new double[2];
		MolAtom a21 = b2.getAtom1();
		MolAtom a22 = b2.getAtom2();
		int i3 = 0;
		boolean isturnedb2 = false;
		if (a21.equals(a2)) {
			i3 = mol.indexOf(a22);
		} if (a22.equals(a2)) {
			i3 = mol.indexOf(a21);
			isturnedb2 = true;
		}
		DPoint3 p3 = i3 >= 0 ? screenCoords[i3] : null;
		if (p3 == null) {
			return null;
		}
		// alpha and beta are the directions from p2 to p1 and to p3, moved into 0..2π; bondsan is
		// the angle between the two bonds.
		double alpha = p2.angle2D(p1.x, p1.y);
		if (alpha < 0) {
			alpha = 2 * Math.PI + alpha;
		}
		double beta = p2.angle2D(p3.x, p3.y);
		if (beta < 0) {
			beta = 2 * Math.PI + beta;
		}
		double bondsan = beta - alpha;
		double baa = Math.abs(bondsan);
		double dist12, dist23, dif;
		dist12 = p1.distance2D(p2);
		dist23 = p2.distance2D(p3);
		
		dif = Math.abs(Math.PI - baa);
		int b2stereo = b2.getFlags() & 0x30;
		// Rejects the tip when b2 has stereo value 16 and is not turned, when the bonds are nearly
		// straight or nearly folded onto each other within 3 * d of arc, or when either bond is
		// shorter than 2 * d. For example, dif = 0.3 rad, dist12 = 20 and d = 3 gives 6 < 9, so
		// the tip is rejected.
		if (b2stereo == 16 && !isturnedb2 
				|| (dif < Math.PI / 6 && (dif * dist12 < 3 * d || dif * dist23 < 3 * d))
				|| (baa < Math.PI / 2 && (baa * dist12 < 3 * d || baa * dist23 < 3 * d))
				|| (2 * Math.PI - baa < Math.PI / 2 
				&& ((2 * Math.PI - baa) * dist12 < 3 * d || (2 * Math.PI - baa) * dist23 < 3 * d))
				|| (dist12 < 2.0 * d || dist23 < 2.0 * d)) {
			return null;
		}
		double coords23[] = new double[4];
		// The sign and size of bondsan choose which side line of b2 to take; its start point
		// becomes the tip.
		if (bondsan < -Math.PI 
					|| (bondsan > 0 && bondsan < Math.PI)) {
				coords23 = calcOneSideOfaBond(b2, p2, p3, d, false, isturnedb2);
		} else if ((bondsan < 0 && bondsan > -Math.PI) 
					|| bondsan > Math.PI) {
				coords23 = calcOneSideOfaBond(b2, p2, p3, d, true, isturnedb2);
		}
		bcoords[0] = coords23[0];
		bcoords[1] = coords23[1];
		
		return bcoords;
	}
	
	/**
	 * Computes the two p2-end corners of a wedge (plus corner in 0..1, minus corner in 2..3) so
	 * they meet the neighbour bond b2. It returns null when p3 is missing or the case is rejected.
	 */
	private double[] correctBondUpLineCoordinates(MoleculeGraph mol, DPoint3 p1, DPoint3 p2, DPoint3[] screenCoords, 
				double x1p, double y1p, double x1m, double y1m, double x2p, double y2p, double x2m, double y2m, MolAtom a2, MolBond b2, double d) {
		double[] bcoords = new double[4];
		MolAtom a21 = b2.getAtom1();
		MolAtom a22 = b2.getAtom2();
		int i3 = 0;
		boolean isturnedb2 = false;
		if (a21.equals(a2)) {
			i3 = mol.indexOf(a22);
		} if (a22.equals(a2)) {
			i3 = mol.indexOf(a21);
			isturnedb2 = true;
		}
		DPoint3 p3 = i3 >= 0 ? screenCoords[i3] : null;
		if (p3 == null) {
			return null;
		}
		double alpha = p2.angle2D(p1.x, p1.y);
		if (alpha < 0) {
			alpha = 2 * Math.PI + alpha;
		}
		double beta = p2.angle2D(p3.x, p3.y);
		if (beta < 0) {
			beta = 2 * Math.PI + beta;
		}
		double bondsan = beta - alpha;
		double baa = Math.abs(bondsan);
		double coords12[] = new double[4];
		double coords23[] = new double[4];
		double dist12, dist23, dif;
		dist12 = p1.distance2D(p2);
		dist23 = p2.distance2D(p3);
		double ip[];

		dif = Math.abs(Math.PI - baa);

		// inline means the bonds are within 30 degrees of straight and close within 3 * d of arc;
		// overlap means they fold within 90 degrees and come that close.
		boolean inline = dif < Math.PI / 6 && (dif * dist12 < 3 * d || dif * dist23 < 3 * d);
		int b2stereo = b2.getFlags() & 0x30;
		boolean overlap = (baa < Math.PI / 2 && (baa * dist12 < 3 * d || baa * dist23 < 3 * d))
				|| (2 * Math.PI - baa < Math.PI / 2 
				&& ((2 * Math.PI - baa) * dist12 < 3 * d || (2 * Math.PI - baa) * dist23 < 3 * d));

		// No correction for a nearly straight join (within 0.2 rad of π) with both bonds longer
		// than 3.4 * d. None either for a non-turned stereo-16 neighbour that is inline, short or
		// overlapping.
		if (((baa > Math.PI - 0.2 && baa < Math.PI + 0.2) 
				&& (dist12 > 3.4 * d && dist23 > 3.4 * d)) 
				|| (!isturnedb2 && b2stereo == 16
				&& (inline || (dist12 < 2.0 * d || dist23 < 2.0 * d) || overlap))) {
			return null;
		}
		// When the bonds overlap, the corners come from the perpendicular at p2 across b2,
		// averaged with this bond's own corners unless b2 is bold.
		if (overlap) {
			double[] coords23m = calcOneEndpointOfaBond(p2, p3, d);
			if (!b2.isBold()) {
				bcoords[0] = (coords23m[2] + x2p) / 2;
				bcoords[1] = (coords23m[3] + y2p) / 2;
				bcoords[2] = (coords23m[0] + x2m) / 2;
				bcoords[3] = (coords23m[1] + y2m) / 2;
			} else {
				bcoords[0] = coords23m[2];
				bcoords[1] = coords23m[3];
				bcoords[2] = coords23m[0];
				bcoords[3] = coords23m[1];
			}
		} else {
			// When either bond is short, the same perpendicular points are used, in the opposite
			// plus/minus order.
			if ((dist12 < 2.0 * d) || (dist23 < 2.0 * d)) {
				double[] coords23m = calcOneEndpointOfaBond(p2, p3, d);
				if (!b2.isBold()) {
					bcoords[0] = (coords23m[0] + x2p) / 2;
					bcoords[1] = (coords23m[1] + y2p) / 2;
					bcoords[2] = (coords23m[2] + x2m) / 2;
					bcoords[3] = (coords23m[3] + y2m) / 2;
				} else {
					bcoords[0] = coords23m[0];
					bcoords[1] = coords23m[1];
					bcoords[2] = coords23m[2];
					bcoords[3] = coords23m[3];
				}
			} else {
				// Otherwise each wedge edge is cut where it meets b2's side line on the matching
				// side, so the outlines join at a mitre. A parallel or inline pair keeps the
				// original corner.
				if (bondsan < -Math.PI 
					|| (bondsan > 0 && bondsan < Math.PI)) {
					coords23 = calcOneSideOfaBond(b2, p2, p3, d, false, isturnedb2);
					if (!isturnedb2 && !b2.isBold()) {
						coords12[0] = x1p;
						coords12[1] = y1p;
						coords12[2] = x2p;
						coords12[3] = y2p;
						coords23[0] = x2m;
						coords23[1] = y2m;
						ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
						bcoords[0] = ip[0];
						bcoords[1] = ip[1];
						bcoords[2] = x2m;
						bcoords[3] = y2m;
					} else {
						coords12[0] = x1m;
						coords12[1] = y1m;
						coords12[2] = x2m;
						coords12[3] = y2m;
						if (DrawingUtil.areLinesParallel(coords12, coords23)) {
							bcoords[2] = x2m;
							bcoords[3] = y2m;
						} else {
							ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
							bcoords[2] = ip[0];
							bcoords[3] = ip[1];
						}
						coords12[0] = x1p;
						coords12[1] = y1p;
						coords12[2] = x2p;
						coords12[3] = y2p;
						coords23 = calcOneSideOfaBond(b2, p2, p3, d, true, isturnedb2);
						if (!inline && !DrawingUtil.areLinesParallel(coords12, coords23)) {
							ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
							bcoords[0] = ip[0];
							bcoords[1] = ip[1];
						} else {
							bcoords[0] = x2p;
							bcoords[1] = y2p;
						}
					}
				} else if ((bondsan < 0 && bondsan > -Math.PI) 
					|| bondsan > Math.PI) {
					coords23 = calcOneSideOfaBond(b2, p2, p3, d, true, isturnedb2);
					if (!isturnedb2 && !b2.isBold()) {
						coords12[0] = x1m;
						coords12[1] = y1m;
						coords12[2] = x2m;
						coords12[3] = y2m;
						coords23[0] = x2p;
						coords23[1] = y2p;
						ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
						bcoords[0] = x2p;
						bcoords[1] = y2p;
						bcoords[2] = ip[0];
						bcoords[3] = ip[1];
					} else {
						coords12[0] = x1p;
						coords12[1] = y1p;
						coords12[2] = x2p;
						coords12[3] = y2p;
						ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
						bcoords[0] = ip[0];
						bcoords[1] = ip[1];
						coords12[0] = x1m;
						coords12[1] = y1m;
						coords12[2] = x2m;
						coords12[3] = y2m;
						coords23 = calcOneSideOfaBond(b2, p2, p3, d, false, isturnedb2);
						if (!inline && !DrawingUtil.areLinesParallel(coords12, coords23)) {
							ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
							bcoords[2] = ip[0];
							bcoords[3] = ip[1];
						} else {
							bcoords[2] = x2m;
							bcoords[3] = y2m;
						}
					}
				}
			}
		}
		return bcoords;
	}
	
	/**
	 * Returns the two points at distance d on either side of p2, across the direction p2→p3. With
	 * p2 = (0,0), p3 = (10,0) and d = 2 the result is (0,-2), (0,2).
	 */
	private double[] calcOneEndpointOfaBond(DPoint3 p2, DPoint3 p3, double d) {
		double[] coords23 = new double[4];
		double x23 = p3.x - p2.x;
		double y23 = p3.y - p2.y;
		double r23 = Math.sqrt(x23 * x23 + y23 * y23);
		double ex = x23 / r23;
		double ey = y23 / r23;
		double dx1 = d * ey;
		double dy1 = -d * ex;
		coords23[0] = p2.x + dx1;
		coords23[1] = p2.y + dy1;
		coords23[2] = p2.x - dx1;
		coords23[3] = p2.y - dy1;
		return coords23;
	}
	
	/**
	 * Returns b2's outline edge on one side as x1, y1, x2, y2. A bold bond gives a full edge
	 * offset by d, with the sign chosen by isleft. A stereo-16 bond gives a tapered edge that is
	 * narrow at p3 when turned and narrow at p2 otherwise. Any other bond leaves all four values
	 * at 0.
	 */
	private double[] calcOneSideOfaBond(MolBond b2, DPoint3 p2, DPoint3 p3, double d, boolean isleft, boolean isturnedb2) {
		double[] coords23 = new double[4];
		double x23 = p3.x - p2.x;
		double y23 = p3.y - p2.y;
		double r23 = Math.sqrt(x23 * x23 + y23 * y23);
		double ex = x23 / r23;
		double ey = y23 / r23;
		double dx1 = d * ey;
		double dy1 = -d * ex;
		int b2flags = b2.getFlags();
		int b2stereo = b2flags & 0x30;
		if (b2.isBold() && isleft) {
			coords23[0] = p2.x + dx1;
			coords23[1] = p2.y + dy1;
			coords23[2] = p3.x + dx1;
			coords23[3] = p3.y + dy1;
		} else if (b2.isBold() && !isleft) {
			coords23[0] = p2.x - dx1;
			coords23[1] = p2.y - dy1;
			coords23[2] = p3.x - dx1;
			coords23[3] = p3.y - dy1;
		} else if (b2stereo == 16) {
			if (isturnedb2) {
				coords23[2] = p3.x;
				coords23[3] = p3.y;
				if (isleft) {
					coords23[0] = p2.x + dx1;
					coords23[1] = p2.y + dy1;
				} else {
					coords23[0] = p2.x - dx1;
					coords23[1] = p2.y - dy1;
				}
			} else {
				coords23[0] = p2.x;
				coords23[1] = p2.y;
				if (isleft) {
					coords23[2] = p3.x - dx1;
					coords23[3] = p3.y - dy1;
				} else {
				  coords23[2] = p3.x + dx1;
				  coords23[3] = p3.y + dy1;
				}
			}
		}
		return coords23;
	}
	
	/**
	 * Builds a bold bond's outline like paintBondUp, but both ends get two corners and both can be
	 * mitred against neighbours. The p1 end is added first, then the p2 end, and the point list is
	 * filled.
	 */
	public void paintBoldBond(Graphics2D g, MoleculeGraph mol, MolBond b, MolAtom a1, MolAtom a2, DPoint3 p1, DPoint3 p2, int lab1, int lab2, DPoint3[] screenCoords, double x1p, double y1p, double x1m, double y1m, double x2p, double y2p, double x2m, double y2m, double ex, double ey, double d) {
		ArrayList<Double> xcoords = new ArrayList<Double>();
		ArrayList<Double> ycoords = new ArrayList<Double>();
		boolean corrected = false;
		if (lab1 == 0) {
			int bna1 = a1.getBondCount();
			for (int j = 0; j < bna1 && !corrected; j++) {
				MolBond ba1 = a1.getBond(j);
				int ba1flags = ba1.getFlags();
				int ba1stereo = ba1flags & 0x30;
				if (ba1.equals(b) || (!ba1.isBold() && ba1stereo != 16)) {
					continue;
				}
				// Points, corner sets and atom are passed in reversed order so the helper treats
				// p1 as the joint. The returned minus and plus corners are therefore stored
				// swapped.
				double[] coords = correctBoldBondLineCoordinates(mol, p2, p1, screenCoords, x2m, y2m, x2p, y2p, x1m, y1m, x1p, y1p, a1, ba1, d);
				if (coords != null) {
					xcoords.add(x1p = coords[2]);
					ycoords.add(y1p = coords[3]);
					xcoords.add(x1m = coords[0]);
					ycoords.add(y1m = coords[1]);
					corrected = true;
				}
			}
			if (!corrected && bna1 > 1) {
				DPoint3[] p3s;
				// For a bond that is nearly horizontal or vertical, the nearest neighbours are
				// found with the points in their own order and the turned-angle flag set, instead
				// of swapping p1 and p2.
				if (!(Math.abs(ex) < 0.01) && !(Math.abs(ey) < 0.01)) {
					p3s = findClosestBonds(mol, b, a1, bna1, screenCoords, p2, p1, ex, ey, d, false);
				} else {
					p3s = findClosestBonds(mol, b, a1, bna1, screenCoords, p1, p2, ex, ey, d, true);
				}
				double ip1[] = new double[2], ip2[] = new double[2];
				if (p3s[1] != null) {
					double lmbp[] = calcSideLineOfBondByPoints(1, p1, p3s[1]);
					ip1 = DrawingUtil.calcIntersectPointOf2Lines(lmbp[0], lmbp[1], lmbp[2], lmbp[3], x1m, y1m, x2m, y2m);
					ip2 = DrawingUtil.calcIntersectPointOf2Lines(lmbp[0], lmbp[1], lmbp[2], lmbp[3], x1p, y1p, x2p, y2p);
					xcoords.add(ip2[0]);
					ycoords.add(ip2[1]);
					xcoords.add(ip1[0]);
					ycoords.add(ip1[1]);
					corrected = true;
				}
				if (p3s[0] != null) {
					double[] lpbm = calcSideLineOfBondByPoints(-1, p1, p3s[0]);
					double[] ipm1 = DrawingUtil.calcIntersectPointOf2Lines(lpbm[0], lpbm[1], lpbm[2], lpbm[3], x1m, y1m, x2m, y2m);
					double[] ipm2 = DrawingUtil.calcIntersectPointOf2Lines(lpbm[0], lpbm[1], lpbm[2], lpbm[3], x1p, y1p, x2p, y2p);
					// When both sides found a neighbour, the last two points appended are dropped
					// by index and replaced with a notch: ip2, the crossing point of the two cut
					// lines, and ipm1.
					if (corrected) {
						double[] ip = DrawingUtil.calcIntersectPointOf2Lines(ipm1[0], ipm1[1], ipm2[0], ipm2[1], ip1[0], ip1[1], ip2[0], ip2[1]);
						if (xcoords.size() > 1 && ycoords.size() > 1) {
							xcoords.remove(xcoords.size() - 1);
							ycoords.remove(ycoords.size() - 1);
							xcoords.remove(xcoords.size() - 1);
							ycoords.remove(ycoords.size() - 1);
						}
						xcoords.add(ip2[0]);
						ycoords.add(ip2[1]);
						xcoords.add(ip[0]);
						ycoords.add(ip[1]);
						xcoords.add(ipm1[0]);
						ycoords.add(ipm1[1]);
					} else {
						xcoords.add(ipm2[0]);
						ycoords.add(ipm2[1]);
						xcoords.add(ipm1[0]);
						ycoords.add(ipm1[1]);
						corrected = true;
					}
				}
			}
		}	
		// With no correction the p1 end keeps its plain corners, plus corner first.
		if (!corrected) {
			xcoords.add(x1p);
			ycoords.add(y1p);
			xcoords.add(x1m);
			ycoords.add(y1m);
		}

		corrected = false;
		if (lab2 == 0) {
			int bna2 = a2.getBondCount();
			for (int j = 0; j < bna2 && !corrected; j++) {
				MolBond ba2 = a2.getBond(j);
				int ba2flags = ba2.getFlags();
				int ba2stereo = ba2flags & 0x30;
				if (ba2.equals(b) || (!ba2.isBold() && ba2stereo != 16)) {
					continue;
				}
				// The p2 end uses the same helper with the arguments in normal order.
				double[] coords = correctBoldBondLineCoordinates(mol, p1, p2, screenCoords, x1p, y1p, x1m, y1m, x2p, y2p, x2m, y2m, a2, ba2, d);
				if (coords != null) {
					xcoords.add(x2m = coords[2]);
					ycoords.add(y2m = coords[3]);
					xcoords.add(x2p = coords[0]);
					ycoords.add(y2p = coords[1]);
					corrected = true;
				}
			}
			if (!corrected && bna2 > 1) {
				DPoint3[] p3s = findClosestBonds(mol, b, a2, bna2, screenCoords, p1, p2, ex, ey, d, false);
				double ip1[] = new double[2], ip2[] = new double[2];
				if (p3s[1] != null) {
					double lmbp[] = calcSideLineOfBondByPoints(-1, p2, p3s[1]);
					ip1 = DrawingUtil.calcIntersectPointOf2Lines(lmbp[0], lmbp[1], lmbp[2], lmbp[3], x1p, y1p, x2p, y2p);
					ip2 = DrawingUtil.calcIntersectPointOf2Lines(lmbp[0], lmbp[1], lmbp[2], lmbp[3], x1m, y1m, x2m, y2m);
					xcoords.add(ip2[0]);
					ycoords.add(ip2[1]);
					xcoords.add(ip1[0]);
					ycoords.add(ip1[1]);
					corrected = true;
				}
				if (p3s[0] != null) {
					double[] lpbm = calcSideLineOfBondByPoints(1, p2, p3s[0]);
					double[] ipm1 = DrawingUtil.calcIntersectPointOf2Lines(lpbm[0], lpbm[1], lpbm[2], lpbm[3], x1p, y1p, x2p, y2p);
					double[] ipm2 = DrawingUtil.calcIntersectPointOf2Lines(lpbm[0], lpbm[1], lpbm[2], lpbm[3], x1m, y1m, x2m, y2m);
					if (corrected) {
						double[] ip = DrawingUtil.calcIntersectPointOf2Lines(ipm1[0], ipm1[1], ipm2[0], ipm2[1], ip1[0], ip1[1], ip2[0], ip2[1]);
						if (xcoords.size() > 1 && ycoords.size() > 1) {
							xcoords.remove(xcoords.size() - 1);
							ycoords.remove(ycoords.size() - 1);
							xcoords.remove(xcoords.size() - 1);
							ycoords.remove(ycoords.size() - 1);
						}
						xcoords.add(ipm2[0]);
						ycoords.add(ipm2[1]);
						xcoords.add(ip[0]);
						ycoords.add(ip[1]);
						xcoords.add(ip1[0]);
						ycoords.add(ip1[1]);
					} else {
						xcoords.add(ipm2[0]);
						ycoords.add(ipm2[1]);
						xcoords.add(ipm1[0]);
						ycoords.add(ipm1[1]);
						corrected = true;
					}
				}
			}
		}
		// With no correction the p2 end keeps its plain corners, minus corner first, which closes
		// the outline without crossing.
		if (!corrected) {
			xcoords.add(x2m);
			ycoords.add(y2m);
			xcoords.add(x2p);
			ycoords.add(y2p);
		}
		
		paintBondByPoints(g, xcoords, ycoords);
	}

	/**
	 * Computes a bold bond's two p2-end corners (plus corner in 0..1, minus corner in 2..3) so
	 * they meet neighbour bond b2, or returns null. It is accepted only when b2 is bold or both
	 * bonds are at least 2 * d long, the join is not inline, and the bonds do not fold onto each
	 * other.
	 */
	private double[] correctBoldBondLineCoordinates(MoleculeGraph mol, DPoint3 p1, DPoint3 p2, DPoint3[] screenCoords, 
				double x1p, double y1p, double x1m, double y1m, double x2p, double y2p, double x2m, double y2m, MolAtom a2, MolBond b2, double d) {
		double[] bcoords = new double[4];
		MolAtom a21 = b2.getAtom1();
		MolAtom a22 = b2.getAtom2();
		int i3 = 0;
		boolean isturnedb2 = false;
		int b2stereo = b2.getFlags() & 0x30;
		if (a21.equals(a2)) {
			i3 = mol.indexOf(a22);
		} if (a22.equals(a2)) {
			i3 = mol.indexOf(a21);
			isturnedb2 = true;
		}
		DPoint3 p3 = i3 >= 0 ? screenCoords[i3] : null;
		if (p3 == null) {
			return null;
		}
		double alpha = p2.angle2D(p1.x, p1.y);
		if (alpha < 0) {
			alpha = 2 * Math.PI + alpha;
		}
		double beta = p2.angle2D(p3.x, p3.y);
		if (beta < 0) {
			beta = 2 * Math.PI + beta;
		}
		double bondsan = beta - alpha;	
		double aba = Math.abs(bondsan);
		double coords12[] = new double[4];
		double coords23[] = new double[4];
		double dist12, dist23, dif;
		dist12 = p1.distance2D(p2);
		dist23 = p2.distance2D(p3);
		double ip[];

		dif = Math.abs(Math.PI - aba);
		boolean inline = dif < Math.PI / 6 && (dif * dist12 < 3 * d || dif * dist23 < 3 * d);
		if ((b2.isBold() || !(dist12 < 2.0 * d || dist23 < 2.0 * d)) && !inline) {
			if ((aba < Math.PI / 2 && (aba * dist12 < 3 * d || aba * dist23 < 3 * d))
				|| (2 * Math.PI - aba < Math.PI / 2 
				&& ((2 * Math.PI - aba) * dist12 < 3 * d || (2 * Math.PI - aba) * dist23 < 3 * d))) {
				return null;
			}
		} else {
			return null;
		}
		
		// For a non-turned stereo-16 neighbour, only one corner is moved, to where this bond's
		// edge meets the wedge line from the other corner.
		if (bondsan < -Math.PI 
					|| (bondsan > 0 && bondsan < Math.PI)) {
			coords23 = calcOneSideOfaBond(b2, p2, p3, d, false, isturnedb2);
			if (!isturnedb2 && b2stereo == 16) {
				coords12[0] = x1p;
				coords12[1] = y1p;
				coords12[2] = x2p;
				coords12[3] = y2p;
				coords23[0] = x2m;
				coords23[1] = y2m;
				ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
				bcoords[0] = ip[0];
				bcoords[1] = ip[1];
				bcoords[2] = x2m;
				bcoords[3] = y2m;
			} else {
				// For a nearly straight join (within 0.2 rad of π), one corner is kept and the
				// other is taken from the start of b2's side line.
				if (aba > Math.PI - 0.2 && aba < Math.PI + 0.2) {
					bcoords[0] = x2p;
					bcoords[1] = y2p;
					bcoords[2] = coords23[0];
					bcoords[3] = coords23[1];
				} else {
					// Otherwise each edge of this bond is cut where it meets b2's side line on the
					// same side. When the lines are parallel or inline, the original corner is
					// kept.
					coords12[0] = x1m;
					coords12[1] = y1m;
					coords12[2] = x2m;
					coords12[3] = y2m;
					ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
					bcoords[2] = ip[0];
					bcoords[3] = ip[1];
					coords12[0] = x1p;
					coords12[1] = y1p;
					coords12[2] = x2p;
					coords12[3] = y2p;
					coords23 = calcOneSideOfaBond(b2, p2, p3, d, true, isturnedb2);
					if (!inline && !DrawingUtil.areLinesParallel(coords12, coords23)) {
						ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
						bcoords[0] = ip[0];
						bcoords[1] = ip[1];
					} else {
						bcoords[0] = x2p;
						bcoords[1] = y2p;
					}

				}
			}
		} else if ((bondsan < 0 && bondsan > -Math.PI) 
				|| bondsan > Math.PI) {
			coords23 = calcOneSideOfaBond(b2, p2, p3, d, true, isturnedb2);
			if (!isturnedb2 && b2stereo == 16) {
				coords12[0] = x1m;
				coords12[1] = y1m;
				coords12[2] = x2m;
				coords12[3] = y2m;
				coords23[0] = x2p;
				coords23[1] = y2p;
				ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
				bcoords[0] = x2p;
				bcoords[1] = y2p;
				bcoords[2] = ip[0];
				bcoords[3] = ip[1];
			} else {
				if (aba > Math.PI - 0.2 && aba < Math.PI + 0.2) {
					bcoords[0] = coords23[0];
					bcoords[1] = coords23[1];
					bcoords[2] = x2m;
					bcoords[3] = y2m;
				} else {
					coords12[0] = x1p;
					coords12[1] = y1p;
					coords12[2] = x2p;
					coords12[3] = y2p;
					if (DrawingUtil.areLinesParallel(coords12, coords23)) {
						bcoords[0] = x2p;
						bcoords[1] = y2p;
					} else {
						ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
						bcoords[0] = ip[0];
						bcoords[1] = ip[1];
					}
					coords12[0] = x1m;
					coords12[1] = y1m;
					coords12[2] = x2m;
					coords12[3] = y2m;
					coords23 = calcOneSideOfaBond(b2, p2, p3, d, false, isturnedb2);

					if (!inline && !DrawingUtil.areLinesParallel(coords12, coords23)) {
						ip = DrawingUtil.calcIntersectPointOf2Lines(coords12, coords23);
						bcoords[2] = ip[0];
						bcoords[3] = ip[1];
					} else {
						bcoords[2] = x2m;
						bcoords[3] = y2m;
					}
				}
			}
		} 

		return bcoords;
	}

	/**
	 * Draws a line, logging the error instead of throwing it if the
	 * graphics call fails.<br>
	 */
	public static void gDrawLine (Graphics2D g,int x1, int y1, int x2, int y2) {
		// Any Throwable from the draw, errors included, is caught and printed to standard error
		// with the coordinates, so it does not reach the caller.
		try {
			g.drawLine (x1, y1, x2, y2);
		}
		catch (Throwable ex) {
			System.err.println ("Graphics.drawLine bug "+x1+" "+y1+" "+x2+" "+y2+" "+ex.getMessage());
		}
	}
}
