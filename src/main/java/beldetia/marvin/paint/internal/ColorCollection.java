package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collection of predefined colors used to paint molecules, reactions and sequence files.
 * In order to provide good contrast on various background colors,
 * forground color is white on dark background and black otherwise.
 * <br>This is done by defining of two sets of foreground colors, stored in static fields. 
 */
public class ColorCollection {
	
	static final Color LIGHT_GRAY = new Color(230, 230, 230);
	public static final Color DARK_SHADOW_BLUE = new Color(199, 227, 255);
	public static final Color LIGHT_SHADOW_BLUE = new Color(199, 225, 225);
	public static final Color PINK = new Color(255,153,153);
    public static final Color RED = new Color(184,28,28);
	private static final Color LIGHT_BLUE = new Color(160,215,255);
	private static final Color DARK_BLUE = new Color(0,0,155);
    public static final Color LIGHT_GREEN = new Color(160,255,215);
    public static final Color DARK_GREEN = new Color(0,155,0);
    
	private boolean bgIsLight;
	Color bgColor;
	Color fgColor;
	Color corruptedColor;
	Color highlightColor;
	Color atomHighlightColor;
	Color selectionColor;
	Color [] elemColors;
	private int numPainters;
	/**
	 * Shades are built lazily for each color against bgColor. The copy constructor shares Shades
	 * objects between copies.
	 */
	transient Map<Color, Shades> shadeColorHash = null;

	Color [] residueTypeColors;
	Color [] residueSeqColors;
	
	/**
	 * Creates a ColorCollection by determining its bgIsLight value,
	 * and then uses predefinded values.<br>
	 * foreground color: white on dark background; black on light one<br>
	 * corrupted color: dark gray on dark background; yellow on light one<br>
	 * highlight color: orange on dark background; magenta otherwise<br>
	 * selection color: blue on dark background; green on light one.<br>
	 * element colors: dark element colors on dark background;
	 * colors ALL_ELEM_COLORS[1] on light one.
	 * @see beldetia.marvin.paint.internal.ColorCollection#ColorCollection(ColorCollection)
	 * 		ColorCollection(ColorCollection)
	 */
	public ColorCollection(Color c) {
		bgColor = c;
		if(isLight(c)) {
			bgIsLight = true;
			fgColor = Color.black;
            highlightColor = Color.magenta;
			atomHighlightColor = Color.blue;
			corruptedColor  = Color.yellow;
			selectionColor = Color.green;
			elemColors = ALL_ELEM_COLORS[1];
			residueTypeColors = ALL_RESTYPE_COLORS[1];
			residueSeqColors = ALL_RESSEQ_COLORS[1];
		} else {
			bgIsLight = false;
			fgColor = Color.white;
			highlightColor = Color.orange;
			atomHighlightColor = Color.blue;
			corruptedColor  = Color.darkGray;
			selectionColor = Color.blue;
			elemColors = ALL_ELEM_COLORS[0];
			residueTypeColors = ALL_RESTYPE_COLORS[0];
			residueSeqColors = ALL_RESSEQ_COLORS[0];
		}
		// A new collection starts with no shade cache and no painters registered.
		shadeColorHash = null;
		numPainters = 0;
	}
	/**
	 * Copy ctor. 
	 * The painter count of the copy is initialized at 0.
	 */
	public ColorCollection(ColorCollection c) {
		bgIsLight = c.bgIsLight;
		bgColor = c.bgColor;
		fgColor = c.fgColor;
		corruptedColor = c.corruptedColor;
		highlightColor = c.highlightColor;
		atomHighlightColor = c.atomHighlightColor;

		selectionColor = c.selectionColor;

		// The color arrays are copied so that changes to one collection never affect the other.
		elemColors = new Color[c.elemColors.length];
		System.arraycopy(c.elemColors, 0, elemColors, 0, c.elemColors.length);
		residueTypeColors = new Color[c.residueTypeColors.length];
        System.arraycopy(c.residueTypeColors, 0, residueTypeColors, 0, c.residueTypeColors.length);
        residueSeqColors = new Color[c.residueSeqColors.length];
        System.arraycopy(c.residueSeqColors, 0, residueSeqColors, 0, c.residueSeqColors.length);
		if(c.shadeColorHash != null) {
			shadeColorHash = new HashMap<>();
			for(Iterator<Color> i = c.shadeColorHash.keySet().iterator(); i.hasNext(); ) {
				Color key = i.next();
				Shades shades = c.shadeColorHash.get(key);
				shadeColorHash.put(key, shades);
			}
		} else{
			shadeColorHash = null;
		}
		numPainters = 0;
	}

	/*
		Colors
	*/
	public boolean isLight() {
		return bgIsLight;
	}

	public Object clone() {
		return new ColorCollection(this);
	}
	public Color getBackground() {
		return bgColor;
	}
	public Color getForeground() {
		return fgColor;
	}
	public Color getCorruptedColor() {
		return corruptedColor;
	}
	public Color getHighlightColor() {
		return highlightColor;
	}
	public Color getSelectionColor() {
		return selectionColor;
	}
	public Color getAtomHighlightColor() {
		return atomHighlightColor;
	}

	/**
	 *	Returns the element color for the given atomic number.
	 *	Atomic numbers out of the table use the color at index 0.
	 *	@param atno specified atno for index
	 *	@param dark if true, the color set for dark backgrounds is used.
	 */
	public static Color getColor(int atno, boolean dark) {
		Color [] colors = ALL_ELEM_COLORS[dark?0:1];
		return colors[atno < colors.length ? atno : 0];
	}

	public Color getElemColor(int i){
		return elemColors[i < elemColors.length ? i : 0];
	}
	public Color getResidueTypeColor(int i) {
	    return residueTypeColors[i < residueTypeColors.length ? i : 0];
	}
	public Color getResidueSeqColor(int i) {
	    // Wraps around the array instead of falling back to index 0, e.g. 70 % 64 = 6.
	    return residueSeqColors[i %residueSeqColors.length];
	}
	
	public Color getExtraLabelColor() {
		return isLight(bgColor)?DARK_BLUE:LIGHT_BLUE;
	}

	public Color getTextBoxColor() {
		return LIGHT_BLUE;
	}
	/*
		Computations
	*/
	/**
	 * Get the faded colors built upon the given <code>c</code> fading to 
	 * background. 
	 * 64 elements long array is created.
	 */
	public Shades getShades(Color c) {
		if(shadeColorHash == null) {
			shadeColorHash = new HashMap<>();
		}
		Shades shades = shadeColorHash.get(c);
		if(shades == null) {
			// The shades depend on bgColor, which is set only at construction, so cached entries
			// never go stale.
			shades = new Shades(c, bgColor, 64);
			shadeColorHash.put(c, shades);
		}
		return shades;
	}

	public static boolean isLight(Color c){
		// Light means the channel sum is at least 384, about half of 765. For example,
		// (128,128,128) is light and (127,128,128) is dark.
		return c.getRed()+c.getGreen()+c.getBlue() >= 384;
	}

	void registerPainter() {
		// Counts painters sharing this collection. isUsed reports whether any are still
		// registered.
		++numPainters;
	} 
	void unregisterPainter() {
		--numPainters;
	} 
	boolean isUsed() {
		return numPainters != 0;
	}
    private static final Color [][] ALL_RESTYPE_COLORS = new Color[2][35];
    private static final Color [][] ALL_RESSEQ_COLORS = new Color[2][64];
    private static final Color [][] ALL_ELEM_COLORS = new Color[2][110];
	/**
	 * Index 0 is never filled in the atom set and bond set tables, so it stays null.
	 */
	static final Color [][] ALL_ATOMSET_COLORS = new Color[2][64];
	static final Color [][] ALL_BONDSET_COLORS = new Color[2][64];
	static {
        
		// palette of 78 colors, three hex digits (r, g, b) each
		String colorstr = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";
		Color[] palette = new Color[78];
		// Each 3-digit hex entry is widened to 8-bit channels by repeating the digit, e.g. "f93"
		// becomes (0xff, 0x99, 0x33).
		for (int i = 0; i < 78; i++){
			String s = colorstr.substring(3*i,3*i+3);
			int c = Integer.parseInt(s, 16);
			int r = (c & 0xf00) >> 8;
			int g = (c & 0xf0) >> 4;
			int b = c & 0x0f;
			r = r<<20 | r<<16;
			g = g<<12 | g<<8;
			b = b<<4  | b;
			palette[i] = new Color(r|g|b);
		}
		
		// palette color pair index for each element
		colorstr = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";
		for (int i = 0; i < colorstr.length(); i++){
			char c = colorstr.charAt(i);
			// Each base-36 digit picks a palette pair: 2k is the dark-background color and 2k+1 is
			// the light one. The string must cover no more than 110 elements, and its largest
			// digit must stay below 39 so that 2k+1 < 78.
			int k = 2 * (c >= 'a' ? (c - 97 + 10) : (c - 48));
			ALL_ELEM_COLORS[0][i] = palette[k];
			ALL_ELEM_COLORS[1][i] = palette[k + 1];
		}
		
		for(int i = 0; i < ALL_RESSEQ_COLORS[0].length; i++) {
		    // 2*i wraps at 78, so residue colors repeat after 39 entries.
		    int j = (2 * i) % palette.length;
		    ALL_RESSEQ_COLORS[0][i] = palette[j];
		    ALL_RESSEQ_COLORS[1][i] = palette[j+1];
		}
		
		for(int i = 1; i < ALL_ATOMSET_COLORS[0].length; i++) {
			int j = (2 * i) % palette.length;
			ALL_ATOMSET_COLORS[0][i] = palette[j];	
			ALL_ATOMSET_COLORS[1][i] = palette[j + 1];
		}
		for(int i = 1; i < ALL_BONDSET_COLORS[0].length; i++) {
			int j = (2 * i) % palette.length;
			ALL_BONDSET_COLORS[0][i] = palette[j];
			ALL_BONDSET_COLORS[1][i] = palette[j + 1];
		}

        colorstr = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
        for (int i = 0; i < colorstr.length(); i++){
            char c = colorstr.charAt(i);
            int k;
            if (c >= 'a' && c <= 'z'){
                k = c - 97 + 10;
            } else if (c >= 'A' && c <= 'Z'){
                // Upper case letters continue the digit sequence from 36, e.g. 'B' gives k=37 and
                // palette indices 74 and 75. Digits above 38 would index past the palette.
                k = c - 65 + 36;
            } else {
                k = c - 48;
            }
            k *= 2;
            ALL_RESTYPE_COLORS[0][i] = palette[k];
            ALL_RESTYPE_COLORS[1][i] = palette[k + 1];
        }

	}	
}
