/*
 * Provides a viewer window whose File menu opens a chosen file, parses its XY point block and
 * passes the points to a SpectrumPanel. load decides whether it is inside an (XY..XY) block by
 * resetting a flag at every ## record, so only lines between that record and the next one are read
 * as numbers; it also picks up the XUNITS value. The points are sorted by x before display,
 * because the panel takes the first and last x as its range. Read or parse failures appear as an
 * error dialog, and the previously shown spectrum stays on screen.
 */
package beldetia.calculations.ui.nmr.viewer;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * NMR spectrum viewer window: File / Open reads a JCAMP-DX file with (XY..XY) point data and
 * shows the spectrum.
 */
public class NMRSpectrumView {

    private final JFrame frame;
    private final SpectrumPanel panel = new SpectrumPanel();

    public NMRSpectrumView() {
        frame = new JFrame("NMR Spectrum Viewer");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem open = new JMenuItem("Open...");
        // Action listeners run on the Swing event thread, so the file is read and parsed there.
        open.addActionListener(e -> {
            JFileChooser ch = new JFileChooser();
            if (ch.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                try {
                    load(ch.getSelectedFile());
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(frame, "Cannot read spectrum: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        file.add(open);
        bar.add(file);
        frame.setJMenuBar(bar);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
    }

    public JFrame getFrame() {
        return frame;
    }

    /** Reads the XY point block and the x unit of a JCAMP-DX file. */
    public void load(File f) throws IOException {
        ArrayList<double[]> pts = new ArrayList<double[]>();
        String unit = "";
        boolean inData = false;
        BufferedReader r = new BufferedReader(new FileReader(f));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("##")) {
                    // Every ## line sets the flag again. In files written by the exporter, ##PEAK
                    // TABLE follows the points and switches reading off, so peak rows are not
                    // plotted.
                    inData = line.toUpperCase().startsWith("##XYPOINTS=(XY..XY)");
                    if (line.toUpperCase().startsWith("##XUNITS=")) {
                        // substring(9) skips the nine characters of "##XUNITS=". The check ignores
                        // case but the value keeps its case: "##xunits= PPM" gives "PPM".
                        unit = line.substring(9).trim();
                    }
                } else if (inData && line.length() > 0) {
                    // Any run of commas, semicolons or whitespace separates values, and they are
                    // taken as consecutive x, y pairs: "1.0, 2.0" gives one point. An odd count or
                    // a leading separator throws, and the catch below converts that exception.
                    String[] v = line.split("[,;\\s]+");
                    for (int i = 0; i < v.length; i += 2) {
                        pts.add(new double[] {Double.parseDouble(v[i]), Double.parseDouble(v[i + 1])});
                    }
                }
            }
        } catch (RuntimeException e) {
            // RuntimeException covers NumberFormatException and index errors; they are rethrown as
            // an IOException with the original as its cause.
            throw new IOException("Bad point data in " + f.getName(), e);
        } finally {
            r.close();
        }
        // At least two points are required, matching the minimum the panel needs before it draws
        // anything.
        if (pts.size() < 2) {
            throw new IOException("No (XY..XY) point data in " + f.getName());
        }
        // Ascending x is required because SpectrumPanel reads its min and max from the first and
        // last elements.
        pts.sort((a, b) -> Double.compare(a[0], b[0]));
        double[] xs = new double[pts.size()];
        double[] ys = new double[pts.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = pts.get(i)[0];
            ys[i] = pts.get(i)[1];
        }
        panel.setData(xs, ys, unit);
        frame.setTitle("NMR Spectrum Viewer - " + f.getName());
    }
}
