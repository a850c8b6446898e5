/*
 * Colors the periodic table's element cells and fills its legend labels using one of four schemes
 * chosen by a mode number. colorize replaces the current colorizer with the subclass for that mode
 * and has it fill the legend. Any other mode number gives the base class, which leaves cells
 * transparent with black text and blanks every label. getForegroundColor and getBackgroundColor
 * delegate to whichever colorizer was set last, so colorize must run before them. Each subclass
 * overrides the cell colors and colorizeLabel, which fills legend labels by position and blanks
 * any label past its categories.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public class ElementColorizerHandler {

	public static final int CPK_MODE = 0;
	public static final int BLOCK_MODE = 1;
	public static final int AGGREGATION_MODE = 2;
	public static final int METAL_MODE = 3;
	/**
	 * Null until the first colorize call; each later call replaces it.
	 */
	private ElementColorizer colorizer;

	/**
	 * ElementColorizerHandler handles labeling and coloring the atoms and elements in the 
	 * periodic system table
	 */
	public ElementColorizerHandler() {
	}
	
	/**
	 * Create labels and color atom according to the colorizing mode
	 * 
	 * @param legend Vector of legend JLabels
	 * @param mode Colorizing mode: CPK, Block, aggregation or metal
	 */
	public void colorize(Vector<JLabel> legend,int mode) {
		switch (mode) {
		case CPK_MODE:
			colorizer = new CPKColorizer();
			break;
		case BLOCK_MODE:
			colorizer = new BlockColorizer();
			break;
		case AGGREGATION_MODE:
			colorizer = new AggregationColorizer();
			break;
		case METAL_MODE:
			colorizer = new MetalColorizer();
			break;
		default:
			colorizer = new ElementColorizer();
			break;
		}
		colorizer.colorizeLabels(legend);
	}

	/**
	 * Get foreground color
	 * @param atno atom number
	 */
	public Color getForegroundColor(int atno) {
		return colorizer.getForegroundColor(atno);
	}
	
	/**
	 * Get background color
	 * @param atno atom number
	 */
	public Color getBackgroundColor(int atno) {
		return colorizer.getBackgroundColor(atno);
	}
	
	class ElementColorizer {

		/**
		 * Shared translucent palette: an alpha of 45 out of 255 keeps the fills faint, while black
		 * is fully opaque for text.
		 */
		int alpha = 45;
		Color blue = new Color(0, 159, 200,alpha);
		Color orange = new Color(255, 126, 0,alpha);
		Color yellow = new Color(255, 190, 0,alpha);
		Color green = new Color(0, 164, 59,alpha);
		Color red = new Color(190, 0, 0,alpha);
		Color white = new Color(255, 255, 255,alpha);
		Color black = new Color(0, 0, 0,255);
		
		/**
		 * Get foreground color
		 * @param atno atom number
		 */
		public Color getForegroundColor(int atno) {
			return black;
		}

		/**
		 * Get background color
		 * @param atno atom number
		 */
		public Color getBackgroundColor(int atno) {
			// Fully transparent, so the cell fill adds no color over the icon's shape.
			return new Color(255,255,255,0);
		}
		
		/**
		 * Colorize the legend labels
		 * @param legend
		 */
		public void colorizeLabels(Vector<JLabel> legend){
			JLabel l;
			// The label's index is its legend position, which each subclass maps to a category.
			for(int i = 0;i < legend.size(); i++){
				l = legend.get(i);
				colorizeLabel(l,i);	
			}
			
		}
		
		protected void colorizeLabel(JLabel l,int i){
			emptyLabel(l);
		}
		
		protected void emptyLabel(JLabel l){
			// Restores the look-and-feel label background and removes the border and text, so
			// unused legend slots appear blank.
			l.setBackground(UIManager.getColor("Label.background"));
			l.setBorder(null);
			l.setText(null);
		}
		
		protected void setBorder(JLabel l){
			l.setBorder(LineBorder.createGrayLineBorder());
		}
	}
	
	class CPKColorizer extends ElementColorizer{
		private static final String NONE = "None";
		
		@Override
		public Color getForegroundColor(int atno) {
			// Symbol text takes the element's color from ColorCollection, and the background stays
			// transparent as in the base class.
			return ColorCollection.getColor(atno, false);
		}
		
		protected void colorizeLabel(JLabel l,int i){
			// The border is applied first, but emptyLabel in the default branch removes it again,
			// so only labeled entries keep a border.
			setBorder(l);
			switch (i) {
			case 0:
				l.setText(NONE);
				// A null background makes Swing use the parent container's background for this
				// label.
				l.setBackground(null);
				break;
			default:
				emptyLabel(l);
				break;
			}
		}
	}
	
	class BlockColorizer extends ElementColorizer{
		
		private static final String S_BLOCK = "s Block";
		private static final String P_BLOCK = "p Block";
		private static final String D_BLOCK = "d Block";
		private static final String F_BLOCK = "f Block";

		@Override
		public Color getBackgroundColor(int atno) {
			// Colors by table position, which the legend maps to blocks. Rows above 7 are red (f),
			// columns 1–2 blue (s), columns 3–12 yellow (d) and columns 13 and up green (p).
			int c = PeriodicSystemPanel.getColumn(atno);
			int row = PeriodicSystemPanel.getRow(atno);
			Color color;
			if (row > 7) {
				color = red;
			}			
			else if (c < 3) { 
				color = blue;
			} else if (c < 13) {
				color = yellow;
			} else {
				color = green;
			}
			
			// Alpha grows with the row as row*10 + 35, so row 1 gives 45 and row 7 gives 105; rows
			// past 7 stay at 45.
			return new Color(color.getRed(),color.getGreen(),color.getBlue(),row <= 7 ? row*10 + 35 : 45);
		}
		
		protected void colorizeLabel(JLabel l,int i){
			setBorder(l);
			switch (i) {
			case 0:
				l.setText(S_BLOCK);
				l.setBackground(blue);
				break;
			case 1:
				l.setText(P_BLOCK);
				l.setBackground(green);
				break;
			case 2:
				l.setText(D_BLOCK);
				l.setBackground(yellow);
				break;
			case 3:
				l.setText(F_BLOCK);
				l.setBackground(red);
				break;
			default:
				emptyLabel(l);
				break;
			}
		}
	}
	
	class AggregationColorizer extends ElementColorizer{
		
		/**
		 * These constants double as legend positions in colorizeLabel.
		 */
		public static final int GAS = 0;
		public static final int LIQUID = 1;
		public static final int SOLID = 2;
		private static final String GAS_TEXT = "Gas";
		private static final String LIQUID_TEXT = "Liquid";
		private static final String SOLID_TEXT = "Solid";


		@Override
		public Color getBackgroundColor(int atno) {		
			int row = PeriodicSystemPanel.getRow(atno);
			Color color;
			// Elements 1, 7, 8, 9, 17 and column 18 count as gas (yellow), 35 and 80 as liquid
			// (red), and all others as solid (green).
			if (atno == 1 || atno == 7 || atno == 8
					|| atno == 9 || atno == 17) {
				color = yellow;
			} else if (PeriodicSystemPanel.getColumn(atno) == 18) {	// noble gases
				color = yellow;
			} else if (atno == 35 || atno == 80) {	// Br, Hg
				color = red;
			}
			else {
				color = green;
			}
			
			// Uses the same row-based alpha as BlockColorizer: row 3 gives 65.
			return new Color(color.getRed(),color.getGreen(),color.getBlue(),row <= 7 ? row*10 + 35 : 45);
		}
		
		protected void colorizeLabel(JLabel l,int i){
			setBorder(l);
			switch (i) {
			case GAS:
				l.setText(GAS_TEXT);
				l.setBackground(yellow);
				break;
			case LIQUID:
				l.setText(LIQUID_TEXT);
				l.setBackground(red);
				break;
			case SOLID:
				l.setText(SOLID_TEXT);
				l.setBackground(green);
				break;
			default:
				emptyLabel(l);
				break;
			}
		}
	}
	
	class MetalColorizer extends ElementColorizer{
		
		private static final String ALKALI_METAL = "Alkali metal";
		private static final String ALKALINE_EARTH_METAL = "Alkaline earth metal";
		private static final String OTHER_METAL = "Other metal";
		private static final String METALLOID = "Metalloid";
		private static final String TRANSITION_METAL = "Transition metal";
		private static final String NONMETAL = "Nonmetal";

		
		@Override
		public Color getBackgroundColor(int atno) {
			// Tests run in order and the first match wins. isMetal comes after the more specific
			// groups, so it only catches metals none of them matched, and anything left over is
			// colored as a nonmetal. These colors keep the palette's fixed alpha of 45, with no
			// row gradient.
			if (PeriodicSystem.isAlkaliMetal(atno)) {
				return white;
			}
			if (PeriodicSystem.isAlkalineEarthMetal(atno)) { // alkaline earth metal, blue	
				return blue;
			}
			if (PeriodicSystem.isMetalloid(atno)) {	// metalloid, red
				return red;
			}
			if (PeriodicSystem.isTransitionMetal(atno)) {	// transition metal, orange
				return orange;
			}
			if (PeriodicSystem.isMetal(atno)) {	// other metal, green
				return green;
			}
			// nonmetals, yellow
			return yellow;
		}
		
		protected void colorizeLabel(JLabel l,int i){
			setBorder(l);
			switch (i) {
			// Six legend slots, in the same order and colors as the tests in getBackgroundColor.
			case 0:
				l.setText(ALKALI_METAL);
				l.setBackground(white);
				break;
			case 1:
				l.setText(ALKALINE_EARTH_METAL);
				l.setBackground(blue);
				break;
			case 2:
				l.setText(METALLOID);
				l.setBackground(red);
				break;
			case 3:
				l.setText(TRANSITION_METAL);
				l.setBackground(orange);
				break;
			case 4:
				l.setText(OTHER_METAL);
				l.setBackground(green);
				break;
			case 5:
				l.setText(NONMETAL);
				l.setBackground(yellow);
				break;
			default:
				emptyLabel(l);
				break;
			}
		}
	}
}
