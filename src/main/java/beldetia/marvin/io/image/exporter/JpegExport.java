/*
 * Renders a molecule to a raster image with MolPrinter and encodes it as JPEG, another ImageIO
 * format or PostScript, depending on the format field. parseOption reads one comma-separated
 * option per call into the width, height, quality and scale fields. size turns these into image
 * dimensions, and getImageSize runs open(format) first so that the same calculation uses the
 * options of that format. convert paints on a white RGB canvas; writePS then redraws through a
 * print service for "ps", ImageIO writes the other non-JPEG formats, and write encodes JPEG with
 * the set quality and an optional comment holding the MRV export.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.MolExporter;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.ImageExportIface;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.SimpleDoc;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * JPEG image export; the same drawing is written as PNG, GIF, BMP ("msbmp") and TIFF through
 * ImageIO and as PostScript ("ps") through the Java print service. Options (comma separated):
 * w&lt;width&gt;, h&lt;height&gt;, Q&lt;quality 0-100&gt;, scale&lt;pixels per bond length&gt;.
 * The MRV source is saved as the JPEG image comment when saveSource is set.
 */
public class JpegExport extends MolExportModule implements ImageExportIface {
    /**
     * Used for a side that has no w or h option, unless scale alone sets both sides.
     */
    private static final int DEFAULT_SIZE = 200;

    /** JPEG quality, 0 to 100. */
    public int qualityValue = 90;
    /** Whether the structure source is written into the image comment. */
    public boolean saveSource = true;
    /**
     * Zero means unset; set by the w and h options.
     */
    private int width, height;
    /**
     * Bond-length scale; zero means the drawing is fitted into the image instead.
     */
    private double scale;

    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        i = parseCharIfOptionSign(opts, i);
        // Each call takes the text up to the next comma as one option, ignores unknown ones and
        // returns the end so the caller can continue after it.
        int end = opts.indexOf(',', i);
        end = end < 0 ? opts.length() : end;
        String t = opts.substring(i, end);
        try {
            // For example "w300" gives width 300, "Q75" gives quality 75 and "scale28.5" gives
            // scale 28.5.
            if (t.matches("w\\d+")) {
                width = Integer.parseInt(t.substring(1));
            } else if (t.matches("h\\d+")) {
                height = Integer.parseInt(t.substring(1));
            } else if (t.matches("Q\\d+")) {
                qualityValue = Integer.parseInt(t.substring(1));
            } else if (t.startsWith("scale")) {
                scale = Double.parseDouble(t.substring(5));
            }
        } catch (NumberFormatException ex) {
            // A number that will not parse, such as an int that overflows or "scalex", is reported
            // with the option text.
            throw new IllegalArgumentException(t);
        }
        return end;
    }

    public MolImageSize getImageSize(Molecule m, String format) {
        try {
            open(format);
        } catch (MolExportException ex) {
            // null tells the caller that the format could not be opened.
            return null;
        }
        return size(m);
    }

    private MolImageSize size(Molecule m) {
        int w = width > 0 ? width : DEFAULT_SIZE;
        int h = height > 0 ? height : DEFAULT_SIZE;
        // scale sets the size only when neither w nor h is given; the drawing's bounding rectangle
        // at that scale, at least one pixel each way, becomes the image size.
        if (scale > 0 && width <= 0 && height <= 0) {
            MolPrinter p = new MolPrinter(m);
            p.setScale(scale);
            Rectangle r = p.getBoundingRectangle(new Molecule[] {m});
            w = Math.max(1, r.width);
            h = Math.max(1, r.height);
        }
        return new MolImageSize(w, h, scale);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        MolImageSize s = size(mol);
        // An opaque RGB canvas filled white, so the background is white before the structure is
        // drawn.
        BufferedImage img = new BufferedImage(s.width, s.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, s.width, s.height);
        MolPrinter p = new MolPrinter(mol);
        p.setBackgroundColor(Color.WHITE);
        if (scale > 0) {
            p.setScale(scale);
        } else {
            // Without a scale, the printer's maxScale for the image rectangle fits the drawing
            // into the image.
            p.setScale(p.maxScale(new Rectangle(0, 0, s.width, s.height)));
        }
        p.paint(g, new Rectangle(0, 0, s.width, s.height));
        g.dispose();
        try {
            if ("ps".equals(format)) {
                return writePS(p, s);
            }
            // Any format other than "jpeg" goes to ImageIO, with "msbmp" mapped to its "bmp"
            // writer; a null format falls through to JPEG.
            if (format != null && !"jpeg".equals(format)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(img, "msbmp".equals(format) ? "bmp" : format, bos);
                return bos.toByteArray();
            }
            // The comment holds the MRV export of the molecule only when saveSource is set.
            return write(img, saveSource ? MolExporter.exportToFormat(mol, "mrv") : null);
        } catch (IOException ex) {
            throw new MolExportException("Cannot write JPEG: " + ex.getMessage(), ex);
        }
    }

    /** PostScript of the structure drawn by p in a box of size s (vector graphics). */
    private static byte[] writePS(final MolPrinter p, final MolImageSize s) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamPrintServiceFactory[] f = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript");
        // With no factory for PostScript output there is no print service to use, and this is
        // reported as an IOException.
        if (f.length == 0) {
            throw new IOException("No PostScript print service");
        }
        Printable pr = (g, pf, page) -> {
            // Only a single page is printed.
            if (page > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) g;
            // Moves to the page's printable area so that margins do not clip the drawing.
            g2.translate(pf.getImageableX(), pf.getImageableY());
            p.paint(g2, new Rectangle(0, 0, s.width, s.height));
            return Printable.PAGE_EXISTS;
        };
        try {
            f[0].getPrintService(bos).createPrintJob().print(
                    new SimpleDoc(pr, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), new HashPrintRequestAttributeSet());
        } catch (PrintException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        return bos.toByteArray();
    }

    /** The image as JPEG of the quality set, with the comment (if not null). */
    public byte[] write(BufferedImage img, String comment) throws IOException {
        // Uses the first JPEG writer that ImageIO offers.
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = w.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality is clamped to 0..100 and then scaled to 0..1, so 90 gives 0.9 and 150 gives 1.0.
        param.setCompressionQuality(Math.max(0, Math.min(100, qualityValue)) / 100f);
        IIOMetadata meta = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        if (comment != null) {
            // The native JPEG metadata tree; the comment becomes a "com" node appended to its
            // markerSequence.
            String f = "javax_imageio_jpeg_image_1.0";
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(f);
            IIOMetadataNode com = new IIOMetadataNode("com");
            com.setAttribute("comment", comment);
            ((IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0)).appendChild(com);
            meta.setFromTree(f, root);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, meta), param);
        } finally {
            // The writer is disposed even when writing fails; the stream is closed by the
            // try-with-resources.
            w.dispose();
        }
        return bos.toByteArray();
    }
}
