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

/**
 * Basic drawing class.
 * Calculates and paints the coordinates, bonds, atoms, double bonds etc.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static final long serialVersionUID = 6671219186650256734L;
    
    /** Default atom size. */
    public static final double DEFAULT_ATOM_SIZE = 0.4;
    private static String os = System.getProperty("os.name");
    private static final String ABS_STEREO_LABEL = "Absolute";
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0);
    //shift the molecule to coincide its center to the center of the (on-screen) viewport
    private double trax = 0;
    private double tray = 0;
    private boolean centralized = false;
    private boolean fixbounds;
    /**
     * x, y, rx, ry: the centre and half-extents of the fixed bounds.
     */
    private double[] boundsXYRR = new double[4];
    
    private double mag0; // current scale of molecule (more exactly the on-screen bond length)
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
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;
    
    /* Array of calculated values, which show where to place and how size an atom */
    private transient DPoint3[] screenCoords;
    
    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();
    
    /* Matrixes */
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D invTransform = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();
    private Point corner = new Point(0, 0);
    
    private Map<Integer, ArrayList<Integer>> ringBondIndexes = new HashMap<Integer, ArrayList<Integer>>();
    private int atomMinx;
    private int atomMiny;
    private double minScreenZ;
    private double maxScreenZ;
    private boolean anyBondIsSolidLine = false;
    
    private transient MarvinModule spacefiller = null;
    private ColorCollection theColors;
    private boolean isTransparent = false;
    private boolean isClipping = true;
    boolean wasDragged = false; // for 3d rotation
    double zPhi; // for 3d rotation
    int prevAxis; //-"-
    private final GraphicsPresentationChooser grPres;
    private boolean isFogApplicable;
    private double[][] atomCoordsOffVect;
    
    public MolPainter(MolPainterCommon common) {
        fixbounds = false;
        // A scale and mag0 of −1 mark "not set yet" until setScale runs.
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
        // Bounds are set before the scale so that updateTransform sees both.
        fixbounds = true;
        setBoundsXYRR(x, y, rx, ry);
        setScale(24.0);
        updateTransform();
    }
    
    public void resetMolPainter() {
        setScale(24.0);
        setIdentityTransform();
    }
    
    public void setCorner(Point p) {
        // All painter state is guarded by the common object's monitor, shared by every painter
        // built on it.
        synchronized (common) {
            corner.x = p.x;
            corner.y = p.y;
            updateTransform();
        }
    }
    
    public Point getCorner() {
        synchronized (common) {
            // A copy, so callers cannot move the corner without updateTransform.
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
        synchronized (common) {
            atomSize = l;
            resetFonts0();
        }
    }
    
    public double getLineThickness() {
        synchronized (common) {
            // Dividing by 1.54 gives the per-unit magnification, which equals mag0 while the
            // pre-transform has unit scale.
            return getLineThickness(imageSize.scale / 1.54,
                    common.getWireThickness(), common.getStickThickness(), common.getDispopts());
        }
    }
    
    public int getLineThicknessAsInt() {
        // Never below 1, so a width of 0.4, which rounds to 0, is still drawn one pixel wide.
        int w = (int) Math.round(getLineThickness());
        return (w > 1) ? w : 1;
    }
    
    public static MolPainter createBondPainter() {
        MolPainterCommon common = new MolPainterCommon();
        MolPainter p = new MolPainter(common, 0, 0, 0.8470000000000001, 0.385);
        p.setScale(24.0);
        return p;
    }
    
    private static double getLineThickness(double mag, double wirew, double stickw, int opts) {
        int style = opts & 0xe0000;
        // With a = 0.85 the cubic is 3.8w − 5.6w² + 2.8w³, which maps 1 to 1 and lifts thinner
        // widths (0.5 becomes 0.85). It applies only below 1 and only when bit 0x800000 of the
        // options is set.
        double w = (style <= 131072) ? wirew * mag : stickw * mag;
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
            // mag0 stores the scale divided by 1.54, so setScale(24) leaves mag0 ≈ 15.58 and this
            // returns 24 again.
            return mag0 * 1.54;
        }
    }
    
    public void setScale(double z) {
        synchronized (common) {
            z /= 1.54;
            // Only a real change re-applies centring and resets fonts.
            if (mag0 != z) {
                mag0 = z;
                setCentralized(centralized);
                resetFonts0();
            }
        }
    }
    
    /**
     * Does not change anything except the scale.
     */
    public void setPrinterScale(double z) {
        synchronized (common) {
            // Unlike setScale, z is stored as mag0 without dividing by 1.54, so getScale
            // afterwards returns z × 1.54.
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
        // Equal colours keep the current collection. Otherwise the old one is freed and a shared
        // one for bg is taken. A null bg throws.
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
        return (colors.isLight()) ? ColorCollection.LIGHT_GRAY : Color.darkGray;
    }
    
    private Color getMultipageColor() {
        ColorCollection colors = getColors();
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
        int style = common.getRenderingStyle();
        ColorCollection colors = getColors();
        spacefiller = (MarvinModule) MarvinModule.load("Spacefill", null);
        // Argument order for the module: background, foreground, this painter, size.
        Object args[] = new Object[4];
        args[0] = colors.getBackground();
        args[1] = colors.getForeground();
        args[2] = this;
        args[3] = new Double((style == 393216) ? common.getBallRadius() * mag : mag);
        spacefiller.modfunc(args);
    }
    
    private Image getBallImage(MolAtom a, MoleculeGraph molg, double mag) {
        // On exactly this Java version under Windows, the module is reloaded before every ball
        // image.
        if ((System.getProperty("java.version")).equals("1.4.1_01") &&
                (System.getProperty("os.name")).indexOf("Windows") != -1) {
            spacefill(mag);
        }
        // Null when the module was never loaded.
        if (spacefiller != null) {
            Object[] args = new Object[2];
            args[0] = a;
            args[1] = molg;
            return (Image) spacefiller.getSomething(args);
        }
        return null;
    }
    
    /**
     * Screen to molecule coordinates. The screen point is taken at z = 0.
     */
    public DPoint3 calcMolP(int x, int y) {
        DPoint3 p = new DPoint3(x, y, 0);
        synchronized (common) {
            CTransform3D inv = invTransform;
            inv.transform(p);
        }
        return p;
    }
    
    public void calcGP(DPoint3 p) {
        synchronized (common) {
            CTransform3D t = transformMatrix;
            t.transform(p);
        }
    }
    
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        // Rounded to the nearest pixel.
        return new Point((int)Math.round(p.x), (int)Math.round(p.y));
    }
    
    public void transform(CTransform3D l, boolean rescale) {
        synchronized (common) {
            // l is overwritten with its product with the current pre-transform, so the caller's
            // matrix changes.
            l.mul(preTransform);
            setRTransform(l, rescale);
        }
    }
    
    public CTransform3D getTransformMatrix() {
        return transformMatrix;
    }
    
    public CTransform3D getRTransform() {
        return getRTransform(null);
    }
    
    public CTransform3D getInvRTransform() {
        return getInvRTransform(null);
    }
    
    /**
     * Returns the live matrix, not a copy. Changing it does not update the inverse,
     * transformMatrix or imageSize.scale.
     */
    public CTransform3D getRTransformRef() {
        return preTransform;
    }
    /**
     * Live matrix, not a copy. It is not re-inverted when changed from outside.
     */
    public CTransform3D getInvRTransformRef() {
        return invPreTransform;
    }
    /**
     * A supplied t is reused; otherwise a new matrix is made. The copy is taken under the lock.
     */
    public CTransform3D getRTransform(CTransform3D t) {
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
            preTransform.set(t);
            double c = 1;
            if (rescale) {
                c = t.getScale();
                preTransform.setScale(1);
                // The scale is moved out of t into mag0, so the translation is divided by the same
                // factor. With c = 2 a translation of 10 is stored as 5, and mag0 doubles, so the
                // screen result is unchanged.
                preTransform.m03 /= c;
                preTransform.m13 /= c;
                preTransform.m23 /= c;
            }
            // The inverse is taken after normalising, so it always matches the stored
            // preTransform.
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
        if (o != null && o instanceof MDoubleArrayProp) {
            CTransform3D t = new CTransform3D();
            // Reads the first three values as Euler angles.
            double x[] = ((MDoubleArrayProp) o).getDoubleArray();
            t.setEuler(x[0], x[1], x[2]);
            setRTransform(t);
        }
    }
    
    public void storeRTransformInDocument(MDocument doc) {
        Object o = null;
        // Angles are stored only for 3D structures. Otherwise, and when all three angles are
        // practically zero (sum of squares ≤ 1e-18), null is passed.
        if (doc.getMainMoleculeGraph().getDim() == 3) {
            double x[] = getRTransform().getEuler();
            if (x[0] * x[0] + x[1] * x[1] + x[2] * x[2] > 1e-18) {
                o = x;
            }
        }
        doc.properties().setObject("viewEulerAngles", o);
    }
    
    private void updateTransform() {
        // Screen mapping: scale by mag0, with y negated because screen y grows downward. The left
        // edge (x − rx) and top edge (y + ry) of the bounds go to the corner. With bounds (0, 0,
        // 0.847, 0.385), mag0 ≈ 15.58 and no shift, the translation is about (13.2 − corner.x, 6.0
        // − corner.y).
        CTransform3D t = transformMatrix;
        t.setIdentity();
        double c = mag0;
        t.m00 = c;
        t.m11 = -c;
        t.m22 = c;
        t.setTranslation((trax - (boundsXYRR[0] - boundsXYRR[2])) * c - corner.x,
                (tray + (boundsXYRR[1] + boundsXYRR[3])) * c - corner.y, 0);
        t.mul(preTransform);
        
        double oldScale = imageSize.scale;
        // The scale is read from the combined matrix, so a scaling pre-transform also affects
        // fonts. Fonts are reset only when this value changes.
        imageSize.scale = Math.abs(t.getScale()) * 1.54;
        
        // Kept in step with transformMatrix for calcMolP.
        invTransform.set(t);
        invTransform.invert();
        
        if (oldScale != imageSize.scale) {
            resetFonts0();
        }
    }
    
    
    /**
     * Main drawing routine.
     */
    public void paintDocument(Graphics2D g, MDocument doc, MDocument sel) throws SecurityException {
        paintDocument(g, doc, null, sel);
    }
    
    public void paintMolecule(Graphics2D g, MoleculeGraph molg) throws SecurityException {
        MDocument doc = molg.getDocument();
        if (doc != null) {
            paintDocument(g, doc, molg, null);
        } else {
            paintDocument(g, null, molg, null);
        }
    }
    
    private void paintDocument(Graphics2D g, MDocument doc, MoleculeGraph molg, MDocument sel) throws SecurityException {
        isClipping = isClippingSupported(g);
        Font originalFont = g.getFont();
        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        boolean enableRgroups = (dispopts & 0x4000000) != 0;
        
        List<MolAtom[]> incipientBonds = (doc != null) ? findIncipientBonds(doc) : null;
        if (style == 393216 || style == 524288) {
            spacefill(imageSize.scale / 1.54);
        }
        ColorCollection colors = getColors();
        LinePainter lpainter = new LinePainter(common, colors,
                getLineThickness(), getLineThicknessAsInt());
        // Counting sizes the array. The fill returns the number of slots actually used, and later
        // steps use that count.
        int nobjs = (doc != null) ? countObjects(doc, incipientBonds) : countObjects(molg);
        Object[] objs = new Object[nobjs];
        nobjs = (doc != null) ? fillObjectArray(objs, doc, incipientBonds) : fillObjectArray(objs, molg, null, 0);
        // Without an explicit graph, the document's main structure is painted.
        if (molg == null) {
            molg = getMainMoleculeGraph(doc);
        }
        MoleculeGraph umol;
        MDocument pntdoc;
        // With R-groups disabled, the root graph and its own document are painted instead.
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
                paintSgroupShadow(g, mm);
            }
        }
        if (pntdoc != null) {
            paintCheckerReport(g, pntdoc);
        }
        RgMoleculeGraphIface rgmol = null;
        if (molg instanceof RgMoleculeGraphIface) {
            rgmol = (RgMoleculeGraphIface) molg;
        }
        // Must run before setZInterval and zsort, which read screenCoords.
        boolean isReal3D = recalcScreenCoords(umol);
        // Fonts are initialized on the first paint, when a graphics context is available.
        if (normalFont == null) {
            initFonts(g);
        }
        boolean is3d = getDim(molg, dispopts) == 3;
        setZInterval();
        // Fog is used for real 3D data, or when a 3D pre-transform spreads depth by more than 3
        // screen units.
        isFogApplicable = (molg.getDim() == 3 && isReal3D) ||
                (Math.abs(minScreenZ - maxScreenZ) > 3.0 && preTransform.is3d());
        if (is3d) {
            common.zsort(umol, screenCoords, nobjs, objs, transformMatrix);
        }
        boolean[][] showChiral = createShowChiral(rgmol);
        if (doc == null) {
            paintRgSgRxn(g, molg);
            paintBondLabels(g, molg);
        }
        paintObjects(g, lpainter, nobjs, objs, umol, molg,
                rgmol, showChiral, pntdoc, grPres);
        
        int n = (sel != null) ? sel.getObjectCount() : 0;
        Color c = colors.getSelectionColor();
        int flags = common.getDispQuality() > 0 ? 1 : 0;
        for (int i = 0; i < n; ++i) {
            MObject o = sel.getObject(i);
            // Chemical structures and movies are skipped here, as are objects that are not
            // internally selectable.
            if (!o.isInternalSelectable() || o instanceof MChemicalStruct || o instanceof MMoleculeMovie) {
                continue;
            }
            // Bit 2 is cleared on every pass so that only the focused object gets it. Bit 1 comes
            // from display quality.
            flags &= ~2;
            if (doc.getFocus() == o) {
                flags |= 2;
            }
            GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
            gp.paint(o, g, transformMatrix, flags, c,
                    colors.getSelectionColor(),
                    (o instanceof MTextBox) ? colors.getTextBoxColor() : colors.getAtomHighlightColor());
        }
        // The caller's font is restored after painting.
        g.setFont(originalFont);
    }
    
    private void setZInterval() {
        // With no screen coordinates the interval stays inverted (MAX, −MAX). Its width then
        // exceeds 3, so fog is still possible with a 3D pre-transform.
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
        MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            // Order −1 is drawn at the atom itself. A positive order is drawn across the first
            // bond, and only if the atom has a bond. Other cases draw nothing.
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
        // Only the first bond orients the marker.
        MolBond bond = atom.getBond(0);
        DPoint3 endPoint1 = atom.getLocation();
        DPoint3 endPoint2 = bond.getOtherAtom(atom).getLocation();
        double distance = endPoint2.distance(atom.getLocation());
        DPoint3 p1 = CleanUtil.calcDividingPoint(atom.getLocation(), endPoint2, 0.65 / distance);
        float[] coords1 = GroupUtil.getNextDirection(endPoint1, p1, 1, 1, Math.PI / 2.0);
        float[] coords2 = GroupUtil.getNextDirection(endPoint1, p1, 1, -1, Math.PI / 2.0);
        float[] coords3 = GroupUtil.getNextDirection(endPoint1, p1, 1, -1, 0.7479982508547126);
        Point e1 = calcGP(coords1[0], coords1[1], 0);
        Point e2 = calcGP(coords2[0], coords2[1], 0);
        g.setColor(getColor(atom, doc));
        if (atom.isSelected()) {
            g.setColor(Color.GREEN);
            // Selected points are drawn green at double thickness, and the old thickness is
            // restored afterwards.
            int oldSickness = lpainter.getLineThicknessAsInt();
            lpainter.setLineThicknessAsInt(oldSickness * 2);
            lpainter.paintWavyLine(g, e1, e2);
            lpainter.setLineThicknessAsInt(oldSickness);
        } else {
            lpainter.paintWavyLine(g, e1, e2);
        }
        // The order symbol is shown only for orders above 1.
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
        // 0.77·cos 45° ≈ 0.544, so each end lies 0.77 from the atom along the diagonal and the
        // line is 1.54 long.
        double diff = 0.77 * Math.cos(Math.PI / 4.0);
        DPoint3 endPoint1 = new DPoint3(location.x + diff, location.y + diff, location.z);
        DPoint3 endPoint2 = new DPoint3(location.x - diff, location.y - diff, location.z);
        calcGP(endPoint1);
        calcGP(endPoint2);
        g.setColor(Color.BLACK);
        // Truncated rather than rounded as in calcGP(x, y, z).
        lpainter.paintWavyLine(g,
                new Point((int) endPoint1.x, (int) endPoint1.y),
                new Point((int) endPoint2.x, (int) endPoint2.y));
    }
    
    private static MoleculeGraph getMainMoleculeGraph(MDocument doc) {
        int n = doc.getObjectCount();
        MoleculeGraph main = null;
        for (int j = 0; j < n; ++j) {
            MObject o = doc.getObject(j);
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                MoleculeGraph molg = mcs.getMoleculeGraph();
                // A later non-empty graph replaces any earlier one. If all are empty the first is
                // kept, and null is returned when there is none.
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
        if (g instanceof OleGraphics2DIface) {
            return false;
        }
        // Matched by exact class name, so subclasses of these graphics classes are not caught.
        String gname = g.getClass().getName();
        if (gname.equals("org.freehep.graphicsio.pdf.PDFGraphics2D")) {
            return false;
        }
        if (gname.equals("org.freehep.graphicsio.emf.EMFGraphics2D")) {
            // For this output, clipping depends on Java 1.6 compatibility.
            return Environment.JAVA16_COMPATIBLE;
        }
        return true;
    }
}  /* class MolPainter */
