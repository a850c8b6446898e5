/*
 * Base painter that draws nothing: it only sets the graphics color to c, and leaves the current
 * color unchanged when c is null.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

public class MObjectPainter implements GraphicsPainter {
    public void paint(MObject mo,Graphics2D g,CTransform3D t,
        int f,Color c,Color selc,Color focusc) {
        if (c != null) {
            g.setColor(c);
        }
    }
}
