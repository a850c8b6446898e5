/*
 * Renders a template into a square ARGB image icon. It fills the background, then lets a
 * MolPrinter paint a non-empty molecule at a scale that fits. One shared instance is reached
 * through getInstance.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.templates.Template;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws template pictures: the template molecule as the toolkit paints it, scaled into a square.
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
        // A molecule without atoms gives an icon of plain background.
        if (m.getAtomCount() > 0) {
            beldetia.marvin.MolPrinter p = new beldetia.marvin.MolPrinter(m);
            p.setBackgroundColor(options.getBackground());
            // Takes the smaller of the configured scale and the scale that fits a square 8 pixels
            // narrower than the icon. For a 24-pixel icon the molecule must fit 16 by 16, and
            // small molecules stop at the configured scale (28 by default).
            p.setScale(Math.min(options.getSimpleMoleculeScale(), p.maxScale(new Dimension(size - 8, size - 8))));
            p.paint(g, new Rectangle(0, 0, size, size));
        }
        g.dispose();
        return new javax.swing.ImageIcon(img);
    }
}
