package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.templates.Template;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws template pictures: the skeleton of the template molecule scaled into a square.
 */
public class TemplateIconFactory {

    private static final TemplateIconFactory INSTANCE = new TemplateIconFactory();

    public static TemplateIconFactory getInstance() {
        return INSTANCE;
    }

    private TemplateIconFactory() {
    }

    public javax.swing.Icon getIcon(Template template, TemplateDisplayOption options) {
        int size = options.getSize();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(options.getBackground());
        g.fillRect(0, 0, size, size);
        beldetia.struc.Molecule m = template.getMolecule();
        int n = m.getAtomCount();
        if (n > 0) {
            double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                minx = Math.min(minx, m.getAtom(i).getX());
                maxx = Math.max(maxx, m.getAtom(i).getX());
                miny = Math.min(miny, m.getAtom(i).getY());
                maxy = Math.max(maxy, m.getAtom(i).getY());
            }
            double extent = Math.max(maxx - minx, maxy - miny);
            double scale = extent > 0 ? Math.min(options.getSimpleMoleculeScale(), (size - 8) / extent) : 1;
            double ox = size / 2.0 - scale * (minx + maxx) / 2;
            double oy = size / 2.0 + scale * (miny + maxy) / 2;
            g.setColor(Color.black);
            for (int i = 0; i < m.getBondCount(); i++) {
                beldetia.struc.MolBond b = m.getBond(i);
                g.drawLine((int) (ox + scale * b.getAtom1().getX()), (int) (oy - scale * b.getAtom1().getY()),
                           (int) (ox + scale * b.getAtom2().getX()), (int) (oy - scale * b.getAtom2().getY()));
            }
        }
        g.dispose();
        return new javax.swing.ImageIcon(img);
    }
}
