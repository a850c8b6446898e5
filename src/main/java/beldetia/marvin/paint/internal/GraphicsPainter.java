/*
 * Contract for drawing one MObject on a Graphics2D through a transform, with a mode and three
 * colors.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

public interface GraphicsPainter {
    void paint(MObject mo, Graphics2D g, CTransform3D trans, int mode, Color linecolor, Color selectcolor, Color focuscolor);
}
