/*
 * Registers itself under the "atom" repository key when the class loads, then renders element
 * icons on demand from icon names. getIcon parses a name such as "atom:6" or "atom:6.large", picks
 * the 16 or 24 pixel size from the suffix, and draws the element symbol in its colour over a blank
 * background image loaded lazily. init has an empty body, so calling it only forces the class to
 * load and run that registration.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Creates small and big icons with symbol of the requested element.
 * Icons are meant to be used by {@link AtomActionFactory}
 * 
 */
public class AtomIconFactory implements IconRepository.Factory{

	static {
		IconRepository.addRepository("atom", new AtomIconFactory());
	}

	public static void init() { }

	private static final String LARGE = "large";
	
	/*Default icons*/
	private static String ICON_RESOURCE_BIG = "/beldetia/icons/marvin/empty24.png";
	private static String ICON_RESOURCE_SMALL = "/beldetia/icons/marvin/empty16.png";

	
	private static int ICON_SIZE_BIG = 24;
	private static int ICON_SIZE_SMALL = 16;

	private static int FONT_SIZE_BIG = 13;
	private static int FONT_SIZE_SMALL = 9;
	private static final Font BIG_FONT = new Font("Tahoma", Font.BOLD, FONT_SIZE_BIG);
	private static final Font SMALL_FONT = new Font("Tahoma", Font.BOLD, FONT_SIZE_SMALL);

	private static final RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	/**
	 * Background images are cached after the first load and shared by every icon of the same size.
	 */
	private static ImageIcon smallShape;
	private static ImageIcon bigShape;

	private AtomIconFactory() {
	}

	@Override
	public Icon getIcon(String name) {
		URI uri;
		try {
			uri = new URI(name);
		} catch (URISyntaxException e) {
			return null;
		}
		// The scheme-specific part of "atom:8.large" is "8.large"; splitting on the dot gives "8"
		// and "large", so atno is 8 and large is true. A name without a suffix gets the small
		// size.
		String[] names = uri.getSchemeSpecificPart().split("\\.");
		boolean large = names.length>1 && LARGE.equals(names[1]);
		int atno;
		try {
			// A non-numeric element part prints the stack trace and returns no icon.
			atno = Integer.parseInt(names[0]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
		return large ? createIcon(atno, ICON_SIZE_BIG, getBigShape(), BIG_FONT) : createIcon(atno, ICON_SIZE_SMALL, getSmallShape(), SMALL_FONT);
	}

	private static ImageIcon getSmallShape() {
		if (smallShape==null)
			smallShape = loadIcon(ICON_RESOURCE_SMALL);
		return smallShape;
	}
	
	private static ImageIcon getBigShape() {
		if (bigShape==null)
			bigShape = loadIcon(ICON_RESOURCE_BIG);
		return bigShape;
	}

	private static ImageIcon loadIcon(String url) {
		return new ImageIcon(AtomIconFactory.class.getResource(url));
	}

	private Icon createIcon(int atno, int size, Icon shape, Font font) {
		Color cpk = ColorCollection.getColor(atno, false);
		String text = PeriodicSystem.getSymbol(atno);

		BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);

		Graphics2D graphics = result.createGraphics();

		// With no background, the symbol is drawn on a fully transparent image.
		if (shape!=null)
			shape.paintIcon(null, graphics, 0, 0);

		graphics.setColor(cpk);
		graphics.setRenderingHints(renderHints);
		graphics.setFont(font);
		// Centres the text: x is half the spare width plus one pixel, and y is half the spare
		// height plus the ascent, because drawString places the baseline, not the top. For
		// example, size 16 and text bounds 10 wide give x = 3 + 1 = 4.
		Rectangle2D rect = graphics.getFontMetrics().getStringBounds(text, graphics);
		graphics.drawString(text,
				(int)((size-rect.getWidth())/2)+1,
				(int)((size-rect.getHeight())/2)+(graphics.getFontMetrics().getAscent()));

		// Releases the graphics context once drawing ends; the image keeps what was drawn.
		graphics.dispose();

		return new ImageIcon(result);
	}
}
