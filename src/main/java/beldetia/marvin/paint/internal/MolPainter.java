/*
 * Turns a chemical document or a single molecule graph into Java2D drawing. It builds a screen
 * transform from the bounds, a scale, a pixel corner and a rotation pre-transform, projects every
 * atom into screenCoords, then paints an ordered list of bonds, atoms, molecule entries and other
 * document objects. Bounds come from calcBounds, which estimates label, Sgroup, R-group and
 * document extents in molecule units; setBoundsFor then centres the view on them. Fonts are made
 * lazily from the scale and atom size and dropped when either changes, so initFonts must run
 * before text is drawn. Highlight, rotation-feedback and multipage helpers reuse the same
 * transform, and many state changes synchronize on the shared MolPainterCommon.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.io.formats.OleGraphics2DIface;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.GroupUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import java.awt.Rectangle;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.struc.MPoint;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.graphics.MRArrow;
import java.awt.Dimension;
import java.util.Iterator;
import beldetia.common.util.text.SimpleTeX;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.geom.Rectangle2D;
import beldetia.struc.MObjectContainer;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import java.awt.geom.Line2D;
import beldetia.core.util.GeomUtil;
import beldetia.struc.graphics.MNameTextBox;

/**
 * Basic drawing class.
 * Calculates and paints the coordinates, bonds, atoms, double bonds etc.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static final long serialVersionUID = 6671219186650256734L;
    
    /** Default atom size. */
    public static final double DEFAULT_ATOM_SIZE = 0.4;
    /**
     * Read once when the class loads; paintAtomLabel compares it with "Linux" to choose how far
     * below the atom point a label's baseline goes.
     */
    private static String os = System.getProperty("os.name");
    private static final String ABS_STEREO_LABEL = "Absolute";

	
    /**
     * Shared settings object; the transform, scale, bounds and corner accessors synchronize on it,
     * so painters sharing one instance serialize those updates.
     */
    private MolPainterCommon common;
    /**
     * Holds the canvas width and height and the effective scale, which updateTransform keeps at
     * the absolute transform scale times 1.54; it starts at -1 so the first update always counts
     * as a change and resets the fonts.
     */
    private MolImageSize imageSize = new MolImageSize(0, 0, 0);
    //shift the molecule to coincide its center to the center of the (on-screen) viewport
    private double trax = 0;
    /**
     * Both translations are in molecule units; updateTransform multiplies them by mag0, and
     * setCentralized recomputes them only while centralized is true.
     */
    private double tray = 0;

// whether the molecule is centralized inside the screen
    private boolean centralized = false;

// when set, the bounds are not recalculated by setBoundsFor
    private boolean fixbounds;
    /**
     * Centre x, centre y, half-width and half-height in molecule units; all zero until
     * setBoundsFor or setBoundsXYRR runs, which areBoundsSet detects through the two radii.
     */
    private double[] boundsXYRR = new double[4];
    
    /**
     * Stored divided by 1.54: setScale(24) leaves about 15.58 here, and getScale multiplies it
     * back.
     */
    private double mag0; // current scale of molecule (more exactly the on-screen bond length)
    /**
     * In molecule units; it sizes the label fonts through initFonts and the highlight rings and
     * shadows through getRadius.
     */
    private double atomSize = DEFAULT_ATOM_SIZE;
    
    /* Fonts */
    final private static int HALIGN_LEFT = 0;
    final private static int HALIGN_CENTER = 1;
    final private static int VALIGN_CENTER = 2;
    
    /* These are initialized lazily by initFonts */
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient Font bigBoldFont = null;

// FontMetrics
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;
    
    /* Array of calculated values, which show where to place and how size an atom */
    private transient DPoint3[] screenCoords;
    
    /**
     * Rounded rectangles handed to the label and text drawing calls; setExtraClips cuts them out
     * of the clip, and removeExtraClips and recalcScreenCoords empty the list.
     */
    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();
    
    /* Matrixes */
    private CTransform3D transformMatrix = new CTransform3D();
    /**
     * Inverse of transformMatrix, rebuilt by every updateTransform; calcMolP uses it to map pixels
     * back to molecule space.
     */
    private CTransform3D invTransform = new CTransform3D();

// the transform used when calculating the bounds
    private CTransform3D preTransform = new CTransform3D();

// inverted pre-transform, used to transform the bounds back
    private CTransform3D invPreTransform = new CTransform3D();
    /**
     * Pixel offset subtracted from every screen position, so scrolling moves the picture without
     * changing the bounds.
     */
    private Point corner = new Point(0, 0);
    
    /**
     * Cleared at the start of each paintObjects pass and handed to every calculateRingCoords call,
     * so whatever that stores in it lasts for one paint only.
     */
    private Map<Integer, ArrayList<Integer>> ringBondIndexes = new HashMap<Integer, ArrayList<Integer>>();
    private int atomMinx;
    /**
     * Smallest pixel x and y reached by an atom point, ball image or label in the last
     * paintObjects pass; both reset to Integer.MAX_VALUE when the pass starts.
     */
    private int atomMiny;
    private double minScreenZ;
    /**
     * Z range of screenCoords, set by setZInterval; each atom's z is passed with this range to
     * GraphicsUtil when fogged colors are chosen.
     */
    private double maxScreenZ;
	
// flag for optimizing performance: when no solid line option is set
// there cannot be any solid lines (not even from coords)
    private boolean anyBondIsSolidLine = false;
    
    /**
     * Loaded again by spacefill at the start of each ball-style paint; once loaded it is never
     * reset, and getBallImage asks it for per-atom images.
     */
    private transient MarvinModule spacefiller = null;
    /**
     * Taken from common for the current background; setBackground hands it back before taking a
     * new one, and finalize releases it.
     */
    private ColorCollection theColors;

    // Transparency of the background. 
    private boolean isTransparent = false;
    /**
     * Recomputed at the start of each paintDocument from the Graphics2D type; when false, crossing
     * bonds are kept apart with covering polygons instead of clip areas.
     */
    private boolean isClipping = true;
    boolean wasDragged = false; // for 3d rotation
    double zPhi; // for 3d rotation
    int prevAxis; //-"-
    /**
     * Finds the GraphicsPainter for the class of each non-chemical document object.
     */
    private final GraphicsPresentationChooser grPres;
    /**
     * Set by paintDocument; while false getFogFactor returns 0, so colors get no depth fog.
     */
    private boolean isFogApplicable;
	
    /**
     * Per-atom pixel offsets indexed like the painted graph's atoms, reallocated as zeros in
     * paintObjects and filled by bondLine for terminal atoms of sided double or aromatic bonds;
     * labels, charges, lone pairs and highlights add them.
     */
    private double[][] atomCoordsOffVect;
    
    /**
     * Starts with zero bounds and both mag0 and the image scale at -1, so a scale and usually
     * bounds must be set before painting; the colors start from a white background.
     */
    public MolPainter(MolPainterCommon common) {
        fixbounds = false;
        imageSize.scale = -1;
        mag0 = -1;
        this.common = common;
        theColors = common.reuseColorCollection(Color.white);
        grPres = new GraphicsPresentationChooser();
    }
    
    /**
     * Creates a MolPainter whose bounds are fix.
     */
    public MolPainter(MolPainterCommon common,
            double x, double y, double rx, double ry) {
        this(common);
        // fixbounds makes the Molecule and Molecule-array setBoundsFor overloads return at once,
        // keeping the bounds given here.
        fixbounds = true;
        setBoundsXYRR(x, y, rx, ry);
        // setScale(24) stores mag0 = 24 / 1.54 and drops the fonts; updateTransform then builds
        // the matrices from the fixed bounds.
        setScale(24.0);
        updateTransform();
    }
    
    /**
     * Back to scale 24 and an identity pre-transform; bounds, corner and centering stay as they
     * are.
     */
    public void resetMolPainter() {
        setScale(24.0);
        setIdentityTransform();
    }
    
    /**
     * Copies the coordinates, so later changes to p have no effect, then rebuilds the transform
     * with the new pixel offset.
     */
    public void setCorner(Point p) {
        synchronized (common) {
            corner.x = p.x;
            corner.y = p.y;
            updateTransform();
        }
    }
    
    public Point getCorner() {
        synchronized (common) {
            // Returns a copy, so callers cannot move the corner without setCorner.
            return new Point(corner.x, corner.y);
        }
    }
    
    public double getAtomSize() {
        synchronized (common) {
            return atomSize;
        }
    }
    
    /**
     * Sets the atom size.
     */
    public void setAtomSize(double l) {
        // Fonts are dropped because their size follows atomSize; the next initFonts builds them
        // again.
        synchronized (common) {
            atomSize = l;
            resetFonts0();
        }
    }
    
    public double getLineThickness() {
        synchronized (common) {
            // Passes the pixel length of one molecule unit, scale / 1.54, so wire and stick widths
            // given in molecule units come out in pixels.
            return getLineThickness(imageSize.scale / 1.54,
                    common.getWireThickness(), common.getStickThickness(), common.getDispopts());
        }
    }
    
    public int getLineThicknessAsInt() {
        // Rounded and never below 1, so integer drawing never gets zero width: 0.4 gives 1 and 2.6
        // gives 3.
        int w = (int) Math.round(getLineThickness());
        return (w > 1) ? w : 1;
    }
    
    /**
     * A painter on its own MolPainterCommon with fixed bounds centred at the origin, half-width
     * 0.847 and half-height 0.385, at scale 24.
     */
    public static MolPainter createBondPainter() {
        MolPainterCommon common = new MolPainterCommon();
        MolPainter p = new MolPainter(common, 0, 0, 0.8470000000000001, 0.385);
        p.setScale(24.0);
        return p;
    }
    
    private static double getLineThickness(double mag, double wirew, double stickw, int opts) {
        // Style bits of the display options; values up to 131072 take the wire width, larger ones
        // the stick width.
        int style = opts & 0xe0000;
        double w = (style <= 131072) ? wirew * mag : stickw * mag;
        // Below one pixel, and with display bit 0x800000 set, the width goes through a cubic with
        // a = 0.85: w = 0.5 gives (3.8 − 2.8 + 0.7) × 0.5 = 0.85, while w = 1 stays 1 and w = 0
        // stays 0, so the curve joins the unchanged widths at 1.
        if (w < 1 && (opts & 0x800000) != 0) {
            double a = 0.85; /* a is the fuzzy intensity factor */
            w = ((8.0 * a - 3.0) +
                    ((8.0 - 16.0 * a) * w) +
                    ((8.0 * a - 4.0) * w * w)) * w;
        }
        return w;
    }
    
    public double getScale() {
        synchronized (common) {
            // mag0 is kept divided by 1.54, so the factor is put back here.
            return mag0 * 1.54;
        }
    }
    
    public void setScale(double z) {
        synchronized (common) {
            // Converted to the internal pixels-per-unit; an equal value changes nothing, so fonts
            // survive repeated calls.
            z /= 1.54;
            if (mag0 != z) {
                mag0 = z;
                // Re-centering also rebuilds the transform, since trax and tray depend on mag0.
                setCentralized(centralized);
                resetFonts0();
            }
        }
    }
    
    /**
     * Does not change anything except the scale.
     */
    public void setPrinterScale(double z) {
        // Unlike setScale, the value goes into mag0 as given, without the division by 1.54.
        synchronized (common) {
            if (mag0 != z) {
                mag0 = z;
                setCentralized(centralized);
                resetFonts0();
            }
        }
    }
    
    public Color getBackground() {
        return theColors.getBackground();
    }
    
    public void setBackground(Color bg) {
        // An equal color changes nothing; otherwise the old collection goes back to common before
        // one for the new background is taken.
        if (!bg.equals(theColors.getBackground())) {
            getCommon().freeColorCollection(theColors);
            theColors = common.reuseColorCollection(bg);
        }
    }
    
    public Color getColor(MolAtom a, MDocument doc) {
        return common.getColor(a, doc, getColors());
    }
    
    public Shades getShades(MolAtom a, MDocument doc) {
        return common.getShades(a, doc, getColors());
    }
    
    public Shades getShades(MolBond b, MDocument doc) {
        return common.getShades(b, doc, getColors());
    }
    
    public Color getShadowColor() {
        ColorCollection colors = getColors();
        // Light-gray shadows on a light palette, dark gray on a dark one.
        return (colors.isLight()) ? ColorCollection.LIGHT_GRAY : Color.darkGray;
    }
    
    private Color getMultipageColor() {
        ColorCollection colors = getColors();
        // Black grid lines on a light palette, white on a dark one.
        return (colors.isLight()) ? Color.black : Color.white;
    }
    
    public Color getMultipageSelectionColor() {
        ColorCollection colors = getColors();
        return (colors.isLight()) ? Color.black : Color.white;
    }
    
    /**
     * Loads the spacefill module and initializes it with the current colors and ball size.
     */
    private void spacefill(double mag) {
        // Passes background, foreground, this painter and a ball size to the Spacefill module; for
        // rendering style 393216 the size is the common ball radius times mag, for other styles
        // mag itself.
        int style = common.getRenderingStyle();
        ColorCollection colors = getColors();
        spacefiller = (MarvinModule) MarvinModule.load("Spacefill", null);
        Object args[] = new Object[4];
        args[0] = colors.getBackground();
        args[1] = colors.getForeground();
        args[2] = this;
        args[3] = new Double((style == 393216) ? common.getBallRadius() * mag : mag);
        spacefiller.modfunc(args);
    }
    
    private Image getBallImage(MolAtom a, MoleculeGraph molg, double mag) {
        // On Java 1.4.1_01 under Windows the module is loaded and set up again before each image
        // is requested.
        if ((System.getProperty("java.version")).equals("1.4.1_01") &&
                (System.getProperty("os.name")).indexOf("Windows") != -1) {
            spacefill(mag);
        }
        // Without a loaded module there is no image, and paintAtom draws no ball for the atom.
        if (spacefiller != null) {
            Object[] args = new Object[2];
            args[0] = a;
            args[1] = molg;
            return (Image) spacefiller.getSomething(args);
        }
        return null;
    }
    
    public DPoint3 calcMolP(int x, int y) {
        // Maps a pixel back through the inverse of the full transform; the screen-side z is taken
        // as 0.
        DPoint3 p = new DPoint3(x, y, 0);
        synchronized (common) {
            CTransform3D inv = invTransform;
            inv.transform(p);
        }
        return p;
    }
    
    public void calcGP(DPoint3 p) {
        // Transforms p in place from molecule to pixel coordinates with the full screen transform.
        synchronized (common) {
            CTransform3D t = transformMatrix;
            t.transform(p);
        }
    }
    
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        // Rounds to the nearest pixel: 10.5 becomes 11, 10.49 becomes 10.
        return new Point((int)Math.round(p.x), (int)Math.round(p.y));
    }
    
    public void transform(CTransform3D l, boolean rescale) {
        synchronized (common) {
            // l is overwritten with the product of itself and the current pre-transform, so
            // successive calls pile up rotations; with rescale the scale part of the result moves
            // into mag0.
            l.mul(preTransform);
            setRTransform(l, rescale);
        }
    }
    
    public CTransform3D getTransformMatrix() {
        // Returns the live matrix, which updateTransform rebuilds in place.
        return transformMatrix;
    }
    
    public CTransform3D getRTransform() {
        return getRTransform(null);
    }
    
    public CTransform3D getInvRTransform() {
        return getInvRTransform(null);
    }
    
    public CTransform3D getRTransformRef() {
        // The Ref getters return the live objects; changing them directly leaves invPreTransform
        // and the screen transform out of step until updateTransform runs.
        return preTransform;
    }
    public CTransform3D getInvRTransformRef() {
        return invPreTransform;
    }
    public CTransform3D getRTransform(CTransform3D t) {
        // Copies into t, or into a new transform when t is null.
        if (t == null) {
            t = new CTransform3D();
        }
        synchronized (common) {
            t.set(preTransform);
        }
        return t;
    }
    public CTransform3D getInvRTransform(CTransform3D t) {
        if (t == null) {
            t = new CTransform3D();
        }
        synchronized (common) {
            t.set(invPreTransform);
        }
        return t;
    }
    public void setIdentityTransform() {
        synchronized (common) {
            // Pre-transform and inverse both become identity before the screen transform is
            // rebuilt.
            preTransform.setIdentity();
            invPreTransform.setIdentity();
            updateTransform();
        }
    }
    public void setRTransform(CTransform3D t) {
        setRTransform(t, false);
    }
    
    private void setRTransform(CTransform3D t, boolean rescale) {
        synchronized (common) {
            // With rescale and a t of scale 2, the stored pre-transform gets scale 1 and its
            // translations halved, while mag0 doubles (10 becomes 20), so the picture keeps its
            // size and the pre-transform stays free of scaling.
            preTransform.set(t);
            double c = 1;
            if (rescale) {
                c = t.getScale();
                preTransform.setScale(1);
                preTransform.m03 /= c;
                preTransform.m13 /= c;
                preTransform.m23 /= c;
            }
            // The inverse is taken from the normalized matrix, and transformBounds depends on it
            // matching preTransform.
            invPreTransform.set(preTransform);
            invPreTransform.invert();
            if (rescale) {
                mag0 *= c;
            }
            updateTransform();
        }
    }
    
    public void setRTransformFromDocument(MDocument doc) {
        MProp o = doc.properties().get("viewEulerAngles");
        // Only an MDoubleArrayProp is used; its first three values are read as Euler angles.
        if (o != null && o instanceof MDoubleArrayProp) {
            CTransform3D t = new CTransform3D();
            double x[] = ((MDoubleArrayProp) o).getDoubleArray();
            t.setEuler(x[0], x[1], x[2]);
            setRTransform(t);
        }
    }
    
    public void storeRTransformInDocument(MDocument doc) {
        Object o = null;
        // Angles are stored only for 3D main graphs and only when not all near zero (sum of
        // squares above 1e-18); otherwise the property is set to null.
        if (doc.getMainMoleculeGraph().getDim() == 3) {
            double x[] = getRTransform().getEuler();
            if (x[0] * x[0] + x[1] * x[1] + x[2] * x[2] > 1e-18) {
                o = x;
            }
        }
        doc.properties().setObject("viewEulerAngles", o);
    }
    
    private void updateTransform() {
        // Builds scale mag0 with y flipped, then a translation that puts the bounds' upper-left
        // corner (x − rx, y + ry) at pixel (mag0·trax − corner.x, mag0·tray − corner.y); with
        // trax, tray and corner all zero it lands at (0, 0).
        CTransform3D t = transformMatrix;
        t.setIdentity();
        double c = mag0;
        t.m00 = c;
        t.m11 = -c;
        t.m22 = c;
        t.setTranslation((trax - (boundsXYRR[0] - boundsXYRR[2])) * c - corner.x,
                (tray + (boundsXYRR[1] + boundsXYRR[3])) * c - corner.y, 0);
        // Composing with preTransform makes its rotation and scale part of every screen mapping.
        t.mul(preTransform);
        
        double oldScale = imageSize.scale;
        // For example mag0 15.58 with a unit-scale pre-transform gives an effective scale of 24.
        imageSize.scale = Math.abs(t.getScale()) * 1.54;
        
        invTransform.set(t);
        invTransform.invert();
        
        // Fonts are dropped only when the effective scale changed, so pure translations keep them.
        if (oldScale != imageSize.scale) {
            resetFonts0();
        }
    }
    
    
    /**
     * Main drawing routine.
     */
    public void paintDocument(Graphics2D g, MDocument doc, MDocument sel) throws SecurityException {
        // Paints everything in doc, then outlines the selectable non-structure objects of sel.
        paintDocument(g, doc, null, sel);
    }
    
    public void paintMolecule(Graphics2D g, MoleculeGraph molg) throws SecurityException {
        // A graph inside a document is painted with that document, so its other objects appear
        // too.
        MDocument doc = molg.getDocument();
        if (doc != null) {
            paintDocument(g, doc, molg, null);
        } else {
            paintDocument(g, null, molg, null);
        }
    }
    
    private void paintDocument(Graphics2D g, MDocument doc, MoleculeGraph molg, MDocument sel) throws SecurityException {
        // Decided per graphics object, since PDF output, OLE graphics and some EMF outputs get no
        // clip areas.
        isClipping = isClippingSupported(g);
        Font originalFont = g.getFont();
        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        boolean enableRgroups = (dispopts & 0x4000000) != 0;
        
        // Sink ends of electron flow arrows; found before the count because both counting and
        // filling include them.
        List<MolAtom[]> incipientBonds = (doc != null) ? findIncipientBonds(doc) : null;
        // The ball styles load the Spacefill module fresh for this paint with the current pixels
        // per unit.
        if (style == 393216 || style == 524288) {
            spacefill(imageSize.scale / 1.54);
        }
        ColorCollection colors = getColors();
        LinePainter lpainter = new LinePainter(common, colors,
                getLineThickness(), getLineThicknessAsInt());
        // countObjects gives an upper bound; fillObjectArray returns how many slots it used, fewer
        // when atom sets are hidden.
        int nobjs = (doc != null) ? countObjects(doc, incipientBonds) : countObjects(molg);
        Object[] objs = new Object[nobjs];
        nobjs = (doc != null) ? fillObjectArray(objs, doc, incipientBonds) : fillObjectArray(objs, molg, null, 0);
        if (molg == null) {
            // With a document the graph is its main chemical structure, chosen by
            // getMainMoleculeGraph.
            molg = getMainMoleculeGraph(doc);
        }
        MoleculeGraph umol;
        MDocument pntdoc;
        // Unless R-group display is on, an R-group structure is painted as its root only;
        // otherwise as the union of all its parts.
        if (molg instanceof RgMoleculeGraphIface && !enableRgroups) { // paint the superstructure molecule
            umol = ((RgMoleculeGraphIface) molg).getRootG();
            pntdoc = umol.getParent().getDocument();
        } else {
            umol = molg.getGraphUnion();
            pntdoc = doc;
        }
        if (molg instanceof Molecule) {
            Molecule mm = (Molecule) molg;
            if (mm.getSgroupCount() > 0) {
                // Multicenter shadows are drawn before any bond or atom so the structure paints
                // over them.
                paintSgroupShadow(g, mm);
            }
        }
        if (pntdoc != null) {
            // Checker marks are painted under the structure too.
            paintCheckerReport(g, pntdoc);
        }
        RgMoleculeGraphIface rgmol = null;
        if (molg instanceof RgMoleculeGraphIface) {
            rgmol = (RgMoleculeGraphIface) molg;
        }
        // Screen coordinates must exist before fonts, fog and depth sorting use them; the result
        // tells whether the atoms really differ in z.
        boolean isReal3D = recalcScreenCoords(umol);
        // Fonts are initialized on the first paint, when a graphics context is available.
        if (normalFont == null) {
            initFonts(g);
        }
        boolean is3d = getDim(molg, dispopts) == 3;
        setZInterval();
        // Fog is used for real 3D graphs with spread-out z, or for rotated views whose screen z
        // range exceeds 3 pixels.
        isFogApplicable = (molg.getDim() == 3 && isReal3D) ||
                (Math.abs(minScreenZ - maxScreenZ) > 3.0 && preTransform.is3d());
        if (is3d) {
            // In 3D the object array is reordered by common.zsort using the screen coordinates.
            common.zsort(umol, screenCoords, nobjs, objs, transformMatrix);
        }
        boolean[][] showChiral = createShowChiral(rgmol);
        // Without a document the array has no molecule entry that would trigger these, so labels,
        // brackets and reaction signs are painted here.
        if (doc == null) {
            paintRgSgRxn(g, molg);
            paintBondLabels(g, molg);
        }
        paintObjects(g, lpainter, nobjs, objs, umol, molg,
                rgmol, showChiral, pntdoc, grPres);
        
        int n = (sel != null) ? sel.getObjectCount() : 0;
        Color c = colors.getSelectionColor();
        int flags = common.getDispQuality() > 0 ? 1 : 0;
        // Chemical structures and movies are skipped; flags bit 1 asks for quality drawing and bit
        // 2, cleared for each object, marks the focused one.
        for (int i = 0; i < n; ++i) {
            MObject o = sel.getObject(i);
            if (!o.isInternalSelectable() || o instanceof MChemicalStruct || o instanceof MMoleculeMovie) {
                continue;
            }
            flags &= ~2;
            if (doc.getFocus() == o) {
                flags |= 2;
            }
            GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
            gp.paint(o, g, transformMatrix, flags, c,
                    colors.getSelectionColor(),
                    (o instanceof MTextBox) ? colors.getTextBoxColor() : colors.getAtomHighlightColor());
        }
        // The caller's font is restored, since label drawing changes it.
        g.setFont(originalFont);
    }
    
    private void setZInterval() {
        // With no atoms the minimum stays Double.MAX_VALUE and the maximum -Double.MAX_VALUE.
        minScreenZ = Double.MAX_VALUE;
        maxScreenZ = -Double.MAX_VALUE;
        for (int i = 0; i < screenCoords.length; i++) {
            if (screenCoords[i].z < minScreenZ) {
                minScreenZ = screenCoords[i].z;
            }
            if (screenCoords[i].z > maxScreenZ) {
                maxScreenZ = screenCoords[i].z;
            }
        }
    }
    
    private void paintAttachmentShadow(Graphics2D g, MoleculeGraph molecule,
            LinePainter lpainter, MDocument doc) {
        // Atoms with atomic number 138: order -1 gives the free-standing wavy mark, a positive
        // order with a bond gives the mark across that bond.
        MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            if (atom.getAtno() == 138
                    && atom.getRgroupAttachmentPointOrder() == -1) {
                paintAttachmentPointInHand(g, lpainter, atom);
            } else if (atom.getAtno() == 138
                    && atom.getRgroupAttachmentPointOrder() > 0
                    && atom.getBondCount() > 0) {
                paintAttachmentPointOnCanvas(g, lpainter, doc, atom);
            }
        }
    }
    
    private void paintAttachmentPointOnCanvas(Graphics2D g, LinePainter lpainter, MDocument doc, MolAtom atom) {
        // Draws the wavy mark across the first bond, perpendicular to it, 0.65 molecule units from
        // the atom; orders above 1 get a numbered badge placed along a third direction.
        MolBond bond = atom.getBond(0);
        DPoint3 endPoint1 = atom.getLocation();
        DPoint3 endPoint2 = bond.getOtherAtom(atom).getLocation();
        double distance = endPoint2.distance(atom.getLocation());
        // The fraction 0.65 / distance puts the point 0.65 units from the atom: on a 1.54 bond
        // that is about 42% of the way.
        DPoint3 p1 = CleanUtil.calcDividingPoint(atom.getLocation(), endPoint2, 0.65 / distance);
        float[] coords1 = GroupUtil.getNextDirection(endPoint1, p1, 1, 1, Math.PI / 2.0);
        float[] coords2 = GroupUtil.getNextDirection(endPoint1, p1, 1, -1, Math.PI / 2.0);
        float[] coords3 = GroupUtil.getNextDirection(endPoint1, p1, 1, -1, 0.7479982508547126);
        Point e1 = calcGP(coords1[0], coords1[1], 0);
        Point e2 = calcGP(coords2[0], coords2[1], 0);
        g.setColor(getColor(atom, doc));
        // A selected mark is drawn green at twice the line thickness, which is restored right
        // after.
        if (atom.isSelected()) {
            g.setColor(Color.GREEN);
            int oldSickness = lpainter.getLineThicknessAsInt();
            lpainter.setLineThicknessAsInt(oldSickness * 2);
            lpainter.paintWavyLine(g, e1, e2);
            lpainter.setLineThicknessAsInt(oldSickness);
        } else {
            lpainter.paintWavyLine(g, e1, e2);
        }
        if (atom.getRgroupAttachmentPointOrder() > 1) {
            DPoint3 e3 = new DPoint3(coords3[0], coords3[1], 0);
            calcGP(e3);
            paintOrderSymbol(g,
                    atom.getRgroupAttachmentPointOrder(),
                    ColorCollection.DARK_SHADOW_BLUE, Color.LIGHT_GRAY, Color.BLACK, e3);
        }
    }
    
    private void paintAttachmentPointInHand(Graphics2D g, LinePainter lpainter, MolAtom atom) {
        DPoint3 location = atom.getLocation();
        // The mark is a diagonal of length 2 × 0.77 centred on the atom: each end is 0.77 · cos
        // 45° ≈ 0.544 units off in both x and y.
        double diff = 0.77 * Math.cos(Math.PI / 4.0);
        DPoint3 endPoint1 = new DPoint3(location.x + diff, location.y + diff, location.z);
        DPoint3 endPoint2 = new DPoint3(location.x - diff, location.y - diff, location.z);
        calcGP(endPoint1);
        calcGP(endPoint2);
        g.setColor(Color.BLACK);
        lpainter.paintWavyLine(g,
                new Point((int) endPoint1.x, (int) endPoint1.y),
                new Point((int) endPoint2.x, (int) endPoint2.y));
    }
    
    private static MoleculeGraph getMainMoleculeGraph(MDocument doc) {
        // A later graph replaces the choice only when non-empty, so the result is the last
        // non-empty graph, else the first one found, else null.
        int n = doc.getObjectCount();
        MoleculeGraph main = null;
        for (int j = 0; j < n; ++j) {
            MObject o = doc.getObject(j);
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                MoleculeGraph molg = mcs.getMoleculeGraph();
                if (main == null || !molg.isEmpty()) {
                    main = molg;
                }
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) o;
                MoleculeGraph molg = mmm.getCurrentMolecule();
                if (main == null || !molg.isEmpty()) {
                    main = molg;
                }
            }
        }
        return main;
    }
    
    public static boolean isClippingSupported(Graphics2D g) {
        // OLE graphics and PDF output refuse clipping; EMF output allows it only on Java
        // 1.6-compatible runtimes; all else allows it.
        if (g instanceof OleGraphics2DIface) {
            return false;
        }
        String gname = g.getClass().getName();
        if (gname.equals("org.freehep.graphicsio.pdf.PDFGraphics2D")) {
            return false;
        }
        if (gname.equals("org.freehep.graphicsio.emf.EMFGraphics2D")) {
            return Environment.JAVA16_COMPATIBLE;
        }
        return true;
    }

	
	private void paintRgSgRxn(Graphics2D g, MoleculeGraph molg) throws SecurityException {
		
		// Paints what belongs to a whole molecule rather than one atom: Absolute labels, R-group
		// labels and logic, plus signs, Sgroup brackets and data, and registration text, all while
		// holding the common lock.
		ColorCollection colors = getColors();
		
		synchronized (common) {
			boolean showRgroups = common.isRgDefinitionVisible();
			RxnMolecule rxmol = null;
			RgMoleculeGraphIface rgmol = null;
			if (molg instanceof RxnMolecule) {
				rxmol = (RxnMolecule) molg;
			} else if (molg instanceof RgMoleculeGraphIface) {
				rgmol = (RgMoleculeGraphIface) molg;
				// Per-member chirality flags, used for the R-group labels below.
				boolean[][] showChiral = createShowChiral(rgmol);
				
				// Labels need the bold font, which exists only after initFonts; before the first
				// font setup none are drawn.
				if (boldFont != null) {
					g.setFont(boldFont);
					g.setColor(colors.getForeground());
					FontMetrics fm = boldFontMetrics;
					
					if (common.isAbsLabelVisible()) {
						showAbsStereoLabel(g, rgmol.getRootG(), fm);
						
						if (showRgroups) {
							// Members are labelled only when marked absolute and holding a chiral
							// atom.
							for (int i = 0; i < rgmol.getRgroupCount(); i++) {
								for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
									MoleculeGraph m = rgmol.getRgroupMemberG(i, j);
									if (m.isAbsStereo() && isChiral(m)) {
										showAbsStereoLabel0(g, m, fm);
									}
								}
							}
						}
					}
						
					if (showRgroups) {
						showRgroupLabels(g, rgmol, showChiral, fm);
					}
				}
								
				// An R-group root may itself be a reaction, whose plus signs are painted below.
				MoleculeGraph m = rgmol.getRootG();
				if (m instanceof RxnMolecule) {
					rxmol = (RxnMolecule) m;
				}
				
				// The R-logic lines are drawn with the normal font metrics and skipped before
				// fonts exist.
				if (common.isRLogicVisible() && normalFontMetrics != null) {
					showRLogic(g, molg, normalFontMetrics);
				}
			}
			// For reactions every component is labelled on its own; an R-group structure's root
			// was handled above.
			if (common.isAbsLabelVisible() && isChiral(molg)) {
				if (boldFont != null) {
					g.setFont(boldFont);
					g.setColor(colors.getForeground());
					FontMetrics fm = boldFontMetrics;
					
					if (rxmol != null) {
						showAbsStereoLabelForReaction(g, rxmol, fm);
					} else if (rgmol == null && molg.isAbsStereo()) {
						showAbsStereoLabel0(g, molg, fm);
					}
				}
			}
			if (rxmol != null) {
				paintReaction(g, rxmol);
			}

			if (molg instanceof Molecule) {
				Molecule mm = (Molecule) molg;

				if (mm instanceof RgMolecule) {
					RgMolecule rmm = (RgMolecule) mm;
					if (showRgroups) {
						// Members are painted from the last to the first, then the root.
						for (int i = rmm.getRgroupCount() - 1; i >= 0; i--) {
							for (int j = rmm.getRgroupMemberCount(i) - 1; j >= 0; j--) {
								MoleculeGraph mg = rmm.getRgroupMemberG(i,j);
								if (mg instanceof Molecule) {
									Molecule molecule = (Molecule) mg;
									if (molecule.getSgroupCount() >= 0) {
										paintSgroupBrackets(g, molecule);
									}
								}
							}
						}
					}
					if (rmm.getRoot().getSgroupCount() >= 0) {
						paintSgroupBrackets(g, rmm.getRoot());
					}
				} else {
					if (mm.getSgroupCount() > 0) {
						paintSgroupBrackets(g, mm);
					}
				}

	        	// Registration text goes at the pixel origin, one line per string, one font height
	        	// apart.
	        	String[] s = decodeRegno(mm);
	        	if (s != null && normalFontMetrics != null) {
	        		int ascent = normalFontMetrics.getAscent();
	        		int fh = normalFontMetrics.getHeight();
					g.setColor(colors.getForeground());
	        		g.setFont(normalFont);
	        		for (int i = 0; i < s.length; i++) {
	        			g.drawString(s[i], 0, ascent + i * fh);
	        		}
	        	}
			}
		}
	}

	private static boolean isChiral(MoleculeGraph mol) {
		// True at the first atom with nonzero chirality; false for a graph with no atoms.
		int na = mol.getAtomCount();
		for (int j = 0; j < na; j++) {
			int ch = mol.getChirality(j);
			if (ch != 0) {
				return true;
			}
		}
		return false;
	}

	private void showAbsStereoLabel(Graphics2D g, MoleculeGraph mol, FontMetrics fm) {
		// A graph inside a reaction labels every chiral component of that reaction instead of
		// itself.
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		if (rxmol != null) {
			showAbsStereoLabelForReaction(g, rxmol, fm);
		} else if (!mol.isEmpty() && mol.isAbsStereo() && isChiral(mol)) {
			showAbsStereoLabel0(g, mol, fm);
		}
	}

	
	private void showAbsStereoLabelForReaction(Graphics2D g, RxnMolecule rxmol, FontMetrics fm) {
		// Component groups 0, 1 and 2 are all scanned, and empty components are skipped.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < rxmol.getComponentCount(i); j++) {
				Molecule m = rxmol.getComponent(i, j);
				if (!m.isEmpty() && m.isAbsStereo() && isChiral(m)) {
					showAbsStereoLabel0(g, m, fm);
				}
			}
		}
	}

	
	private void showAbsStereoLabel0(Graphics2D g, MoleculeGraph mol, FontMetrics fm) {
		MoleculeGraph[] molarr = {mol};
		// "Absolute" is right-aligned to the molecule's pixel bounds, its baseline half a font
		// height below their top edge.
		int w = fm.stringWidth("Absolute");
		Rectangle r = getBoundsFor(molarr, imageSize.scale);
		g.drawString("Absolute", r.x + r.width - w, r.y + fm.getHeight() / 2);
	}

	
	private void showRLogic(Graphics2D g, MoleculeGraph mol, FontMetrics fm) {
		MoleculeGraph[] molarr = {mol};
		// Each ':'-ended piece of the logic text becomes a line, left-aligned at the structure's
		// left edge minus the widest line minus 8 pixels, the first baseline one font height below
		// the structure's top.
		if (mol instanceof RgMoleculeGraphIface) {
			// The bounds of the structure alone: calcBounds adds the R-logic text to the document's.
			Rectangle r = getBoundsFor(molarr, 1.0, false);
			String s = getRLogicText((RgMoleculeGraphIface) mol);
			int maxW = getRLogicWidth(s, fm);
			g.setFont(normalFont); // the font fm measures, not the bold one of the R-group labels
			int j = 0;
			int line = 0;
			// For "R1 >0, restH:R2 1:" this draws "R1 >0, restH" and then "R2 1", later lines
			// starting after their ':'; an empty string draws nothing.
			for (int i = s.indexOf(":", 0); i > 0; i = s.indexOf(":", i + 1)) {
				int h = fm.getHeight();
				g.drawString(s.substring((j == 0) ? j : j+1, i), r.x - maxW - 8, r.y + h * line + h);
				j = i;
				line++;
			}
		}
	}

	/** The R-logic text showRLogic draws, each line ended by ':'. */
	private static String getRLogicText(RgMoleculeGraphIface rgmol) {
           	// Each R-group's logic word holds its number in the low 15 bits, an "if" partner
           	// number in bits 16 to 30 and a restH flag in the top bit: 0x80020001 with range ">0"
           	// and partner range "1" gives "if R1 >0 then R2 1, restH:".
           	int rgnum = rgmol.getRgroupCount();
           	StringBuilder sb = new StringBuilder();
			for(int j = 0; j < rgnum; j++) {
                int rj = rgmol.getRlogic(j);
                String rsj = rgmol.getRlogicRange(j);
                int RGnum = rj & 0x7fff;
                if ((rj & 0x7fff0000) != 0) {
                    int otherRGnum = (rj & 0x7fff0000) >> 16;
                    String otherRGRange = rgmol.getRlogicRange(otherRGnum - 1);
                       
                    sb.append("if R" + RGnum + " " + rsj + " then R" + otherRGnum + " " + otherRGRange);
                    if ((rj & 0x80000000) != 0) {
                    	sb.append(", restH");
                	}
                    sb.append(":");
                } else if (rsj.equals(">0")) {
                	if ((rj & 0x80000000) != 0) {
                		sb.append("R" + RGnum + " " + rsj);
                		sb.append(", restH");
                		sb.append(":");
                	}
                } else {
                	sb.append("R" + RGnum + " " + rsj);
                    if ((rj & 0x80000000) != 0) {
                    	sb.append(", restH");
                	}
                    sb.append(":");
                }
            }
			return sb.toString();
	}

	/** The width of the widest R-logic line of s. */
	private static int getRLogicWidth(String s, FontMetrics fm) {
			int j = 0;
			// The widest measured piece in pixels, or 0 when the text has no ':'.
			int maxW = 0;
			for (int i = s.indexOf(":", 0); i > 0; i = s.indexOf(":", i + 1)) {
				int w = fm.stringWidth(s.substring(j, i));
				maxW = w > maxW ? w : maxW;
				j = i;
			}
			return maxW;
	}

	private void showRgroupLabels(Graphics2D g, RgMoleculeGraphIface rgmol, boolean[][] showChiral, FontMetrics fm) {

		// For each R-group the members' pixel bounds, taken without document extras, are merged,
		// and "Rn = " is right-aligned to their left edge and vertically centred on them.
		int ng = rgmol.getRgroupCount();
		MoleculeGraph[] molarr = new MoleculeGraph[1];

		for (int i = 0; i < ng; i++) {
			int minx = Integer.MAX_VALUE;
			int miny = Integer.MAX_VALUE;
			int maxy = Integer.MIN_VALUE;

			int nmembers = rgmol.getRgroupMemberCount(i);
			for (int j = 0; j < nmembers; j++) {
				MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
				molarr[0] = rgroup;
				Rectangle r = getBoundsFor(molarr, imageSize.scale, false);
				if (r.x < minx) {
					minx = r.x;
				}
				if (r.y < miny) {
					miny = r.y;
				}
				if (r.y + r.height > maxy) {
					maxy = r.y + r.height;
				}
			}

			// A group without members keeps minx at Integer.MAX_VALUE and gets no label.
			if (minx != Integer.MAX_VALUE) {
				int rgid = rgmol.getRgroupId(i);
				// An id of 0 gives just "R = ".
				String s = (rgid != 0) ? "R" + rgid + " = " : "R = ";
				int w = fm.stringWidth(s);
				g.drawString(s, minx - w, (miny + maxy) / 2 + fm.getDescent());
			}
		}
	}

	private boolean[][] createShowChiral(RgMoleculeGraphIface rgmol) {
		// Returns null without an R-group graph, and an empty array when R-group display is off.
		if (rgmol == null) {
			return (boolean[][]) null;
		}

		int dispopts = common.getDispopts();
		
		// R-group display enabled flag
		int enableRgroups = dispopts & 0x4000000;
		int k = (enableRgroups == 0) ? 0 : rgmol.getRgroupCount();
		
		boolean[][] showChiral = new boolean[k][];
	
		for (int i = 0; i < k; i++) {
			int nmembers = rgmol.getRgroupMemberCount(i);
			showChiral[i] = new boolean[nmembers];
			
			// A member's flag is true only when it is absolute and has at least one chiral atom.
			for (int j = 0; j < nmembers; j++) {
				MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
				showChiral[i][j] = false;
				if (rgroup.isAbsStereo()) {
					int atno = rgroup.getAtomCount();
					for (int m = 0; m < atno; m++) {
						int ch = rgroup.getChirality(m);
						if (ch != 0) {
							showChiral[i][j] = true;
						}
					}
				}
			}
		}
		return showChiral;
	}

	/**
	 * Fills the {@code objs} array with the objects that will be
	 * painted in the next round.
	 * @param objs The array to fill with objects. Its size must be
	 *             big enough.
	 * @return The number of objects in {@code objs}. 
	 */
	private int fillObjectArray(Object[] objs, MDocument doc, List<MolAtom[]> allIncipientBonds) {
		int i = 0;

		// Transparent painters put each molecule entry before its atoms and bonds, opaque ones
		// after; paintObjects paints that entry's labels and brackets where it falls.
		List<MObject> list = doc.getAllObjects();
		int n = list.size();

		for (int j = 0; j < n; j++) {
			MObject o = list.get(j);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				MoleculeGraph molg = mcs.getMoleculeGraph();
				if (isTransparent()) { // molecule in the front
					objs[i++] = molg;
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
				} else { // molecule in the background
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
					objs[i++] = molg;
				}
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mmm = (MMoleculeMovie) o;
				MoleculeGraph molg = mmm.getCurrentMolecule();
				if (isTransparent()) { // molecule in the front
					objs[i++] = molg;
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
				} else { // molecule in the background
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
					objs[i++] = molg;
				}
			} else if (isVisibleObject(common, o, doc)) {
				objs[i++] = o;
			}
		}
		
		// Only incipient bonds that no molecule claimed are still here, since
		// findIncipientBondsInMol removes the ones it assigns.
		if (allIncipientBonds != null) {
			for (int j = 0; j < allIncipientBonds.size(); j++) {
				objs[i++] = allIncipientBonds.get(j);
			}
		}
		
		return i;
	}

	
	private int fillAtoms(MoleculeGraph umol, Object[] objs, int nobjs) {
		// Adds only atoms whose set is visible and returns the next free index.
		int na = umol.getAtomCount();
		for (int i = 0; i < na; i++) {
			MolAtom a = umol.getAtom(i);
			if (common.isSetVisible(a.getSetSeq())) {
				objs[nobjs++] = a;
			}
		}
		return nobjs;
	}

		
	private int fillObjectArray(Object[] objs, MoleculeGraph molg, List<MolAtom[]> allIncipientBonds, int nobjs) {

		// Order within a molecule: atoms first when transparent, then bonds, then its incipient
		// bonds, then atoms when opaque; the caller's index is continued and the new end returned.
		int dispopts = common.getDispopts();

		// display style bits
		int style = dispopts & 0xe0000;

		int enableRgroups = dispopts & 0x4000000;

		MoleculeGraph umol;
		
		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
			umol = ((RgMoleculeGraphIface) molg).getRootG();
		} else {
			umol = molg.getGraphUnion();
		}
		
		if (isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		
		// Rendering style 524288 lists no bonds at all.
		int nb = (style == 524288) ? 0 : umol.getBondCount();
		for (int i = 0; i < nb; i++) {

			MolBond b = umol.getBond(i);
			int g1 = b.getAtom1().getSetSeq();
			int g2 = b.getAtom2().getSetSeq();

			// A bond is listed only when both end atoms' sets are visible.
			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = umol.getBond(i);
			}
		}

		// Removes the matched entries from the shared list, so later molecules and the document
		// pass do not list them again.
		List<MolAtom[]> incb = findIncipientBondsInMol(allIncipientBonds, molg);
		int nincb = (incb != null) ? incb.size() : 0;
		for (int i = nincb - 1; i >= 0; i--) {
			MolAtom[] atoms = incb.get(i);
			int g1 = atoms[0].getSetSeq();
			int g2 = atoms[1].getSetSeq();
			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = atoms;
			}
		}
		
		if (!isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		
		return nobjs;
	}

	private int countObjects(MDocument doc, List<MolAtom[]> allIncipientBonds) {
		// Upper bound for the array: every molecule counts its atoms, its bonds and one slot for
		// itself, plus visible other objects and all incipient bonds.
		int nobjs = (allIncipientBonds != null) ? allIncipientBonds.size() : 0;

		List<MObject> list = doc.getAllObjects();
		int n = list.size();

		for (int i = 0; i < n; i++) {
			MObject o = list.get(i);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				nobjs += countObjects(mcs.getMoleculeGraph()) + 1;
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mm = (MMoleculeMovie) o;
				nobjs += countObjects(mm.getCurrentMolecule()) + 1;
			} else if (isVisibleObject(common, o, doc)) {
				nobjs++;
			}
		}

		return nobjs;
	}

	private int countObjects(MoleculeGraph molg) {
		// Atoms plus bonds of the graph that will be painted, with no bonds in style 524288,
		// matching fillObjectArray.
		int dispopts = common.getDispopts();
		int style = dispopts & 0xe0000;
		int enableRgroups = dispopts & 0x4000000;

		MoleculeGraph umol;
		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
			umol = ((RgMoleculeGraphIface) molg).getRootG();
		} else {
			umol = molg.getGraphUnion();
		}

		int na = umol.getAtomCount();
		int nb = (style == 524288) ? 0 : umol.getBondCount();
		return na + nb;
	}

	public void paintMultipage(Graphics2D g, MDocument doc) {
		// Draws the page grid, then the margins and the selected-page frame; the grid color is set
		// even when nothing is drawn.
		DPoint3 p1 = new DPoint3();
		DPoint3 p2 = new DPoint3();

		g.setColor(getMultipageColor());
		if (doc == null) {
			return;
		}

		PageSettings ps = doc.getPageSettings();
		if (!ps.isMultiPageEnabled()) {
			return;
		}

		// columns + 1 vertical lines down the whole grid: 2 columns of width 10 starting at x = 0
		// give lines at x = 0, 10 and 20.
		for (int i = 0; i < ps.getColumnCount()+1; i++) {
			p1.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
			p1.y = ps.getUpperLeftPoint().y;
			p1.z = ps.getUpperLeftPoint().z;

			p2.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
			p2.y = ps.getUpperLeftPoint().y + ps.getHeight() * ps.getRowCount();
			p2.z = ps.getUpperLeftPoint().z;

			calcGP(p1);
			calcGP(p2);

			g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil((p1.y)),
					(int)Math.ceil((p2.x)), (int)Math.ceil((p2.y)));
		}		

		// rows + 1 horizontal lines across all columns.
		for (int i = 0; i < ps.getRowCount()+1; i++) {
			p1.x = ps.getUpperLeftPoint().x;
			p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
			p1.z = ps.getUpperLeftPoint().z;

			p2.x = ps.getUpperLeftPoint().x + ps.getWidth() * ps.getColumnCount();
			p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight(); 
			p2.z = ps.getUpperLeftPoint().z;

			calcGP(p1);
			calcGP(p2);

			g.drawLine((int)Math.ceil((p1.x)), (int)Math.ceil((p1.y)),
					(int)Math.ceil((p2.x)), (int)Math.ceil((p2.y)));
		}
		paintMargin(g, ps);
		paintSelectedPage(g, doc);
	}

	private void paintMargin(Graphics2D g, PageSettings ps) {
		// Each page's rectangle is inset by its left, right, top and bottom margins in molecule
		// units before being transformed.
		DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
		calcGP(upperLeft);
		DPoint3 p1 = (DPoint3) ps.getUpperLeftPoint().clone();
		DPoint3 p2 = (DPoint3) ps.getUpperLeftPoint().clone();
		DPoint3 p3 = (DPoint3) ps.getUpperLeftPoint().clone();
		DPoint3 p4 = (DPoint3) ps.getUpperLeftPoint().clone();

		for (int column = 0; column < ps.getColumnCount(); column++) {
			for (int row = 0; row < ps.getRowCount(); row++) {

				p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
				p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();

				p2.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
				p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();

				p3.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
				p3.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();

				p4.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
				p4.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();

				p1.z = p2.z = p3.z = p4.z = ps.getUpperLeftPoint().z;

				calcGP(p1);
				calcGP(p2);
				calcGP(p3);
				calcGP(p4);

				g.setColor(getCommon().getMultipageMarginColor());

				g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
				g.drawLine((int)Math.ceil(p2.x), (int)Math.ceil(p2.y), (int)Math.ceil(p4.x), (int)Math.ceil(p4.y));
				g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p3.x), (int)Math.ceil(p3.y));
				g.drawLine((int)Math.ceil(p3.x), (int)Math.ceil(p3.y), (int)Math.ceil(p4.x), (int)Math.ceil(p4.y));
			}
		}
	}

    private void paintSelectedPage(Graphics2D g,MDocument doc){
        // Frames the selected page with every side drawn twice, the second copy one pixel off,
        // giving a two-pixel border.
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        PageSettings ps = doc.getPageSettings();

        g.setColor(getMultipageSelectionColor());
        ///top line
        
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();
            
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y)+1, (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)+1);
            
            
        ///right line
        p1.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x)-1, (int)Math.ceil(p1.y), (int)Math.ceil(p2.x)-1, (int)Math.ceil(p2.y));
            
        ///bottom line
        
        p1.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y)-1, (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)-1);
        
        ///left line
        
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row)*ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);
            
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x)+1, (int)Math.ceil(p1.y), (int)Math.ceil(p2.x)+1, (int)Math.ceil(p2.y));
    }


    public void paintMultipageHeader(Graphics2D g, MDocument doc) {

        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        g.setColor(getMultipageColor());
        
        if (doc == null) {
            return;
        }
        PageSettings ps = doc.getPageSettings();

        if (!ps.isMultiPageEnabled()) {
            return;
        }
        
        Font originalFont = g.getFont();
        
        // Fonts may not exist yet; without them nothing is written.
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
        int allPages = ps.getRowCount() * ps.getColumnCount();
        for (int j = 0; j < ps.getColumnCount(); j++) {
            for (int i = 0; i < ps.getRowCount(); i++) {
                p1.x = ps.getUpperLeftPoint().x + j * ps.getWidth();
                p1.y = ps.getUpperLeftPoint().y + (i+1) * ps.getHeight(); // the top on the screen
                p1.z = ps.getUpperLeftPoint().z;

                p2.x = ps.getUpperLeftPoint().x + (j+1) * ps.getWidth();
                p2.y = ps.getUpperLeftPoint().y + (i+1) * ps.getHeight();
                p2.z = ps.getUpperLeftPoint().z;

                calcGP(p1);
                calcGP(p2);

                ///Paint molecule name

                String title = "";
                MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    title = "        " + ((Molecule)m).getName();
                }
                g.drawString(title, (int)Math.ceil(p1.x), (int)Math.ceil(p1.y+2*normalFontMetrics.getHeight()));

                ///Paint pageNumber

                String pageNumbering = "Page " + Integer.toString(i * ps.getColumnCount() + j + 1) + " of " + Integer.toString(allPages) + "        ";
                g.drawString(pageNumbering, (int)Math.ceil(p2.x - normalFontMetrics.stringWidth(pageNumbering)), (int)Math.ceil(p2.y+2*normalFontMetrics.getHeight()));
            }

        }
        g.setFont(originalFont);
        
    }

    ////Molecular Stuff

    /**
      *Returns the atom arrays at the sink ends of the electron flow arrows (incipient bonds),
      *or null if no incipient bond is found.
      */
    private static List<MolAtom[]> findIncipientBonds(MDocument doc){
        // Only sinks given as an atom array count; flows whose sink is a single atom or another
        // object are left out.
        List<MolAtom[]> result = null;
        for(int i=0;i<doc.getObjectCount();i++){
            MObject object = doc.getObject(i);
            if(object instanceof MEFlow){
                Object sink = ((MEFlow)object).getMolObject(1); // sink end of the flow
                if(sink != null && sink instanceof MolAtom[]){
                    MolAtom[] atoms = (MolAtom[])sink;
                    if(result == null){
                        result = new ArrayList<MolAtom[]>();
                    }
                    result.add(atoms);
                }
            }
        }
        return result;
    }

    private static List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> incipient,MoleculeGraph m){
        // Moves every entry whose first atom belongs to m from incipient into the result, stepping
        // i back after each removal so no entry is skipped; null when nothing matches.
        List<MolAtom[]> result = null;
        if(incipient != null){
            for(int i=0;i<incipient.size();i++){
                MolAtom[] atoms = incipient.get(i);
                if(m.contains(atoms[0])){
                    if(result == null){
                        result = new ArrayList<MolAtom[]>();
                    }
                    result.add(atoms);
                    incipient.remove(i);
                    i--;
                }
            }
        }
        return result;
    }

    
    private static String[] decodeRegno(MoleculeGraph mg){
        // Reads "$REGNO": "MI1234" on an empty molecule or a reaction gives "Internal molecule"
        // and "regno = 1234", on a plain non-empty molecule null; "XX1" gives "Invalid regno:" and
        // the value; values of two characters or fewer are ignored.
        Molecule m = (mg instanceof Molecule) ? (Molecule)mg : null;
        String s = m != null ? m.getProperty("$REGNO") : null;
        boolean reac = false;
        if(s != null && s.length() > 2){
            char firstChar = s.charAt(0);
            char secondChar = s.charAt(1);
            // The first character must be 'M' or 'R' and the second 'I' or 'E'.
            if(!('M' == firstChar || 'R' == firstChar) || !('I' == secondChar || 'E' == secondChar)){
                return new String[]{
                    "Invalid regno:",
                    s
                };
            }
            reac = 'R' == firstChar;
            if(m.isEmpty() || m.isReaction() != reac){
                return new String[]{
                    ('I' == secondChar ? "Internal" : "External") + (reac ? " reaction" : " molecule"),
                    "regno = " + s.substring(2)
                };
            }
        }
        return null;
    }

    /**
     * For optimization, moves atom coordinates to screen coordinates then stores them in member variable screenCoords.
     * The method returns true if the atom Z-coordinates have different values else returns false.
     */
    public boolean recalcScreenCoords(MoleculeGraph mol) {
        // The union graph is used so its atom indexes match the painted graph.
        mol = mol.getGraphUnion();
        int na = mol.getAtomCount();

        // The array is rebuilt only when the atom count changes, and the label rectangles are
        // cleared with it.
        if ((screenCoords == null) || (screenCoords.length != na)) {
            screenCoords = new DPoint3[na];
            coveringLabels.clear();

            for (int i = 0; i < na; i++) {
                calcGP(screenCoords[i] = new DPoint3());
            }
        }

        double maxz = -Double.MAX_VALUE;
        double minz = Double.MAX_VALUE;

        for (int i = 0; i < na; i++) {
            DPoint3 p = screenCoords[i];

            // Overwrites the cached point with the atom's molecule coordinates before
            // transforming, so nothing stale from the last paint remains.
            mol.getAtom(i).getLocation(p); // X,Y,Z - original coords

            if (maxz < p.z) {
                maxz = p.z;
            }

            if (minz > p.z) {
                minz = p.z;
            }

            calcGP(p);
        }

        // True when the atoms' z values spread by more than 0.1 molecule units.
        return (maxz - minz) > 0.1; // Z-scale different
    }


    ////////////////////////////////////////////////////////////
    // High level drawing primitives used for highlighting
    ////////////////////////////////////////////////////////////
    

    /**
     *Draws a ringlike highlight between two points.
     */
    public void ringAround(DPoint3 p1, DPoint3 p2, double r, Graphics2D g) {

        // Draws two half circles of radius r (molecule units), one at each point, each facing away
        // from the other.
        common.setAntialiasing(g, true);

		DPoint3 q1 = (DPoint3)p1.clone();
		DPoint3 q2 = (DPoint3)p2.clone();
		calcGP(q1);
		calcGP(q2);

		// Radius in pixels: r times pixels per unit.
		r *= imageSize.scale / 1.54;
 		final int w = (int)(2 * r + 0.5);

        final double dx = q2.x - q1.x; 
		final double dy = q2.y - q1.y;

		final double epsilon = 1.5400000000000001e-12; // very short bond tolerance
		int f = 0;

		// Below the tolerance the points coincide and f stays 0.
		if (dx*dx+dy*dy > epsilon*epsilon) 
		{
			// Direction q1 to q2 in degrees with y flipped, plus 180: a segment pointing right
			// gives 180, so the arc at q1 covers 90 to 270 degrees (its left side) and the one at
			// q2 270 to 450 (its right side).
			f = (int)(180.5+180.0*Math.atan2(-dy, dx)/Math.PI) % 360;
		}
		g.drawArc((int)(q1.x - r),(int)(q1.y - r), w, w, f-90, 180);
		g.drawArc((int)(q2.x - r),(int)(q2.y - r), w, w, f+90, 180);

        common.setAntialiasing(g, false);
    } // end ringAround


    public void hilitAtom(Molecule mol, MolAtom a, double r, Graphics2D g){
        java.lang.String chargeString = null;
        // Charge text is added only when the charge is nonzero and not already shown through
        // LonePairPainter.
        if ((!LonePairPainter.isChargeVisible(a)) && (a.getCharge() != 0)) {
            chargeString = LonePairPainter.getChargeString(a.getCharge());
        }
        int atom_index = mol.indexOf(a);

        // The oval is moved by the atom's recorded drawing offset when one exists.
        if ((atomCoordsOffVect != null) && (atom_index > -1) && (atomCoordsOffVect.length > atom_index)) {
            hilitPoint(a.getLocation(), atomCoordsOffVect[atom_index], r, g, chargeString);
        } else {
            hilitPoint(a.getLocation(), new double[2], r, g, chargeString);
        }
    }

    private void hilitPoint(DPoint3 p, double[] offsetVect, double r, Graphics2D g, String chargeString) {

        common.setAntialiasing(g, true);

        hilitPoint0(new DPoint3(p), offsetVect, r, g, chargeString);

        common.setAntialiasing(g, false);
    } // end hilitPoint

    public void hilitPoint(DPoint3 p, double r, Graphics2D g, String chargeString) {

        common.setAntialiasing(g, true);

        hilitPoint0(new DPoint3(p), new double[2], r, g, chargeString);

        common.setAntialiasing(g, false);
    } // end hilitPoint


    /**
     *Draws an oval around a point.
     */
    private void hilitPoint0(DPoint3 p, double[] offsetVect, double r, Graphics2D g, String chargeString) {

        // Works on the copy its callers make, so calcGP can transform it in place.
        g.setColor(getColors().getAtomHighlightColor());
        
        calcGP(p);

        p.x += offsetVect[0];
        p.y += offsetVect[1];
        r *= imageSize.scale / 1.54;
 		final int w = (int)(2 * r + 0.5);

        g.drawOval((int)(p.x - r),(int)(p.y - r), w, w);

        // The charge text starts at the oval's upper-right corner, its top level with that corner.
        if (chargeString != null) { ///draw string
            int x = (int)(p.x + r + 0.5);
            int y = (int)(p.y - r - 0.5);
            drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, x, y - normalFontMetrics.getAscent(), 0, null, chargeString, true);
        }
        
    } // end hilitPoint0


    /** Highlights the atom's multicenter Sgroup. */
    private void hilitMulticenter(MolAtom a, MoleculeGraph molg, Graphics2D g) {
        // Atoms with atomic number 137 highlight their containing multicenter Sgroup.
        if (a.getAtno() == 137 &&
                molg instanceof Molecule) {
            Molecule molecule = (Molecule)molg;
            Sgroup sg = molecule.findContainingMulticenterSgroup(a);
            if (sg != null) {
                hilitSgroup(molecule, sg, g);
            }
        }
    }

    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics2D g){

        // 137: multicenter atom
        if(b.getAtom1().getAtno() == 137){
            hilitMulticenter(b.getAtom1(), mol, g);
        }
        if(b.getAtom2().getAtno() == 137){
            hilitMulticenter(b.getAtom2(), mol, g);
        }

        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);

        common.setAntialiasing(g, true);
        Object[] objs = new Object[]{b};
        synchronized(common){
            if(normalFont == null){
                initFonts(g); // for bond paint
            }
            setBondOptions(mol);

            AtomLabeller alabeller = new AtomLabeller(common);
            alabeller.setMol(mol);

            //Create LinePainter
            LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());

            // objs holds only this bond, so no crossing bonds are cut out.
            paintBond(g, lpainter, objs, 0, mol.getGraphUnion(), alabeller, mol.getDocument());
            
        }
        common.setAntialiasing(g, false);
    } // end hilitBond

    public void hilitAtomPair(MolAtom a1, MolAtom a2, double r, Graphics2D g) {

        // Both atoms are ringed with the highlight color as one stadium-like outline through
        // ringAround.
        common.setAntialiasing(g, true);
        g.setColor(getColors().getAtomHighlightColor());

        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
		ringAround(p1, p2, r, g);
        common.setAntialiasing(g, false);
    } // end hilitAtomPair


    /* Choose object's color and paint (if it has renderer). */
    public void hilitObject(MDocument doc, MObject o, Graphics2D g)
    {
        ColorCollection colors = getColors();
        common.setAntialiasing(g, true);

		// Objects without their own color use the foreground.
		Color c = o.getColor();
        if(c == null){
            c = colors.getForeground();
        }
        int flags = common.getDispQuality() > 0 ? 1 : 0; // antialiasing
        if(doc.getFocus() == o){
            flags |= 2; // focused
        }

        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if(molg instanceof RgMolecule){
            molg = ((RgMolecule)molg).getRoot();
        }

        GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
        // Points of a reaction arrow are painted without the text-box highlight color, and the
        // arrow's midpoints not at all.
        if(isReactionArrowPoint(molg,o)){
            if(!(o instanceof MMidPoint)){
                gp.paint(o, g, transformMatrix, flags, c,colors.getSelectionColor(), colors.getAtomHighlightColor());
            }
        } else {
            gp.paint(o, g, transformMatrix, flags, c, colors.getSelectionColor(), o instanceof MTextBox ? colors.getTextBoxColor() : colors.getAtomHighlightColor());
        }

		common.setAntialiasing(g, false);
    }

    private static boolean isReactionArrowPoint(MoleculeGraph molg,MObject o){
        // True for MPoint objects that are children of the reaction's arrow.
        boolean isEndPoint = false;
        if(o instanceof MPoint && (molg instanceof RxnMolecule)){
            MPolyline arrow = ((RxnMolecule)molg).getItsArrow();
            isEndPoint = arrow != null && o.isChildOf(arrow);
        }
        return isEndPoint;
    }

    /*
      Paints Sgroup Related Object.
    */
    private void highlightRelatedObject(Sgroup sg, Graphics2D g, MoleculeGraph mol, MoleculeGraph m){
        paintSgroupBrackets(g,sg,m,false);
        // Draws the Sgroup's brackets; when it has stored brackets and is not type 1 in x-state 1,
        // each bracket is repainted in the highlight color and its own color put back.
        if(sg.getBracketCount() != 0 && !(sg.getType() == 1 && sg.getXState() == 1)){
        
            ArrayList<MBracket> objects = sg.getBrackets();
            Color c = null;
            for(int i = 0; i < objects.size(); i++)
            {
                MObject object = objects.get(i);

                c = object.getColor();

                object.setColor(getColors().getAtomHighlightColor());
                hilitObject(mol.getDocument(), object, g);

                object.setColor(c);
            }
            return;
        }
    }


    /*
      This method paints the link of the Sgroup.
      It calls hilitPoint for each atom of the Sgroup.
    */
    public void hilitSgroup(MoleculeGraph mol, Sgroup sg, Graphics2D g)
    {
        // Rings every member atom at half the atom size, plus a multicenter Sgroup's central atom
        // and a data Sgroup's label.
        common.setAntialiasing(g, true);
        SelectionMolecule m = new SelectionMolecule();
        g.setColor(getColors().getAtomHighlightColor());
        highlightRelatedObject(sg, g, mol, m);
        double sr = 0.5d*getAtomSize();

        for (int i = 0; i < sg.getAtomCount(); i ++)
        {
            hilitPoint(sg.getAtom(i).getLocation(),
                       sr, g, null);
        }
        
        // Special cases

        // Central atom of Multicenter Sgroup
        if (sg instanceof MulticenterSgroup) {
            MulticenterSgroup msg = (MulticenterSgroup)sg;
            if (msg.getCentralAtom() != null) {
                hilitPoint(msg.getCentralAtom().getLocation(),
                           sr, g, null);
            }
        }

        // Related attached Sgroup for Data
        if(sg instanceof DataSgroup){
            ///Paint the parent sgroup if exists
            if(sg.getAtomCount() == 0 && sg.getParentSgroup() != null){
                highlightRelatedObject(sg.getParentSgroup(),g, mol, m);
            }
            hilitDataSgroup((DataSgroup)sg, g);
        }

        common.setAntialiasing(g, false);
    } // end hilitSgroup


    /*
      Highlights the label of a DataSgroup.
     */
    private void hilitDataSgroup(DataSgroup dsg, Graphics2D g)
    {
        // Before fonts exist the box uses getDataLabelBounds' fixed estimates.
        Rectangle r = getDataLabelBounds(dsg, normalFontMetrics);
            
        // Data of field type 4 is repainted in blue, restoring the caller's color after.
        if (dsg.getFieldType() == 4) {
              Color originalColor = g.getColor();
              g.setColor(Color.BLUE);
              paintDataSgroup(g, dsg);
              g.setColor(originalColor);
        }
        

        // The box is drawn relative to the detached position, or once at each atom's pixel point.
        if (dsg.isDataDetached()) {
            DPoint3 p1 = dsg.getAbsoluteXY();
            calcGP(p1);
            g.drawRect((int)(p1.x)+r.x, (int)(p1.y) + r.y, r.width, r.height);
        } else {
            DPoint3 p1 = new DPoint3();

            p1.z = 0;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom atom = dsg.getAtom(i);
                p1.x = atom.getX();
                p1.y = atom.getY();
                calcGP(p1);

                g.drawRect((int)(p1.x)+r.x, (int)(p1.y) + r.y, r.width, r.height);
            }
        }
     
    }

    // for select
    public void movPic(DPoint3 point, double r, Graphics2D g)
	{
        // A square of side 2r around the point, r in molecule units.
        common.setAntialiasing(g, true);
		DPoint3 p = (DPoint3)point.clone();
		calcGP(p);

		r *= imageSize.scale / 1.54;
		final int w = (int)(2 * r + 0.5);

        g.setColor(getColors().getAtomHighlightColor());

		g.drawRect((int)(p.x - r), (int)(p.y - r), w, w);
        common.setAntialiasing(g, false);
	}

	public void rot2dPic(DPoint3 p, double r, double phi, Graphics2D g, boolean dragged)
	{
		DPoint3 q = (DPoint3)p.clone();
		calcGP(q);
		
		// zPhi keeps the angle at the start of a drag: 0 while not dragging and phi on the first
		// dragged call, so rotStr shows the turn since the drag began.
		if(!dragged)
		{
			wasDragged = false;
			zPhi = 0.0;
		}
		if((wasDragged==false) && (dragged==true))
		{
			wasDragged = true;
			zPhi = phi;
		}

		if(dragged) rotStr(phi, g);
        // Six teeth around the point, drawn flat.
        rotPic(q, r, phi,null,6, true, g);
	}

	public void rot3dPic(DPoint3 p, double r, double xphi, double yphi, double phi,
	                     Graphics2D g, boolean dragged, int rotateDirection)
	{
		DPoint3 q = (DPoint3)p.clone();
		calcGP(q);

		CTransform3D t = new CTransform3D();

        if((xphi == 0.0d && yphi == 0.0d)) {
            /* if mouse is exactly on rotation center we need some fake axis
             * for reasonable rotation image so we choose vertical axis */
            xphi = 1.0d;
        }
        
		t.setRotation(-yphi, xphi, 0., 0.5*Math.PI);

		t.setRotationCenter(q);
		boolean paintString = dragged && (rotateDirection != 0);

        // A change of rotation axis restarts the angle count at the current phi.
        if(rotateDirection != prevAxis){
            zPhi = phi;
            prevAxis = rotateDirection;
        }

		if(!dragged){
			prevAxis = 0;
			wasDragged = false;
			zPhi = 0.0;
		}
		if(!wasDragged && dragged){
			wasDragged = true;
			zPhi = phi;
		}

		if(paintString) rotStr(phi, g);
		// Nine segments rotated by t, so the ring tilts with the 3D rotation.
		rotPic(q, r, phi, t, 9, false, g);	
	}

    
    private void rotStr(double phi, Graphics2D g) {
        g.setColor(getColors().getForeground());
        FontMetrics fm = g.getFontMetrics();
        // Brought into −180 to 180 degrees: 400 becomes 40 and −200 becomes 160, then written with
        // two decimals at the top-right of the clip.
        phi = Math.toDegrees( phi - zPhi );
        while (phi > 360) {
            phi -= 360;
        }
        while (phi < -360) {
            phi += 360;
        }
        if (phi < -180) {
            phi += 360;
        }
        if (phi > 180) {
            phi -= 360;
        }
        String phiS = String.format("%2.2f\u00b0",phi);
        int phiW = fm.stringWidth(phiS) + 1;
        drawStringToCanvas(phiS, g, g.getClipBounds().x + g.getClipBounds().width - phiW,
                           g.getClipBounds().y + fm.getHeight());
    }

    
    private void rotPic(DPoint3 q, double r, double phi, CTransform3D t, int n, boolean saw, Graphics2D g) {
        common.setAntialiasing(g, true);
        // Builds two rings of n points at z ± r/3 around q, or 2n when saw adds outer tips at r +
        // r/3, optionally rotated by t.
        r *= imageSize.scale/ 1.54;
        double d = r/3;
        
        g.setColor(getColors().getAtomHighlightColor());
        LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());
        
        DPoint3[] pts1 = new DPoint3[saw? 2*n: n];
        DPoint3[] pts2 = new DPoint3[saw? 2*n: n];
        
        double dz = r/3;
        for (int i = 0; i < n; i++) {
            double f = phi + 2*Math.PI*i/n;
            double c = Math.cos(f);double s = Math.sin(f);
            int k = saw? 2*i: i;
            pts1[k] = new DPoint3(q.x + r*c, q.y - r*s, q.z + dz);
            pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
            if (saw) {
                pts1[k + 1] = new DPoint3(q.x + (r + d)*c, q.y - (r + d)*s, q.z + dz);
                pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y, q.z - dz);
            }
        }
        
        if (t != null) {
            for (int i = 0; i < pts1.length; i++ ) {
                t.transform(pts1[i]);
                t.transform(pts2[i]);
            }
        }
        
        // Draws ring edges whose ends both lie below q.z and struts where either end does; without
        // t the upper ring never passes, the struts have zero length, and only the lower ring
        // shows, as a saw-tooth when saw is set.
        for (int i = 0; i < pts1.length; i++) {
            // k wraps to 0, so the last point connects back to the first.
            int k = (i + 1)%pts1.length;
            if (pts1[i].z < q.z &&  pts1[k].z < q.z)
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0, pts1[k].x, pts1[k].y, 0, null, false);
            if (pts2[i].z < q.z && pts2[k].z < q.z)
                lpainter.drawLine(g, pts2[i].x, pts2[i].y, 0, pts2[k].x, pts2[k].y, 0, null, false);
            if (pts1[i].z < q.z || pts2[k].z < q.z)
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0, pts2[i].x, pts2[i].y, 0, null, false);
        }
        
        common.setAntialiasing(g, false);
    }

    
    private void drawStringToCanvas(String str, Graphics2D g, int x, int y) {
        // Clamps the text inside the clip: its right end at least one pixel in, its baseline at
        // least one line below the clip top and no lower than the clip bottom.
        int w = g.getFontMetrics().stringWidth(str);
        int h = g.getFontMetrics().getHeight();
        if ( x > g.getClipBounds().x + g.getClipBounds().width - w - 1 ) {
            x = g.getClipBounds().x + g.getClipBounds().width - w - 1;
        } else if ( x < g.getClipBounds().x + 1 ) {
            x = g.getClipBounds().x + 1;
        }
        
        if ( y < g.getClipBounds().y + h ) {
            y = g.getClipBounds().y + h;
        } else if ( y > g.getClipBounds().y + g.getClipBounds().height) {
            y = g.getClipBounds().y + g.getClipBounds().height;
        }
        g.drawString(str, x, y);
    }

    
    /** Sets the components dimensions after they have changed. */
    public void setScreen(Dimension d) {
        // Only a real size change re-centres.
        if (imageSize.width != d.width || imageSize.height != d.height) {
            imageSize.width = d.width;
            imageSize.height = d.height;
            setCentralized(centralized);
        }
    }

    
    public MolImageSize getImageSize() {
        // A copy, so callers cannot change the painter's size or scale through it.
        return (MolImageSize) imageSize.clone();
    }

    /** returns whether the molecule bounds has been set one or more times */
    public boolean areBoundsSet() {
        synchronized (common) {
            // Bounds count as set only when both radii are nonzero.
            return (boundsXYRR != null && boundsXYRR[2] != 0 && boundsXYRR[3] != 0);
        }
    }

    
    public double maxScale(Dimension d) {
        synchronized (common) {
            // Largest scale that fits the bounds: 400 × 300 pixels with radii 5 and 5 give min(40,
            // 30) × 1.54 = 46.2.
            double m1 = d.width/ (2*boundsXYRR[2]);
            double m2 = d.height/ (2*boundsXYRR[3]);
            double m = (m1 > m2)? m2: m1;
            return m*1.54;
        }
    }

    /**
     * Sets whether the molecule shall be displayed centralized in the screen.
     * It is adjusted in each time the screen (component) dimensions have changed!
     */
    public void setCentralized(boolean v) {
        synchronized (common) {
            centralized = v;
            if (v) {
                // Centres the bounds in the canvas: width 400, mag0 20 and rx 5 give trax = 10 − 5
                // = 5, so the bounds span pixels 100 to 300 around 200.
                trax = imageSize.width/ (2*mag0) - boundsXYRR[2];
                tray = imageSize.height/ (2*mag0) - boundsXYRR[3];
            }
            updateTransform();
        }
    }

    /**
     * Returns the bounds of the molecule as two corner points
     * transformed back by the inverted pre-transform:
     * bounds[0..2]:    corner (x-, y+)
     * bounds[3..5]:    corner (x+, y-)
     */
    public double[] preCalcBounds(MoleculeGraph m) {
        return preCalcBounds(m, false /*templ*/, false /*issg*/);
    }

    private double[] preCalcBounds(MoleculeGraph m, boolean templ, boolean issg) {
        double[] bnds = new double[6];
        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = m;
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                                templ, !issg, bnds, preTransform, 1/Math.abs(preTransform.getScale()), imageSize);
        transformBounds(bnds);
        return bnds;
    }

    
    private void transformBounds(double[] bnds) {
        // Turns centre and radii into the corners (x − rx, y + ry) and (x + rx, y − ry), maps both
        // back with invPreTransform and writes them over the array as two x, y, z triples.
        DPoint3 p1 = new DPoint3(bnds[0] - bnds[2], bnds[1] +bnds[3] , 0);	// x-, y+
        DPoint3 p2 = new DPoint3(bnds[0] + bnds[2], bnds[1] -bnds[3] , 0);	// x+, y-
        invPreTransform.transform(p1);
        bnds[0] = p1.x; bnds[1] = p1.y; bnds[2] = p1.z;
        invPreTransform.transform(p2);
        bnds[3] = p2.x; bnds[4] = p2.y; bnds[5] = p2.z;
    }


    public Rectangle getBounds() {
        synchronized (common) {
            // Upper-left corner through calcGP, sizes as 2 · radius · mag0 rounded: rx = 5 at mag0
            // = 20 gives width 200.
            Point p = calcGP(boundsXYRR[0] - boundsXYRR[2], boundsXYRR[1] + boundsXYRR[3], 0);
            return new Rectangle(p.x, p.y, (int) (2*boundsXYRR[2]*mag0 + 0.5), (int) (2*boundsXYRR[3]*mag0 + 0.5));
        }
    }

    /** returns the size of mols (in Java pixels) if it would be painted with mag scale */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double mag) {
        return getBoundsFor(mols, mag, true);
    }

    /** The bounds of the molecules, with (calcDoc) or without the rest of their document. */
    private Rectangle getBoundsFor(MoleculeGraph[] mols, double mag, boolean calcDoc) {
        double[] xyrr = new double[4];
        // Measured with the full screen transform and a copy of imageSize carrying mag, so the
        // stored bounds stay untouched; atom size is scaled by the transform to stay in pixels.
        MolImageSize imSize = new MolImageSize(imageSize);
        imSize.scale = mag;
        calcBounds(common, mols, atomSize*Math.abs(transformMatrix.getScale()),
                                common.getBondSpacing(), false, false, false, xyrr, transformMatrix, 1.0, imSize, calcDoc, false);
        // One pixel added on each side: centre (100, 50) with radii (20, 10) gives the rectangle
        // (79, 39, 41, 21).
        return new Rectangle((int) Math.round(xyrr[0] - xyrr[2] - 1.0), (int) Math.round(xyrr[1] - xyrr[3] - 1.0), (int) (2*xyrr[2] + 0.5) + 1, (int) (2*xyrr[3] + 0.5) + 1);
    }

    /** Returns the size of  all molecules (in Java pixels) if they have been painted with mag scale */
    public Rectangle getBoundsFor(MDocument doc, double mag) {
        Molecule[] mols = doc.getAllMolecules();
        return getBoundsFor(mols, mag);
    }

    public FontMetrics getNormalFontMetrics() {
        return normalFontMetrics;
    }

    public static Rectangle getDataLabelBounds(DataSgroup dsg, FontMetrics fm) {
        // Without metrics it assumes height 16, ascent 12 and descent 3, and a line width of
        // height × length / 3: two lines whose longest has 3 characters give (−3, −15, 22, 38).
        int height = 16;
        int asc = 12;
        int desc = 3;
        if (fm != null) {
            height = fm.getHeight();
            asc = fm.getAscent();
            desc = fm.getDescent();
        }
        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();

        double minx = 0;
        double miny = 0 - asc;
        double maxx = minx;
        double maxy = miny;
        // A nonzero displayed-line limit caps how many lines count.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }
        String line;
        int lineWidth;
        for (int i = 0; i < lineCount; i++) {
            line = dsg.getLineOnScreen(i);
            maxy += height;
            if (fm != null) {
                lineWidth = fm.stringWidth(line);
            } else {
                lineWidth = height*line.length()/3;  
            }
            if (minx + lineWidth > maxx) {
                maxx = minx + lineWidth;
            }
        }
        // A descent-wide pad is added on every side.
        miny -= desc;
        maxy += desc;
        minx -= desc;
        maxx += desc;
        
        return new Rectangle((int) minx, (int) miny, (int) (maxx - minx), (int) (maxy - miny));
    }


    /**
     * Set the bounds (that is the size and translation of the molecule)
     * to the bounds of 'm' molecule
     */
    public void setBoundsFor(Molecule m, boolean istmpl, boolean calcHighlight) {
        setBoundsFor(m, istmpl, false /*inToolbar*/, calcHighlight);
    }

    /**
     * Set the bounds (that is the size and translation of the molecule)
     * to the bounds of 'm' molecule
     */
    public void setBoundsFor(Molecule m, boolean istmpl, boolean inToolbar, boolean calcHightlight) {
        // Fixed-bounds painters and null molecules keep their bounds; the new bounds are measured
        // in pre-transformed space with the radii un-scaled, then the view re-centres when
        // centering is on.
        if (fixbounds || m == null) {
            return;
        }
        Molecule[] mols = new Molecule[1];
        mols[0] = m;
        calcBounds(common, mols, atomSize, common.getBondSpacing(), istmpl, inToolbar, true, boundsXYRR, preTransform, 1/Math.abs(preTransform.getScale()), imageSize, true, calcHightlight);
        setCentralized(centralized);	// centralize the molecule image if necessary
    }

	
    /**
     * Set the bounds (that is the size and translatino of the molecule)
     * to the bounds of all molecules in mols
     */
    public void setBoundsFor(Molecule[] mols) {
        if (fixbounds || mols == null || mols.length <= 0) {
            return;
        }
        // The true flag reaches calcBounds' enlargeFor3dRot parameter, so 3D graphs get room for
        // rotation.
        calcBounds(common, mols, atomSize, common.getBondSpacing(), false /*istmpl*/, true /*inToolbar*/, boundsXYRR, preTransform, 1/Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);	// centralize the molecule image if necessary
    }

    public void setBoundsFor(MoleculeGraph[] moleculeGraph) {
        // This overload does not consult fixbounds.
        if (moleculeGraph == null) {
            return;
        }
        calcBounds(common, moleculeGraph, atomSize, common.getBondSpacing(), false /*istmpl*/, true /*inToolbar*/, boundsXYRR, preTransform, 1/Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);	// centralize the molecule image if necessary
    }

    /** Sets the bounds of all molecule found in doc */
    public void setBoundsFor(MDocument doc) {
        if (doc == null) {
            return;
        }
        Molecule[] mols = doc.getAllMolecules();
        setBoundsFor(mols);
    }

    /**
     * Directly sets the bounds centre coordinates (x,y) and radii (rx,ry)
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        // The transform is not rebuilt here; the next updateTransform or setCentralized uses the
        // new values.
        boundsXYRR[0] = x;
        boundsXYRR[1] = y;
        boundsXYRR[2] = rx;
        boundsXYRR[3] = ry;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public ColorCollection getColors() {
        return theColors;
    }

    /**
     * Decides from the display options, or else from the "anyBondsFromCoords"
     * property of the molecule or its parents, whether any bond may be
     * painted as a solid line.
     * @param	m	the molecule
     */
    private void setBondOptions(MoleculeGraph m) {
        // Display bits 0x600000 decide: 0x400000 allows solid lines and other nonzero values
        // forbid them; with none, the first "anyBondsFromCoords" property found walking up the
        // parent Molecules decides, "true" allowing them, and false stays when none is found.
        int f = (common.getDispopts() & 0x600000);
        if (f == 0) {
            anyBondIsSolidLine = false;
            for (MoleculeGraph p = m; p != null && p instanceof Molecule; p = p.getParent()) {
                String s = ((Molecule) p).getProperty("anyBondsFromCoords");
                if (s != null) {
                    anyBondIsSolidLine = s.equals("true");
                    return;
                }
            }
        } else {
            anyBondIsSolidLine = (f == 0x400000);
        }
    }

    private void paintReaction(Graphics2D g, RxnMolecule rxmol) {
        // Multistep reactions get plus signs for each step; antialiasing is left on at the end.
        Map<MRArrow, RxnMolecule> msLogic = rxmol.getMSLogic();
        if (msLogic != null) {
            ArrayList steps = rxmol.getReactionSteps();
            Iterator iter = steps.iterator();
            while (iter.hasNext()) {
                paintReactionPlusSign(g, (RxnMolecule) iter.next());
            }
        } else {
            paintReactionPlusSign(g, rxmol);
        }
        common.setAntialiasing(g, true);
    }

    private void paintReactionPlusSign(Graphics2D g, RxnMolecule rxmol) {
        Color oldColor = g.getColor();
        g.setColor(getColors().getForeground());
        common.setAntialiasing(g, true);

        DPoint3[][] centers = new DPoint3[2][];
        CTransform3D trf = transformMatrix;
        // Centres of the components in the first two groups, in pixels.
        for (int i = 0; i < centers.length; i++) {
            int n = rxmol.getComponentCount(i);
            centers[i] = new DPoint3[n];
            for (int j = 0; j < n; j++) {
                DPoint3 p = rxmol.getCenter(i, j);
                trf.transform(p);
                centers[i][j] = p;
            }
        }

        for (int i = 0; i < centers.length; i++) {
            for (int j = 0; j < centers[i].length; j++) {
                DPoint3 oj = centers[i][j];
                int kmin = -1;
                double rmin = 0;
                // For each component, the nearest other component of the same group whose centre
                // is not to its right (dx ≤ 0), by squared 3D distance.
                for (int k = 0; k < centers[i].length; k++) {
                    if (j == k) {
                        continue;
                    }
                    DPoint3 ok = centers[i][k];
                    double dx = ok.x - oj.x;
                    double dy = ok.y - oj.y;
                    double dz = ok.z - oj.z;
                    if (dx <= 0) {
                        double r = dx*dx + dy*dy + dz*dz;
                        if (kmin < 0 || r < rmin) {
                            kmin = k; rmin = r;
                        }
                    }
                }
                // No partner on that side, or no big bold font yet: no sign.
                if (kmin < 0 || bigBoldFont == null) {
                    continue;
                }
                Molecule mj = rxmol.getComponent(i, j);
                Molecule mk = rxmol.getComponent(i, kmin);
                DPoint3 ok = centers[i][kmin];
                // uj is how far component j reaches along oj to ok and uk where component k
                // starts, as fractions of the centre distance; the sign goes halfway between: uj =
                // 0.3 and uk = 0.7 put it at u = 0.5.
                double uj = calcUMaxOrMin(oj, ok, mj, 0);
                double uk = calcUMaxOrMin(oj, ok, mk, 1);
                double u = (uj + uk)/2;
                double x = oj.x + u*(ok.x - oj.x);
                double y = oj.y + u*(ok.y - oj.y);
                int w = bigBoldFontMetrics.stringWidth("+");
                int h = bigBoldFontMetrics.getHeight();
                g.setFont(bigBoldFont);
                // Centred horizontally, with the baseline 7/24 of the font height below the point.
                g.drawString("+", (float) (x - w/2), (float) (y + 7*h/24));
            }
        }
        g.setColor(oldColor);
        common.setAntialiasing(g, false);
    }

    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, Molecule m,
                                                             int type) {
        // Projects each atom onto the line o1 to o2, scaled so o1 is 0 and o2 is 1; type 0 returns
        // the largest value and type 1, by flipping the sign twice, the smallest.
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        double d = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Coincident centres return 0, and so does a molecule without atoms.
        if (d == 0) {
            return 0;
        }
        double fx = dx/d/d;
        double fy = dy/d/d;
        double fz = dz/d/d;
        double umax = 0;
        double sign = (1 - 2*type);
        int n = 0;
        CTransform3D trf = transformMatrix;
        for (int k = m.getAtomCount() - 1; k >= 0; k--) {
            DPoint3 p = m.getAtom(k).getLocation();
            trf.transform(p);
            double u = sign*(fx*(p.x - o1.x) + fy*(p.y - o1.y) + fz*(p.z - o1.z));
            if (n == 0 || u > umax) {
                umax = u;
            }
            n++;
        }
        umax *= sign;
        return umax;
    }

    
    private void paintCheckerReport(Graphics2D g, MDocument doc) {
        // Atoms and bonds of each mark get shadows in the mark's color; null atoms are skipped.
        MDocument.CheckerMark[] marks = doc.getCheckerMarks();
        if (marks != null) {
            for (int i = 0; i < marks.length; i++) {
                MolAtom[] atoms = marks[i].getAtoms();
                if (atoms != null) {
                    for (MolAtom atom : atoms) {
                        if (atom != null) {
                            paintAtomShadow(g, atom, marks[i].getColor());
                        }
                    }
                }
                MolBond[] bonds = marks[i].getBonds();
                if (bonds != null) {
                    for (MolBond bond : bonds) {
                        paintBondShadow(g, bond, marks[i].getColor());
                    }
                }
            }
        }
    }

    
    private double getRadius(double scale) {
        // Atom size in pixels times the factor: 0.4 at scale 24 with factor 0.6 is about 3.7
        // pixels.
        double sr = getAtomSize();
        sr *= imageSize.scale/1.54;
        sr *= scale;
        return sr;
    }

    /**
     * Draws a shadow around the atom with the given color.
     * The screen location of the atom, as calculated by calcGP(), will be
     * returned (maybe out of the visual area of the graphics)
     */
    public DPoint3 paintAtomShadow(Graphics2D g, MolAtom atom, Color color) {
        DPoint3 location = atom.getLocation();
        // The atom's location is transformed by calcGP and returned in pixels.
        calcGP(location);
        paintAtomShadow(g, location, color, color, 1);
        return location;
    }

    /**
     * Draws a dark shadow around the point with fillColor and borderColor
     * The point is given in pixel coordinates as calculated by calcGP().
     */
    public DPoint3 paintAtomShadow(Graphics2D g, DPoint3 point, Color fillColor, Color borderColor, double scale) {
        // A graphics copy keeps the antialiasing and color changes from leaking to the caller.
        Graphics2D g2 = (Graphics2D) g.create();
        common.setAntialiasing(g2, true);
        double sr = getRadius(scale);
        int w = (int) (2*sr + 0.5);
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fillOval((int) (point.x - sr), (int) (point.y - sr), w, w);
        }
        if (borderColor != null) {
            g2.setColor(borderColor);
            g2.drawOval((int) (point.x - sr), (int) (point.y - sr), w, w);
        }
        g2.dispose();
        // The point 0.6 radius left of and 0.65 radius below the centre, where paintOrderSymbol
        // writes its number.
        return new DPoint3(point.x - 0.6*sr, point.y + 0.65*sr, 0);
    }

    /**
     * Draws a shadow around the bond with the given color
     */
    public void paintBondShadow(Graphics2D g, MolBond bond, Color color) {
        // Fills a disc at each end and a band between them as wide as the atom radius, widened by
        // a quarter pixel.
        Graphics2D g2 = (Graphics2D) g.create();
        common.setAntialiasing(g2, true);
        g2.setColor(color);
        double sr = getAtomSize();
        sr *= imageSize.scale/1.54;
        int w = (int) (2*sr + 0.5);

        DPoint3 p1 = bond.getAtom1().getLocation();
        calcGP(p1);
        DPoint3 p2 = bond.getAtom2().getLocation();
        calcGP(p2);

        g2.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.drawOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        g2.fillOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        
        double xd, yd;
        // Corner offsets perpendicular to the bond: for bond angle φ they are r · (sin φ, −cos φ),
        // and a vertical bond uses a horizontal offset r.
        if (p2.x != p1.x) {
            double m = (p2.y - p1.y)/ (p2.x - p1.x);
            double phi = Math.atan(m);
            xd = sr*Math.sin(phi);
            yd = sr*Math.cos(phi);
        } else {
            xd = sr;
            yd = 0;
        }
        // widen the band slightly
        xd += 0.25;
        yd += 0.25;
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = (int) (p1.x + xd);
        y[0] = (int) (p1.y - yd);

        x[1] = (int) (p1.x - xd);
        y[1] = (int) (p1.y + yd);

        x[2] = (int) (p2.x - xd);
        y[2] = (int) (p2.y + yd);

        x[3] = (int) (p2.x + xd);
        y[3] = (int) (p2.y - yd);
        
        g2.drawPolygon(x, y, x.length);
        g2.fillPolygon(x, y, x.length);
        g2.dispose();
    }

    private void paintSgroupShadow(Graphics2D g, Molecule mm) {
        // Only multicenter Sgroups with a non-coordinate bond get a shadow.
        int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            for (int i = 0; i < nsg; i++) {
                Sgroup sg = mm.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup msg = (MulticenterSgroup) sg;
                    if (msg.hasNonCoordinateBond()) {
                        paintShadow(g, msg);
                    }
                }
            }
        }
    }

    private void paintSgroupBrackets(Graphics2D g, Molecule mm) {
        // Brackets for Sgroups that show them and data for every data Sgroup; one
        // SelectionMolecule is reused as scratch for all.
        int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            SelectionMolecule m = new SelectionMolecule();
            g.setColor(getColors().getForeground());
            for (int i = 0; i < nsg; i++) {
                Sgroup sg = mm.getSgroup(i);
                if (sg.isBracketVisible()) {
                    paintSgroupBrackets(g, sg, m, false);
                }
                if (sg instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sg);
                }
            }
        }
    }

    private void paintShadow(Graphics2D g, MulticenterSgroup sg) {
        // Shadow discs at the member atoms and bands along bonds between two members; bonds
        // leaving the Sgroup are skipped, and inner bonds are banded once from each end.
        Color oldColor = g.getColor();

        g.setColor(getShadowColor());
        common.setAntialiasing(g, true);

        double sr = getAtomSize();
        sr *= imageSize.scale / 1.54;

        int w = (int) (2 * sr + 0.5);

        for (int i = 0; i < sg.getAtomCount(); ++i) {
            MolAtom atom = sg.getAtom(i);
            DPoint3 p1 = atom.getLocation();

            calcGP(p1); // calculate transformed pixel coords

            g.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
            g.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);

            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolAtom otherAtom = atom.getBond(j).getOtherAtom(atom);

                if (sg.indexOf(otherAtom) < 0) {
                    continue;
                }

                DPoint3 p2 = otherAtom.getLocation();
                calcGP(p2);

                double xd, yd;
                if (p2.x != p1.x) {
                    double m = (p2.y - p1.y) / (p2.x - p1.x); // slope of the line joining the atoms
                    double phi = Math.atan(m);

                    xd = sr * Math.sin(phi);
                    yd = sr * Math.cos(phi);
                } else {
                    xd = sr;
                    yd = 0;
                }

                xd += 0.25;
                yd += 0.25;

                int[] x = new int[4];
                int[] y = new int[4];

                x[0] = (int) (p1.x + xd);
                y[0] = (int) (p1.y - yd);

                x[1] = (int) (p1.x - xd);
                y[1] = (int) (p1.y + yd);

                x[2] = (int) (p2.x - xd);
                y[2] = (int) (p2.y + yd);

                x[3] = (int) (p2.x + xd);
                y[3] = (int) (p2.y - yd);

                g.drawPolygon(x, y, x.length);
                g.fillPolygon(x, y, x.length);
            }
        }

        g.setColor(oldColor);
        common.setAntialiasing(g, false);
    }

    /**
     * Draws a data Sgroup in graphics after necessary steps.
     *
     * @param g   graphics to paint on
     * @param dsg data Sgroup to draw
     */
    private void paintDataSgroup(Graphics2D g, DataSgroup dsg) {
        DPoint3 loc = new DPoint3();
        // An atomless data Sgroup borrows its parent's atoms and brackets.
        Sgroup sgroup = dsg.getAtomCount() == 0 && dsg.getParentSgroup() != null ?
            dsg.getParentSgroup() : dsg;

        // Detached data goes at its own or its parent's location; otherwise beside the first
        // bracket's second point (0.154 right, 0.308 down), at each atom 0.154 right and up when
        // visible, or at the parent superatom.
        if (dsg.isDataDetached()) {
            loc = calcDataLocation(dsg);
            drawDataSgroupData(g, loc, dsg);
        } else if (sgroup.getBracketCount() != 0) {
            loc = sgroup.getBrackets().get(0).getPoint(1).getLocation();
            loc.x += 0.154;
            loc.y -= 0.308;
            drawDataSgroupData(g, loc, dsg);
        } else if (dsg.isVisible()) { // draw at each positions
            for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                MolAtom atom = sgroup.getAtom(i);
                loc.x = atom.getX() + 0.154;
                loc.y = atom.getY() + 0.154;
                drawDataSgroupData(g, loc, dsg);
            }
        } else {
            loc = getParentDataLocation(dsg);

            if (loc != null) {
                drawDataSgroupData(g, loc, dsg);
            }
        }
    }

    /**
     * Calculate the drawable (x, y) coordinates for the given data Sgroup.
     *
     * @param dsg
     *         data Sgroup whose location is calculated
     *
     * @return the location derived from the parent superatom Sgroup if the data Sgroup is
     *         neither visible nor absolutely placed, otherwise its absolute location
     */
    private static DPoint3 calcDataLocation(DataSgroup dsg) {
        DPoint3 loc = null;

        // Hidden data without absolute placement goes by the parent superatom; all other cases use
        // the stored absolute position.
        if (!dsg.isVisible() && !dsg.isAbsolutePlacement()) {
            loc = getParentDataLocation(dsg);
        } else {
            loc = dsg.getAbsoluteXY();
        }

        return loc;
    }

    /**
     * @param dsg
     *         data Sgroup whose location is calculated
     *
     * @return Point if the given data Sgroup is in a superatom Sgroup, null otherwise
     */
    private static DPoint3 getParentDataLocation(DataSgroup dsg) {
        DPoint3 loc = null;

        Sgroup parent = dsg.getParentSgroup();
        // Only a parent of type 0 counts, cast to SuperatomSgroup; its superatom location is moved
        // 0.154 in x and y.
        if (parent != null && parent.getType() == 0) { // superatom Sgroup
            loc = ((SuperatomSgroup) parent).getSuperAtom().getLocation();
            loc.x += 0.154;
            loc.y += 0.154;
        }

        return loc;
    }

    /**
     * Draws the data of a data Sgroup in graphics in a Point with normal font.
     *
     * @param g   graphics to paint on
     * @param loc position to paint at
     * @param dsg data Sgroup to get the data
     */
    private void drawDataSgroupData(Graphics2D g, DPoint3 loc, DataSgroup dsg) {
        Font originalFont = g.getFont();

        // Before fonts exist the data is not drawn.
        if (normalFont == null) {
            initFonts(g);

            if (normalFont == null) {
                return;
            }
        }

        g.setFont(normalFont);
        int height = normalFontMetrics.getHeight();

        calcGP(loc);

        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();

        // limit to the number of displayed lines if it is set
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }

        // Each displayed line is one font height lower; empty lines keep their slot.
        for (int i = 0; i < lineCount; ++i) {
            String line = dsg.getLineOnScreen(i);

            if (line.length() > 0) {
                g.drawString(line, (float) loc.x, (float) loc.y);
            }

            loc.y += height;
        }

        g.setFont(originalFont);
    }

    /**
     * Calculates the bounds of an Sgroup by its type and state and its child Sgroups (if any) in
     * the form of pixel coordinates. In case the Sgroup is a contracted superatom Sgroup, a null
     * value is returned.
     *
     * @param g
     *         Graphics object. Used to measure the Sgroups's sub- and superscript
     * @param m
     *         MoleculeGraph object cleared and used for internal coordinate calculations
     * @param sg
     *         Sgroup whose bounds is calculated
     * @param templ
     *         whether bond length is calculated from the atom coordinates
     *
     * @return new Point[2] array with the upper-left and lower-right corner of the bounding box in
     *         pixel coordinates, or null in case the Sgroup is a contracted superatom Sgroup
     *
     * @see #paintSgroupBrackets(Graphics2D, Sgroup, MoleculeGraph, boolean)
     */
    private Point[] preCalcBoundsOfSgroupFromChildren(Graphics2D g, MoleculeGraph m, Sgroup sg, boolean templ) {

        // Bracket allowance: 0.385 of the scale, about 9.2 pixels at scale 24.
        double d = 0.385 * getScale();

        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup) sg;
            // Contracted superatoms return null, and callers skip them.
            if (!ssg.isExpanded()) {
                return null;
            }
        }

        if (sg instanceof DataSgroup) {
            DataSgroup dsg = (DataSgroup) sg;
            Sgroup parent = dsg.getParentSgroup();

            // An atomless data Sgroup takes its parent's bounds, widened by the parent's subscript
            // width.
            if (dsg.getAtomCount() == 0 && parent != null) {
                double[] pbnds = preCalcBoundsOfSgroup(m, parent, templ);

                Point[] p = new Point[2];
                p[0] = calcGP(pbnds[0], pbnds[1], pbnds[2]);
                p[1] = calcGP(pbnds[3], pbnds[4], pbnds[5]);

                Rectangle subScriptBounds = getTextBounds(g, DrawingUtil.removeCaret(SimpleTeX.convertShort2TeX(parent.getSubscript(), 0)));

                p[1].x += subScriptBounds.getWidth();

                return p;
            }
        }

        double[] bnds = preCalcBoundsOfSgroup(m, sg, templ);

        Point[] p = new Point[2];
        p[0] = calcGP(bnds[0], bnds[1], bnds[2]);
        p[1] = calcGP(bnds[3], bnds[4], bnds[5]);

        // Children add their own bounds recursively; contracted superatom children are skipped and
        // expanded ones only grow up and down by d.
        if (sg.getChildSgroupCount() != 0) {
            for (int i = 0; i < sg.getChildSgroupCount(); ++i) {
                Sgroup csg = sg.getChildSgroup(i);
                Point[] childBnds = preCalcBoundsOfSgroupFromChildren(g, m, csg, templ); // recursion

                if (csg instanceof SuperatomSgroup) {
                    if (!((SuperatomSgroup) csg).isExpanded()) {
                        continue;
                    }

                    // extend the bound upwards and downwards
                    childBnds[0].y -= d;
                    childBnds[1].y += d;
                } else { // is not a superatom Sgroup
                    // Other children grow right by the wider of their sub- and superscript plus d,
                    // and up and down by d, once the small font exists.
                    if (smallFont != null) {
                        // look up whether the sub- and superscripts of the new Sgroup
                        // exceed the current maximal right bound
                        g.setFont(smallFont);

                        Rectangle subScriptBounds = getTextBounds(g, DrawingUtil.removeCaret(SimpleTeX.convertShort2TeX(csg.getSubscript(), 0)));
                        Rectangle2D superScriptBounds = smallFontMetrics.getStringBounds(getSuperScript(csg), g);

                        childBnds[1].x += Math.max(subScriptBounds.getWidth(), superScriptBounds.getWidth());
                        childBnds[1].x += d;

                        // extend the bound upwards as much as Sgroup brackets
                        childBnds[0].y -= d;
                        childBnds[1].y += d;
                    }

                    // Children other than type 1 also grow by d on both sides.
                    if (csg.getType() != 1) { // extend horizontally
                        childBnds[0].x -= d;
                        childBnds[1].x += d;
                    }

                }

                if (p == null) { // union
                    p = childBnds;
                } else {
                    p[0].x = Math.min(p[0].x, childBnds[0].x);
                    p[0].y = Math.min(p[0].y, childBnds[0].y);
                    p[1].x = Math.max(p[1].x, childBnds[1].x);
                    p[1].y = Math.max(p[1].y, childBnds[1].y);
                }
            }
        }

        return p;
    }

    /**
     * Renders the superscript and subscript associated with the specified Sgroup's brackets.
     * Visible repeating unit Sgroups are painted by {@link #paintSruScript}. If the Sgroup has no
     * stored brackets, two brackets are drawn around the bounds of its atoms and children.
     *
     * @param g
     *         Graphics object. Used to draw the Sgroups's sub- and superscript.
     * @param sg
     *         Sgroup to paint.
     * @param m
     *         MoleculeGraph object cleared and used for internal coordinate calculations.
     * @param templ
     *         whether bond length is calculated from the atom coordinates.
     *
     * @see #paintSruScript
     */
    private void paintSgroupBrackets(Graphics2D g, Sgroup sg, MoleculeGraph m, boolean templ) {
        // Sgroups without brackets draw nothing.
        if (!sg.hasBrackets()) {
            return;
        }

        // Visible repeating units place their scripts from the bracket geometry instead.
        if (sg instanceof RepeatingUnitSgroup && sg.isVisible()) {
            paintSruScript(g, (RepeatingUnitSgroup) sg);

            return;
        }

        int x1 = 0, x2 = 0;
        int y1 = 0, y2 = 0;

        // Without stored brackets, or for type 1 in x-state 1, brackets are drawn from computed
        // bounds; otherwise the stored brackets only fix where the scripts go.
        if (sg.getBracketCount() == 0 ||
            (sg.getType() == 1 && sg.getXState() == 1)) {
            Point[] p = preCalcBoundsOfSgroupFromChildren(g, m, sg, templ);
            if (p == null) {
                return;
            }

            x1 = p[0].x;
            y1 = p[0].y;
            x2 = p[1].x;
            y2 = p[1].y;

            if (sg.getAtomCount() != 0) {
                // Tick length is half an atom size in pixels: 0.4 × 15.58 × 0.5 ≈ 3 at scale 24.
                int dx = (int) Math.round(atomSize * imageSize.scale / 1.54 * 0.5);

                // Padding of 2 pixels on the left and 1 pixel elsewhere.
                x1 -= 2;
                y1 -= 1;
                x2 += 1;
                y2 += 1;

                // left Sgroup bracket
                LinePainter.gDrawLine(g, x1 + dx, y1, x1, y1);
                LinePainter.gDrawLine(g, x1, y1, x1, y2);
                LinePainter.gDrawLine(g, x1, y2, x1 + dx, y2);

                // right Sgroup bracket
                LinePainter.gDrawLine(g, x2 - dx, y1, x2, y1);
                LinePainter.gDrawLine(g, x2, y1, x2, y2);
                LinePainter.gDrawLine(g, x2, y2, x2 - dx, y2);
            }
        } else {
            DPoint3 subp = DrawingUtil.getSubScriptPosition(sg);
            DPoint3 superp = DrawingUtil.getSuperscriptPosition(sg);

            if (subp != null) {
                calcGP(subp);
                x2 = (int) subp.x + 2;
                y2 = (int) subp.y + 1;
            }

            if (superp != null) {
                calcGP(superp);
                y1 = (int) superp.y - 1;
            }
        }

        // Scripts need the small font; before fonts exist none are drawn.
        if (smallFont != null) {
            g.setFont(smallFont);

            if (!(sg instanceof SuperatomSgroup) && getSuperScript(sg).length() != 0
                && sg.isVisible()) { // draw superscript
                Font font;
                FontMetrics fontMetrics;

                // Charge location 2 uses the bold font for the superscript.
                if (sg.getChargeLocation() == 2) { // bold charge
                    font = boldFont;
                    fontMetrics = boldFontMetrics;
                } else {
                    font = normalFont;
                    fontMetrics = normalFontMetrics;
                }

                drawText(g,
                         // normal font, regular metrics
                         font,
                         fontMetrics,
                         // italic font, italic metrics
                         italicFont,
                         italicFontMetrics,
                         // small font, small metrics
                         smallFont,
                         smallFontMetrics,

                         // position
                         x2 + 1,
                         y1 + 1,

                         0, // horizontal alignment
                         null, // pre-defined color

                         // normal font or small indexed
                         getSuperScript(sg),

                         // whether the background should be cleared
                         true);
            }

            if (DrawingUtil.removeCaret(sg.getSubscript()).length() != 0) { // draw subscript
                // An invisible Sgroup ends here without a subscript.
                if (!sg.isVisible()) {
                    return;
                }

                // Superatom (type 0) subscripts go through the short-to-TeX conversion; others are
                // drawn as stored, carets removed.
                drawText(g,
                         // normal font, regular metrics
                         normalFont,
                         normalFontMetrics,
                         // italic font, italic metrics
                         italicFont,
                         italicFontMetrics,
                         // small font, small metrics
                         smallFont,
                         smallFontMetrics,

                         x2 + 1,
                         y2 - 1 - normalFontMetrics.getAscent(),

                         0, // horizontal alignment
                         null, // pre-defined color

                         // superatom subscripts are interpreted as script
                         sg.getType() == 0 ?
                         DrawingUtil.removeCaret(SimpleTeX.convertShort2TeX(sg.getSubscript(),
                                                                            0)) :
                         DrawingUtil.removeCaret(sg.getSubscript()),

                         // whether the background should be cleared
                         true);
            }
        }
    }

    private void paintSruScript(Graphics2D g, RepeatingUnitSgroup sg) {
        // Picks the bracket whose subscript position has the largest x + y, the furthest right and
        // down on screen, and writes both scripts there without clearing the background.
        DPoint3[] maxsc = null;
        ArrayList<MBracket> brackets = sg.getBrackets();
        for (int j = brackets.size() - 1; j >= 0; j--) {
            DPoint3[] sc = null;
            sc = calcScriptPositions(g, (MBracket) brackets.get(j),
                                     sg);
            if (maxsc == null) {
                maxsc = sc;
            } else if (sc != null &&
                       sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y) {
                maxsc = sc;
            }
        }
        if (maxsc != null) {
            // Before fonts exist nothing is written.
            if (normalFont == null) {
                initFonts(g);
                if (normalFont == null) {
                    return;
                }
            }

            drawText(g,
                     normalFont, normalFontMetrics, italicFont,
                     italicFontMetrics, smallFont, smallFontMetrics,
                     maxsc[0].x + 2, maxsc[0].y, 0, null,
                     DrawingUtil.removeCaret(sg.getSubscript()), false);

            drawText(g,
                     normalFont, normalFontMetrics, italicFont,
                     italicFontMetrics, smallFont, smallFontMetrics,
                     maxsc[1].x + 2, maxsc[1].y, 0, null,
                     getSuperScript(sg), false);
        }
    }

    /**
     * Determines the superscript and subscript position belonging to the given S-Group bracket.
     *
     * @param b the S-Group bracket on which the two positions are to be determined.
     *
     * @return the superscript and subscript position.
     */
    private DPoint3[] calcScriptPositions(Graphics2D g, MBracket b, RepeatingUnitSgroup sg) {
        DPoint3[] u = new DPoint3[4];

        MPoint[] points = b.getPoints();

        // Orders the four points as lower-left, upper-left, lower-right and upper-right;
        // orientation 5 stores them in a different order.
        if (b.getBracketOrientation() == 5) {
            u[0] = points[1].getLocation(); // lower-left
            u[1] = points[2].getLocation(); // upper-left
            u[2] = points[0].getLocation(); // lower-right
            u[3] = points[3].getLocation(); // upper-right
        } else {
            u[0] = points[0].getLocation(); // lower-left
            u[1] = points[3].getLocation(); // upper-left
            u[2] = points[1].getLocation(); // lower-right
            u[3] = points[2].getLocation(); // upper-right
        }

        for (int i = 0; i < points.length; i++) { // apply rotation and gscale, then convert
            calcGP(u[i]); // to pixel coords
        }

        return calcScriptPositions(sg, g, u);
    }

    /**
     * Calculate the minimum bounding box for the atoms in an Sgroup.
     *
     * @param m
     *         MoleculeGraph object. Cleared before use and filled with the atoms of the Sgroup.
     * @param sg
     *         Sgroup whose bounding box is calculated.
     * @param templ
     *         whether bond length is calculated from the atom coordinates.
     *
     * @return a double array of 6 coordinates which form two 3D points: the upper-left and lower-right
     *         corners of the bounding box in transformed coordinates.
     */
    private double[] preCalcBoundsOfSgroup(MoleculeGraph m, Sgroup sg, boolean templ) {
        // m is cleared and refilled with the Sgroup's atoms, so it must be a scratch graph the
        // caller owns.
        m.removeAll();

        for (int j = 0; j < sg.getAtomCount(); j++) {
            MolAtom a = sg.getAtom(j);
            m.add(a);
        }

        double[] bnds = new double[6];

        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = m;

        // Scale 1.0 keeps the radii in pre-transformed units before transformBounds maps the
        // corners back.
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                   templ, false, bnds, preTransform, 1.0, imageSize);

        transformBounds(bnds); // apply global preTransform

        return bnds;
    }

    private void paintObjects(Graphics2D g, LinePainter lpainter, int nobjs, Object[] objs,
                              MoleculeGraph umol, MoleculeGraph molg, RgMoleculeGraphIface rgmol,
                              boolean[][] showChiral, MDocument doc,
                              GraphicsPresentationChooser grPres) {
        ColorCollection colors = getColors();
        // Focused and dragged objects are highlighted below.
        MObject focusedMObject = (doc != null) ? doc.getFocus() : null;
        MObject draggedMObject = (doc != null) ? doc.getDraggedObject() : null;
        int mobjflags = ((common.getDispQuality() > 0)) ? 1 : 0;

        atomMinx = Integer.MAX_VALUE;
        atomMiny = Integer.MAX_VALUE;

        Font font0 = g.getFont();
        // Scratch buffers from common: bond weights, and the attachment-point list, which is
        // cleared at the end.
        double[] bwght = common.tmpBondWeights;
        List<MolAtom> attachpts = common.tmpAttachpts;
        common.setAntialiasing(g, true);
        // After an MObject the antialiasing state counts as unknown, and the next chemical object
        // turns it on again.
        boolean antialias_on = true;
        setBondOptions(molg);

        AtomLabeller alabeller = new AtomLabeller(common);
        alabeller.setMol(umol);

        int paintedAtoms = 0;
        int totalAtomCount = umol.getAtomCount();

        // drawing offset added to each atom
        atomCoordsOffVect = new double[totalAtomCount][2];

        ringBondIndexes.clear();

        for (int i = 0; i < nobjs; ++i) {
            Object obj = objs[i];
            if (obj instanceof MolBond) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintBond(g, lpainter, objs, i, umol, alabeller, doc);
            } else if (obj instanceof MolAtom) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }

                paintAtom(g, lpainter, (MolAtom) obj,
                          umol, molg, rgmol, showChiral, alabeller, attachpts,
                          bwght, doc);

                ++paintedAtoms;

                // Once the last atom of a transparent painter is drawn, label areas are cut out of
                // the clip for the objects that follow; removeExtraClips undoes this after the
                // loop.
                if (isClipping && isTransparent() && paintedAtoms == totalAtomCount) {
                    setExtraClips(g);
                }
            } else if (obj instanceof MoleculeGraph) {
                Molecule m = (Molecule) obj;
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                // A molecule entry paints that molecule's labels, brackets and bond labels at its
                // place in the order.
                paintRgSgRxn(g, m);
                paintBondLabels(g, m);
            } else if (obj instanceof MObject) {
                MObject o = (MObject) obj;
                // check flags, don't use xor logic
                mobjflags &= ~2;
                if (doc.getFocus() == o) {
                    mobjflags |= 2;
                }
                Color c = o.getColor();
                if (c == null) {
                    c = colors.getForeground();
                }
                // Highlighted when the document says so, when focused or dragged, or when the
                // dragged object is its child.
                boolean highlighted = doc.isHighlighted(o) ||
                                      // highlight if it has focus
                                      o == focusedMObject ||
                                      // highlight if it is dragged ...
                                      o == draggedMObject ||
                                      // ... or contained in dragged object
                                      (draggedMObject != null && draggedMObject.isChildOf(o));
                Color highlightColor = (o instanceof MTextBox) ?
                                       colors.getTextBoxColor() :
                                       colors.getAtomHighlightColor();

                Font oldFont = g.getFont();
                // Assigners draw their text in the normal font.
                if (o instanceof MAssigner) {
                    g.setFont(normalFont);
                }
                GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
                gp.paint(o, g, transformMatrix,
                              mobjflags,
                              c,
                              colors.getSelectionColor(),
                              highlighted ? highlightColor : null);
                antialias_on = false;
                g.setFont(oldFont);
            }
        }
        // Ligand order numbers are drawn unless that setting is "off".
        if (!"off".equals(common.getLigandOrderVisibility())) {
            paintAttachmentPointInformation(g, molg);
        }
        boolean isRealRgMol = false;
        if (molg instanceof RgMolecule) {
            isRealRgMol = (((RgMolecule) molg).getRgroupCount() > 0);
        }

        // If graph is RgMol, only paint definition when asked
        if (common.isRgDefinitionVisible() || !isRealRgMol) {
            paintAttachmentShadow(g, molg, lpainter, doc);
        }

        if (isClipping && isTransparent()) {
            removeExtraClips(g);
        }

        if (!antialias_on) {
            common.setAntialiasing(g, true);
            antialias_on = true;
        }

        // Attachment marks go last, each half a scale step from its atom away from the bonds.
        if (attachpts.size() != 0 && normalFont != null) {
            g.setColor(colors.getForeground());
            g.setFont(normalFont);
            FontMetrics bfm = boldFontMetrics;
            for (int i = attachpts.size() - 1; i >= 0; --i) {
                MolAtom a = (MolAtom) attachpts.get(i);
                DPoint3 p = (DPoint3) screenCoords[umol.indexOf(a)].clone();
                String s = prepareDrawAttach(a, preTransform, imageSize.scale,
                                             p, bwght);
                double x = p.x - 0.5 * bfm.stringWidth(s);
                int asc = bfm.getAscent();
                // Baseline chosen so the text's middle sits on p.y: ascent 12 and descent 3 give y
                // = p.y + 4.5.
                double y = p.y + (asc - 0.5 * (asc + bfm.getDescent()));

                g.drawString(s, (float) x, (float) y);
            }
        }

        g.setFont(font0);
        attachpts.clear();

        common.setAntialiasing(g, false);
    }

    private void paintAttachmentPointInformation(Graphics2D g, MoleculeGraph graph) {
        // R-group graphs use their union while definitions are shown, else their root; atoms with
        // atomic number 134 and more than one bond get order numbers.
        MoleculeGraph molg;
        if (graph instanceof RgMolecule) {
            molg = common.isRgDefinitionVisible() ?
                   graph.getGraphUnion() : ((RgMolecule) graph).getRoot();
        } else {
            molg = graph;
        }
        for (int j = 0; j < molg.getAtomCount(); j++) {
            MolAtom atom = molg.getAtom(j);
            if (atom.getAtno() == 134 && atom.getBondCount() > 1) {
                paintLigandOrder(g, graph, atom);
            }
        }
    }

            
    private void paintLigandOrder(Graphics2D g, MoleculeGraph mol,MolAtom a) {
        // Bonds are numbered in bond order: the first min(max attachment order, bond count) in
        // gray, the rest in pink and red when ligand errors show; outside R-group molecules the
        // order is 0, so all fall in the second set.
        int rgroups = 0;
        int order = 0;
        
        if(mol instanceof RgMolecule) {
            RgMolecule rgmol = ((RgMolecule)mol);
            int rgindex = rgmol.findRgroupIndex(a.getRgroup());
            rgroups = rgindex == -1 ? 0 :rgmol.getRgroupMemberCount(rgindex);
            order = rgindex == -1 ? 0 : rgmol.getMaxAttachmentPointOrder(rgindex);
        }
        
        // Skipped when visibility is "showOnlyWithDefinition" and the R-group has no members.
        boolean skipOrderDrawing = 
                common.getLigandOrderVisibility()=="showOnlyWithDefinition" && rgroups == 0; 
        
        if(!skipOrderDrawing) {
            
            int count = Math.min(order,a.getBondCount());
            for (int i=0; i < count; i++) {
                paintBondOrder(g, a.getBond(i), i + 1, a, Color.white, Color.GRAY, Color.BLACK);
            }
            
            for (int i=count; i < a.getBondCount(); i++) {
                if(common.isLigandErrorVisible()) {
                    paintBondOrder(g, a.getBond(i), i + 1, a, Color.white, ColorCollection.PINK, ColorCollection.RED);
                }
                else {
                    paintBondOrder(g, a.getBond(i), i + 1, a, Color.white, Color.GRAY, Color.BLACK);
                }
            }
        }
    }

    private void removeExtraClips(Graphics2D g) {
        // The clip becomes the bounding rectangle of the label-cut clip, and the label list is
        // emptied.
        Area clip = new Area(g.getClip());
        Rectangle2D bounds = clip.getBounds2D();
        g.setClip(bounds);
        coveringLabels.clear();
    }

    private void setExtraClips(Graphics2D g) {
        // Every collected label rectangle is subtracted from the current clip.
        Area clip = new Area(g.getClip());
        
        for(int i = 0; i != coveringLabels.size() ; i++) {
            clip.subtract(new Area(coveringLabels.get(i)));
        }
        
        g.setClip(clip);
    }

    public void paintIncipientBond(Graphics2D g,
                                   MolAtom[] atoms,
                                   MDocument doc)
    {
        // A new line painter with the current thickness draws the bond.
        LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(),
                getLineThicknessAsInt());
        paintIncipientBond(g, lpainter, atoms, doc);
    }


    private void paintIncipientBond(Graphics2D g, LinePainter lpainter,
                                    MolAtom[] atoms, MDocument doc)
    {
        // Dashed line (8 and 3 to dashedLine) between the atoms' pixel points, in the selection
        // color when both are selected, else shaded from each end's atom color; end colors are
        // reset after.
        MolAtom a1 = atoms[0];
        MolAtom a2 = atoms[1];

        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        calcGP(p1);
        calcGP(p2);
        Shades shades;
        if (a1.isSelected() && a2.isSelected())
        {
            ColorCollection colors = getColors();
            shades = new Shades(colors.getSelectionColor());
            g.setColor(colors.getSelectionColor());
            lpainter.setEndColors(null, null);
        }
        else
        {
            shades = getShades(atoms[0], doc);
            lpainter.setEndColors(getColor(a1, doc), getColor(a2, doc));
        }
        lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 8, 3, g, shades);
        lpainter.setEndColors(null, null);
    }


    /**
     * Returns the attachment mark string according to the atom
     * attachment mode, or returns "*?"  if the attachment mode is
     * unknown. Calculates the location of the mark.
     *
     *
     * @param a  the atom to be examined
     * @param pretrf  the 3D transform (e.g. rotation) to be applied to the atom coordinates
     * @param scale  multiply x and y pixel amounts by this before adding to the location
     * @param p  here is returned the attachment location in internal units
     * @param bwght  array for scratch in atom.bondweights(); the weighted direction vector on return
     * @return  the string to draw; its location is stored in p.x and p.y
     */
    private static String prepareDrawAttach(MolAtom a, CTransform3D pretrf,
                                            double scale, DPoint3 p,
                                            double bwght[])
    {
        String s = "*?";
        switch (a.getAttach())
        {
        case 1:
            s = "*";
            break;
        case 2:
            s = "*\"";
            break;
        case 3:
            s = "* *\'";
            break;
        }

        // The mark goes half a scale opposite the weighted bond direction: weights (1, 0, 0) at
        // scale 24 move p 12 units in −x; near-zero weights put it 12 units along +y.
        a.bondweights(bwght, pretrf);
        // Make a vector in the bond weight direction
        double r = Math.sqrt(bwght[0] * bwght[0] + bwght[1] * bwght[1] +
                             bwght[2] * bwght[2]);
        if (r <= 0.0015400000000000001)
        {
            bwght[0] = 0.0;
            bwght[1] = -0.5 * scale;
            bwght[2] = 0.0;
        }
        else
        {
            double c = -0.5 * scale / r;
            bwght[0] *= c;
            bwght[1] *= c;
            bwght[2] *= c;
        }
        p.x += bwght[0];
        p.y -= bwght[1]; // the MoleculeGraph y axis points up and up is negative here

        return s;
    }

    
    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] mols, double atsiz, double bw,
            boolean templ, boolean enlargeFor3dRot, double[] xyrr, CTransform3D pretrf, double scale,
            MolImageSize imSize) {
        // Neither the toolbar nor the highlight extras, with the document counted.
        calcBounds(common, mols, atsiz, bw, templ, false, enlargeFor3dRot, xyrr, pretrf, scale, imSize, true, false);
    }

    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] mols,
            double atsiz, double bw, boolean templ, boolean inToolbar,
            boolean enlargeFor3dRot, double[] xyrr, CTransform3D pretrf,
            double scale, MolImageSize imSize, boolean calcDoc,
            boolean calcHighlight) {
        double xyminm[] = { Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE };

        // Both sizes times 1.54; onept, a twelfth of that, turns base-font pixel metrics into
        // molecule units: atom size 0.4 gives 0.616 / 12 ≈ 0.0513.
        atsiz *= 1.54;
        bw *= 1.54;
        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());

        int[] lcenter = new int[7];
        double onept = atsiz / 12.0;

        // calculate glyph bounding box metrics
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;
        double h = ascent + descent;

        double maxascent, maxdescent;
        // Templates leave room for plain text only; otherwise for small scripts: 1.5 small ascents
        // above, half a small ascent plus its descent below.
        if (templ) {
            maxascent = ascent;
            maxdescent = descent;
        } else {
            maxascent = sfm.getAscent() * onept * 3.0 / 2.0;
            maxdescent = (sfm.getAscent() / 2 + sfm.getDescent()) * onept;
        }
        // choose largest values
        if (ascent > maxascent)
            maxascent = ascent;
        if (descent > maxdescent)
            maxdescent = descent;

        double bwght[] = new double[3];
        double sgds[] = new double[4];
        AtomLabeller alabeller = new AtomLabeller(common);

        for (int imol = 0; imol < mols.length; imol++) {
            MoleculeGraph graph = mols[imol];
            alabeller.setMol(graph);
            calcMolBounds(graph, onept, xyminm, h, templ, 
                    enlargeFor3dRot, common, alabeller, pretrf, 
                    lcenter, bw, bwght, maxascent, sgds, maxdescent, 
                    imSize, calcHighlight);

            // With calcDoc the document's objects count; otherwise only the objects of a graph
            // that is itself an object container.
            MDocument doc = graph.getDocument();
            if (doc != null && calcDoc) {
                calcDocBounds(doc, xyminm, pretrf, null, common);
            } else {
                if (graph != null && graph instanceof MObjectContainer) {
                    calcDocBounds(doc, xyminm, pretrf, graph, common);
                }
            }
        }

        // room for the R-logic text that showRLogic draws left of the structure, from its top down
        String rl = calcDoc && common.isRLogicVisible() && mols.length > 0 && mols[0] instanceof RgMoleculeGraphIface
                && xyminm[0] <= xyminm[2] ? getRLogicText((RgMoleculeGraphIface) mols[0]) : "";
        // Example: top edge 10, onept 0.05, font height 16 and two lines move the bottom to at
        // most 10 − 0.05 × 16 × 2.5 = 8.
        if (rl.length() > 0) {
            xyminm[0] -= onept * (getRLogicWidth(rl, rfm) + 8);
            xyminm[1] = Math.min(xyminm[1], xyminm[3] - onept * rfm.getHeight() * (rl.split(":").length + 0.5));
        }

        // account for reg number strings
        String s[] = (mols == null || mols.length == 0) ? null
                : decodeRegno(mols[0]);
        // Registration text adds room for its lines.
        if (s != null) {
            // No atoms: the box runs from x = 0 to the widest string and from one descent up to
            // the text height.
            if (xyminm[0] == Double.MAX_VALUE) { // only reg.no given without atoms
                xyminm[0] = Math.min(xyminm[0], 0.0);
                for (int i = 0; i < s.length; i++)
                    xyminm[2] = Math.max(xyminm[2], onept * rfm.stringWidth(s[i]));
                xyminm[1] = Math.min(xyminm[1], onept * rfm.getDescent());
                xyminm[3] = Math.max(xyminm[3], onept * (rfm.getAscent() + rfm.getHeight() * (s.length - 1)));
            } else {
                xyminm[3] += onept * rfm.getAscent(); // may overlap with margin!
            }
        }

        // factor in the superatom bounding boxes AND the contracted
        // superatom sizes, if needed
        xyminm[0] += sgds[0];
        xyminm[2] += sgds[2];
        xyminm[1] += sgds[3];
        xyminm[3] += sgds[1];

        // reset-empty-bounds case
        if (xyminm[0] > xyminm[2] || xyminm[1] > xyminm[3]) {
            xyminm[0] = 0.0;
            xyminm[1] = 0.0;
            xyminm[2] = 0.0;
            xyminm[3] = 0.0;
        }

        // add margin for the size and an atom diameter
        xyminm[0] -= onept;
        xyminm[2] += onept;
        xyminm[1] -= onept;
        xyminm[3] += onept;

        double xcenter = (xyminm[2] + xyminm[0]) / 2.0;
        double ycenter = (xyminm[3] + xyminm[1]) / 2.0;
        xyrr[0] = xcenter;
        xyrr[1] = ycenter;
        // Radii are multiplied by scale; the centre is not.
        xyrr[2] = 0.5 * scale * (xyminm[2] - xyminm[0]);
        xyrr[3] = 0.5 * scale * (xyminm[3] - xyminm[1]);

        // Toolbar templates are drawn 3.5 font pixels tighter on each side.
        if (templ && inToolbar) // make templates nicer
        {
            xyrr[2] -= 3.5 * onept;
            xyrr[3] -= 3.5 * onept;
        }

        // protect against zero and negative sized images
        if (xyrr[2] < 5e-05) {
            if (xyrr[3] < 5e-05) {
                xyrr[1] = 0.0;
                xyrr[0] = 0.0;
                xyrr[3] = 0.5;
                xyrr[2] = 0.5;
            } else
                xyrr[2] = 5e-05;
        }
        if (xyrr[3] < 5e-05)
            xyrr[3] = 5e-05;
    }

    private static void calcAtomBounds(MolAtom a, int atomIndex, int dim, MDocument doc, List<Object> rgdef, DPoint3 center,
            double onept, double xyminm[], double h, boolean templ, boolean enlargeFor3dRot, MolPainterCommon common,
            AtomLabeller alabeller, CTransform3D pretrf, int[] lcenter, double bw, double[] bwght, Toolkit tk, FontMetrics rfm,
            FontMetrics ifm, FontMetrics bfm, FontMetrics sfm, double ascent, double descent, double maxascent,
            double maxdescent, MolImageSize imSize) {
        // rfm = regular font metrics
        // ifm = italic font metrics
        // bfm = bold font metrics
        // sfm = subscript font metrics
        DPoint3 p;
        int j;
        // lcenter is reused for every atom, so it is zeroed first.
        for (j = 0; j < lcenter.length; j++)
            lcenter[j] = 0;
        double rgw = 0.0;
        // rgdef alternates a member graph and its Integer id; an atom in a member gets room for
        // "Rn = " plus two line widths on its left.
        if (!rgdef.isEmpty()) {
            int g;
            int rgindex = -1;
            for (g = 0; g < rgdef.size() && rgdef.get(g) instanceof Molecule
                    && rgindex == -1; g += 2) {
                rgindex = ((Molecule) rgdef.get(g)).indexOf(a) != -1 ? ((Integer) rgdef
                        .get(g + 1)).intValue() : -1;
            }
            if (rgindex != -1) {
                String rgs = new String("R" + rgindex + " = ");
                rgw = onept * (rfm.stringWidth(rgs) & 0xffff);
                double thickness = getLineThickness(1, common.getWireThickness(),
                        common.getStickThickness(), common.getDispopts());
                rgw += 2 * thickness; // safety margin
            }
        }
        double extraWidth = 0.0;
        // Radicals and charges are sometimes depicted by small circles.
        boolean isExplLonePairVisible = common.areLonePairsVisible() && !common.areLonePairsAutoCalc()
                && a.getElectronProp() > 0;
        boolean isImplLonePairVisible = common.areLonePairsVisible() && common.areLonePairsAutoCalc()
                && a.getLonePairCount() > 0;
        // Radicals, charges and visible lone pairs need one radical-character width plus two line
        // widths extra on the sides and above and below.
        if (a.getRadical() > 0 || a.getCharge() != 0 || isExplLonePairVisible || isImplLonePairVisible) {
            char radicalChar = MolAtom.RADICAL_CHAR;
            extraWidth = onept * (rfm.charWidth(radicalChar) & 0xffff);
            double thickness = getLineThickness(1, common.getWireThickness(),
                    common.getStickThickness(), common.getDispopts());
            extraWidth += 2 * thickness; // safety margin
        }
        p = a.getLocation();
        pretrf.transform(p);
        double stw = 0.0;
        // An attachment mark adds twice its bold text width.
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
            DPoint3 pp = (DPoint3) p.clone();
            String st = prepareDrawAttach(a, pretrf, imSize.scale, pp, bwght);
            stw = 2.0 * onept * (bfm.stringWidth(st) & 0xffff);
        }
        // what text does this atom contribute before transformation?
        Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
        Font itf = null, sf = null;
        // A set-specific font replaces the metrics for this atom only, with italic and small
        // versions at the same size.
        if (newFont == null || newFont.equals(common.getBaseFont())) { } else {
            double n = newFont.getSize();
            itf = FontMaker.makeFont(Font.ITALIC, (int) n, newFont);
            sf = FontMaker.makeFont(newFont.getStyle(), (int) n, newFont);
            rfm = tk.getFontMetrics(newFont);
            ifm = tk.getFontMetrics(itf);
            // we do not need bfm here
            sfm = tk.getFontMetrics(sf);
            // calculate glyph bounding box metrics
            ascent = rfm.getAscent() * onept;
            descent = rfm.getDescent() * onept;
            maxascent = (sfm.getAscent()) * onept * 3.0 / 2.0;
            maxdescent = (sfm.getAscent() / 2 + sfm.getDescent()) * onept;
            // choose largest values
            if (ascent > maxascent)
                maxascent = ascent;
            if (descent > maxdescent)
                maxdescent = descent;
        }

        int labelit = alabeller.getLabelVisibility(a, a.getBondCount(), dim);
        boolean hydrit = !templ && a.getImplicitHcount() > 0
                && (labelit & 4) != 0;
        String s = getAtomSymbol(a, hydrit, false, lcenter, pretrf);
        // Without label-centre data from the symbol, findAtomSymbol locates the symbol in the
        // text.
        if (lcenter[0] <= 0 && lcenter[1] <= 0)
        // find center and direction of attachment
            findAtomSymbol(a, s, lcenter, pretrf);
        int vertdir = lcenter[2];
        double w = bw;
        double sldy = 0.0;
        double relx = 0.0;
        int wl = 0;
        lcenter[5] = -1;
        // Adjusts the weights for the label text as bondweights does for painting.
        bondweights(a, bwght, s, pretrf);
        // Templates skip carbon text entirely, leaving the bond spacing as width.
        if (!templ || a.getAtno() != 6) { // not if templates and only C atoms
            String sel = alabeller.getLabels(a, atomIndex);
            TextGraphics txtg = new TextGraphics(s, lcenter);
            boolean hasRightNameLabel = a instanceof SgroupAtom
                    && ((SgroupAtom) a).hasAlternativeName()
                    && ((SgroupAtom) a).getRightName() != null;
            int sldim = txtg.draw(0, 0, 0, null, newFont, rfm, itf, ifm, sf, sfm,
                    lcenter, hasRightNameLabel, null, null);
            // The packed measure splits into width (low 16 bits) and extra height (high bits),
            // scaled to molecule units.
            w = onept * (sldim & 0xffff);
            sldy = onept * (sldim >> 16);
            if (!sel.equals("")) { // different fonts
                txtg = new TextGraphics(sel, null);
                sldim = txtg.draw(0, 0, 0, null, common.getBaseFont(), rfm,
                        common.getBaseItalicFont(), ifm, common
                                .getBaseSmallFont(), sfm, null, hasRightNameLabel,
                        null, null);
                wl = sldim & 0xffff;
                int[] dims = { wl, 0 };
                Point pl = getLabelsP(a, 0, 0, (int) Math.ceil(w), dims, null,
                        null, sfm, rfm, 0);
                // the box joins the symbol [0, w] and the label [pl.x, pl.x + wl]
                int sw = (int) Math.round(w / onept);
                relx += onept * Math.min(pl.x, 0);
                wl = Math.max(sw, pl.x + wl) - Math.min(pl.x, 0) - sw;
                sldy += onept * Math.abs(pl.y) * 2.0; // double
            }
        }
        // Repeat-centre labels, not starting with '[', shift left as paintAtomLabel does: by half
        // the symbol for non-alias superatoms with label centre 0, else to centre the marked
        // symbol range.
        if (lcenter[5] >= 0
                && lcenter[6] > 0
                && s.charAt(0) != '[') // if bracketed group abbrev.
        {
            if (a instanceof SgroupAtom) {
                SgroupAtom sa = (SgroupAtom) a;
                int k = sa.getLabelCenter();
                if (k == 0 && !sa.hasAlternativeName()) {
// Non alias groups
                    relx += -0.5 * w * (bwght[0] + 1.0);
                } else {
// Alias groups and other causes of repeat-center
                    relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
                }
            } else {
// Repeat pattern brackets, sgroup brackets
                relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
            }
        }

        w += onept * wl;

        // For 3D graphs that may rotate, the x extent covers the circle the atom sweeps around the
        // graph centre about the vertical axis, of radius √(dx² + dz²).
        if (dim == 3 && enlargeFor3dRot) { // lots of ugly bounds calculation
            double dx, dz, r, xl;
            dx = p.x - center.x;
            dz = p.z - center.z;
            r = Math.sqrt(dx * dx + dz * dz);
            xl = (center.x - r + relx);
            if (xl - rgw < xyminm[0]) {
                xyminm[0] = xl - rgw;
            }
            xl = center.x + r + relx + w;
            if (xl > xyminm[2]) {
                xyminm[2] = xl + w;
            }
        } else {
            double x = p.x;
            double xl = x + relx;
            double extraw = Math.max(rgw, extraWidth);
            if (xl - extraw < xyminm[0]) {
                xyminm[0] = xl - extraw;
            }
            if (xl + w + extraWidth + stw > xyminm[2]) {
                xyminm[2] = xl + w + extraWidth + stw;
            }
        }

        // estimated extra y heightening for the absolute stereo mark, maybe zero
        double aw = 0.0;
        // An absolute-stereo parent adds a bold line height on top for its label.
        Molecule aparent = (Molecule) a.getParent();
        if (aparent != null && aparent.isAbsStereo()) {
            aw = onept * (bfm.getHeight() & 0xffff);
        }
        // The symbol's vertical place follows the label direction: extra script height shifts it
        // fully, or half when centred.
        double yl = p.y - ascent / 2.0;
        if (vertdir > 0) {
            yl += sldy;
        } else if (vertdir == 0) {
            yl += sldy / 2; // center, but with symbol below center...
        }
        double y = yl - maxdescent - sldy - extraWidth - stw;
        int style = common.getRenderingStyle();
        // Ball styles also cover the drawn ball: covalent radius times the pre-transform scale,
        // times the ball factor for 393216.
        if (style == 393216 || style == 524288) { // the ball drawn at the atom must fit
            double r = MolAtom.covalentRadiusOf(a.getAtno(), 1) * Math.abs(pretrf.getScale())
                    * (style == 393216 ? common.getBallRadius() : 1.0);
            addToBounds(new DPoint3(p.x - r, p.y - r, 0.0), xyminm, 2 * r, 2 * r);
        }

        if (y < xyminm[1]) {
            xyminm[1] = y;
        }
        y = yl + maxascent + extraWidth + aw + stw;
        if (y > xyminm[3]) {
            xyminm[3] = y;
        }
        // The attachment mark's text box is added at its computed position.
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
            s = prepareDrawAttach(a, pretrf, 1.54, p, bwght);
            double sw = onept * rfm.stringWidth(s);
            DPoint3 q = new DPoint3(p.x - sw / 2, p.y - (ascent - (ascent + descent) / 2.0), 0.0);
            addToBounds(q, xyminm, h, sw);
        }
        caclRgroupAttachmentBounds(a,xyminm,pretrf);
    }

    private static void caclRgroupAttachmentBounds(MolAtom a, double xyminm[], CTransform3D pretrf) {
        // Adds the two ends of the wavy mark, computed as in paintAttachmentPointOnCanvas, for
        // atoms numbered 138 with a bond.
        if(a.getAtno() == 138 && a.getBondCount() > 0 ) {
            MolBond bond = a.getBond(0);
            DPoint3 otherAtomLocation = bond.getOtherAtom(a).getLocation();
            DPoint3 atomLocation = a.getLocation();
            pretrf.transform(otherAtomLocation);
            pretrf.transform(atomLocation);
            double distance = otherAtomLocation.distance(atomLocation);
                
            DPoint3 p1 = CleanUtil.calcDividingPoint(atomLocation, otherAtomLocation, 0.65/distance);
            
            float[] coords1 = GroupUtil.getNextDirection(atomLocation, p1, 1, 1, Math.PI / 2);
            float[] coords2 = GroupUtil.getNextDirection(atomLocation, p1, 1, -1, Math.PI / 2);
            
            addToBounds(new DPoint3(coords1[0],coords1[1],0d), xyminm,0,0);
            addToBounds(new DPoint3(coords2[0],coords2[1],0d), xyminm,0,0);
            
        }
    }

    private static void
    calcMolBounds(MoleculeGraph graph,
		  double onept,
		  double[] xyminm,
		  double h,
		  boolean templ,
		  boolean enlargeFor3dRot,
		  MolPainterCommon common,
		  AtomLabeller alabeller,
		  CTransform3D pretrf,
		  int[] lcenter,
		  double bw,
		  double[] bwght,
		  double maxascent, double[] sgds,
		  double maxdescent,
		  MolImageSize imSize,
		  boolean calcHighlight) {
	// Collects Sgroup allowances and R-group members, switches to the graph actually painted, then
	// extends the bounds with every atom.
	int dispopts = common.getDispopts();
	
	Toolkit tk = Toolkit.getDefaultToolkit();
	FontMetrics rfm  = tk.getFontMetrics(common.getBaseFont());
	FontMetrics ifm  = tk.getFontMetrics(common.getBaseItalicFont());
	FontMetrics sfm  = tk.getFontMetrics(common.getBaseSmallFont());
	FontMetrics bfm  = tk.getFontMetrics(common.getBaseBoldFont());
	FontMetrics lfm  = tk.getFontMetrics(common. getBaseBigBoldFont());

	double ascent   = rfm.getAscent() * onept;
	double descent  = rfm.getDescent() * onept;
	List<Object> rgdef = new ArrayList<Object>();

	if(graph instanceof Molecule) {
	    Molecule mol = (Molecule)graph;
	    
	    calcSgroupBounds(mol, calcHighlight, sgds, onept, bfm,sfm, xyminm,lfm, pretrf,common);

	    if(mol instanceof RgMoleculeGraphIface) {
	        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
	        int rgcount = rgmol.getRgroupCount();
	        int members = 0;

	        for(int k = 0; k < rgcount; k++) {
		    // With R-group display off no members are listed, so no atom gets label room.
		    if((dispopts & 0x4000000) == 0) {
			members = 0;
		    } else {
			members = rgmol.getRgroupMemberCount(k);
		    }
		    for(int l = 0; l < members; l++) {
			rgdef.add(rgmol.getRgroupMemberG(k, l));
			rgdef.add(new Integer(rgmol.getRgroupId(k)));
		    }
		}
	    }

	    if((mol instanceof RgMoleculeGraphIface) && ((dispopts & 0x4000000)== 0)) {
		graph = ((RgMoleculeGraphIface)mol).getRootG();
	    } else {
		graph = mol.getGraphUnion();
	    }
	}

	// h is 0 for a single-atom graph, else one text height.
	h = (graph.isAtom() ? 0 : ascent + descent);
	// The graph centre is the rotation centre for 3D enlargement.
	DPoint3 center = graph.calcCenter();

	// extend the bounds with each atom
	for(int i = 0; i < graph.getAtomCount(); i++) {
	    MolAtom a = graph.getAtom(i);
	    
	    calcAtomBounds(a, i, graph.getDim(), 
			   graph.getDocument(), rgdef, center, 
			   onept, xyminm, h, templ, enlargeFor3dRot, common, alabeller, pretrf,
			   lcenter, bw, bwght,
			   tk, rfm, ifm, bfm, sfm, ascent, descent, maxascent, maxdescent, imSize);
	}
    }// calcMolBounds


    private static void
    calcSgroupBounds(Molecule mol, boolean prepareforhighlight, double[] sgds, double onept, FontMetrics bfm,  FontMetrics sfm, double[] xyminm, FontMetrics lfm, CTransform3D pretrf, MolPainterCommon common) {
	// Without shown definitions only the root's Sgroups count.
	if(mol instanceof RgMolecule && !common.isRgDefinitionVisible()) {
	    mol = ((RgMolecule)mol).getRoot();
	}
	for(int i = 0; i < mol.getSgroupCount(); i++) {
	    Sgroup sg = mol.getSgroup(i);

	    // Type 0 Sgroups add nothing here.
	    if(sg.getType() == 0) {
		continue;
	    }
	    // Bracketed Sgroups, and data Sgroups when highlighting, get a bold line above, a small
	    // descent below, 7 font pixels left and 7 plus the wider script on the right; the right
	    // side keeps its maximum over all Sgroups.
	    if(sg.getType() != 10 || prepareforhighlight) {
		sgds[1] = onept * (bfm.getHeight()+1);
		sgds[3] = -onept * (sfm.getDescent()+1);

		sgds[0] = -7 * onept;
		int ws = 0;
		String sup = getSuperScript(sg);
		String sub = DrawingUtil.removeCaret(sg.getSubscript());

		int wsup = sfm.stringWidth(sup), wsub = bfm.stringWidth(sub);

		ws = (wsup > wsub ? wsup : wsub);

		double d = onept * (7 + ws);

		if(d > sgds[2]) {
		    sgds[2] = d;
		}
	    }
	    // Type 10, handled as data Sgroups, also add their label boxes at the same place
	    // paintDataSgroup draws them.
	    if(sg.getType() == 10) {
		DataSgroup dsg = (DataSgroup)sg;
		
		
		Rectangle r = getDataLabelBounds(dsg, lfm);

		if(dsg.isDataDetached()) {
		    DPoint3 dap1 = calcDataLocation(dsg);

		    if(dap1 != null) {
			pretrf.transform(dap1);
			dap1.y += onept * r.y;
			dap1.x += onept * r.x;
			addToBounds(dap1, xyminm, onept * r.height, onept * r.width);
		    }
		} else if(dsg.isVisible()) {
		    for(int m = 0; m < dsg.getAtomCount(); m++) {
			DPoint3 dap1 = dsg.getAtom(m).getLocation();
			pretrf.transform(dap1);

			dap1.y += onept * r.y + 0.154;
			dap1.x += onept * r.x + 0.154;

			addToBounds(dap1, xyminm, onept * r.height, onept * r.width);
		    }
		} else {
		    // hidden but needs to be inserted in bounds (e.g. hilite)
		    DPoint3 dap1 = getParentDataLocation(dsg);

		    if(dap1 != null) {
			pretrf.transform(dap1);
			addToBounds(dap1, xyminm, onept * r.height, onept * r.width);
		    }
		}
	    }
	}
    }//calcSgroupBounds

    
    private static void
    addToBounds(DPoint3 q, double[] xyminm, double h, double w) {
	// Extends the bounds by the box from q to q + (w, h); q ends at the far corner as a side
	// effect.
	if(q.x < xyminm[0]) {
	    xyminm[0] = q.x;
	}
	if(q.y < xyminm[1]) {
	    xyminm[1] = q.y;
	}
	q.x += w;
	if(q.x > xyminm[2]) {
	    xyminm[2] = q.x;
	}
	q.y += h;
	if(q.y > xyminm[3]) {
	    xyminm[3] = q.y;
	}
    }//addToBounds

    private static void 
    calcDocBounds(MDocument doc, double[] xyminm, 
		  CTransform3D pretrf, 
		  MoleculeGraph molg, 
		  MolPainterCommon common) {
	// handle non-chemical objects
	List<MObject> list;

	// A graph that holds objects supplies its own list; otherwise the document's whole list is
	// used.
	if(molg != null && molg instanceof MObjectContainer) {
	    list = ((MObjectContainer)molg).getAllObjects();
	} else {
	    list = doc.getAllObjects();
	} 
	int n = list.size();
	
	for(int j = 0; j < n; j++) {
	    MObject mo = list.get(j);
	    // Each visible object grows the bounds through updateBoundingRect.
	    if(isVisibleObject(common, mo, doc)) {
		mo.updateBoundingRect(xyminm, pretrf);
		if(mo instanceof MEFlow) { // the arc bulges beyond its end points; sign as in MPolylinePainter
		    Rectangle2D b = GraphicsUtil.getArc(mo.getPoint(0).getLocation(pretrf), mo.getPoint(1).getLocation(pretrf),
			    (pretrf.determinant2D() > 0 ? -1 : 1) * ((MEFlow) mo).getArcAngle()).getBounds2D();
		    addToBounds(new DPoint3(b.getX(), b.getY(), 0), xyminm, b.getHeight(), b.getWidth());
		}
	    }
	}	 
    }//calcDocBounds

    
    public static boolean 
    isVisibleObject(MolPainterCommon common, MObject mo, MDocument doc) {
	// Everything is visible except extra objects of an R-group document while definitions are
	// hidden, which count only when the root holds them; a null document shows all.
	if(doc == null) {
	    return true;
	}
	MoleculeGraph moleculeGraph = doc.getMainMoleculeGraph();

	if(doc.isExtraObject(mo) && 
	   (moleculeGraph instanceof RgMolecule) && 
	   !common.isRgDefinitionVisible()) {
	    
	    Molecule root = ((RgMolecule)moleculeGraph).getRoot();
	    return root.getAllObjects().contains(mo);
	} 
	return true;
    }//isVisibleObject


    private static boolean 
    isAttachVisible(MolAtom a, MolPainterCommon common) {
	// Attachment marks need the common setting on.
	if(!common.areAttachmentPointsVisible()) {
	    return false;
	}
	MoleculeGraph g = a.getParent();

	if(g != null && g instanceof Molecule) {
	    Molecule m = (Molecule) g;
	    
	    // Inside an Sgroup every neighbour must be in the same smallest Sgroup, otherwise the mark
	    // is hidden.
	    Sgroup sg = m.findSmallestSgroupContaining(a); 
	    
	    if(sg != null) {
		for(int i = 0; i < a.getBondCount(); i++) {
		    MolAtom aa = a.getLigand(i);
		    if(m.findSmallestSgroupContaining(aa) != sg) {
			return false;
		    }
		}
	    }
	}   
	return true;
    }//isAttachVisible


    /**
       Draws a bond between two atoms.  If the atoms have labels,
       enough space is left in front of the labels not to draw
       through them.
    */
    public void
    bondLine(Graphics2D g, LinePainter lpainter, MoleculeGraph mol, MolBond b, int halves, AtomLabeller alabeller, MDocument doc, int index, Object[] objs) {
	synchronized(common) {
	    // Shared scratch points: 0 and 1 for segment ends, 2 for the centre square, 3 and 4 for
	    // shortened ends.
	    DPoint3[] tmpPoints = common.tmpPoints;
	    DPoint3 p1 = tmpPoints[0];
	    DPoint3 p2 = tmpPoints[1];
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();

	    int i1 = mol.indexOf(a1);
	    int i2 = mol.indexOf(a2);

	    int style = common.getRenderingStyle();

	    DPoint3 p10, p20;
	    int lab1 = 0, lab2 = 0;

	    // Wire styles (up to 262144) with both atoms found use cached screen points and shorten
	    // the bond at labelled ends; other cases start from molecule coordinates.
	    if(i1 >= 0 && i2 >= 0 && style <= 262144) {
		p10 = screenCoords[i1]; 
		p20 = screenCoords[i2];

		lab1 = getLabelVisibility(a1, alabeller, p10, mol) & 1;
		lab2 = getLabelVisibility(a2, alabeller, p20, mol) & 1;

		FontMetrics fm = normalFontMetrics;

		if((lab1 > 0 || lab2 > 0) && fm != null) {
		    double dx = p20.x - p10.x;
		    double dy = p20.y - p10.y;
		    double dz = p20.z - p10.z;

		    double r = Math.sqrt(dx * dx + dy * dy);

		    // how much of the distance is occupied by a label?
		    int ascent = fm.getAscent();

		    // Fraction of the bond cut at a labelled end, capped at one half: ascent 12 on a
		    // 40-pixel bond gives 12 / 56.6 ≈ 0.21, about 8.5 pixels.
		    double q = ascent / (r * Math.sqrt(2));

		    if(q > 0.5) {
			q = 0.5;
		    }
		    
		    dx *= q;
		    dy *= q;
		    dz *= q;

		    if(lab1 > 0) {
			// The shortened ends go into scratch points, so screenCoords stays unchanged.
			DPoint3 p = tmpPoints[3];

			p.x = p10.x + dx;
			p.y = p10.y + dy;
			p.z = p10.z + dz;

			p10 = p;
		    }

		    if(lab2 > 0) {
			DPoint3 p = tmpPoints[4];

			p.x = p20.x - dx;
			p.y = p20.y - dy;
			p.z = p20.z - dz;

			p20 = p;
		    }
		}
	    } else {
		p10 = a1.getLocation();
		p20 = a2.getLocation();

		// Style 393216 cuts the bond back by each atom's covalent radius times the ball factor, in
		// molecule units, before transforming.
		if(style == 393216) {
		    double dx = p20.x - p10.x;
		    double dy = p20.y - p10.y;
		    double dz = p20.z - p10.z;
		    double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

		    if(r > 0) {
			dx /= r;
			dy /= r;
			dz /= r;

			// shorten the bond by the ball radii at both ends
			double f = common.getBallRadius();
			double rr = f * MolAtom.covalentRadiusOf(a1.getAtno(), 1);

			p10.x += dx * rr;
			p10.y += dy * rr;
			p10.z += dz * rr;

			rr = f * MolAtom.covalentRadiusOf(a2.getAtno(), 1);

			p20.x -= dx * rr;
			p20.y -= dy * rr;
			p20.z -= dz * rr;
		    }
		}

		calcGP(p10); 
		calcGP(p20);
	    }

	    int[] types = new int[2];
	    int n = 5, flags = b.getFlags();

	    // Bond flag 0x200 marks the bond centre with a square.
	    if((flags & 0x200) != 0) {
		DPoint3 p = tmpPoints[2];

		p.x = (p10.x + p20.x) / 2.0;
		p.y = (p10.y + p20.y) / 2.0;
		p.z = (p10.z + p20.z) / 2.0;

		// mark the bond center with a small square
		int r = (int) (imageSize.scale * common.getBondSpacing() + 0.5);

		g.drawRect((int)(p.x - r), 
			   (int)(p.y - r), 2 * r, 2 * r);
	    }

	    // Outer bonds of link nodes get a repetition bracket.
	    if(a1.isLinkNode() && isOuterBondOfLinkNode(a1, a2)) {
		drawLinkNodeBracket(g, a1, p10, p20);
	    }
	    if(a2.isLinkNode() && isOuterBondOfLinkNode(a2, a1)) {
		drawLinkNodeBracket(g, a2, p20, p10);
	    }

	    // Bond type 5 is drawn as five segments alternating single and double.
	    switch(flags & 0x0f) {
	    case 5: // drawn as alternating single and double segments
		types[0] = 1; 
		types[1] = 2;

		break;
	    default:
		break;
	    }

	    if(types[0] != 0) {
		double dx = (p20.x - p10.x) / n;
		double dy = (p20.y - p10.y) / n;
		double dz = (p20.z - p10.z) / n;
		int i;
		for(i = 0; i < n; i++) {
		    p1.x = p10.x + dx * i;
		    p1.y = p10.y + dy * i;
		    p1.z = p10.z + dz * i;
		    p2.x = p1.x + dx;
		    p2.y = p1.y + dy;
		    p2.z = p1.z + dz;
		    // types[i & 1] makes segments 0, 2 and 4 single and 1 and 3 double.
		    bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2, types[i & 1], halves, true, doc, objs, index, a1, a2, i1, i2);
		}
	    } else { 
		p1.x = p10.x;
		p1.y = p10.y;
		p1.z = p10.z;
		p2.x = p20.x;
		p2.y = p20.y;
		p2.z = p20.z;
		bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2, flags, halves, false, doc, objs, index, a1, a2, i1, i2);
	    }
	}
    }//bondLine

    
    /**
       Clips out the areas of the later bonds of the same molecule that
       cross this bond. Returns the previous clip, or null if the clip
       was not changed.
     */
    private Shape
    coverCrossingBonds(Graphics2D g, MoleculeGraph umol, Object[] objs, MolBond b, int i, MolAtom a1, MolAtom a2, int index1, int index2) {
	// Cuts out of the clip the bands of later bonds of the same molecule that cross this one,
	// returning the clip to restore.
	Area clip = null;
	Shape savedClip = null;
	int thickness = getLineThicknessAsInt();
	int w = 4 * thickness;
	
	// Only bonds after this one in the paint order count, and bonds sharing an atom never cross.
	for(int j = i + 1; j < objs.length; j++) {
	    if(!(objs[j] instanceof MolBond)) {
		continue;
	    }

	    MolBond bb = (MolBond)objs[j];

	    if(bb.getParent() != b.getParent()) {
		continue; // two different molecules are involved
	    }
	    
	    DPoint3 p = crossing(umol, bb, a1, a2, index1, index2, screenCoords);
	    
		if(p != null) {
		    // Band width by the crossing bond's type: 7, 4 or 2 line widths for types 3, 2 and 1;
		    // other types keep the previous width, starting at 4.
		    if(bb.getType() == 3) {
		    	w = 7 * thickness;
		    } else if(bb.getType() == 2) {
		    	w = 4 * thickness;
		    } else if(bb.getType() == 1) {
		    	w = 2 * thickness;
		    }
		    DPoint3[] polylinePoints = DrawingUtil.getBondBounds(w, 
		    		screenCoords[umol.indexOf(bb.getAtom1())], 
		    		screenCoords[umol.indexOf(bb.getAtom2())]);
	   		// The six bond-bound points form two straight sides joined by quadratic ends.
	   		GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, polylinePoints.length);
	   		polyline.moveTo(Math.round(polylinePoints[0].x), Math.round(polylinePoints[0].y));
	   		polyline.quadTo(Math.round(polylinePoints[1].x), Math.round(polylinePoints[1].y), Math.round(polylinePoints[2].x), Math.round(polylinePoints[2].y));
	   		polyline.lineTo(Math.round(polylinePoints[3].x), Math.round(polylinePoints[3].y));  
	   		polyline.quadTo(Math.round(polylinePoints[4].x), Math.round(polylinePoints[4].y), Math.round(polylinePoints[5].x), Math.round(polylinePoints[5].y));
	   		polyline.closePath();
		    Area area = new Area(polyline);
		    if(clip == null) {
		    	// The first crossing saves the clip so bondLine can restore it.
		    	savedClip = g.getClip();
		   		clip = new Area(g.getClip());
		    }
		    clip.subtract(area);
		}
	}//for j..

	if(clip != null) {
	    g.setClip(clip);
	}
	return savedClip;
    }//coverCrossingBonds

    
    private DPoint3[][]
    getCoveringPolygons(MoleculeGraph umol, Object[] objs, MolBond b, int i, MolAtom a1, MolAtom a2, int index1, int index2) {
		// Same bands as coverCrossingBonds, returned as point arrays for outputs without clipping.
		ArrayList<DPoint3[]> polygonPoints = new ArrayList<DPoint3[]>();
		int thickness = getLineThicknessAsInt();
		int w = 4 * thickness;
		for(int j = i + 1; j < objs.length; j++) {
		    if(!(objs[j] instanceof MolBond)) {
			continue;
		    }
	
		    MolBond bb = (MolBond)objs[j];
	
		    if(bb.getParent() != b.getParent()) {
			continue; // two different molecules are involved
		    }
		    
		    DPoint3 p = crossing(umol, bb, a1, a2, index1, index2, screenCoords);
		    
			if(p != null) {
			    if(bb.getType() == 3) {
			    	w = 7 * thickness;
			    } else if(bb.getType() == 2) {
			    	w = 4 * thickness;
			    } else if(bb.getType() == 1) {
			    	w = 2 * thickness;
			    }
			    polygonPoints.add(DrawingUtil.getBondBounds(w, 
			    		screenCoords[umol.indexOf(bb.getAtom1())], 
			    		screenCoords[umol.indexOf(bb.getAtom2())]));
			}
		}//for j..
		DPoint3[][] ppoints = new DPoint3[polygonPoints.size()][];
		polygonPoints.toArray(ppoints);
		return ppoints;
     }//getCoveringPolygons

	

    private static String getSuperScript(Sgroup sg) {
        // A charge at location 2 is appended to the superscript.
        String superScript = sg.getSuperscript() != null ? sg.getSuperscript() : "";

        if (sg.getChargeLocation() == 2 && sg.getTotalCharge() != 0) {
            superScript = superScript + LonePairPainter.getChargeString(sg.getTotalCharge());
        }

        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg;

            // Repeating units show no superscript when connectivity is 2 and not flipped, or when
            // only one bond crosses.
            if ( (sg.getConnectivity() == 2 && !rsg.isFlipped()) || (sg.findCrossingBonds().length == 1)) {
                return new String("");
            }
        }

        return superScript;
    } //getSuperScript

    private DPoint3[] calcScriptPositions(Sgroup sg, Graphics2D g, DPoint3[] q) {
	DPoint3[] sc = null;

	// A null Sgroup gives null.
	if(sg != null) {
	   
           Rectangle subScriptBounds = getTextBounds(g, DrawingUtil.removeCaret(sg.getSubscript())), 
	       superScriptBounds = getTextBounds(g, getSuperScript(sg));

	    sc = DrawingUtil.calcScriptPosition(subScriptBounds, superScriptBounds, q);
	}
	return sc;
    } //calcScriptPositions

    
    /**
       Checks whether the bond between link node atom a1 and atom a2
       is one of the outer bonds of the link node.
       @param a1 link node atom
       @param a2 bond atom
    */
    private static final boolean
    isOuterBondOfLinkNode(MolAtom a1, MolAtom a2) {
	// True when a2 is one of a1's two outer link-node ligands; -1 marks a missing one.
	int outer1 = a1.getLinkNodeOuterAtom(0);
	int outer2 = a1.getLinkNodeOuterAtom(1);

	return ((outer1 != -1 && a1.getLigand(outer1) == a2) ||
		(outer2 != -1 && a1.getLigand(outer2) == a2));
    }//isOuterBondOfLinkNode

    private void
    drawLinkNodeBracket(Graphics2D g, MolAtom a, DPoint3 p1, DPoint3 p2) {
	// Atoms with a repetition limit above 1 get a three-segment bracket across the bond a third of
	// the way from p1, of half-length c = scale × 1.54 / 4, about 9.24 pixels at scale 24, with
	// short end hooks.
	int max = a.getMaxRepetitions();

	if(max > 1) {
	    double r = p1.distance(p2);

	    if(r > 0) {
		double c = (imageSize.scale * 1.54) / 4;
		double ex = (p1.x - p2.x) / r;
		double ey = (p1.y - p2.y) / r;
		double  x0 = (2*p1.x+p2.x)/3, y0 = (2*p1.y+p2.y)/3;
		double fx = -ey, fy = ex;

		double dx = fx*c, dy = fy*c;
		double x1 = x0-dx, y1 = y0-dy;
		double x2 = x0+dx,y2 = y0+dy;

		int[] x = new int[4];
		int[] y = new int[4];

		x[0] = (int)Math.round(x1+(ex-fx)*c/3);
		y[0] = (int)Math.round(y1+(ey-fy)*c/3);
		x[1] = (int)Math.round(x1);
		y[1] = (int)Math.round(y1);
		x[2] = (int)Math.round(x2);
		y[2] = (int)Math.round(y2);
		x[3] = (int)Math.round(x2-(ey-fy)*c/3);
		y[3] = (int)Math.round(y2+(ex-fx)*c/3);

		for(int i = 0; i < 3; i++) {
		    g.drawLine(x[i],y[i],x[i+1],y[i+1]);
		}
	    }
	}
    }//drawLinkNodeBracket

    /*
     * Draws a single bond: its line style, wedges, aromatic rings and double-bond sides,
     * then restores the wire and line thickness.
     */
    private void bondLine(Graphics2D g,
                          LinePainter lpainter,
                          MoleculeGraph mol,
                          MolBond bond,
                          DPoint3 start,
                          int lab1,
                          DPoint3 end,
                          int lab2,
                          int flags,
                          int halves,
                          boolean chain,
                          MDocument doc,
                          Object[] objs, int index,
                          MolAtom atom1, MolAtom atom2,
                          int index1, int index2) {
        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        // Low 4 bits are the line type, bits 4 and 5 stereo1, bits 6 to 8 stereo2.
        int t = flags & 15;
        int stereo1 = flags & 48;
        int stereo2 = flags & 448;
        int setNo = bond.getSetSeq();
        boolean near1 = false;
        Shades shades;
        double oldThickness = common.getWireThickness();
        double oldlpThickness = this.getLineThickness();
        // A bond-set thickness temporarily replaces the wire width; both it and the line painter's
        // width are restored at the end.
        if (doc != null) {
            if (doc.getBondSetThickness(setNo) != 0) {
                double thickness = doc.getBondSetThickness(setNo);
                common.setWireThickness(thickness);
                lpainter.setLineThickness(this.getLineThickness());
            }
        }

        // halves 3 paints the whole bond in its own shades; 1 and 2 paint the first or second half
        // in that atom's shades by moving the other end to the midpoint.
        if (halves == 3) {
            shades = getShades(bond, doc);
            if (end.z < start.z) {
                // near1 notes a terminal atom at the nearer end, which brings the bond to the
                // front in style 262144.
                near1 = atom1.getBondCount() == 1;
            } else {
                near1 = atom2.getBondCount() == 1;
            }
            // multi-center atoms
            if (atom1.getAtno() == 137) {
                start = atom1.getLocation();
                calcGP(start);
            }
            if (atom2.getAtno() == 137) {
                end = atom2.getLocation();
                calcGP(end);
            }
        } else if (halves < 3) {
            double x = (start.x + end.x) / 2.0D;
            double y = (start.y + end.y) / 2.0D;
            double z = (start.z + end.z) / 2.0D;
            if (halves == 1) {
                near1 = end.z < start.z && atom1.getBondCount() == 1;
                end.x = x;
                end.y = y;
                end.z = z;
                shades = getShades(atom1, doc);
                // multi-center atom
                if (atom1.getAtno() == 137) {
                    start = atom1.getLocation();
                    calcGP(start);
                }
            } else {
                near1 = start.z < end.z && atom2.getBondCount() == 1;
                start.x = x;
                start.y = y;
                start.z = z;
                shades = getShades(atom2, doc);
                // multi-center atom
                if (atom2.getAtno() == 137) {
                    end = atom2.getLocation();
                    calcGP(end);
                }
            }
        } else {
            shades = null;
        }
        // Type 0 becomes a solid line when solid lines are allowed.
        if (t == 0 && anyBondIsSolidLine) {
            t = 1;
        }

        // Crossing bonds are cut out only in wire styles, for molecules under 300 bonds and when
        // clipping works; otherwise covering polygons go to the line painter.
        Shape savedClip = null;
        if (objs != null) {
            if (style <= 131072) {
                if (mol.getBondCount() < 300) {
                    if (this.isClipping) {
                        savedClip = coverCrossingBonds(g, mol, objs, bond, index, atom1, atom2, index1, index2);
                    }
                }
            }
        }
        DPoint3[][] cpoints = null;
        if (!this.isClipping) {
            if (objs != null) {
                cpoints = getCoveringPolygons(mol, objs, bond, index, atom1, atom2, index1, index2);
            }
        }

        // Front drawing for types outside 1 to 3, and for terminal near ends in style 262144.
        boolean front = t < 1 || t > 3 || style == 262144 && near1;
        int aromdash = -1;
        int sidedness = 0;
        // Aromatic types fall through: type 4 dashes with 3 (4 when bold), 6 with 1 and 7 with 4,
        // then all try ring circles, pick a dash side and draw the main line.
        switch (t) {
            case 4:
                aromdash = 3;
                if (bond.isBold()) {
                    aromdash = 4;
                }
            case 6:
                if (aromdash == -1) {
                    aromdash = 1;
                }
            case 7:
                if (aromdash == -1) {
                    aromdash = 4;
                }
                AromatiCalc ac = new AromatiCalc(screenCoords, mol);

                int idx = mol.indexOf(bond);
                int ringtodraw = -1;
                boolean dashtodraw = true;
                int sssr[][] = mol.getSSSR();
                int sssrIdx[][] = mol.getSSSRIdxesForAtoms();
                if (mol.isRingBond(idx)) {
                    ArrayList<Integer> rings = ac.getRingsContainingBond(bond, sssrIdx);
                    // Up to two aromatic rings holding the bond get circles; when none is drawn
                    // the dashed inner line is placed by sidedness.
                    if (rings.size() > 0) {
                        ArrayList<ArrayList<Integer>> aromrings = ac.getAromaticRings(rings, sssr);
                        // 1st ring
                        if (aromrings.size() > 0) {
                            double ringCoords[] = new double[6];
                            boolean[] ringColors = new boolean[4];
                            ringtodraw = ac.calculateRingCoords(bond, atom2, aromrings.get(0), ringCoords,
                                                                ringColors, ringBondIndexes, imageSize.scale,
                                                                (imageSize.scale * common.getBondSpacing()) / 2.0);
                            if (ringtodraw > 0) {
                                lpainter.drawAromaticRing(g, doc, bond, atom2, ringCoords, ringColors);
                            }
                            dashtodraw = (ringtodraw < 0);
                        }
                        // 2nd ring
                        if (aromrings.size() > 1) {
                            double ringCoords[] = new double[6];
                            boolean[] ringColors = new boolean[4];
                            ringtodraw = ac.calculateRingCoords(bond, atom2, aromrings.get(1), ringCoords,
                                                                ringColors, ringBondIndexes, imageSize.scale,
                                                                (imageSize.scale * common.getBondSpacing()) / 2.0);
                            if (ringtodraw > 0) {
                                lpainter.drawAromaticRing(g, doc, bond, atom2, ringCoords, ringColors);
                            }
                            dashtodraw &= (ringtodraw < 0);
                        }
                    }
                }
                if (dashtodraw) {
                    sidedness = ac.calcAromaticBondSidedness(bond, atom1, atom2, start, end, sssr, sssrIdx);
                }
                // Bold and wedge bonds skip the plain line, as they are drawn below.
                if (!bond.isBold() && stereo1 == 0) {
                    lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front);
                }
                break;
            case 9:
                // Coordinate bonds: an arrow or plain line normally; at multicenter atoms hashed
                // or plain by setting.
                if (atom1.getAtno() != 137 && atom2.getAtno() != 137) {
                    if (common.getCoordinateBondStyle() == "arrow") {
                        // Antialiasing is turned on again after the arrow.
                        lpainter.drawArrow(g, start, end, true, 0, cpoints);
                        common.setAntialiasing(g, true);
                    } else {
                        lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, cpoints);
                    }
                } else {
                    if (common.getCoordinateBondStyleAtMulticenter() == "hashed") {
                        lpainter.paintBondHashed(g, shades, front, imageSize.scale * common.getBondSpacing(), start,
                                                 end);
                    } else {
                        lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, cpoints);
                    }
                }
                break;
            case 1:
                if (bond.isHashed()) {
                    lpainter.paintBondHashed(g, shades, front, imageSize.scale * common.getBondSpacing(), start, end);
                } else if (stereo1 == 0 && !bond.isBold()) {
                    lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, cpoints);
                }
                break;
            case 0:
                // Type 0 is a dashed line.
                lpainter.dashedLine(start.x, start.y, start.z, end.x, end.y, end.z, 4, 0, g, shades);
                break;
            case 2:
                // Double bonds in wire styles, not in chains and not crossed (stereo2 192), get a
                // side; a nonzero side sets aromdash to Integer.MAX_VALUE, routing them through
                // the offset-line code below.
                if (!chain && stereo2 != 192 && style <= 131072) {
                    ac = new AromatiCalc(screenCoords, mol);
                    sssr = mol.getSSSR();
                    sssrIdx = mol.getSSSRIdxesForAtoms();
                    sidedness = ac.calcDoubleBondSidedness(bond, atom1, atom2, start, end, lab1, lab2, sssr, sssrIdx);
                    if (sidedness != 0) {
                        // any positive value marks a sided double bond
                        aromdash = Integer.MAX_VALUE;
                    }
                }
                break;
            case 3:
                // Triple bonds in non-wire styles draw their middle line here.
                if (stereo1 == 0 && style > 131072) {
                    lpainter.drawLine(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front);
                    break;
                }
                break;
        }
        // Reacting-centre marks come from the top four flag bits.
        int rcFlag = flags & 61440;
        if (rcFlag > 0) {
            lpainter.drawReactingCenter(g, start.x, start.y, start.z, end.x, end.y, end.z, shades, front, rcFlag);
        }

        // Second pass for multi-line, dashed, bold and wedge bonds.
        if (t == 0 || t >= 2 && t <= 7 || t == 1 && (stereo1 != 0 || bond.isBold())) {
            double x12 = 0.0;
            // x difference counts only when the rounded screen coordinates differ
            int x12i = (int) (Math.round(end.x) - Math.round(start.x));
            if (x12i != 0) {
                x12 = end.x - start.x;
            }
            double y12 = end.y - start.y;
            double r12 = Math.sqrt(x12 * x12 + y12 * y12);

            double ex = 0.0;
            double ey = 0.0;
            if (r12 != 0.0) {
                ex = x12 / r12;
                ey = y12 / r12;
            }
            if (t != 0) {
                // Offset from the centre line: scale times bond spacing.
                double d = imageSize.scale * common.getBondSpacing();
                // An unsided plain double bond shrinks d to a third for the non-wire branch below.
                if (t == 2 && !bond.isBold() && stereo1 == 0) {
                    if (aromdash < 0) {
                        d *= 1.0 / 3.0;
                    }
                } else if ((t == 1 || t == 2 || t == 4) && (stereo1 != 0 || bond.isBold()) &&
                           !common.isOnButton()) {
                    d = imageSize.scale * common.getWireThickness() * 1.25;
                }
                // Perpendicular offsets of length d; the plus and minus points are the two
                // candidate lines.
                double dx = d * ey;
                double dy = -d * ex;
                double x1p = start.x + dx;
                double y1p = start.y + dy;
                double x1m = start.x - dx;
                double y1m = start.y - dy;
                double x2p = end.x + dx;
                double y2p = end.y + dy;
                double x2m = end.x - dx;
                double y2m = end.y - dy;
                if (bond.isBold()) {
                    lpainter.paintBoldBond(g, mol, bond, atom1, atom2, start, end, lab1, lab2, screenCoords, x1p, y1p,
                                           x1m, y1m, x2p, y2p, x2m, y2m, ex, ey, d);

                } else if (stereo1 == 16) {
                    lpainter.paintBondUp(g, mol, bond, atom1, atom2, start, end, lab1, lab2, screenCoords, x1p, y1p,
                                         x1m, y1m, x2p, y2p, x2m, y2m, ex, ey, d);
                }
                if (aromdash >= 1) {
                    d = imageSize.scale * common.getBondSpacing();
                    AromatiCalc ac = new AromatiCalc(screenCoords, mol);
                    // Side 1 puts the inner line on the plus side, −1 on the minus side.
                    if (sidedness == 1) {
                        double d1 = 0.0;
                        double d2 = 0.0;
                        // The inner line is shortened at unlabelled ends by calcLineEnd's share of
                        // d.
                        if ((halves & 1) == 1 && lab1 == 0) {
                            d1 = d * ac.calcLineEnd(bond, atom1, 1.0);
                        }
                        if ((halves & 2) == 2 && lab2 == 0) {
                            d2 = d * ac.calcLineEnd(bond, atom2, -1.0);
                        }
                        if (Double.isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (Double.isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        double ax1p = x1p + d1 * ex;
                        double ay1p = y1p + d1 * ey;
                        double ax2p = x2p - d2 * ex;
                        double ay2p = y2p - d2 * ey;
                        dx = (d - this.getLineThickness()) * ey;
                        dy = -(d - this.getLineThickness()) * ex;
                        if (t == 2 && !bond.isBold() && stereo1 == 0) {
                            lpainter.draw2Lines(g, start.x, start.y, end.x, end.y, ax1p, ay1p, ax2p, ay2p,
                                                this.getLineThickness(), cpoints);
                        } else if (!bond.isBold() && stereo1 == 0) {
                            lpainter.dashedLine(ax1p, ay1p, 0.0, ax2p, ay2p, 0.0, 7, aromdash, g, shades);
                        } else if (t == 2 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.drawLine(g, ax1p + dx, ay1p + dy, ax2p + dx, ay2p + dy, this.getLineThickness());
                        } else if (t == 4 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.dashedLine(ax1p + dx, ay1p + dy, 0.0, ax2p + dx, ay2p + dy, 0.0, 7,
                                                aromdash, g, shades, false);
                        }
                        // For a terminal atom, half of the inner line's shift at that end becomes
                        // the atom's drawing offset.
                        if (atom1.getBondCount() == 1 && atomCoordsOffVect != null &&
                            atomCoordsOffVect.length > index1 && index1 > -1) {
                            atomCoordsOffVect[index1][0] = (ax1p - start.x) / 2.0;
                            atomCoordsOffVect[index1][1] = (ay1p - start.y) / 2.0;
                        } else if (atom2.getBondCount() == 1 && atomCoordsOffVect != null &&
                                   atomCoordsOffVect.length > index2 && index2 > -1) {
                            atomCoordsOffVect[index2][0] = (ax2p - end.x) / 2.0;
                            atomCoordsOffVect[index2][1] = (ay2p - end.y) / 2.0;
                        }
                    }
                    if (sidedness == -1) {
                        double d1 = 0.0;
                        double d2 = 0.0;
                        if ((halves & 1) == 1 && lab1 == 0) {
                            d1 = d * ac.calcLineEnd(bond, atom1, -1.0);
                        }
                        if ((halves & 2) == 2 && lab2 == 0) {
                            d2 = d * ac.calcLineEnd(bond, atom2, 1.0);
                        }

                        if (Double.isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (Double.isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }

                        double ax1m = x1m + d1 * ex;
                        double ay1m = y1m + d1 * ey;
                        double ax2m = x2m - d2 * ex;
                        double ay2m = y2m - d2 * ey;
                        dx = (d - this.getLineThickness()) * ey;
                        dy = -(d - this.getLineThickness()) * ex;
                        if (t == 2 && !bond.isBold() && stereo1 == 0) {
                            lpainter.draw2Lines(g, start.x, start.y, end.x, end.y, ax1m, ay1m, ax2m, ay2m,
                                                this.getLineThickness(), cpoints);
                        } else if (!bond.isBold() && stereo1 == 0) {
                            lpainter.dashedLine(ax1m, ay1m, 0.0, ax2m, ay2m, 0.0, 7, aromdash, g, shades);
                        } else if (t == 2 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.drawLine(g, ax1m - dx, ay1m - dy, ax2m - dx, ay2m - dy, this.getLineThickness());
                        } else if (t == 4 && (bond.isBold() || stereo1 != 0)) {
                            lpainter.dashedLine(ax1m - dx, ay1m - dy, 0.0, ax2m - dx, ay2m - dy, 0.0, 7,
                                                aromdash, g, shades, false);
                        }
                        if (atom1.getBondCount() == 1 && atomCoordsOffVect != null &&
                            atomCoordsOffVect.length > index1 && index1 > -1) {
                            atomCoordsOffVect[index1][0] = (ax1m - start.x) / 2.0;
                            atomCoordsOffVect[index1][1] = (ay1m - start.y) / 2.0;
                        } else if (atom2.getBondCount() == 1 && atomCoordsOffVect != null &&
                                   atomCoordsOffVect.length > index2 && index2 > -1) {
                            atomCoordsOffVect[index2][0] = (ax2m - end.x) / 2.0;
                            atomCoordsOffVect[index2][1] = (ay2m - end.y) / 2.0;
                        }
                    }
                } else if (stereo2 == 192) {
                    lpainter.drawLine(g, x1p, y1p, 0.0, x2m, y2m, 0.0, shades, front);
                    lpainter.drawLine(g, x1m, y1m, 0.0, x2p, y2p, 0.0, shades, front);
                } else if (stereo1 == 32) {
                    lpainter.paintBondDown(g, lpainter, shades, front, halves, ((dispopts & 0x100000) != 0), start,
                                           x12, y12, r12, dx, dy);
                } else if (stereo1 == 48) {
                    lpainter.paintBondEither(g, lpainter, shades, front, halves, start, d, x12, y12, r12, dx, dy);
                } else if (!bond.isBold() && stereo1 == 0) {

                    // Wire styles use the line painter's double and triple drawing; others draw
                    // two offset lines.
                    if (style <= 131072) {
                        lpainter.draw2or3Line(g, start.x, start.y, end.x, end.y,
                                              imageSize.scale * common.getBondSpacing(), getLineThickness(), t, cpoints);
                    } else {
                        if (halves < 3) {
                            x1p = start.x + dx;
                            y1p = start.y + dy;
                            x1m = start.x - dx;
                            y1m = start.y - dy;
                            x2p = end.x + dx;
                            y2p = end.y + dy;
                            x2m = end.x - dx;
                            y2m = end.y - dy;
                        }
                        lpainter.drawLine(g, x1p, y1p, 0.0, x2p, y2p, 0.0, shades, front);
                        lpainter.drawLine(g, x1m, y1m, 0.0, x2m, y2m, 0.0, shades, front);
                    }
                }
            }
        }
        // The clip cut for crossing bonds is put back.
        if (savedClip != null) {
            g.setClip(savedClip);
        }
        common.setWireThickness(oldThickness);
        lpainter.setLineThickness(oldlpThickness);
    }

    // </editor-fold>

    private void paintAtom(Graphics2D g, LinePainter lpainter, MolAtom a, MoleculeGraph umol, MoleculeGraph molg, RgMoleculeGraphIface rgmol, boolean[][] showChiral, AtomLabeller alabeller, List<MolAtom> attachpts, double[] bwght, MDocument doc) {

        //a.temporaryObject is used in paintLonePairs() and LonePairPainter.paintCharge(),
        //reset it to avoid using WRONG results from previous paint()
        a.storeTemporaryObject("negativeChargeCoords", null);

        // Unlabelled atoms get only a dot in style 131072 and their charge; others get symbol,
        // labels, R/S, lone pairs and charge.
        int dispopts = common.getDispopts();

        // show r,s labels only if the scale is large enough
        boolean showRS = this.imageSize.scale >= 5.0 && checkShowRS(a, umol, molg, rgmol, showChiral);

        int atomIndex = umol.indexOf(a);
        DPoint3 p = screenCoords[atomIndex];
        int intpx = (int) (Math.round(p.x));
        int intpy = (int) (Math.round(p.y));

        // The minimum pixel extents track every painted atom.
        if (intpx < atomMinx) {
            atomMinx = intpx;
        }
        if (intpy < atomMiny) {
            atomMiny = intpy;
        }

        // Visible attachment marks are collected and drawn after all objects.
        if (a.getAttach() != 0 &&
                isAttachVisible(a, this.common)) {
            attachpts.add(a);
        }

        int style = this.common.getRenderingStyle();
        int ballR = 0;

        int labelit = getLabelVisibility(a, alabeller, p, umol);
        boolean hydrit =
                (labelit & 4) != 0;
        // Ball styles draw the atom image first, radius from the covalent radius, times the ball
        // factor in style 393216.
        if (style == 393216 || style == 524288) {
            Image img = getBallImage(a, molg, imageSize.scale / 1.54);
            if (img != null) {
                double covr = MolAtom.covalentRadiusOf(a.getAtno(), 1);
                double r = covr * imageSize.scale / 1.54;
                if (style == 393216) {
                    r *= common.getBallRadius();
                }
                ballR = (int) (Math.round(r));
                int w = (int) ((2 * r) + 0.5);
                int x = (int) (Math.round(p.x - r));
                int y = (int) (Math.round(p.y - r));
                g.drawImage(img, x, y, w, w, null);
                if (x < atomMinx) {
                    atomMinx = x;
                }
                if (y < atomMiny) {
                    atomMiny = y;
                }

            }
        }
        // Electron property −2 or −1, or any positive value, shows lone pairs.
        boolean showLonePairs = a.getElectronProp() != 0 &&
                a.getElectronProp() > -3;
        boolean showRadical = a.getRadical() > 0;
        // No symbol, no R/S, no lone pairs and no radical, or fonts not ready, means no label.
        if (labelit == 0 && (!showRS || atomIndex < 0) && (!showLonePairs) && (!showRadical) || normalFontMetrics == null) // no label to show
        {
            if (style == 131072) {
                Color color = this.getColor(a, doc);
                GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atomIndex].z, minScreenZ, maxScreenZ, getFogFactor());
                int w = this.getLineThicknessAsInt();
                // A (2w + 1)-pixel square: line width 2 gives 5 × 5.
                g.fillRect((int) (Math.round(p.x - w)), (int) (Math.round(p.y - w)), 2 * w + 1, 2 * w + 1);
            }

            // No label, so the atom's corner box is empty.
            a.setCorners(0, 0, 0, 0);
            // OFF VECTORS
            if (atomCoordsOffVect != null && atomCoordsOffVect.length > atomIndex && atomIndex > -1) {

                LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, atomCoordsOffVect[atomIndex]);

            } else {
                LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, new double[2]);
            }
            a.storeTemporaryObject("lonePairCoords", null);
            a.storeTemporaryObject("radicalCoords", null);
        } else {
            int[] lcenter = new int[7];

            StringBuffer sym = new StringBuffer();
            String lab = "";

            int lp = 0;
            boolean lppaint =
                    (dispopts & 0x1000000) != 0;
            boolean autocalc =
                    (dispopts & 0x8000000) != 0;
            // With auto-calculation and lone-pair display on, the graph computes the count;
            // otherwise the stored electron property is used.
            if (autocalc && lppaint) {
                lp = molg.getLonePairCount(atomIndex);
            } else {
                lp = a.getElectronProp();
            }
            // −1 means one pair; −2, −3 and −4 mean none.
            if (lp == -1) {
                lp = 1;
            } else if (lp == -2 || lp == -3 || lp == -4) {
                lp = 0;
            }

            // A radical forces lone-pair painting, with zero pairs unless lone-pair display was
            // already on.
            if (a.getRadical() != 0) {
                if (!lppaint) {
                    lp = 0;
                }
                lppaint = true;
            }
            if ((labelit & 1) != 0) {
                // mark it as invalid so that it is recalculated if needed
                lcenter[5] = -1;
                int aamap = a.getAtomMap();
                int atno = a.getAtno();
                // Atomic numbers 209 and 210 show only a map label.
                if (atno == 209 || atno == 210) {
                    sym.append(aamap == 0 ? "Unmap" : "Map:" + aamap);
                    labelit = 1;
                } else {
                    String s = getAtomSymbol(a, hydrit, lppaint, lcenter, preTransform);
                    // look for label mode
                    if (lcenter[0] <= 0 && lcenter[1] <= 0) {
                        findAtomSymbol(a, s, lcenter, preTransform);
                    }
                    // unselected hydrogens get no symbol in the ball styles
                    if (style <= 262144 ||
                            !s.equals("H") || a.isSelected()) {
                        sym.append(s);
                    }
                }
            }

            if ((labelit & 2) != 0) {
                lab = alabeller.getLabels(a, atomIndex);
            }

            if (showRS) {
                int rs = umol.getChirality(atomIndex);
                if (rs != 0) {
                    appendRS(sym, rs, lcenter);
                }
            }

            boolean chargePainted = false;
            if (sym.length() != 0 ||
                    lab.length() != 0) { // symbol or label to be shown
                paintAtomLabel(g, lpainter, a, atomIndex, sym.toString(), lab, p, lcenter, bwght, ballR, style, doc);
                // After a label the charge counts as drawn unless it is visible, negative and the
                // source of a two-electron flow; then it is painted separately below.
                chargePainted = LonePairPainter.getEFlowFrom(a) == null
                        || LonePairPainter.getEFlowFrom(a).getNumElectrons() != 2
                        || !LonePairPainter.isChargeVisible(a) || a.getCharge() >= 0;
            }
            if (lppaint) {
                Color color = this.getColor(a, doc);
                GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atomIndex].z, minScreenZ, maxScreenZ, getFogFactor());
                paintLonePairs(g, a, atomIndex, lp, hydrit);
                chargePainted = true;
            } else {
                // erase traces from previous paint()
                a.storeTemporaryObject("lonePairCoords", null);
                a.storeTemporaryObject("radicalCoords", null);
            }
            if (!chargePainted) {
                // OFF VECTORS
                if (atomCoordsOffVect != null && atomCoordsOffVect.length > atomIndex && atomIndex > -1) {

                    LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, atomCoordsOffVect[atomIndex]);

                } else {
                    LonePairPainter.paintCharge(g, a, 0.4 * this.mag0 * 1.54, transformMatrix, smallFont, new double[2]);
                }
            }
        }
    }

    private static void appendRS(StringBuffer sym, int rs, int[] lcenter) {
        // Bits 8, 16, 32, 64, 256 and 128 pick R, S, r, s, M and P in that order; bit 4 adds '?':
        // rs = 12 gives "(R?)" in italics.
        String unspec = (rs & 4) == 4 ? "?" : "";
        String s;
        if ((rs & 8) == 8) {
            s = "\\italic{(R" + unspec + ")}";
        } else if ((rs & 0x10) == 16) {
            s = "\\italic{(S" + unspec + ")}";
        } else if ((rs & 0x20) == 32) {
            s = "\\italic{(r" + unspec + ")}";
        } else if ((rs & 0x40) == 64) {
            s = "\\italic{(s" + unspec + ")}";
        } else if ((rs & 0x100) == 256) {
            s = "\\italic{(M" + unspec + ")}";
        } else if ((rs & 0x80) == 128) {
            s = "\\italic{(P" + unspec + ")}";
        } else {
            s = "";
        }
        if (sym.length() == 0 && s.length() != 0) {
            lcenter[1] = 3; // style if rs shown without symbol and label
        }
        sym.append(s);
    }

    private boolean checkShowRS(MolAtom a, MoleculeGraph umol, MoleculeGraph molg, RgMoleculeGraphIface rgmol, boolean[][] showChiral) {
        int dispopts = common.getDispopts();
        // chiralitySupport is display bits 14 and 15.
        int chiralitySupport = (dispopts & 0xc000) >> 14;
        boolean showRS = false;
        // R-group molecules show R/S on root atoms when the root is absolute and on member atoms
        // by showChiral, only with support 1 or 2.
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            if (molg.indexOf(a) >= 0) {
                if (rgmol.getRootG().isAbsStereo()) {
                    showRS = true;
                }
            } else {
                long id = rgmol.getRgroupMemberID(a);
                if (id != -1L) {
                    int rgindex = rgmol.getRgroupIndex(id);
                    int mindex = rgmol.getRgroupMemberIndex(id);
                    if (showChiral[rgindex][mindex]) {
                        showRS = true;
                    }
                }
            }
            showRS = showRS && (chiralitySupport == 2 || chiralitySupport ==
                    1);
        } else {
            // Other molecules show it always with support 2, and with 1 only for absolute
            // molecules or atoms of stereo group type 1.
            showRS = (chiralitySupport == 2) || (chiralitySupport == 1 &&
                    (umol.isAbsStereo() || a.getStereoGroupType() ==
                            1));
        }
        return showRS;
    }

    /**
     * Measures symbol and label, places the symbol, stores its corners in molecule space, clears
     * its background unless excluded, draws symbol, label and split extra labels, and underlines
     * valence errors; fonts swapped for a set font are restored at the end.
     */
    private void paintAtomLabel(Graphics2D g, LinePainter lpainter, MolAtom a, int atom_index, String sym, String lab, DPoint3 p, int[] lcenter, double[] bwght,
            int ballR, int style, MDocument doc) {
        ColorCollection colors = getColors();
        TextGraphics symtxt = new TextGraphics(sym, lcenter);

        // switch to a better font if preferred
        Font oldNormal = normalFont;
        Font oldItalic = italicFont;
        Font oldSmall = smallFont;
        Font oldLabel = labelFont;
        Font newFont = common.getAtomSetFont(
                a.getSetSeq(), doc);
        if (newFont != null) {
            // Integer arithmetic: size 14 at scale 24 gives 14 × 10 / 12 = 11.
            double newSize = newFont.getSize() *
                    (int) (this.imageSize.scale * 0.4 + 0.5) / 12;
            normalFont = FontMaker.makeFont(newFont.getStyle(), (int) newSize, newFont);
            italicFont = FontMaker.makeFont(Font.ITALIC, (int) newSize,
                    newFont);
            smallFont = FontMaker.makeFont(newFont.getStyle(), (int) (newSize / 1.3), newFont);
            labelFont = FontMaker.makeFont(newFont.getStyle(), (int) (newSize / 1.3), newFont);
        }


        int dispopts = common.getDispopts();
        FontMetrics fontm = getFontMetrics(normalFont, g);
        FontMetrics ifontm = getFontMetrics(italicFont, g);
        FontMetrics sfontm = getFontMetrics(smallFont, g);
        FontMetrics lfontm = getFontMetrics(labelFont, g);
        //SgroupAtom
        boolean hasRightNameLabel = a instanceof SgroupAtom &&
                ((SgroupAtom) a).hasAlternativeName() &&
                ((SgroupAtom) a).getRightName() != null;

        final int symdim = symtxt.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter, hasRightNameLabel, null, null);
        int labdim = 0, caldim_1 = 0, caldim_2 = 0, caldim_3 = 0;
        TextGraphics labtxt = null,
                labcoretxt = null, caltxt1 = null, caltxt2 = null,
                caltxt3 = null;

        if (!lab.equals("")) { //Atom label is not empty
            labcoretxt = labtxt = new TextGraphics(lab, null);
            // The label is measured with labelFont as its small font.
            labdim = labtxt.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
            // separate the extra label from the core of the atom label

            String extraLabel = a.getExtraLabel();
            // With an extra label the core is the label up to it, closed with '}'; the extra part
            // is a subscript in its own color, split at '|' with a comma between.
            if (extraLabel != null && !extraLabel.equals("")) { //Label of this Atom contains extra label
                labcoretxt = new TextGraphics(lab.substring(0, lab.indexOf(extraLabel)) + "}", null);
                if (extraLabel.indexOf("|") == -1) { // only one
                    caltxt1 = new TextGraphics("_{" + extraLabel + "}", null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                } else { // two parts separated by '|', painted with a ',' between them
                    int idx = extraLabel.indexOf("|");
                    caltxt1 = new TextGraphics("_{" + extraLabel.substring(0, idx) + "}", null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                    caltxt2 = new TextGraphics("_{,}", null);
                    caldim_2 = caltxt2.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                    caltxt3 = new TextGraphics("_{" + extraLabel.substring(idx + 1) + "}", null);
                    caldim_3 = caltxt3.draw(0, 0, 0, null, normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, null);
                }
            }
        }
        int wsym = symdim & 0xFFFF;
        int symdy = symdim >> 16;

        int ascent = fontm.getAscent();
        int descent = fontm.getDescent();
        int h = ascent + descent;
        int vertdir = lcenter[2];

        if (style <= 262144) {
            bondweights(a, bwght, sym, preTransform);
        }

        int xl = (int) (Math.round(p.x));
        int yl = (int) (Math.round(p.y)); // moved later

        if (sym.length() > 0) {
            // Repeat-centre labels not starting with '[' centre on the marked symbol range,
            // non-alias superatoms with centre 0 on the whole symbol.
            if (lcenter[5] >= 0 && lcenter[6] > 0 && sym.charAt(0) != '[') {

                SgroupAtom sa = null;
                int k = 0;
                if (a instanceof SgroupAtom) {
                    sa = (SgroupAtom) a;
                    k = sa.getLabelCenter();
                }
                if (sa != null && k == 0 && !sa.hasAlternativeName()) {
                    xl = (int) (Math.round(p.x - (wsym) * 0.5));
                } else {
                    xl = (int) (Math.round(p.x - (0.5) * (2 * lcenter[5] + lcenter[6])));
                }

            } else {
                // Otherwise the weight shifts the symbol: −1 puts the atom point at its left edge,
                // 0 centres it and +1 puts it at the right edge.
                xl = (int) (Math.round(p.x - wsym * 0.5 * (bwght[0] + 1.0)));
            }
        }

        // Baseline below the atom point: 0.225 of the widest advance on Linux, 0.3 of the font
        // height elsewhere.
        if (os.equals("Linux")) {
            yl = (int) (Math.round(p.y + 0.225 * fontm.getMaxAdvance()));
        } else {
            yl = (int) (Math.round(p.y + 0.3 * fontm.getHeight()));
        }
        // Extra script height moves the baseline up fully, or half when centred.
        if (vertdir > 0) {
            yl -= symdy;
        } else if (vertdir == 0) {
            yl -= symdy / 2;
        }
        // OFF VECTORS
        if (atomCoordsOffVect != null && atomCoordsOffVect.length > atom_index && atom_index > -1) {
            xl += (int) (Math.round(atomCoordsOffVect[atom_index][0])); //x offset
            yl += (int) (Math.round(atomCoordsOffVect[atom_index][1])); //y offset
        }


        boolean selected = a.isSelected();
        // Valence errors count when error display is on, or when shown in view.
        boolean valenceerr = ((this.common.isValenceErrorVisible() &&
                this.common.isErrorVisible()) || this.common.isValenceErrorVisibleInView()) && a.hasValenceError();
        // Clearing color: selection color, red for valence errors, when selected; otherwise the
        // background.
        Color color = selected ? (valenceerr ? Color.red :
                colors.getSelectionColor()) : colors.getBackground();
        GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());

        //Calculate Corners in molecule space
        DPoint3 nw = calcMolP(xl, yl - ascent);
        DPoint3 se = calcMolP(xl + wsym, yl + descent);
        preTransform.transform(nw);
        preTransform.transform(se);
        a.setCorners(nw.x, nw.y, se.x, se.y);

        // Cleared for bonded wire-style atoms with a symbol, and always for selected atoms.
        if (style <= 262144 && a.getBondCount() != 0 &&
                !sym.equals("") || selected) {
            // clear the background
            h += symdy;
            // The cleared box is at least half its height wide.
            if (wsym < h / 2) {
                wsym = h / 2;
            }

            MoleculeGraph molg = doc == null ? null : doc.getMainMoleculeGraph();
            int cmd = selected ? 3 :
                    2;
            boolean toClear = true;
            // Not cleared: unselected numbered attachment atoms (138), atoms in a type 14 Sgroup,
            // and atoms or bond ends outlined by checker marks.
            if (!selected && a.getAtno() == 138 &&
                    a.getRgroupAttachmentPointOrder() > 0) {
                toClear = false;
            }
            if (!selected && molg != null && (molg instanceof Molecule)) {
                Molecule mol = (Molecule) molg;
                Sgroup sg = mol.findSmallestSgroupContaining(a);
                if (sg != null && sg.getType() ==
                        14) {
                    toClear = false;
                }
            }
            if (doc != null) {
                MDocument.CheckerMark[] marks = doc.getCheckerMarks();
                if (marks != null) {
                    for (int i = 0; i < marks.length && toClear; i++) {
                        MolAtom[] atoms = marks[i].getAtoms();
                        if (atoms != null) {
                            for (int j = 0; j < atoms.length && toClear; j++) {
                                if (a == molg.findAtomClone(atoms[j])) {
                                    toClear = false; // outlined atom
                                }
                            }
                        }
                        if (toClear) {
                            MolBond[] bonds = marks[i].getBonds();
                            if (bonds != null) {
                                for (int j = 0; j < bonds.length && toClear; j++) {
                                    MolBond bond = bonds[j];
                                    if (a == molg.findAtomClone(
                                            bond.getAtom1()) ||
                                            a == molg.findAtomClone(
                                                    bond.getAtom2())) {
                                        toClear = false; // outlined bond
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (toClear) {
                // The background color is passed only for opaque painters that clip.
                symtxt.draw(cmd, xl, yl, g, normalFont, fontm, italicFont, ifontm, smallFont, sfontm,
                        lcenter, hasRightNameLabel, coveringLabels, !this.isTransparent && this.isClipping ? getBackground() : null);
            }

        }
        color = colors.getForeground();
        // Unselected wire-style atoms use their own color, others the foreground.
        if (!selected && style <= 262144) {
            color = this.getColor(a, doc);
        }
        // Display bit 0x40000000 fogs the color halfway to the background.
        if ((dispopts & 0x40000000) != 0) {
            color = GraphicsUtil.applyFog(color, getBackground(), 0.5);
        }
        GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
        symtxt.draw(1, xl, yl, g, normalFont, fontm, italicFont, ifontm, smallFont, sfontm,
                lcenter,
                hasRightNameLabel, null, getBackground());

        if (labtxt != null) { // atom label
            // to switch colors between labels

            GraphicsUtil.setColor(g, colors.getForeground(), getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
            int[] dims = {labdim, 0};
            // The label goes beside the symbol, toward the largest gap between bonds.
            Point elp = getLabelsP(a, xl, yl, wsym, dims, null, lcenter, sfontm, fontm, ballR);

            GraphicsUtil.setColor(g, colors.getExtraLabelColor(), getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());

            labcoretxt.draw(1, elp.x, elp.y,
                    g, normalFont, fontm, italicFont, ifontm, labelFont,
                    lfontm, null, getBackground());


            // if label was separated, draw in different color than
            // usual
            if (caltxt1 != null) {
                // Extra label color 0 means the foreground.
                Color c = a.getExtraLabelColor(0) == 0 ? colors.getForeground()
                        : new Color(a.getExtraLabelColor(0));

                GraphicsUtil.setColor(g, c, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
                caltxt1.draw(1,
                        elp.x + labdim - (caldim_1 + caldim_2 + caldim_3), elp.y, g,
                        normalFont, fontm, italicFont, ifontm, labelFont, lfontm, null, getBackground());

                if (caltxt2 != null) {
                    GraphicsUtil.setColor(g, color, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
                    caltxt2.draw(1,
                            elp.x + labdim - (caldim_2 + caldim_3), elp.y, g, normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null, getBackground());
                    c = a.getExtraLabelColor(1) == 0 ? colors.getForeground()
                            : new Color(a.getExtraLabelColor(1));
                    GraphicsUtil.setColor(g, c, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
                    caltxt3.draw(1,
                            elp.x + labdim - (caldim_3), elp.y, g, normalFont, fontm,
                            italicFont, ifontm, labelFont, lfontm, null, getBackground());
                }
            }
            g.setColor(color);
        }

        if (xl < atomMinx) {
            atomMinx = xl;
        }
        if (yl - ascent < atomMiny) {
            atomMiny = yl - ascent;
        }
        // Unselected atoms with valence errors get a red line under the symbol.
        if (valenceerr && !selected) {
            GraphicsUtil.setColor(g, Color.red, getBackground(), screenCoords[atom_index].z, minScreenZ, maxScreenZ, getFogFactor());
            lpainter.drawLine(g, xl, yl + 1, 0d, xl + wsym, yl + 1, 0d, null, false);
        }

        //Set back the original fontset
        normalFont = oldNormal;
        italicFont = oldItalic;
        smallFont = oldSmall;
        labelFont = oldLabel;

    }

    private void paintLonePairs(Graphics2D g, MolAtom a, int atomIndex, int lp, boolean implh) {
        // Loads LonePairPainter and passes graphics, both transforms, the atom, size 0.4 × scale,
        // the pair count, the implicit-H flag, the small font and the atom's drawing offset.
        MarvinModule mm = (MarvinModule)MarvinModule.load("LonePairPainter", null);
        Object[] args;
        if (this.atomCoordsOffVect != null && this.atomCoordsOffVect.length > atomIndex && atomIndex > -1) {
            args = new Object[] {
                g,
                this.preTransform,
                this.transformMatrix,
                a, 
                new Double(0.4 * this.mag0 * 1.54),
                new Integer(lp),
                new Boolean(implh),
                this.smallFont, 
                this.atomCoordsOffVect[atomIndex]
            };
        } else {
            args = new Object[] {
                g,
                this.preTransform,
                this.transformMatrix,
                a, 
                new Double(0.4 * this.mag0 * 1.54),
                new Integer(lp),
                new Boolean(implh),
                this.smallFont, 
                new double[2]
            };
        }
        mm.modfunc(args);
    }

    private int getLabelVisibility(MolAtom a, AtomLabeller alabeller,
				   DPoint3 p, MoleculeGraph mol) {
		int nb = a.getBondCount();
		int ret = alabeller.getLabelVisibility(a, nb, mol.getDim());
		int hshown = ret & 4; // the implicit-H setting shows the atom's H
		int style = this.common.getRenderingStyle();

	
		// In style 0, a hidden 2D atom with two bonds of equal type gets a label when they form a
		// near-straight line.
		if (style == 0 && 	
		    (ret & 1) == 0 &&
		    nb == 2 && a.getBond(0).getType() == a.getBond(1).getType() &&
		    mol.getDim() == 2) {
		    MolBond b1 = a.getBond(0);
		    MolBond b2 = a.getBond(1);
		    if (nb != a.getBondCount()) {
				b1 = null;
				b2 = null;
				int j = 0;
				while (b2 == null) {
				    MolBond b = a.getBond(j++);
				    MolAtom otheratom = b.getOtherAtom(a);
				    if (otheratom.getAtno() != 1) {
						if (b1 == null)
						    b1 = b;
						else
						    b2 = b;
				    }
				}
		    }
		    MolAtom a1 = b1.getOtherAtom(a);
		    MolAtom a2 = b2.getOtherAtom(a);
		    int i1 = mol.indexOf(a1);
		    int i2 = mol.indexOf(a2);

		    if (i1 >= 0 && i2 >= 0) {
			    DPoint3 p1 = screenCoords[i1];
			    DPoint3 p2 = screenCoords[i2];
			    double dx1 = p1.x - p.x;
			    double dy1 = p1.y - p.y;
			    double dx2 = p2.x - p.x;
			    double dy2 = p2.y - p.y;
			    // c < 0 means the angle exceeds 90 degrees; c² / (|v1|² |v2|²) is cos² of the
			    // angle, and above 0.98 the angle is over about 171.9 degrees.
			    double c = dx1 * dx2 + dy1 * dy2;
			    if (c < 0) {
					c *= c / (dx1 * dx1 + dy1 * dy1) / (dx2 * dx2 + dy2 * dy2);
					if (c > 0.98) {
					    ret |= 1;

					    // invisible H
					    int h = a.getImplicitHcount() + a.getExplicitHcount();
					    int dispopts = this.common.getDispopts();
					    if (h != 0 &&
						(dispopts & 3) != 0)
							ret |= 4;
					}
			    }
		    }
		}
		
		// For a bonded carbon the display options decide: with neither flag its label is hidden
		// unless selected or the implicit-H setting shows its H (CH3 for "heteroterm", every CH
		// for "all"), and 0x20000000 always shows it. This overrides the collinearity rule above.
		if (a.getAtno() == 6 && a.getBondCount() != 0) {
		    // Display bits 0x30000000 then decide for bonded carbons, as the comment above says.
		    int f = this.common.getDispopts() & 0x30000000;
		    if (f == 0 && !a.isSelected() && hshown == 0)
				ret &= ~1;
		    else if (f == 0x20000000)
				ret |= 1;
		} else if (a.getAtno() == 138) {
		    // Atoms numbered 138 never show a symbol.
		    ret &= ~1;
		}
		
		return ret;
    }

    private void paintBondLabels(Graphics2D g,  MoleculeGraph mol) {
		ColorCollection colors = this.getColors();
		for (int i = 0; i < mol.getBondCount(); i++) {
		    MolBond b = mol.getBond(i);
		    // Bonds without label text are skipped.
		    String s = this.createBondLabel(b, mol, new StringBuffer());
		    if (s != null) {
				MolAtom a1 = b.getAtom1();
				MolAtom a2 = b.getAtom2();

				DPoint3 p1 = this.screenCoords[mol.indexOf(a1)];
				DPoint3 p2 = this.screenCoords[mol.indexOf(a2)];

				double dx = p2.x - p1.x;
				double dy = p2.y - p1.y;
				double dr = Math.sqrt(dx*dx + dy*dy);

				// Unit normal turned to point toward +x, so labels sit on the same side for either
				// bond direction.
				double nx = -dy / dr;
				double ny = dx / dr;
				if (nx < 0) {
				    nx = -nx;
				    ny = -ny;
				}
		
				// Label offset: twice the bond spacing times the scale.
				double r = 2 * this.common.getBondSpacing() * this.getScale();
				double x0 = 0.5 * (p1.x + p2.x);
				double y0 = 0.5 * (p1.y + p2.y);

				double x = x0 + nx * r;
				double y = y0 + ny * r;

				// choose font
		
				FontMetrics fm;
				Font f;
				// Plain text (not '"' or '?') on bonds without flags 0xfc00, not coordinate and
				// not conjugated uses the small font; the rest the normal font.
				if (!s.equals("\"") &&
				    !s.equals("?") &&
				    (b.getFlags() & 0xfc00) <= 0 &&
				    !b.isCoordinate() &&
				    !b.isConjugated()) {
				    fm = this.smallFontMetrics;
				    f = this.smallFont;
				} else {
				    fm = this.normalFontMetrics;
				    f = this.normalFont;
				}
				if (fm != null) {
				    Color c = (a1.isSelected() && a2.isSelected()) ?
					    colors.getSelectionColor() : colors.getForeground();
				    
				    c = GraphicsUtil.applyFog(c, this.getBackground(),
						    GraphicsUtil.calcFogFactor(
							    this.screenCoords[mol.indexOf(a1)].z,
							    this.minScreenZ, this.maxScreenZ,
							    this.getFogFactor()));
				    
				    // Align 3 centres the text on the offset point.
				    this.drawText(g, f, fm, 
						  this.italicFont, this.italicFontMetrics,
						  f, fm,
						  x, y, 3, c, s, true);
				}
		    }
		}
    }

    /**
     * Picks colors for one bond from selection, set colors, atom colors and stereo type, then
     * draws it through bondLine once or in halves.
     */
    private void paintBond(Graphics2D g, LinePainter lpainter,
			   Object[] objs, int i,  
			   MoleculeGraph mol, AtomLabeller alabeller, 
				MDocument doc) {
		int dispopts = this.common.getDispopts();
		MolBond b = (MolBond) objs[i];
		int bondset = b.getSetSeq();
		int flags = b.getFlags();
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		int style = this.common.getRenderingStyle();
		int atom1_index = mol.indexOf(a1);
		int atom2_index = mol.indexOf(a2);
	
		Color color1;		// color1 is the color of the atom at the
		Color color2;		// beginning of the bond
		ColorCollection colors = this.getColors();
	
		// selection takes precedence over the custom colors
		boolean selected = a1.isSelected() && a2.isSelected();
		
		// Stereo bits of the flags decide between colored and fixed-color bonds.
		int stflags = flags & 0x3f0;
		if (selected ||
		    (this.common.isSetColoringEnabled() && doc != null
				    && doc.getBondSetColor(bondset) != null)) {
		    	Color c;
		    	if (selected)
		    		c = colors.getSelectionColor();
		    	else
		    		c = this.common.getBondSetColor(b.getSetSeq(), doc, colors);
		    	
				GraphicsUtil.setColor(g, c, this.getBackground(),
						this.screenCoords[atom1_index].z,
						this.minScreenZ, this.maxScreenZ,
						this.getFogFactor());
				this.bondLine(g, lpainter, mol, b, 3, alabeller,
					      doc, i, objs);
		} else if (stflags == 0 || stflags == 0x80 || stflags == 0x40) {
		    // not fixed stereo bonds (no color scheme)

		    // calc end colors of atoms when necessary/possible
		    color1 = null;
		    // Atoms in set 0 always get their color; atoms in other sets only when there is a
		    // document.
		    if (a1.getSetSeq() == 0 || a1.getSetSeq() != 0 && doc != null)
			color1 = this.getColor(a1, doc);
		    if (color1 == null)
			color1 = colors.getForeground();

		    color2 = null;
		    if (a2.getSetSeq() == 0 || a2.getSetSeq() != 0 && doc != null)
			color2 = this.getColor(a2, doc);
		    if (color2 == null)
			color2 = colors.getForeground();

		    // apply fog
		    if ((dispopts & 0x40000000) != 0) {
			    color1 = GraphicsUtil.applyFog(color1, this.getBackground(), 0.5);
		    	color2 = GraphicsUtil.applyFog(color2, this.getBackground(), 0.5);
		    }

			GraphicsUtil.setColor(g, color1, this.getBackground(),
					this.screenCoords[atom1_index].z,
					this.minScreenZ, this.maxScreenZ,
					this.getFogFactor());
			
		    // The same color object means one pass; thick non-wire styles draw each half in its
		    // atom's color; otherwise the painter blends the fogged end colors along one line.
		    if (color1 == color2) {
				this.bondLine(g, lpainter, mol, b, 3, alabeller,
					      doc, i, objs);
		    } else if (style > 131072 && 
			       !(this.getLineThickness() < 1.5)) {
				this.bondLine(g, lpainter, mol, b, 1, alabeller,
					      doc, i, objs);
				GraphicsUtil.setColor(g, color2, this.getBackground(),
						this.screenCoords[atom2_index].z,
						this.minScreenZ, this.maxScreenZ,
						this.getFogFactor());
				
				this.bondLine(g, lpainter, mol, b, 2, alabeller,
					      doc, i, objs);
		    } else {
		    	color1 = GraphicsUtil.applyFog(color1, this.getBackground(), 
		    				    GraphicsUtil.calcFogFactor(
		    			    this.screenCoords[atom1_index].z,
		    			    this.minScreenZ, this.maxScreenZ, this.getFogFactor()));
		    	color2 = GraphicsUtil.applyFog(color2, this.getBackground(), 
		    				    GraphicsUtil.calcFogFactor(
		    			    this.screenCoords[atom2_index].z,
		    			    this.minScreenZ, this.maxScreenZ, this.getFogFactor()));

		    	lpainter.setEndColors(color1, color2);
		    	this.bondLine(g, lpainter, mol, b, 3, alabeller,
					      doc, i, objs);
		    	lpainter.setEndColors(null, null);
		    }
		} else {
			// fixed stereo bonds: colored like the first atom for some stereo types
			Color endColor = this.getColor(a1, doc);
			Color c;
			// Values 16, 32 and 3 take the first atom's color when it has one; others use the
			// foreground.
			if (stflags != 16 && stflags != 32 && stflags != 3 || endColor == null)
				c = colors.getForeground();
			else
				c = endColor;
			if ((dispopts & 0x40000000) != 0)
				c = GraphicsUtil.applyFog(c, this.getBackground(), 0.5);
			GraphicsUtil.setColor(g, c, this.getBackground(),
					this.screenCoords[atom1_index].z,
					this.minScreenZ, this.maxScreenZ,
					this.getFogFactor());
		    this.bondLine(g, lpainter, mol, b, 3, alabeller,
				  doc, i, objs);
		}
    }

    
    
    private double getFogFactor() {
    	// Example: 30 atoms and a common fog factor of 50 give 0.5 × 50 / 100 = 0.25.
    	if (!this.isFogApplicable)
    		return 0;
		return this.getBasicFogFactor() * this.common.getFogFactor() / 100;
    }

    
    private double getBasicFogFactor() {
		// count the atoms to determine the power
		int atomCount = this.screenCoords.length;
		if (atomCount < 10)
		    return 0.25;
		else if (atomCount >= 10 && atomCount < 50)
		    return 0.5;
		else if (atomCount >= 50 && atomCount <200)
		    return 0.75;
		else if (atomCount >= 200)
		    return 1.0;
		return 0.0;
    }

    private void paintBondOrder(Graphics2D g, MolBond b, int order, MolAtom p,
            Color bgCol, Color borderCol, Color symCol) {
        // Puts the number where the bond leaves a box around the atom label, pushed 2r further
        // along the bond.
        DPoint3 p1 = p.getLocation();
        this.calcGP(p1);
        MolAtom q = b.getOtherAtom(p);
        DPoint3 p2 = q.getLocation();
        this.calcGP(p2);

        // Box width is 2r times half the digit count plus one, rounded down: R-group 12 gives 3 /
        // 2 = 1, a 2r-wide box.
        int rgrouplen = String.valueOf(p.getRgroup()).length() + 1;
        double radius = this.getRadius(1);
        double x0 = p1.x - radius * (rgrouplen / 2);
        double y0 = p1.y - radius;
        DPoint3[] V = new DPoint3[5];
        V[0] = new DPoint3(x0, y0, 0);
        V[1] = new DPoint3(x0 + 2 * radius * (rgrouplen / 2), y0, 0);
        V[2] = new DPoint3(x0 + 2 * radius * (rgrouplen / 2), y0 + 2 * radius,
                0);
        V[3] = new DPoint3(x0, y0 + 2 * radius, 0);
        V[4] = new DPoint3(x0, y0, 0);

        Line2D intersectionSegment =
                DrawingUtil.intersect2DSegPoly(p1.x, p1.y, p2.x, p2.y, V);

        double distance1 = intersectionSegment.getP1().distance(
                intersectionSegment.getP2())
                + 2 * radius;
        double distance2 = p1.distance(p2);

        // Fraction along the bond: the bond part inside the box plus 2r, over the full bond
        // length.
        DPoint3 intersection = CleanUtil.calcDividingPoint(p1, p2, distance1 /
                distance2);

        this.paintOrderSymbol(g, order, bgCol, borderCol, symCol, intersection);
    }

    private void paintOrderSymbol(Graphics2D g, int order, Color bgCol,
            Color border, Color symbolCol, DPoint3 p) {

        // Disc at 0.6 of the atom radius with the number written from the corner paintAtomShadow
        // returns; no number before fonts exist.
        DPoint3 leftBottomPoint = this.paintAtomShadow(g, p, bgCol, border, 0.6);

        if (this.smallFont != null) {
            g.setFont(this.smallFont);
            Color origColor = g.getColor();
            g.setColor(symbolCol);
            g.drawString(String.valueOf(order),
                    (int)Math.ceil(leftBottomPoint.x),
                    (int)Math.ceil(leftBottomPoint.y));
            g.setColor(origColor);
        }
    }

    private Rectangle getTextBounds(Graphics2D g, String sorig) {
	// Empty rectangle before fonts exist.
	if (normalFont == null) {
	    initFonts(g);
	    if (normalFont == null)
		return new Rectangle(0, 0);
	}
	int ascent = this.normalFontMetrics.getAscent(); 
	int descent = this.normalFontMetrics.getDescent();

	TextGraphics txtg = new TextGraphics(sorig, null);
	int sldim = txtg.draw(0, 0, 0, g,
			      normalFont, normalFontMetrics,
			      italicFont, italicFontMetrics,
			      smallFont, smallFontMetrics, null, null);
	// Width from the low 16 bits; height is one line plus the extra script height.
	return new Rectangle(sldim & 0xffff, ascent + descent + (sldim >> 16));
    }


    public void drawText(Graphics2D g, DPoint3 p, String s) {
        // p is transformed in place and becomes the baseline start, since the box top is placed
        // one ascent above it.
        this.calcGP(p);
		drawText(g, 
			 this.normalFont, this.normalFontMetrics,
			 this.italicFont, this.italicFontMetrics,
			 this.smallFont, this.smallFontMetrics,
			 p.x, p.y - this.normalFontMetrics.getAscent(), 0,
			 null, SimpleTeX.convertShort2TeX(s, 0), true);
    }

    public void drawTextNoSubscript(Graphics2D g, DPoint3 p, String s) {
        // Same as drawText but without the short-to-TeX conversion.
        this.calcGP(p);
		drawText(g, 
			 this.normalFont, this.normalFontMetrics,
			 this.italicFont, this.italicFontMetrics,
			 this.smallFont, this.smallFontMetrics,
			 p.x, p.y - this.normalFontMetrics.getAscent(), 0,
			 null, s, true);
    }

    private void drawText(Graphics2D g,
			  Font fnt, FontMetrics fm, 
			  Font ifnt, FontMetrics ifm,
			  Font sfnt, FontMetrics sfm,
			  // bounding box topleft position
			  double x, double y, int align, Color color, String s,
			  boolean clearBackground) {
		// Align bit 1 centres horizontally and bit 2 vertically on x, y, the box's top-left: a 40
		// × 16 box with align 3 at (100, 50) starts at (80, 42).
		Color prevcolor = g.getColor();
		int ascent = fm.getAscent(); 
		int descent = fm.getDescent(); 
		TextGraphics txtg = new TextGraphics(s, null);
		int sldim = txtg.draw(0, 0, 0, null,
				      fnt, fm,
				      ifnt, ifm,
				      sfnt, sfm, null, null);
		int w = sldim & 0xffff;
		int h = ascent + descent + (sldim>>16);
		if ((align & 1) != 0)
		    x -= 0.5 * w;
		if ((align & 2) != 0)
		    y -= 0.5 * h;

        // clear background
        if (clearBackground) {
	        // The background is cleared first when asked; the caller's color is restored at the
	        // end.
	        txtg.draw(2, (int) Math.round(x), (int) Math.round(y + ascent), g, 
				      fnt, fm,
				      ifnt, ifm,
				      sfnt, sfm, null, false, this.coveringLabels, 
				      !this.isTransparent && this.isClipping ? this.getBackground() : null);
        }

        // draw foreground
		g.setColor(color != null ? color : prevcolor);
		txtg.draw(1, (int) Math.round(x), (int) Math.round(y + ascent), g, 
			      fnt, fm,
			      ifnt, ifm,
			      sfnt, sfm, null, false, this.coveringLabels, 
			      !this.isTransparent && this.isClipping ? this.getBackground() : null);
		g.setColor(prevcolor);
	}

    public static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
		// Works in molecule coordinates, not screen coordinates.
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		int i1 = umol.indexOf(a1);
		int i2 = umol.indexOf(a2);

		return crossing(umol, bb, a1, a2, i1, i2, null);
	}

    private static DPoint3 crossing(MoleculeGraph umol, MolBond bb,
				    MolAtom a1, MolAtom a2, int i1, int i2,
				    DPoint3[] scrcoords) {
		MolAtom aa1 = bb.getAtom1();
		MolAtom aa2 = bb.getAtom2();

		// Bonds sharing an atom never cross, and atoms missing from umol give null.
		if (a1 == aa1 || a1 == aa2 ||
		    a2 == aa1 || a2 == aa2) return null;
	
		int ii1 = umol.indexOf(aa1);
		int ii2 = umol.indexOf(aa2);

		if (i1 < 0 || i2 < 0 || ii1 < 0 || ii2 < 0)
		    return null;

		DPoint3 p1, p2, q1, q2;
		if (scrcoords != null) {
		    p1 = scrcoords[i1];
		    p2 = scrcoords[i2];
		    q1 = scrcoords[ii1];
		    q2 = scrcoords[ii2];
		} else {
		    p1 = a1.getLocation();
		    p2 = a2.getLocation();
		    q1 = aa1.getLocation();
		    q2 = aa2.getLocation();
		}
		
		// A vertical q segment swaps roles with p, so the x-range test below has a nonzero width.
		if (q2.x - q1.x == 0) {
		    DPoint3 t;
		    t = p1;
		    p1 = q1;
		    q1 = t;
		    t = p2;
		    p2 = q2;
		    q2 = t;
		}

		// t = f / g is where the crossing lies along p1 to p2; parallel segments (g = 0) never
		// cross.
		double f = (p1.y - q1.y) * (q2.x - q1.x) -
		    (p1.x - q1.x) * (q2.y - q1.y);
		double g = (p2.x - p1.x) * (q2.y - q1.y) -
		    (p2.y - p1.y) * (q2.x - q1.x);
		if (g != 0) {
		    // parameter of the intersection point along p1->p2
		    double t = f / g;
		    
		    double d = q2.x - q1.x;
		    // Example: p (0,0) to (2,2) and q (0,2) to (2,0) give f = −4, g = −8, t = 0.5, tt = 1
		    // inside (0, 2), so they cross at (1, 1).
		    if (t > 0 && t < 1 && d != 0) {
				double tt = p1.x - q1.x + t * (p2.x - p1.x);
				if (d < 0) {
				    tt = -tt;
				    d = -d;
				}
				if (tt > 0 && tt < d) {
				    return new DPoint3(p1.x + t * (p2.x - p1.x),
						       p1.y + t * (p2.y - p1.y),
						       p1.z + t * (p2.z - p1.z));
				}
		    }
		}
		return null;
    }

    private String createBondLabel(MolBond b, MoleculeGraph mol,
				   StringBuffer sbuf) {
	// sbuf is cleared and reused; null is returned when nothing is appended.
	sbuf.setLength(0);
	int dispopts = this.common.getDispopts();
	int flags = b.getFlags();
    int stereo2 = flags & 0x1c0;
	// Stereo2 bit 0x100 adds "C/T?".
	if ((stereo2 & 0x100) != 0)
	    sbuf.append("C/T?");		
		// Topology bits: 1024 gives "rng", the other nonzero values "chn".
		int topology = flags & 0xc00;
		if (topology != 0) {
		    if (sbuf.length() != 0)
				sbuf.append(' ');
		    sbuf.append(topology == 1024 ? "rng" : "chn");
		}
		
		// Display bit 0x10000 adds E/Z on a new line: 128 gives (Z), 64 (E), other nonzero values
		// (?).
		if ((dispopts & 0x10000) != 0) {
		    if (sbuf.length() != 0)
				sbuf.append('\n');
		    int ez = mol.getStereo2(b);
		    if (ez != 0)
				sbuf.append(ez == 128 ? "\\small{(Z)}" :
					    ez == 64 ? "\\small{(E)}" :
					    "\\small{(?)}");
		}

		if ((dispopts & 0x2000) != 0) {
		    if (sbuf.length() != 0)
				sbuf.append(' ');
		    // Length with two decimals: 1.394 gives 139 and "1.39", 1.05 gives 105 and "1.05".
		    int l = (int) (100 * b.getLength() + 0.5);
		    sbuf.append(String.valueOf(l / 100));
		    sbuf.append('.');
		    String s = "0" + l % 100;
		    sbuf.append(s.substring(s.length() - 2, s.length()));
		}

		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

        // querystr
        String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuf.append(querystr);
		}

		// unspecified parity display
		int stereo1 = flags & 0x30;
		// Wedge bonds whose parity atom has flag 4 get a '?'.
		if (stereo1 == 32 ||
		    stereo1 == 16) {
		    MolAtom parityatom = b.getStereo1(a1) == stereo1 ? a1 : a2;
		    int unspecparity = parityatom.getFlags() & 4;
		    if (unspecparity == 4) 
				sbuf.append("?");
		}

		return sbuf.length() != 0 ? sbuf.toString() : null;
    }

    private void resetFonts0() {
	// Only nulls the fonts; the next initFonts rebuilds them.
	this.normalFont = null;
	this.normalFontMetrics = null;
	this.italicFont = null;
	this.italicFontMetrics = null;
	this.boldFont = null;
	this.boldFontMetrics = null;
	this.smallFont = null;
	this.smallFontMetrics = null;
	this.labelFont = null;
	this.labelFontMetrics = null;
	this.bigBoldFont = null;
	this.bigBoldFontMetrics = null;
    }

    public void resetFonts() {
		// Also resets FontMaker's static state.
		this.resetFonts0();
		FontMaker.staticReset();
    }

    public void initFonts(Graphics2D g) {
        // Without a graphics context the metrics come from the default toolkit.
        Font[] fts = this.initFonts();
        // Metrics come from g, or from the default toolkit when g is null; the normal font is also
        // set on g, and metrics stay null for fonts not returned.
        if ((normalFont = fts[0]) != null) {
            normalFontMetrics = getFontMetrics(fts[0], g);
            if (g != null) {
                g.setFont(fts[0]);
            }
        }
        if ((italicFont = fts[1]) != null) {
            italicFontMetrics = getFontMetrics(fts[1], g);
        }
        if ((smallFont = fts[2]) != null) {
            smallFontMetrics = getFontMetrics(fts[2], g);
        }
        if ((labelFont = fts[3]) != null) {
            labelFontMetrics = getFontMetrics(fts[3], g);
        }
        if ((boldFont = fts[4]) != null) {
            boldFontMetrics = getFontMetrics(fts[4], g);
        }
        if ((bigBoldFont = fts[5]) != null) {
            bigBoldFontMetrics = getFontMetrics(fts[5], g);
        }
    }

    // calculates the fonts suggested to be used to draw text of this molecule,
    // taking atomSize into account
    public Font[] initFonts() {
        // Hands the current four fonts with scale, atom size and base font to FontMaker;
        // initFonts(g) reads six entries from the result.
        Font[] fts0 = new Font[4];
        fts0[0] = this.normalFont;     // [0]: base
        fts0[1] = this.italicFont;     // [1]: italic
        fts0[2] = this.smallFont;      // [2]: small
        fts0[3] = this.labelFont;      // [3]: label
        Font[] fts = FontMaker.initFonts(
                fts0, this.imageSize.scale, this.atomSize, common.getBaseFont());
        return fts;
    }

    // fills 'w' with the bond weights of the atom, adjusted for the label,
    // and returns 1 if w[1] is negative, -1 if it is positive, 0 otherwise
    private static int bondweights(MolAtom a, double[] w, String s, CTransform3D preTransform) {
        a.bondweights(w, preTransform);
        int dir = w[1] < 0 ? 1 : w[1] > 0 ? -1 : 0;
        if (s != null) {
            int l = s.length();
            // One-character labels, and two-character ones with a lowercase letter such as "Cl",
            // lose the x weight; "OH" keeps it.
            if (l <= 1 || l == 2 && !s.equals(s.toUpperCase())) {
                w[0] = 0;
            }
            // shift down only if begins with a bracket
            if (l >= 1 && s.charAt(0) != '[') {
                w[1] = 0;
            }
        }
        return dir;
    }

    private static FontMetrics getFontMetrics(Font f, Graphics2D g) {
        if (g != null) {
            return g.getFontMetrics(f);
        } else {
            return Toolkit.getDefaultToolkit().getFontMetrics(f);
        }
    }

    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return FontMaker.makeFont(style, size, common.getBaseFont());
    }

    private int getDim(MoleculeGraph mol, int opts) {
        return getDim(mol, opts, this.preTransform);
    }

    private static int getDim(MoleculeGraph mol, int opts, CTransform3D t) {
        // Three-dimensional when the graph is, when display bits 0x38 equal 24, or when the
        // pre-transform is 3D.
        return (mol.getDim() == 3 || (opts & 0x38) == 24 || t.is3d()) ? 3 : 2;
    }

    public void initZoom() {
        // Drops the pre-transform scale, keeping its rotation, and rebuilds the screen transform.
        this.preTransform.setScale(1);
        this.invPreTransform.setScale(1);
        this.updateTransform();
    }

    private static Point getLabelsP(
            MolAtom a0, int xl, int yl, int wsl, int[] xy, double[] rotation,
            int[] lcenter, FontMetrics sfm, FontMetrics fm, int ballR) {
        // Places a label toward the middle of the largest gap between bonds, or opposite a single
        // bond, a quarter gap further for attachment atoms; xy returns the offset and unbonded
        // atoms get (xl − 10, yl + 10).
        int nb = a0.getBondCount();
        if (nb > 0) {
            boolean isAttached = a0.getAttach() != 0;
            double[] largest = GeomUtil.getLargestBondAngle2D(a0);
            double langle = largest[0];
            double ldiff = largest[1];
            double rangle = langle + ldiff / 2;
            if (Math.abs(rangle) < 1e-5) {
                rangle = 0.0;
            }
            if (nb == 1) {
                rangle = (langle > 0) ? (langle - Math.PI) : (langle + Math.PI);
            }
            if (isAttached) {
                // show the central position ...
                rangle += ldiff / 4;
            }

            // The offset is limited to half the label width plus 6 horizontally and the small
            // ascent vertically.
            int maxdx = Math.round(xy[0] / 2) + 6;
            int maxdy = sfm.getAscent();
            int dy = -(int) Math.round(Math.tan(rangle) * maxdx);
            int dx =
                    (int) Math.round(1 / Math.tan(rangle) * maxdy);

            if (Math.abs(dx) <= maxdx && rangle != 0.0) {
                // this is the normal situation: dx is really small
                dx = (Math.cos(rangle) > 0) ? (dx = Math.abs(dx)) : -Math.abs(dx);
            } else {
                // stretch to dx
                dx = (Math.cos(rangle) > 0) ? maxdx : -maxdx;
            }

            if (Math.abs(dy) > maxdy) {
                // not an often case
                dy = Math.sin(rangle) > 0 ? -maxdy : maxdy;
            } else {
                // this is the normal situation. Upper: 0 <= rangle <= PI, lower: PI < rangle < 2*PI
                dy = Math.sin(rangle) > 0 ? (dy = -Math.abs(dy)) : Math.abs(dy);
            }

            // Shift to avoid blur on label: add to x the length which
            // hangs out on left-right side (label length minus bond length)
            // so white-space is ahead of text.
            int ddx = -Math.round(xy[0] / 2)
                    + Math.round(wsl / 2)
                    + (int) Math.round(Math.cos(rangle) * wsl / 2);
            int ddy =
                    -Math.round(maxdy / 2);

            if (lcenter != null) {
                // like [n
                ddy += (lcenter[2] == -1) ? fm.getAscent() : 0;
            }
            xy[0] = dx + ddx;
            xy[1] = Math.abs(dy + ddy); // y: always positive please.

            // shift with the value of the radius of the circle around the
            // (radical) center point:
            ddx += (int) Math.round(Math.cos(rangle) * ballR);
            ddy -= (int) Math.round(Math.sin(rangle) * ballR);

            if (rotation != null) {
                rotation[0] = rangle;
            }

            return new Point(xl + dx + ddx, yl + dy + ddy);
        } else {
            if (rotation != null) {
                rotation[0] = -Math.PI * 3 / 4;
                xy[1] = 10;
            }
            return new Point(xl - 10, yl + 10);
        }
    }

    // Finds the start index of the atom symbol in the label into lcenter[0]
    // and its length into lcenter[1].
    private static void findAtomSymbol(
            MolAtom a, String s, int[] lcenter, CTransform3D preTr) {
        // Superatom atoms mark the attach atom's symbol, length 1.
        if (a instanceof SgroupAtom) {
            lcenter[0] = findBondCharPosition(a, s, preTr);
            lcenter[1] = 1;
            return;
        }
        if (s.length() == 0) {
            return;
        }
        char c = s.charAt(0);
        int i = 0;
        // Leading ": " pairs are skipped: ": N" starts at index 2.
        if (s.startsWith(": ")) {
            String ss = s;
            while (ss.startsWith(": ")) {
                ss = ss.substring(2);
                i += 2;
            }
            c = s.charAt(i);
        }
        // A leading script is skipped: "_{12}C" gives start 5 and, once the length below is
        // counted, length 1.
        if (c != '_' && c != '^') {
            lcenter[0] = i;
        } else {
            // skip the leading subscript or superscript
            i++;
            int level = 0;
            if (s.charAt(i) == '{') {
                level = 1;
                i++;
                for (; level > 0 && i < s.length(); i++) {
                    c = s.charAt(i);
                    if (c == '{') {
                        level++;
                    } else if (c == '}') {
                        level--;
                    }
                }
            }
            // Unbalanced braces leave lcenter unchanged.
            if (level != 0) {
                return;
            } else {
                lcenter[0] = i; // start index of the symbol
            }
        }

        while (s.endsWith(" :")) {
            s = s.substring(0, s.length() - 2);
        }

        // the symbol ends at the next subscript or superscript
        for (; i < s.length() && s.charAt(i) != '_' && s.charAt(i) != '^'; i++);
        lcenter[1] = i - lcenter[0]; // length of the symbol
    }

    /**
     * Returns the atom label as it is displayed.
     * @param hydrit whether implicit hydrogens are shown in the label
     */
    private static String getAtomSymbol(
            MolAtom a, boolean hydrit, boolean lppaint, int[] lcenter, CTransform3D pretrf) {
        int opts = 0;
        // Option bit 2 when implicit H is shown, bit 8 when lone pairs are painted or the charge
        // is not shown, or for a negative two-electron flow source.
        if (hydrit) {
            opts |= 2;
        }
        if (lppaint || !LonePairPainter.isChargeVisible(a)) {
            opts |= 8;
        } else {
            if (LonePairPainter.getEFlowFrom(a) != null
                    && a.getCharge() < 0
                    && LonePairPainter.getEFlowFrom(a).getNumElectrons() == 2) {
                opts |= 8;
            }
        }
        String s = a.getAtomSymbol(opts, a.getFlags(), lcenter, pretrf);
        int atno = a.getAtno();
        // Atomic number 136 is italic, 135 goes through TeX conversion, an unbonded uncharged 137
        // gets '*', 138 is empty; carets are removed at the end.
        if (atno == 136) {
            s = "\\italic{" + s + "}";
        } else if (atno == 135) {
            s = SimpleTeX.convertShort2TeX(s, 0);
        } else if (atno == 137 && a.getBondCount() == 0 && a.getCharge() == 0) {
            s = s.concat("*");
        } else if (atno == 138) {
            s = "";
        }
        return DrawingUtil.removeCaret(s);
    }

    // according to the current multipage settings calculates the dimension of all 
    // input molecules.
    // The result may not fit in with the size of the canvas in which case the 
    // sub-images of the molecules will be seen. 
    public Dimension calcMolMultipageRectangle(MDocument document) {
        if (document == null) {
            // Measures the page grid by mapping its corners to pixels and back after removing the
            // corner, rounded up; an empty size without a document.
            return new Dimension(0, 0);
        }

        // calculate the full page dimension in molecule points
        DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
        double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

        // grab the screen points     
        Point p1 = this.calcGP(upperLeft.x, upperLeft.y, 0);
        Point p2 = this.calcGP(upperLeft.x + width, upperLeft.y + height, 0);

        // convert to molecule points 
        DPoint3 mp1 = this.calcMolP(p1.x - this.getCorner().x, p1.y - this.getCorner().y);
        DPoint3 mp2 = this.calcMolP(p2.x - this.getCorner().x, p2.y - this.getCorner().y);

        return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
    }

    /**
     * Calculates the dimension of the part of the painter bounds that overlaps
     * with the multipage area, in molecule coordinates.
     * The current painter should have its corners set.
     * @param document the document, may be null
     * @return dimension
     */
    public Dimension calcMolMultipageBoundingRectangle(MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }

        // calculate the full page dimension in molecule points
        DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
        double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

        Rectangle r1 = getBounds();

        // grab the screen points     
        Point p1 = this.calcGP(upperLeft.x, upperLeft.y, 0);
        Point p2 = this.calcGP(upperLeft.x + width, upperLeft.y + height, 0);

        // The overlap of the painter bounds and the page area in pixels.
        int xmin = Math.max(r1.x, p1.x);
        int ymin = Math.max(r1.y, p1.y);
        int xmax = Math.min(r1.x + r1.width, p2.x);
        int ymax = Math.min(r1.y + r1.height, p2.y);

        // convert to molecule points 
        DPoint3 mp1 = this.calcMolP(xmax, ymax);
        DPoint3 mp2 = this.calcMolP(xmin, ymin);

        return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
    }

    // calc the cell coordinates of the selected page in PageSettings
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        // don't modify the pagesettings upper left point
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        // Page index to cell: with 3 columns page 4 is column 1, row 1.
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();
        upperLeft.x += column * ps.getWidth();
        upperLeft.y += row * ps.getHeight();
        DPoint3 lowerRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);
        this.calcGP(upperLeft);
        this.calcGP(lowerRight);
        // y points up in the molecule and down on the screen: the cell's top is its far edge
        upperLeft.y = Math.min(upperLeft.y, lowerRight.y);
        return upperLeft;
    }

    public Dimension getMultipageCellBounds(PageSettings ps) {
        Dimension bounds = new Dimension(0, 0);
        // don't modify the pagesettings upper left point
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        // calculate the current cells coordinates in screen units
        this.calcGP(upperLeft);
        this.calcGP(bottomRight);

        // Size of one page in pixels at the current scale.
        bounds.height = (int) Math.abs(upperLeft.y - bottomRight.y);
        bounds.width = (int) Math.abs(upperLeft.x - bottomRight.x);
        return bounds;

    }

    // scale that fits to the current canvas width
    public double getWidthFitScale(Dimension size, MDocument document) {
        // don't modify the pagesettings
        PageSettings ps = document.getPageSettings();
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        this.calcGP(upperLeft);
        this.calcGP(bottomRight);
        double width = Math.abs(upperLeft.x - bottomRight.x);
        // Factor for the current scale: a 400-pixel page on a 605-pixel canvas gives (605 − 5) /
        // 400 = 1.5.
        return (size.width - 5) / width;
    }

    // scale that fits to the current canvas height
    public double getHeightFitScale(Dimension size, MDocument document) {
        // don't modify the pagesettings
        PageSettings ps = document.getPageSettings();
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        this.calcGP(upperLeft);
        this.calcGP(bottomRight);
        double height = Math.abs(upperLeft.y - bottomRight.y);
        // Same as the width factor, for the height.
        return (size.height - 5) / height;
    }

    // selects the page that lies at the center of the canvas
    public void updateMultipage(PageSettings ps, Dimension size) {
        double id, jd;
        double cx = size.width / 2;
        double cy = size.height / 2;

        // dont modify the pagesettings
        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(
                upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

        this.calcGP(upperLeft);
        this.calcGP(bottomRight);
        double width = Math.abs(upperLeft.x - bottomRight.x);
        double height = Math.abs(upperLeft.y - bottomRight.y);

        // Cell under the canvas centre: pages 200 pixels wide starting at x = 0 with the centre at
        // x = 450 give column 2, clamped to the grid.
        id = (cx - upperLeft.x) / width;
        jd = (upperLeft.y - cy) / height; // rows go up the screen (y points up in the molecule)

        int column = (int) id;
        int row = (int) jd;

        if (row < 0) {
            row = 0;
        }
        if (row >= ps.getRowCount()) {
            row = ps.getRowCount() - 1;
        }
        if (column < 0) {
            column = 0;
        }
        if (column >= ps.getColumnCount()) {
            column = ps.getColumnCount() - 1;
        }

        ps.setSelectedPage(row * ps.getColumnCount() + column);
    }

    // Check the position number of the attachment atom in the symbol string. 
    // Returns -1 if it is not found or there is no symbol.
    private static int findBondCharPosition(MolAtom a, String sym, CTransform3D preTr) {
        // For superatoms the index of the first attach atom's symbol: the last occurrence when
        // label direction is 1 and a left name exists, else the first; -1 when missing.
        int charPos = -1;
        if (sym != null) {
            if (a instanceof SgroupAtom) {
                SuperatomSgroup sa = ((SgroupAtom) a).getSgroup();
                MolAtom[] linkAtoms = sa.getAttachAtoms();
                if (linkAtoms.length > 0) {
                    String linkSym = linkAtoms[0].getSymbol();
                    int labelDir;
                    if (preTr != null) {
                        labelDir = a.getPreferredLabelDir(preTr, 0);
                    } else {
                        labelDir = 0;
                    }
                    if (labelDir == 1 && ((SgroupAtom) a).getLeftName() != null) {
                        charPos = sym.lastIndexOf(linkSym);
                    } else {
                        charPos = sym.indexOf(linkSym);
                    }
                }
            } else {
                String linkSym = a.getSymbol();
                charPos = sym.indexOf(linkSym);
            }
        }
        return charPos;
    }

    // draws the given multipage info text at the bottom of the canvas
    public void paintMultipageInfo(Graphics2D g, Dimension size, String string) {
        // Clears a strip 1.5 base-font sizes high at the bottom and writes the text half a font
        // size in, in the caller's color.
        Color oldColor = g.getColor();
        Font oldFont = g.getFont();

        g.setFont(this.getCommon().getBaseFont()); 

        g.setColor(this.getBackground());
        g.fillRect(0, size.height - (int) (this.getCommon().getBaseFont().getSize() * 1.5), size.width, size.height);

        g.setColor(oldColor);

        int m = (int) (this.getCommon().getBaseFont().getSize() * 0.5);
        g.drawString(string, m, size.height - m);
        g.setFont(oldFont);
    }

    private double getRgroupLabelWidth(int rgid) {
        String s = (rgid != 0) ? "  R" + rgid + " = " : "  R = ";
        double width;
        // Before the big bold metrics exist, an estimate of 0.5133 per character is used.
        if (this.bigBoldFontMetrics == null) {
            // estimate when no font metrics are available yet
            width = 0.5133333333333333 * s.length();
        } else {
            FontMetrics fm = this.boldFontMetrics;
            width = fm.stringWidth(s);

        }
        return width;
    }

    // Scales the painter so that the given fragments fill the canvas,
    // leaving room for the R-group label if id is nonzero,
    // and returns the centered bounds.
    public Rectangle fitFragment(MoleculeGraph[] molg, int id, Dimension canvasSize) {
        // Measures the fragments into the stored bounds, scales to fill the canvas, then centres
        // along the axis with room to spare.
        double labelWidth = 0.0;
        Rectangle bounds = new Rectangle(0, 0);
        this.calcBounds(common, molg, atomSize, common.getBondSpacing(),
                false, false, true, this.boundsXYRR, this.preTransform,
                1.0 / Math.abs(this.preTransform.getScale()), this.imageSize, false, false);
        this.setCentralized(this.centralized);
        bounds = getBounds();
        double boundsx = bounds.x;
        double boundswidth = bounds.width;
        double boundsheight = bounds.height;
        // A nonzero id leaves room for "Rn = " on the left.
        if (id != 0) {
            labelWidth = getRgroupLabelWidth(id);
            boundsx -= labelWidth;
            boundswidth += labelWidth;
        }

        // Example: canvas 300 × 200 and bounds 150 × 50 give m = min(2, 4) = 2, so the scale
        // doubles and the height slack (200 − 100) / 2 is split above and below.
        double mw = canvasSize.width / boundswidth;
        double mh = canvasSize.height / boundsheight;
        double m = Math.min(mw, mh);
        this.setScale(this.getScale() * m);

        // freshen up ...
        bounds = getBounds();
        boundsx = bounds.x;
        boundswidth = bounds.width;
        boundsheight = bounds.height;
        double boundsy = bounds.y;
        if (id != 0) {
            labelWidth = labelWidth * m;
            boundsx -= labelWidth;
            boundswidth += labelWidth;
        }

        // center
        if (m == mh) {
            boundsx -= (canvasSize.width - boundswidth) / 2;
        } else {
            boundsy -= (canvasSize.height - boundsheight) / 2;
        }
        bounds.x = (int) Math.ceil(boundsx);
        bounds.y = (int) Math.ceil(boundsy);
        bounds.width = (int) boundswidth;
        bounds.height = (int) boundsheight;
        return bounds;
    }

    /**
     * Resets the position and size of the given MNameTextBox which belongs to the given Molecule.
     *
     * If the box is auto aligned, it is centered horizontally to the molecule bounding box,
     * otherwise its position is kept.
     * If the box is auto resized, its size is set by the font and content,
     * otherwise its size is kept.
     */
    public void alignNameBox(Graphics2D g, Molecule mol, MNameTextBox nameBox) {
        // Boxes neither auto-aligned nor auto-resized are left alone.
        if (!nameBox.isAutoAlign() && !nameBox.isAutoResize()) {
            return;
        }

        double textBoxWidth = 0.0;
        double textBoxHeight = 0.0;
        double x = 0.0;
        double y = 0.0;
        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = mol;
        double[] XYRR = new double[4];

        // Molecule bounds in pre-transformed units, with highlight extras.
        this.calcBounds(
                common, mols, this.atomSize, common.getBondSpacing(),
                false, false, true, XYRR, this.preTransform,
                1.0 / Math.abs(this.preTransform.getScale()), this.imageSize, false, true);
        x = XYRR[0] - XYRR[2];
        y = XYRR[1] - XYRR[3];

        double boundingBoxWidth = 2 * XYRR[2];

        textBoxWidth = nameBox.calcWidth(g, this.getScale() / 1.54);
        textBoxHeight = Math.abs(nameBox.getPoint(0).getLocation().y - nameBox.getPoint(2).getLocation().y);
        // A zero-height box gets two normal font lines in molecule units.
        textBoxHeight = (textBoxHeight == 0.0) ? 2 * normalFontMetrics.getHeight() / this.getScale() : textBoxHeight;

        // position: centered to the x-size of the molecule
        double dx = Math.abs(textBoxWidth - boundingBoxWidth) / 2;
        // Centred on the molecule's width in either case.
        x += textBoxWidth > boundingBoxWidth ? -dx : dx;

        if (!nameBox.isAutoAlign()) {
            x = nameBox.getPoint(0).getLocation().x;
            y = nameBox.getPoint(0).getLocation().y;
        }

        // size: is it fixed by the font and content ?
        if (!nameBox.isAutoResize()) {
            textBoxWidth = Math.abs(nameBox.getPoint(0).getLocation().x - nameBox.getPoint(2).getLocation().x);
            textBoxHeight = Math.abs(nameBox.getPoint(0).getLocation().y - nameBox.getPoint(2).getLocation().y);
        }

        // set the dimension and position by 2 corners
        MPoint p1 = new MPoint(x, y);
        MPoint p2 = new MPoint(x + textBoxWidth, y - textBoxHeight);
        // The auto-resize flag is saved around setCorners and put back; auto-resized boxes also
        // get automatic height.
        boolean oldResizingBehavior = nameBox.isAutoResize();
        nameBox.setCorners(p1, p2);
        nameBox.setAutoResize(oldResizingBehavior);

        if (nameBox.isAutoResize()) {
            nameBox.setAutoHeight(true);
        }

        // set back
        nameBox.setAutoResize(oldResizingBehavior);
    }

    // releases the color collection
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Returns the color collection to common when the painter is collected.
        getCommon().freeColorCollection(this.theColors);
    }

    /**
     * Returns "true" if this painter has transparent background, "false" otherwise.
     * 
     * @return "true" if this painter has transparent background, "false" otherwise.
     */
    public boolean isTransparent() {
        return this.isTransparent;
    }

    /**
     * If transparent is "true" than this painter will have transparent background,
     * opaque otherwise.
     */
    public void setTransparent(boolean transparency) {
        // Transparency changes the paint order, atoms before bonds, and whether label backgrounds
        // are cleared with the background color.
        this.isTransparent = transparency;
    }
}  /* class MolPainter */
