package beldetia.marvin.swing;

import beldetia.marvin.io.image.exporter.JpegExport;
import beldetia.marvin.swing.modules.JpegExportOptsDialog;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Saves the drawing of a panel as an image file: asks for the file (its extension gives the
 * format), makes the background images to paint on, and writes them.
 */
public class SaveImageTool {
    private final Component parent;
    private File imageFile;
    private String format;
    private Dimension imageSize;
    private String molSource;
    /** The export options dialog of the chosen format (JPEG), or null. */
    private MarvinModule optsDialog;
    /** Whether chooseFile chose a file that no image was made for yet. */
    private boolean chosen;

    public SaveImageTool(Component parent) {
        this.parent = parent;
    }

    public Component getParentContainer() { return parent; }
    public File getImageFile() { return imageFile; }
    public String getFormat() { return format; }
    public Dimension getImageSize() { return imageSize; }
    /** The scale chosen in the options dialog of the format (1 without one). */
    public double getMagnification() {
        // The options dialog must answer getMag with a Double.
        return optsDialog != null ? ((Double) optsDialog.modfunc("getMag")).doubleValue() : 1.0;
    }
    public boolean isTransparent() { return false; }
    /** Vector export modules are not available; raster images are used. */
    public Object getExportModule() { return null; }

    /** The structure source to be stored with the image, where the format allows it. */
    public void setMolSourceOnImageExport(String src) { molSource = src; }

    /** Asks for the image file (its extension gives the format); false if the user cancelled. */
    public boolean chooseFile() {
        JFileChooser fc = new JFileChooser();
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        File f = fc.getSelectedFile();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // The format is the text after the last dot, lower-cased with Locale.ROOT so the result
        // does not depend on the default locale: "a.PNG" gives png, "a.jpg" gives jpeg. A name
        // ending in a dot gives an empty format, which no writer takes.
        String fmt = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "png";
        if (fmt.equals("jpg")) {
            fmt = "jpeg";
        }
        if (dot < 0) {
            // A name without a dot is saved as PNG with ".png" appended.
            f = new File(f.getPath() + ".png");
        }
        // Checked before anything is stored, so a rejected choice leaves the earlier file and
        // format in place.
        if (!ImageIO.getImageWritersByFormatName(fmt).hasNext()) {
            JOptionPane.showMessageDialog(parent, "Unsupported image format: " + fmt);
            return false;
        }
        imageFile = f;
        format = fmt;
        chosen = true;
        return true;
    }

    /**
     * Returns n background images of size d to paint on, asking for the image file unless
     * chooseFile has just chosen one; null if the user cancelled.
     */
    public Object[] createInitialImages(Dimension d, Color bg, double scale, int n) {
        if (!chosen && !chooseFile()) {
            return null;
        }
        // Cleared so that the next call asks for a file again.
        chosen = false;
        imageSize = new Dimension(d);
        // Reset so a non-JPEG export never uses the options of an earlier JPEG one.
        optsDialog = null;
        if (format.equals("jpeg")) {
            // the JPEG options (size, quality, source) are asked; it makes the images
            optsDialog = new JpegExportOptsDialog();
            Object[] imgs = (Object[]) optsDialog.modfunc(new Object[] {imageSize, Double.valueOf(scale), bg, this, format,
                    Integer.valueOf(n)});
            // A null result means the user cancelled; with no file, exportImage does nothing.
            if (imgs == null) {
                imageFile = null;
            }
            return imgs;
        }
        // The alpha is forced to 0xff, so the background is opaque whatever alpha bg has.
        return createBackgroundImages(parent, d, bg.getRGB() | 0xff000000, n);
    }

    /** n images of size d filled with the ARGB colour rgba. */
    public static Image[] createBackgroundImages(Component comp, Dimension d, int rgba, int n) {
        Image[] imgs = new Image[n];
        for (int i = 0; i < n; i++) {
            // At least 1 by 1 pixel, because BufferedImage rejects a zero width or height.
            BufferedImage im = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(rgba, true));
            g.fillRect(0, 0, im.getWidth(), im.getHeight());
            g.dispose();
            imgs[i] = im;
        }
        return imgs;
    }

    /**
     * Writes the image to the chosen file; several images (the frames of an animation) go to
     * numbered files, name1.png, name2.png, ...
     */
    public void exportImage(Object[] imgs) {
        if (imgs == null || imgs.length == 0 || imageFile == null) {
            return;
        }
        String path = imageFile.getPath();
        int dot = path.lastIndexOf('.');
        for (int i = 0; i < imgs.length; i++) {
            // Several images are numbered before the extension: "a.png" with 3 images gives
            // a1.png, a2.png and a3.png. chooseFile always leaves a dot in the name.
            File f = imgs.length == 1 ? imageFile : new File(path.substring(0, dot) + (i + 1) + path.substring(dot));
            BufferedImage im = (BufferedImage) imgs[i];
            // The ImageIO JPEG and BMP writers do not take an alpha channel, so the image is
            // copied onto an RGB one first.
            if (format.equals("jpeg") || format.equals("bmp")) {
                BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgb.createGraphics();
                g.drawImage(im, 0, 0, null);
                g.dispose();
                im = rgb;
            }
            try {
                if (optsDialog != null) {
                    JpegExport je = (JpegExport) optsDialog.modfunc("createExportModule");
                    // The structure source is stored only when the JPEG options ask for it.
                    Files.write(f.toPath(), je.write(im, je.saveSource ? molSource : null));
                } else {
                    ImageIO.write(im, format, f);
                }
            } catch (IOException ex) {
                // The first failure stops the export; later frames are not written.
                JOptionPane.showMessageDialog(parent, "Cannot write " + f + ": " + ex.getMessage());
                return;
            }
        }
    }
}
