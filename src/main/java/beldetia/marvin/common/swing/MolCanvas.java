/*
 * Abstract Swing component holding the mouse-drag math for navigating a molecule view. initDrag
 * records the press point and time; zoomRotate, rotZ and rot3D then turn pointer movement since
 * that point into a scale or rotation written into a caller-supplied CTransform3D. Subclasses
 * supply the painter, whose scale turns pixel distances into angles, and the base transform
 * center.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public abstract class MolCanvas extends JComponent {
	private static final long serialVersionUID = -5462802359996287421L;
	protected int draggedPointerX, draggedPointerY;
	protected double dragPhi, dragPhiX, dragPhiY;
	
	private long dragWhen;
	
	public abstract MolPainter getPainter();
	public abstract DPoint3 calcTransformCenter();
	
	protected void initDrag(MouseEvent ev) {
		draggedPointerX = ev.getX();
		draggedPointerY = ev.getY();
		dragWhen = ev.getWhen();

		// The accumulated angles restart at zero with each new drag.
		dragPhi = dragPhiX = dragPhiY = 0;
	}
	
	protected int getNavMode() {
		// Keeps only the 0x38 bits of the display options, the same field setDispOpts turns into a
		// navigation mode.
		return getPainter().getCommon().getDispopts() & 0x38;

	}

	protected long getDragTime(MouseEvent ev) {
		return ev.getWhen() - dragWhen;
	}

	protected void zoomRotate(MouseEvent ev, CTransform3D u, boolean enablerot) {
		Dimension d = getSize();
		double dx = ev.getX() - draggedPointerX;
		double dy = ev.getY() - draggedPointerY;

		// Mostly vertical movement, or disabled rotation, scales: dy = 50 on a 400 pixel height
		// gives c = 0.125, clamped to 0.1, so the scale is 1.1.
		if (Math.abs(dx) <= Math.abs(dy) || !enablerot) {
			// scale
			double c = dy / d.height;
			if (c > 0.1)
				c = 0.1;
			if (c < -0.1)
				c = -0.1;
			u.setScale(1 + c);
		} else {
			// rotate
			double mag = getPainter().getScale();
			double phi = 0.5 * dx / mag;
			u.setRotation(0, 0, 1, phi);
		}
	}
	
	protected void rotZ(MouseEvent ev, CTransform3D u) {
		Dimension d = getSize();
		double mag = getPainter().getScale();
		
		double rx = ev.getX() - (d.width / 2);
		double ry = (d.height / 2) - ev.getY();
		double r = Math.sqrt(rx * rx + ry * ry);
		// Normalizes the offset from the center to a unit vector; within one pixel of the center
		// it is left unscaled.
		if (r >= 1) {
			rx /= r;
			ry /= r;
		}
		
		double dx = 0.5 * (ev.getX() - draggedPointerX);
		double dy = 0.5 * (draggedPointerY - ev.getY());
		
		// Only the movement across the radius direction turns the view about z; movement straight
		// toward or away from the center gives phi = 0.
		double phi = (rx * dy - ry * dx) / mag;
		
		u.setRotation(0, 0, 1, phi);
	}
	
	protected void rot3D(MouseEvent ev, CTransform3D u) {
		double mag = getPainter().getScale();
		
		double xphi = 0.5 * (ev.getY() - draggedPointerY) / mag;
		double yphi = 0.5 * (ev.getX() - draggedPointerX) / mag;
		
		double phi = Math.sqrt(xphi * xphi + yphi * yphi);
		
		dragPhi += phi;
		dragPhiX += xphi;
		dragPhiY += yphi;

		u.setRotation(xphi, yphi, 0, phi);
	}
	
	protected DPoint3 calcTransformCenter(int nav) {
		DPoint3 o = calcTransformCenter();
		MolPainter painter = getPainter();
		
		// Mode 24 keeps the subclass center; any other mode moves the center to the middle of the
		// component, scales z by the painter scale over 1.54, and maps it back through the inverse
		// transform and then the painter's R transform.
		if (nav != 24) {
			o.x = (double)(getSize().width / 2);
			o.y = (double)(getSize().height / 2);
			o.z *= painter.getScale() / 1.54;
			
			CTransform3D t = painter.getTransformMatrix(),
						 tinv = new CTransform3D(t);
			
			tinv.invert();
			tinv.transform(o);
			painter.getRTransformRef().transform(o);
		}
		
		return o;
	}
}
