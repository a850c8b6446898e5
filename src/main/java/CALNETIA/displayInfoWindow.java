package CALNETIA;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Tells the user that a bin of over 1000 molecules is shown as an even sample of 1000.
 */
public class displayInfoWindow extends JFrame {

    public displayInfoWindow() {
        setTitle("Large Bin");
        JLabel info = new JLabel("This bin holds over 1000 molecules; an even sample of 1000 is shown.");
        info.setHorizontalAlignment(JLabel.CENTER);
        getContentPane().add(info);
        setSize(480, 100);
        setResizable(false);
        // Closing only hides the window, so the one shared instance can be shown again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    public void displayMsgWindow() {
        // A null reference centres the window on the screen each time it is shown.
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
