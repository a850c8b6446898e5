/*
 * Prints a document on a single page, after string-named callback commands have stored the
 * document and the display settings. The settings go into a MolPainterCommon kept by this object,
 * and "print" opens the system print dialog. The print job then calls back the Printable method,
 * which builds a fresh painter from those settings. That painter fits and centres the document on
 * the page's imageable area.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints a document on one page (loaded as "common.swing.Print"), drawn by a MolPainter with
 * the display settings given. Commands: setAtomSize, setBondSpacing, setDispopts,
 * setDocument, print (the parent component).
 */
public class Print implements CallbackIface, Printable {
    /**
     * Holds the bond spacing and the display options. Each painter made in print(Graphics, ...)
     * shares it.
     */
    private final MolPainterCommon common = new MolPainterCommon();
    private double atomSize = MolPainter.DEFAULT_ATOM_SIZE;
    private MDocument document;

    public Object callback(String method, Object arg) {
        if (method.equals("setAtomSize")) {
            // The Number casts accept any boxed numeric type. "setDispopts" below, however,
            // requires an Integer.
            atomSize = ((Number) arg).doubleValue();
        } else if (method.equals("setBondSpacing")) {
            common.setBondSpacing(((Number) arg).doubleValue());
        } else if (method.equals("setDispopts")) {
            common.setDispopts(((Integer) arg).intValue());
        } else if (method.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (method.equals("print")) {
            print((Component) arg);
        }
        return null;
    }

    private void print(Component parent) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        // printDialog returns false when the user cancels, and then nothing is printed.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException ex) {
                // A printer failure is reported in a dialog over the given parent component, not
                // thrown.
                JOptionPane.showMessageDialog(parent, "Printing failed: " + ex.getMessage(), "Print",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Draws the document fitted and centred on the imageable area of the first page. */
    public int print(java.awt.Graphics g, PageFormat pf, int page) {
        // Only page index 0 exists, so the job stops after one page. With no document set, it
        // prints nothing.
        if (page > 0 || document == null) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g;
        // Moving the origin to the imageable area lets the painter draw from (0, 0) inside the
        // printable margins.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        // The imageable size is truncated to whole points, for example 451.3 by 697.9 becomes 451
        // by 697.
        Dimension d = new Dimension((int) pf.getImageableWidth(), (int) pf.getImageableHeight());
        // A new painter is made on each call, because Java printing may call this method more than
        // once for the same page.
        MolPainter p = new MolPainter(common);
        p.setAtomSize(atomSize);
        p.setBackground(Color.white);
        p.setCentralized(true);
        p.setBoundsFor(document);
        p.setScreen(d);
        // maxScale gives the largest scale at which the document bounds set above fit the area;
        // with centralizing on, it is centred.
        p.setScale(p.maxScale(d));
        p.paintDocument(g2, document, null);
        return PAGE_EXISTS;
    }
}
