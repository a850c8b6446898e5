/*
 * Paints an atom-set point of exactly two atoms as a thin rectangle along the line between their
 * transformed positions; any other atom count is painted as a plain point by the superclass. The
 * outline is stroked twice, a 2-pixel white pass under a 1-pixel colored one, and the caller's
 * color and stroke are restored afterwards.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class MAtomSetPointPainter extends MPointPainter
{
    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D transform, int mode, Color elColor, Color selectedColor, Color focusColor)
    {
        MAtomSetPoint asp = (MAtomSetPoint)mo;
        MolAtom[] atoms = asp.getAtoms();
        if(atoms.length == 2)
        {
            // Half-width of the band: 0.2 model units at the current scale.
            double d = 0.2 * transform.getScale();
            // bit 1 of the mode: antialiasing
            if((mode & 1) != 0)
                GraphicsUtil.setAntialias(g, true);
            DPoint3 p1 = atoms[0].getLocation();
            DPoint3 p2 = atoms[1].getLocation();
            // Converts both atom positions to screen coordinates in place.
            transform.transform(p1);
            transform.transform(p2);
            double x12 = p2.x - p1.x;
            double y12 = p2.y - p1.y;
            double r12 = Math.sqrt(x12 * x12 + y12 * y12);
            double ex = x12 / r12;
            double ey = y12 / r12;
            // Unit normal to the atom axis: a horizontal axis e=(1,0) gives n=(0,-1), so the
            // corners sit d above and below each atom.
            double nx = ey;
            double ny = -ex;
            GeneralPath gp = new GeneralPath();
            gp.moveTo((float)(p1.x - nx * d), (float)(p1.y - ny * d));
            gp.lineTo((float)(p2.x - nx * d), (float)(p2.y - ny * d));
            gp.lineTo((float)(p2.x + nx * d), (float)(p2.y + ny * d));
            gp.lineTo((float)(p1.x + nx * d), (float)(p1.y + ny * d));
            // Returns to the first corner to close the outline.
            gp.lineTo((float)(p1.x - nx * d), (float)(p1.y - ny * d));
            Color oldcolor = g.getColor();
            Stroke oldstroke = g.getStroke();
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(2.0F, 2, 0));
            g.draw(gp);
            // Selection color first, then the element color, else whatever color the Graphics2D
            // already had.
            g.setColor(asp.isSelected() ? selectedColor : (elColor != null ? elColor : oldcolor));
            g.setStroke(new BasicStroke(1.0F, 2, 0));
            g.draw(gp);
            g.setColor(oldcolor);
            g.setStroke(oldstroke);
            if((mode & 1) != 0)
                GraphicsUtil.setAntialias(g, false);
        } else
        {
            super.paint(asp, g, transform, mode, elColor, selectedColor, focusColor);
        }
    }

}
