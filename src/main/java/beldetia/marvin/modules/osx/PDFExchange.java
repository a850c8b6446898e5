/*
 * Moves a molecule to and from PDF. Export draws it onto a single 100 by 100 point page and embeds
 * the molecule, exported in the "MRV" format, as the document's XMP metadata. Import reads that
 * metadata back and parses it as a molecule. Only the metadata carries the structure, because the
 * drawing is never parsed.
 */
package beldetia.marvin.modules.osx;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PDFExchange {

    public static byte[] exportToPdf(Molecule mol, Properties properties) {
        Document doc = new Document(new Rectangle(100,100));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            PdfWriter writer = PdfWriter.getInstance(doc, stream);
            doc.open();
            PdfContentByte content = writer.getDirectContent();
            MolPrinter printer = new MolPrinter(mol);
            // The scale is the largest that fits the molecule into the same 100 by 100 area used
            // for the page and the graphics, so the drawing fills the page.
            printer.setScale(printer.maxScale(new java.awt.Rectangle(100,100)));
            Graphics2D g = content.createGraphics(100, 100);
            printer.paint(g, new java.awt.Rectangle(100,100));
            g.dispose();
            writer.createXmpMetadata();
            // The metadata created above is then set to the molecule bytes, which importFromPDF
            // reads back.
            writer.setXmpMetadata(MolExporter.exportToBinFormat(mol, "MRV"));
            doc.close();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After a document or I/O error the trace is printed and whatever bytes were written are
        // returned, which may be an incomplete PDF.
        return stream.toByteArray();
    }

    public static Molecule importFromPDF(InputStream pdf) {
        try {
            PdfReader reader = new PdfReader(pdf);
            byte[] metaData = reader.getMetadata();
            reader.close();
            // The metadata is handed to the importer unchanged. Null is returned only when reading
            // throws an I/O error.
            return MolImporter.importMol(metaData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

}
