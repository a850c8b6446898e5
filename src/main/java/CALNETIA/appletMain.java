package CALNETIA;

import evtaLin.mapListOfMolecules;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The map viewer's start: java CALNETIA.appletMain [database] [map] [map size]. It shows the
 * splash, then the map and the log. A bin is opened from the "Bin" field: a line "SMILES name"
 * is a one-line bin, any other text is the name of a bin file on the bin server. SMILES pasted
 * one per line are located on the map.
 */
public class appletMain extends JFrame {

    /**
     * main overwrites these three from its arguments before any frame is built, and the
     * constructor reads them, so they must be set first.
     */
    public static String dbName = "ChEMBL.50";
    public static String mapName = "MQN";
    public static Point mapSize = new Point(500, 500);
    /**
     * One window shared by every bin, built once when the class loads.
     */
    public static displayInfoWindow displayInfoOnBinView = new displayInfoWindow();

    final imageHandler ih;
    final JTextField binField = new JTextField(30);
    final JTextArea smilesArea = new JTextArea(20, 25);

    public appletMain() {
        setTitle(dbName + " " + mapName);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ih = new imageHandler(dbName, mapName, mapSize.x);

        JPanel binPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton openBin = new JButton("Open Bin");
        // The button and Enter in the field do the same thing; surrounding spaces are trimmed
        // first.
        openBin.addActionListener(e -> openBin(binField.getText().trim()));
        binField.addActionListener(e -> openBin(binField.getText().trim()));
        binPanel.add(new JLabel("Bin:"));
        binPanel.add(binField);
        binPanel.add(openBin);

        JPanel locatePanel = new JPanel(new BorderLayout());
        JButton locate = new JButton("Locate Molecules");
        locate.addActionListener(e -> locate());
        locatePanel.add(new JLabel("SMILES, one per line:"), BorderLayout.NORTH);
        locatePanel.add(new JScrollPane(smilesArea), BorderLayout.CENTER);
        locatePanel.add(locate, BorderLayout.SOUTH);

        getContentPane().add(binPanel, BorderLayout.NORTH);
        getContentPane().add(ih, BorderLayout.CENTER);
        getContentPane().add(locatePanel, BorderLayout.EAST);
        pack();
    }

    /** Opens a bin's molecules in a MolWindow; returns the window, or null if it failed. */
    MolWindow openBin(String bin) {
        if (bin.isEmpty()) {
            return null;
        }
        try {
            MolWindow mw = new MolWindow();
            // Text with a space is read as "SMILES name" and the name is the second field, so "CCO
            // ethanol" is titled "ethanol". Words after a second space are not in the title.
            String[] fields = bin.split(" ");
            if (fields.length > 1) {
                mw.setMolsFile(bin, fields[1]);
                mw.setTitle(fields[1]);
            } else {
                mw.handlerForLargeMolecules(bin);
                mw.setTitle(bin);
            }
            // The grid grows by the name labels once filled; packing keeps the buttons in view.
            mw.pack();
            mw.setVisible(true);
            logWindow.updateLog("Opened bin " + bin + "\n");
            return mw;
        } catch (Exception ex) {
            logWindow.updateLog("Could not open bin " + bin + ": " + ex + "\n");
            return null;
        }
    }

    /** Locates the pasted SMILES on the map; the work runs off the event thread. */
    void locate() {
        // Blank lines are dropped and the rest trimmed; an empty area still passes on an empty
        // list.
        ArrayList<String> smiList = new ArrayList<String>();
        for (String line : smilesArea.getText().split("\n")) {
            if (!line.trim().isEmpty()) {
                smiList.add(line.trim());
            }
        }
        final mapListOfMolecules ml = new mapListOfMolecules(this, ih, smiList);
        // Each click starts its own thread, so two clicks can run at the same time.
        new Thread(ml::actionPerformed).start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            dbName = args[0];
        }
        if (args.length > 1) {
            mapName = args[1];
        }
        if (args.length > 2) {
            // The map is square: "600" gives 600 x 600. A third argument that is not a number
            // throws out of main before any window opens.
            int size = Integer.parseInt(args[2]);
            mapSize = new Point(size, size);
        }
        beginWindow splash = new beginWindow();
        // The splash stays up for a fixed 2 s on the main thread.
        Thread.sleep(2000);
        splash.dispose();
        // The frames are built on the event thread, and main waits until both are shown.
        SwingUtilities.invokeAndWait(() -> {
            appletMain ma = new appletMain();
            ma.setLocation(0, 0);
            ma.setVisible(true);
            logWindow lw = new logWindow();
            // The log is placed to the right of the main window, which needs the width the main
            // window got from pack.
            lw.setLocation(ma.getWidth(), 0);
            lw.setVisible(true);
        });
    }
}
