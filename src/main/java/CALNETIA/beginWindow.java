/*
 * Shows a borderless 700 by 393 splash frame with the bundled FrontPage_2.png on white, visible as
 * soon as it is built.
 */
package CALNETIA;

import java.awt.Color;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class beginWindow extends JFrame {

    public beginWindow() throws InterruptedException {

        setSize(700, 393);
        JLabel label = new JLabel();
        // getResource returns null if the image is not on the classpath, and ImageIcon(URL) then
        // throws a NullPointerException.
        URL imageURL = getClass().getResource("/images/FrontPage_2.png");
        ImageIcon icon = new ImageIcon(imageURL);
        label.setIcon(icon);
        this.getContentPane().setBackground(Color.WHITE);
        this.getContentPane().add(label);

        this.setUndecorated(true);

        setLocationRelativeTo(this);
        setVisible(true);
    }
}
