/*
 * Opens a 300 by 300 Swing window, titled by the caller, that shows one molecule with atom numbers
 * visible.
 */
package beldetia.util;

import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import javax.swing.JFrame;

public class GUIDumper {

    public static void spawnViewer(Molecule mol, String title) {
	JFrame frame = new JFrame(title);
	MViewPane mp = new MViewPane();
	mp.setParams("atomNumbersVisible = true");
	frame.getContentPane().add(mp);
	mp.setM(0, mol);
	frame.setSize(300, 300);
	frame.setVisible(true);
    }

}
