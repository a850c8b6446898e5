/*
 * Holds the display settings that one panel's painters read. Two int bit sets, dispopts and
 * dispoptsExt, hold flags and small bit fields behind the boolean and string getters; sizes,
 * fonts, visibility switches and document set colours sit beside them. A string option is stored
 * as its index in a constant table, shifted into its field, and read back by masking and shifting
 * down. Colour collections are cached per background, and the 3D sorter is made on first use. Both
 * are transient, like the painters' scratch buffers, which readObject rebuilds after
 * deserialization.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.Threedim;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Display settings shared by the painters of one panel: display option bits, rendering,
 * thicknesses, fonts, visibility switches, and the colour collections in use.
 */
public class MolPainterCommon implements DispOptConsts, Serializable {
    private static final long serialVersionUID = 1L;

    public static final Font DEFAULT_BASE_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * Each named flag starts on, and QUALITY_MASK fills the whole quality field; the scheme,
     * carbon and other field constants choose the starting value of their fields.
     */
    private int dispopts = IMPLICITH_HETEROTERM | CPK_SCHEME | SET_SCHEME_FLAG | ATSYM_FLAG | RS_OFF
            | QUALITY_MASK | RGROUPS_FLAG | LP_AUTO_FLAG | CARBON_VIS_OFF;
    private int dispoptsExt = LIGAND_ORDER_ON | VALENCE_PROP_VISIBILITY_FLAG | LIGAND_ERROR_VISIBILITY_FLAG;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;
    private double bondSpacing = 0.18;
    private int fogFactor = 0;
    private Font baseFont = DEFAULT_BASE_FONT;
    /**
     * Bit n set hides atom set n; only sets 0 to 63 fit in the long, see isSetVisible.
     */
    private long invisibleSets = 0;
    private boolean errorVisible = true;
    private boolean valenceErrorVisible = true;
    private boolean valenceErrorVisibleInView = false;
    private boolean attachmentPointsVisible = true;
    private boolean onButton = false;
    private Color multipageMarginColor = new Color(230, 230, 230);
    /** Scratch buffers of the painters; users lock this object while they use tmpPoints. */
    transient double[] tmpBondWeights = new double[3];
    transient List<MolAtom> tmpAttachpts = new ArrayList<MolAtom>();
    transient DPoint3[] tmpPoints = {new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3()};
    /**
     * Not serialized and made lazily by reuseColorCollection, so it is null until the first
     * request and again after deserialization.
     */
    private transient List<ColorCollection> colorCollections;
    /**
     * Made on the first zsort call; being transient, a deserialized instance makes a new one.
     */
    private transient Threedim threedim;

    public MolPainterCommon() {
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject leaves transient fields null, so the scratch buffers are rebuilt here
        // with the same sizes as their initializers; colorCollections and threedim stay null
        // because their users create them on demand.
        in.defaultReadObject();
        tmpBondWeights = new double[3];
        tmpAttachpts = new ArrayList<MolAtom>();
        tmpPoints = new DPoint3[] {new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3()};
    }

    /* ---- display option bits ---- */

    public int getDispopts() { return dispopts; }
    public void setDispopts(int o) { dispopts = o; }
    public int getDispoptsExt() { return dispoptsExt; }
    public void setDispoptsExt(int o) { dispoptsExt = o; }

    /**
     * With true, setFlag ORs the bits in; with false, it clears them through ~f. A multi-bit f is
     * set or cleared as a whole.
     */
    private boolean flag(int f) { return (dispopts & f) != 0; }
    private void setFlag(int f, boolean v) { dispopts = v ? (dispopts | f) : (dispopts & ~f); }
    private boolean extFlag(int f) { return (dispoptsExt & f) != 0; }
    private void setExtFlag(int f, boolean v) { dispoptsExt = v ? (dispoptsExt | f) : (dispoptsExt & ~f); }

    public int getDispQuality() { return (dispopts & QUALITY_MASK) >> QUALITY_OFFSET; }
    public void setDispQuality(int q) { setFlag(QUALITY_MASK, q > 0); }

    public boolean isSetColoringEnabled() { return flag(SET_SCHEME_FLAG); }
    public void setSetColoringEnabled(boolean v) { setFlag(SET_SCHEME_FLAG, v); }
    public boolean isGrinvVisible() { return flag(GRINV_FLAG); }
    public void setGrinvVisible(boolean v) { setFlag(GRINV_FLAG, v); }
    public boolean isAtomSymbolsVisible() { return flag(ATSYM_FLAG); }
    public void setAtomSymbolsVisible(boolean v) { setFlag(ATSYM_FLAG, v); }
    public boolean isAtomNumbersVisible() { return flag(ATNUM_FLAG); }
    public void setAtomNumbersVisible(boolean v) { setFlag(ATNUM_FLAG, v); }
    public boolean isAtomMappingVisible() { return flag(ATMAP_FLAG); }
    public void setAtomMappingVisible(boolean v) { setFlag(ATMAP_FLAG, v); }
    public boolean isBondLengthVisible() { return flag(BONDLEN_FLAG); }
    public void setBondLengthVisible(boolean v) { setFlag(BONDLEN_FLAG, v); }
    public boolean isEzVisible() { return flag(EZ_FLAG); }
    public void setEzVisible(boolean v) { setFlag(EZ_FLAG, v); }
    public boolean areLonePairsVisible() { return flag(LP_FLAG); }
    public void setLonePairsVisible(boolean v) { setFlag(LP_FLAG, v); }
    public boolean areLonePairsAutoCalc() { return flag(LP_AUTO_FLAG); }
    public void setLonePairsAutoCalc(boolean v) { setFlag(LP_AUTO_FLAG, v); }
    public boolean isAbsLabelVisible() { return flag(ABS_FLAG); }
    public void setAbsLabelVisible(boolean v) { setFlag(ABS_FLAG, v); }
    public boolean isRgDefinitionVisible() { return flag(RGROUPS_FLAG); }
    public void setRgDefinitionVisible(boolean v) { setFlag(RGROUPS_FLAG, v); }

    public boolean isAtomPropertiesVisible() { return extFlag(ATPROP_FLAG); }
    public void setAtomPropertiesVisible(boolean v) { setExtFlag(ATPROP_FLAG, v); }
    public boolean isRLogicVisible() { return extFlag(RLOGIC_FLAG); }
    public void setRLogicVisible(boolean v) { setExtFlag(RLOGIC_FLAG, v); }
    public boolean isValencePropertyVisible() { return extFlag(VALENCE_PROP_VISIBILITY_FLAG); }
    public void setValencePropertyVisible(boolean v) { setExtFlag(VALENCE_PROP_VISIBILITY_FLAG, v); }
    public boolean isLigandErrorVisible() { return extFlag(LIGAND_ERROR_VISIBILITY_FLAG); }
    public void setLigandErrorVisible(boolean v) { setExtFlag(LIGAND_ERROR_VISIBILITY_FLAG, v); }

    public String getLigandOrderVisibility() {
        // The masked field is used unshifted as the index and clamped to 2, so a stored value of 3
        // reads as LIGAND_ORDER_STYLES[2].
        return LIGAND_ORDER_STYLES[Math.min(dispoptsExt & LIGAND_ORDER_MASK, 2)];
    }
    public void setLigandOrderVisibility(String s) {
        // The field is cleared and the index ORed in unshifted; an unknown name throws from
        // indexOf before the assignment, so dispoptsExt keeps its old value.
        dispoptsExt = (dispoptsExt & ~LIGAND_ORDER_MASK) | indexOf(LIGAND_ORDER_STYLES, s, "ligand order");
    }

    public String getCoordinateBondStyle() {
        // A single flag picks index 0 or 1 of the style table; the setter sets it only for the
        // name at index 1, so any other known name clears it.
        return COORDINATE_BOND_STYLES[extFlag(COORDINATE_BOND_STYLE_FLAG) ? 1 : 0];
    }
    public void setCoordinateBondStyle(String s) {
        setExtFlag(COORDINATE_BOND_STYLE_FLAG, indexOf(COORDINATE_BOND_STYLES, s, "coordinate bond style") == 1);
    }
    public String getCoordinateBondStyleAtMulticenter() {
        return COORDINATE_BOND_AT_MULTICENTER_STYLES[extFlag(COORDINATE_BOND_AT_MULTICENTER_FLAG) ? 1 : 0];
    }
    public void setCoordinateBondStyleAtMulticenter(String s) {
        setExtFlag(COORDINATE_BOND_AT_MULTICENTER_FLAG,
                indexOf(COORDINATE_BOND_AT_MULTICENTER_STYLES, s, "coordinate bond style") == 1);
    }

    /* ---- string-valued options kept in the dispopts bits ---- */

    private static int indexOf(String[] values, String s, String what) {
        // Matching ignores case and returns the first equal entry; a null s matches nothing and
        // reaches the exception.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown " + what + ": " + s);
    }

    /**
     * Each *FlagsOf method turns a name into its table index shifted to its field offset, ready to
     * OR into dispopts; implicit H is not shifted, so its field sits in the low bits.
     */
    public static int getImplicitHFlagsOf(String s) {
        return indexOf(IMPLICITH_LEVELS, s, "implicit H option");
    }
    public static int getRenderingFlagsOf(String s) {
        return indexOf(RENDERING_STYLES, s, "rendering style") << RENDERING_OFFSET;
    }
    public static int getAnyBondFlagsOf(String s) {
        return indexOf(ANYBOND_STYLES, s, "any bond style") << ANYBOND_OFFSET;
    }
    public static int getCarbonVisibilityFlagsOf(String s) {
        return indexOf(CARBON_VIS_STYLES, s, "carbon visibility") << CARBON_VIS_OFFSET;
    }
    public static int getColorSchemeFlagsOf(String s) {
        return indexOf(COLOR_SCHEMES, s, "color scheme") << COLORS_OFFSET;
    }

    public String getImplicitH() { return IMPLICITH_LEVELS[dispopts & IMPLICITH_MASK]; }
    public void setImplicitH(String s) { dispopts = (dispopts & ~IMPLICITH_MASK) | getImplicitHFlagsOf(s); }
    /**
     * Gives the raw masked bits, still at their offset, unlike getRendering, which shifts them
     * down to a table index.
     */
    public int getRenderingStyle() { return dispopts & RENDERING_MASK; }
    public String getRendering() {
        // Clamped to the last table entry, so out-of-range stored bits still give a name.
        return RENDERING_STYLES[Math.min((dispopts & RENDERING_MASK) >> RENDERING_OFFSET, RENDERING_STYLES.length - 1)];
    }
    public void setRendering(String s) { dispopts = (dispopts & ~RENDERING_MASK) | getRenderingFlagsOf(s); }
    public String getColorScheme() { return COLOR_SCHEMES[(dispopts & COLORS_MASK) >> COLORS_OFFSET]; }
    public void setColorScheme(String s) { dispopts = (dispopts & ~COLORS_MASK) | getColorSchemeFlagsOf(s); }
    public String getCarbonVisibility() {
        return CARBON_VIS_STYLES[Math.min((dispopts & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET, 2)];
    }
    public void setCarbonVisibility(String s) {
        dispopts = (dispopts & ~CARBON_VIS_MASK) | getCarbonVisibilityFlagsOf(s);
    }
    /** Chirality support level: the index into RS_OPTIONS (off, selected, all). */
    public int getChiralitySupport() {
        // Clamped to 2; the setter rejects any level outside RS_OPTIONS, and for example level 1
        // is stored as 1 << RS_OFFSET.
        return Math.min((dispopts & RS_MASK) >> RS_OFFSET, 2);
    }
    public void setChiralitySupport(int level) {
        if (level < 0 || level >= RS_OPTIONS.length) {
            throw new IllegalArgumentException("Unknown chirality support level: " + level);
        }
        dispopts = (dispopts & ~RS_MASK) | (level << RS_OFFSET);
    }
    /**
     * One flag selects index 0 or 1; the setter sets it only for the name at index 1.
     */
    public String getDownWedge() { return DOWNWEDGE_MODES[flag(DAYLIGHT_DOWNWEDGE_FLAG) ? 1 : 0]; }
    public void setDownWedge(String s) {
        setFlag(DAYLIGHT_DOWNWEDGE_FLAG, indexOf(DOWNWEDGE_MODES, s, "down wedge orientation") == 1);
    }

    /* ---- sizes, fonts ---- */

    public double getWireThickness() { return wireThickness; }
    public void setWireThickness(double t) { wireThickness = t; }
    public double getStickThickness() { return stickThickness; }
    public void setStickThickness(double t) { stickThickness = t; }
    public double getBallRadius() { return ballRadius; }
    public void setBallRadius(double r) { ballRadius = r; }
    public double getBondSpacing() { return bondSpacing; }
    public void setBondSpacing(double s) { bondSpacing = s; }
    public int getFogFactor() { return fogFactor; }
    public void setFogFactor(int f) { fogFactor = f; }
    public Color getMultipageMarginColor() { return multipageMarginColor; }

    public Font getBaseFont() { return baseFont; }
    /**
     * A null font resets to DEFAULT_BASE_FONT, so baseFont is never null and the derived-font
     * getters below need no null check.
     */
    public void setBaseFont(Font f) { baseFont = f != null ? f : DEFAULT_BASE_FONT; }
    public Font getBaseBoldFont() { return baseFont.deriveFont(Font.BOLD); }
    public Font getBaseItalicFont() { return baseFont.deriveFont(Font.ITALIC); }
    /**
     * Derived sizes scale the base size by 1.3 either way: a 12 pt base gives 15.6 pt big bold and
     * about 9.2 pt small.
     */
    public Font getBaseBigBoldFont() { return baseFont.deriveFont(Font.BOLD, (float) (baseFont.getSize2D() * 1.3)); }
    public Font getBaseSmallFont() { return baseFont.deriveFont((float) (baseFont.getSize2D() / 1.3)); }

    /** The font of an atom set stored in the document, or null if the set has none. */
    public Font getAtomSetFont(int set, MDocument doc) {
        // A null document and a set with no stored font both give null; a stored font is converted
        // at scale 1.0.
        MFont mf = doc != null ? doc.getAtomSetFont(set) : null;
        return mf != null ? mf.toFont(1.0) : null;
    }

    /* ---- visibility switches ---- */

    public boolean isErrorVisible() { return errorVisible; }
    public void setErrorVisible(boolean v) { errorVisible = v; }
    public boolean isValenceErrorVisible() { return valenceErrorVisible; }
    public void setValenceErrorVisible(boolean v) { valenceErrorVisible = v; }
    public boolean isValenceErrorVisibleInView() { return valenceErrorVisibleInView; }
    public void setValenceErrorVisibleInView(boolean v) { valenceErrorVisibleInView = v; }
    /** The atom symbols of 3D structures are the ones the atom symbols flag shows. */
    public boolean isAtomSymbolsVisible3D() { return isAtomSymbolsVisible(); }
    /**
     * There is no separate 3D flag, so setting this also changes the 2D atom symbol flag.
     */
    public void setAtomSymbolsVisible3D(boolean v) { setAtomSymbolsVisible(v); }
    public boolean areAttachmentPointsVisible() { return attachmentPointsVisible; }
    public void setAttachmentPointsVisible(boolean v) { attachmentPointsVisible = v; }
    public boolean isOnButton() { return onButton; }
    public void setOnButton(boolean v) { onButton = v; }

    /** Atom set n is hidden if bit n of the invisible set mask is 1. */
    public boolean isSetVisible(int set) {
        // Sets outside 0..63 count as visible. The range check also matters because Java shifts a
        // long by the amount mod 64, so 1L << 64 would test bit 0. With mask 0b100, set 2 is
        // hidden and sets 1 and 64 are shown.
        return set < 0 || set >= 64 || (invisibleSets & (1L << set)) == 0;
    }
    public long getInvisibleSets() { return invisibleSets; }
    public void setInvisibleSets(long mask) { invisibleSets = mask; }

    /* ---- colours ---- */

    /** Returns a colour collection for the background, reusing one already made. */
    public synchronized ColorCollection reuseColorCollection(Color bg) {
        // Synchronized so that concurrent callers share one list; the list is made on first use.
        if (colorCollections == null) {
            colorCollections = new ArrayList<ColorCollection>();
        }
        for (ColorCollection cc : colorCollections) {
            // The search is linear on background equality, so at most one collection is kept per
            // distinct background colour.
            if (cc.getBackground().equals(bg)) {
                return cc;
            }
        }
        ColorCollection cc = new ColorCollection(bg);
        colorCollections.add(cc);
        return cc;
    }

    /**
     * Removal goes by equals; nothing happens if the list was never made or does not hold cc.
     */
    public synchronized void freeColorCollection(ColorCollection cc) {
        if (colorCollections != null) {
            colorCollections.remove(cc);
        }
    }

    public Color getAtomSetColor(int set, MDocument doc, ColorCollection colors) {
        // Falls back to the collection's foreground when there is no document or the set has no
        // colour; getBondSetColor does the same for bond sets.
        Color c = doc != null ? doc.getAtomSetColor(set) : null;
        return c != null ? c : colors.getForeground();
    }

    public Color getBondSetColor(int set, MDocument doc, ColorCollection colors) {
        Color c = doc != null ? doc.getBondSetColor(set) : null;
        return c != null ? c : colors.getForeground();
    }

    /** Gives every atom set of the molecule's document that has no colour the foreground of bg. */
    public void fillUnsetSetPaletteInDoc(Molecule m, Color bg) {
        MDocument doc = m.getDocument();
        // Without a document nothing changes.
        if (doc == null) {
            return;
        }
        // Uses, and may create, the cached collection for bg. Its foreground RGB is written only
        // into sets that have no colour, so colours already chosen stay.
        Color fg = reuseColorCollection(bg).getForeground();
        for (int i = 0; i < doc.getAtomSetSize(); i++) {
            if (doc.getAtomSetColor(i) == null) {
                doc.setAtomSetRGB(i, fg.getRGB());
            }
        }
    }

    /** The colour of an atom: its atom set colour if set colouring applies, else by scheme. */
    public Color getColor(MolAtom a, MDocument doc, ColorCollection colors) {
        // A null atom takes the plain foreground.
        if (a == null) {
            return colors.getForeground();
        }
        int set = a.getSetSeq();
        // Set 0 never takes a set colour. The order is: set colour when set colouring is on; then
        // the element colour under CPK; else the foreground.
        if (isSetColoringEnabled() && doc != null && set != 0 && doc.getAtomSetColor(set) != null) {
            return doc.getAtomSetColor(set);
        }
        if ((dispopts & COLORS_MASK) == CPK_SCHEME) {
            return colors.getElemColor(a.getAtno());
        }
        return colors.getForeground();
    }

    public Shades getShades(MolAtom a, MDocument doc, ColorCollection colors) {
        return colors.getShades(getColor(a, doc, colors));
    }

    public Shades getShades(MolBond b, MDocument doc, ColorCollection colors) {
        int set = b.getSetSeq();
        // A bond uses its own set colour first, then falls back to the colour of its first atom,
        // by the atom rules above.
        if (isSetColoringEnabled() && doc != null && set != 0 && doc.getBondSetColor(set) != null) {
            return colors.getShades(doc.getBondSetColor(set));
        }
        return getShades(b.getAtom1(), doc, colors);
    }

    public void setAntialiasing(Graphics2D g, boolean on) {
        // Antialiasing is on only when asked for and the quality field is nonzero.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, on && getDispQuality() > 0
                ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Sorts the objects to paint from back to front (see Threedim). */
    public void zsort(MoleculeGraph mol, DPoint3[] screenCoords, int nobjs, Object[] objs, CTransform3D t) {
        // The sorter is made once and kept for later calls.
        if (threedim == null) {
            threedim = new Threedim();
        }
        threedim.zsort(mol, screenCoords, nobjs, objs, t);
    }
}
