package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * AtomIconFactory is used to create the atom labels of the
 * periodic system table as Icon images
 * 
 */
public class AtomIconFactory {

	private static String ICON_RESOURCE_BIG = "/beldetia/icons/marvin/empty24.png";
	private static String ICON_RESOURCE_SMALL = "/beldetia/icons/marvin/empty16.png";
	private static int ICON_SIZE_BIG = 24;
	private static int ICON_SIZE_SMALL = 16;
	private static int FONT_SIZE_BIG = 13;
	private static int FONT_SIZE_SMALL = 9;
	
	private static final Font BIG_FONT = new Font("Tahoma",Font.BOLD,FONT_SIZE_BIG);
	private static final Font SMALL_FONT = new Font("Tahoma",Font.BOLD,FONT_SIZE_SMALL);
	
	private static final RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	private static Color highlightColor = new Color(252, 163, 17,105); 
	private static ImageIcon smallShape;
	private static ImageIcon bigShape;
	
	

	public AtomIconFactory() {
	}
	
	/**
	 * Return the needed icon based on the atom's atomic number and the size
	 * 
	 * @param atno - atomic number
	 * @param large - set true for large icons, false for small
	 */
	public Icon getIcon(int atno,boolean large) {
		// Only the big and small paths differ in size, background shape and font; both take the
		// text color from ColorCollection.
		return large ? createIcon(atno,ICON_SIZE_BIG,getBigShape(),BIG_FONT) : 
			createIcon(atno,ICON_SIZE_SMALL,getSmallShape(),SMALL_FONT);
	}
	
	/**
	 * Creates an icon based on the atom's atomic number using the elementcolorizer
	 * 
	 * @param atno
	 * @param ec - the element colorizer of the periodic system
	 */
	public Icon getIcon(int atno,ElementColorizerHandler ec) {
		// Called only for its side effect: it loads the big background shape, which drawIcon reads
		// from the static field.
		getBigShape();
		BufferedImage img = new BufferedImage(ICON_SIZE_BIG, ICON_SIZE_BIG, BufferedImage.TYPE_4BYTE_ABGR);
		drawIcon(img,PeriodicSystem.getSymbol(atno),false,ec.getForegroundColor(atno),ec.getBackgroundColor(atno));
		return new ImageIcon(img);
	}
	
	/**
	 * Creates different icon if the label would be selected 
	 * 
	 * @param atno
	 * @param ec - the element colorizer of the periodic system
	 */
	public Icon getSelectedIcon(int atno,ElementColorizerHandler ec) {
		getBigShape();
		BufferedImage img = new BufferedImage(ICON_SIZE_BIG, ICON_SIZE_BIG, BufferedImage.TYPE_4BYTE_ABGR);
		drawIcon(img,PeriodicSystem.getSymbol(atno),true,ec.getForegroundColor(atno),ec.getBackgroundColor(atno));
		return new ImageIcon(img);
	}
	
	/**
	 * Always draws at the big size and font, whatever the size of the image passed in. The fill
	 * covers the background shape, so the shape shows only where the fill color is translucent.
	 */
	private void drawIcon(Image img,String symbol,boolean selected,Color font,Color background) {
		Graphics g = img.getGraphics();
		
		if (bigShape != null) {
			g.drawImage(bigShape.getImage(), 0, 0, bigShape.getIconWidth(), bigShape.getIconHeight(), null);
		}
		// A selected icon gets the translucent highlight fill in place of the colorizer's
		// background.
		if (selected) {
			g.setColor(highlightColor);
			g.fillRect(0, 0, ICON_SIZE_BIG,ICON_SIZE_BIG);
		} else {
			g.setColor(background);
			g.fillRect(0, 0, ICON_SIZE_BIG, ICON_SIZE_BIG);
		}
		g.setColor(font);
		((Graphics2D)g).setRenderingHints(renderHints);
		g.setFont(BIG_FONT);

		Rectangle2D bounds = g.getFontMetrics().getStringBounds(symbol, g);
		// The text is centered: x = (24 - width) / 2 + 1 and y = (24 - height) / 2 + ascent,
		// giving a baseline that puts the text box in the middle. The doubled plus is a unary plus
		// and has no effect.
		g.drawString(symbol,(int)((ICON_SIZE_BIG-bounds.getWidth())/2d)+1,(int)((ICON_SIZE_BIG-bounds.getHeight())/2d)+
				+g.getFontMetrics().getAscent());
	}
	
	/**
	 * Shapes are loaded once and cached in static fields shared by all instances; the check is not
	 * synchronized.
	 */
	private static ImageIcon getSmallShape() {
		if (smallShape == null) smallShape = loadIcon(ICON_RESOURCE_SMALL);
		return smallShape;
	}
	
	private static ImageIcon getBigShape() {
		if (bigShape == null) bigShape = loadIcon(ICON_RESOURCE_BIG);
		return bigShape;
	}
	
	private static ImageIcon loadIcon(String url) {
		// getResource returns null for a missing resource, and the ImageIcon constructor then
		// fails.
		return new ImageIcon(AtomIconFactory.class.getResource(url));
	}
	
	private Icon createIcon(int atno,int size,Icon shape,Font font) {
		Color c = ColorCollection.getColor(atno, false);
		String s = PeriodicSystem.getSymbol(atno);
		BufferedImage img = new BufferedImage(size,size, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2 = img.createGraphics();
		if (shape != null) shape.paintIcon(null, g2, 0, 0);
		g2.setColor(c);
		g2.setRenderingHints(renderHints);
		g2.setFont(font);
		Rectangle2D bounds = g2.getFontMetrics().getStringBounds(s, g2);
		g2.drawString(s, (int)((size-bounds.getWidth())/2d)+1, (int)((size-bounds.getHeight())/2d)+
				g2.getFontMetrics().getAscent());
		g2.dispose();
		return new ImageIcon(img);
	}	
}
