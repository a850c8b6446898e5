package CALNETIA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * The map panel. The map image is the resource /maps/&lt;db&gt;.&lt;map&gt;.png; where none
 * ships, the map is a blank square of the map's size. Located molecules are marked on it.
 */
public class imageHandler extends JPanel {

    private BufferedImage map;
    private final List<Point> marks = new ArrayList<Point>();

    public imageHandler(String dbName, String mapName, int mapSize) {
        // With the defaults this is /maps/ChEMBL.50.MQN.png.
        URL url = getClass().getResource("/maps/" + dbName + "." + mapName + ".png");
        try {
            // A missing resource, a read error and an unreadable format (ImageIO gives null) all
            // fall back to the blank map.
            map = url == null ? null : ImageIO.read(url);
        } catch (IOException ex) {
            map = null;
        }
        if (map == null) {
            // A map size of 0 or less makes BufferedImage throw IllegalArgumentException.
            map = new BufferedImage(mapSize, mapSize, BufferedImage.TYPE_INT_RGB);
            Graphics g = map.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, mapSize, mapSize);
            g.dispose();
        }
        // The panel takes the image's size, so a shipped image overrides the map size argument.
        setPreferredSize(new Dimension(map.getWidth(), map.getHeight()));
    }

    /** Marks the map's point (x, y). */
    public void locateMolPixcel(int x, int y) {
        // Marks are added from the locate thread while painting reads them on the event thread, so
        // both sides lock the list.
        synchronized (marks) {
            marks.add(new Point(x, y));
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(map, 0, 0, null);
        g.setColor(Color.RED);
        synchronized (marks) {
            for (Point p : marks) {
                // Each mark is an 8-pixel ring with a 3-pixel dot centred on the point.
                g.drawOval(p.x - 4, p.y - 4, 8, 8);
                g.fillRect(p.x - 1, p.y - 1, 3, 3);
            }
        }
    }
}
