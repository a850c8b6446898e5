package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Simple JComponent for displaying a Molecule using the MolPainter.
 * 
 * Features: 
 * <ul>
 * <li>Initial position and size is calculated on the first resize.</li>
 * <li>Auto refresh image on setMolecule().</li>
 * <li>Auto refresh and fit molecule on Component resize.</li>
 * <li>Optional user interaction: move, rotate, zoom.</ul>
 *
 */
public class MoleculeViewComponent extends JComponent {
    private static final long serialVersionUID = -1911964249431296350L;

    private Molecule molecule = null;

    private MolPainter painter;

    private MDocument document;

    private Point mousePos;

    // Molecule geometric center in molecule coordinates
    private DPoint3 molcenter;

    // Component center in molecule coordinates
    private DPoint3 componentCenterInMolCoords;

    private boolean initialized = false;

    private Dimension storedSize;

    // GUI contraction
    private boolean contractVisibleMolecule = true;

    // Features
    private boolean autofit = true;

    private boolean ctrlMouseWheelZoomEnabled = false;

    private boolean mouseDragRotateEnabled = false;

    private boolean ctrlMouseDragTranslateEnabled = false;

    private boolean shiftMouseDragRotate3DEnabled = false;

    private boolean resizeOnDoubleClick = false;

    // Listeners
    private MouseAdapter resizeAdapter;

    private MouseMotionAdapter translateAdapter;

    private MouseMotionAdapter rotate3DAdapter;

    private MouseMotionAdapter rotateAdapter;

    private MouseWheelListener zoomListener;

    public static final String PROPERTY_KEY_LOADING = "loading";

    /**
     * Creates and initializes a new MoleculeViewComponent.
     */
    public MoleculeViewComponent() {
	// The painter is not centralized, so placement is driven only by the explicit translate, scale
	// and zoom calls made from this class.
	setPainter(new MolPainter(new MolPainterCommon()));
	getPainter().setCentralized(false);
	init();
    }

	/**
	 * @param common MolPainterCommon to use
	 */
	public MoleculeViewComponent(MolPainterCommon common) {
		// A null common falls back to a fresh MolPainterCommon, matching the no-argument
		// constructor.
		setPainter(new MolPainter(common == null ? new MolPainterCommon() : common));
		getPainter().setCentralized(false);
		init();
	}

    /**
     * @return the current molecule
     */
    public Molecule getMolecule() {
	return molecule;
    }

    /**
     * Updates the display options.
     * 
     * @param dispOpts
     *            display options (MolPainterCommon.COLORSTYLE_BLACK, ...
     *            MolPainterCommon.CLEAR_HYDROGENS...)
     * @param dispOptsExt
     *            extended display options (MolPainterCommon.STEREO_DISPLAY,
     *            ...)
     */
    public void setDisplayOptions(Integer dispOpts, Integer dispOptsExt) {
	if (dispOpts != null) {
	    getPainter().getCommon().setDispopts(dispOpts);
	}
	if (dispOptsExt != null) {
	    getPainter().getCommon().setDispoptsExt(dispOptsExt);
	}
	repaint();
    }

    MolPainter getPainter() {
	return painter;
    }

    private void setPainter(MolPainter painter) {
	this.painter = painter;
    }

    /**
     * Load a molecule.
     * 
     * @param molecule
     *            the molecule to display
     */
    public void setMolecule(Molecule molecule) {
	// Contraction is applied to the caller's molecule object itself, not to a copy; a null
	// molecule fails here before any state changes.
	if (isContractVisibleMolecule()) {
	    molecule.setGUIContracted(true);
    }
	this.molecule = molecule;
	// Order matters: the painter is reset and bounded for the new document before the center is
	// computed and the view is fitted to it.
	getPainter().resetMolPainter();
	getPainter().setBoundsFor(getDocument());
	setMoleculeCenter(getMolecule().calcCenter());
	MolTransformUtil.zoomToFragment(
		new MoleculeGraph[] { getDocument().getMainMoleculeGraph() },
		getMoleculeCenter(), getSize(), getPainter());
	// The stored component center and size must follow the fit, because the next resize without
	// autofit rescales and re-centers relative to them.
	updateCenter();
	storedSize = getSize();
	repaint();
    }

    protected MDocument getDocument() {
	// The document is looked up again on every call; a molecule without one gets a new MDocument
	// wrapping it, which is then cached in the field.
	document = getMolecule().getDocument();
	if (document == null) {
	    document = new MDocument(getMolecule());
	}
	return document;
    }

    @Override
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	Graphics2D g2 = (Graphics2D) g;
	g2.setColor(getBackground());
	Rectangle rect = g2.getClipBounds();
	// The whole clip area is filled with the background first, so nothing from the previous frame
	// remains when the molecule shrinks or moves.
	g2.fillRect(rect.x, rect.y, rect.width, rect.height);
	if (getMolecule() != null) {
	    getPainter().paintDocument(g2, getDocument(), null);
	}
	g2.dispose();
    }

    // Init
    private void init() {
	addComponentListener(new ComponentAdapter() {
	    @Override
	    public void componentResized(final ComponentEvent e) {
		// Nothing to fit until a molecule is loaded
		if ((getMolecule() == null) || 
			(getMoleculeCenter() == null)) {
		    return;
		}
		final Dimension size;
		// A zero width or height is replaced by 1x1 so the painter never receives an empty screen
		// size.
		if ((getHeight() * getWidth()) > 0) {
		    size = getSize();
		} else {
		    size = new Dimension(1, 1);
		}
		getPainter().setScreen(size);
		// The first resize sets the scale to 0.6 of the maximum and shifts the molecule center
		// onto the component center; later resizes take one of the two branches below.
		if (!initialized) {// Initial fit on the first resize
		    getPainter().setScale(0.6 * getPainter().maxScale(size));
		    initialized = true;
		    Point centerInPixels = getPainter().calcGP(
			    getMoleculeCenter().x,
			    getMoleculeCenter().y,
			    getMoleculeCenter().z);
		    Point panelCenter = new Point(getWidth() / 2,
			    getHeight() / 2);
		    MolTransformUtil.translate(centerInPixels.x - panelCenter.x,
			    centerInPixels.y - panelCenter.y, getPainter());
		} else if (autofit
			|| storedSize.equals(new Dimension(1, 1))) {
		    centerize();
		} else {
		    // The old component center is mapped to pixels before scaling, so the same molecule
		    // point can be brought back to the new center afterwards.
		    Point centerInPixels = getPainter().calcGP(
			    componentCenterInMolCoords.x,
			    componentCenterInMolCoords.y,
			    componentCenterInMolCoords.z);
		    Point panelCenter = new Point(getWidth() / 2,
			    getHeight() / 2);
		    // The scale factor is the ratio of the shorter sides, each clamped to at least 1. For
		    // example, going from 200x300 to 400x500 gives 400/200 = 2.0.
		    MolTransformUtil.scale(Math.max(1.0, Math.min(
			    getWidth(), getHeight()))
			    / Math.max(1.0, Math.min(storedSize.getWidth(),
				    storedSize.getHeight())), panelCenter,
			    getPainter());
		    MolTransformUtil.translate(centerInPixels.x - panelCenter.x,
			    centerInPixels.y - panelCenter.y, getPainter());
		}
		// Repaint:
		repaint();
		// The new center and size are recorded after the transform so the next resize measures
		// relative to this state.
		updateCenter();
		storedSize = size;
	    }
	});
	addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(final MouseEvent e) {
		mousePos = e.getPoint();
	    }
	});
	setBackground(getPainter().getBackground());
    }

    public Point getMousePos() {
	return mousePos;
    }

    public void setMousePos(Point mousePos) {
	this.mousePos = mousePos;
    }

    private void updateCenter() {
	// This caches which molecule coordinate currently sits at the component center; every
	// transform refreshes it.
	componentCenterInMolCoords = getPainter()
		.calcMolP(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Re-fits the image into the current panel.
     */
    public void centerize() {
	centerize(getSize());
	repaint();
    }

    private void centerize(final Dimension size) {
	if (getMolecule() == null) {
	    return;
	}
	MolTransformUtil.zoomToFragment(
		new MoleculeGraph[] { getDocument().getMainMoleculeGraph() },
		getMoleculeCenter(), size, getPainter());
    }

    // Elementary transformations

    /**
     * Rotates the document around its center.
     * 
     * @param xAngle
     *            radians
     * @param yAngle
     *            radians
     * @param zAngle
     *            radians
     */
    public void rotate(double xAngle, double yAngle, double zAngle) {
	if (getMolecule() == null) {
	    return;
	}
	MolTransformUtil
		.rotate(getMoleculeCenter(), xAngle, yAngle, zAngle, getPainter());
	repaint();
	updateCenter();
    }

    /**
     * Moves the document with the specified distance in pixels.
     * 
     * @param dX
     *            x
     * @param dY
     *            y
     */
    public void translate(int dX, int dY) {
	if (getMolecule() == null) {
	    return;
	}

	MolTransformUtil.translate(dX, dY, getPainter());
	repaint();
	updateCenter();
    }

    /**
     * Scales the molecule with the given factor, while preserving a given
     * position.
     * 
     * @param scale
     *            scaling coefficient
     * @param fixPoint
     *            invariant point coordinates
     */
    public void scale(double scale, Point fixPoint) {
	if (getMolecule() == null) {
	    return;
	}
	MolTransformUtil.scale(scale, fixPoint, getPainter());
	repaint();
	updateCenter();
    }

    /**
     * Zooms the RG's scaffold.
     */
    public void zoomToScaffold() {
	// Only documents whose main graph is an R-group graph have a scaffold or R-groups to zoom to;
	// otherwise the call does nothing.
	if (!isRGMolecule()) {
	    return;
    }
	zoomTo(new MoleculeGraph[] { ((RgMoleculeGraphIface) getDocument()
    		.getMainMoleculeGraph()).getRootG() }, -1);
    }

    /**
     * Zooms the defined R-Group.
     * 
     * @param rGroupNumber
     *            R-Group ID
     */
    public void zoomToRGroup(final int rGroupNumber) {
	if (!isRGMolecule()) {
	    return;
    }
	final MoleculeGraph[] moleculeGraphs = RGMoleculeGraphUtils.getRGroupGraphArray(
			rGroupNumber, (RgMolecule) getMolecule());
	// Null means the R-group ID is not present in the molecule, and the view is left unchanged.
	if (moleculeGraphs != null) {
	    zoomTo(moleculeGraphs, rGroupNumber);
	}
    }

    /**
     * Zooms the defined R-Groups.
     * 
     * @param rGroupNumbers
     *            R-Group IDs, -1 stands for the scaffold
     */
    public void zoomToRGroups(Set<Integer> rGroupNumbers) {
	if (!isRGMolecule()) {
	    return;
    }
	final List<MoleculeGraph> fusedGraph = new ArrayList<MoleculeGraph>();
	// The scaffold (-1) and each requested group's members are gathered into a single list so they
	// are zoomed as one fragment.
	for (final int rGroupNumber : rGroupNumbers) {
	    if (rGroupNumber == -1) {
		fusedGraph.add(((RgMoleculeGraphIface) getDocument()
			.getMainMoleculeGraph()).getRootG());
	    } else {
		final MoleculeGraph[] moleculeGraphs = RGMoleculeGraphUtils.getRGroupGraphArray(
			    rGroupNumber, (RgMolecule) getMolecule());
		if (moleculeGraphs != null) {
		    for (final MoleculeGraph graph : moleculeGraphs) {
			fusedGraph.add(graph);
		    }
		}
	    }
	    // This runs inside the loop, so a zoom is applied after each ID, and the last one covers
	    // all collected graphs. An empty set does nothing.
	    if (!fusedGraph.isEmpty()) {
		zoomTo(fusedGraph.toArray(new MoleculeGraph[fusedGraph.size()]),
				                 0);
	    }
	}
    }

    /**
     * Zooms the specified fragment.
     * 
     * @param fragment
     *            the fragment to zoom
     */
    public void zoomTo(MoleculeGraph[] fragment) {
	zoomTo(fragment, -1);
    }

    private void zoomTo(final MoleculeGraph[] fragment, int rGroupNumber) {
	if (getMolecule() == null) {
	    return;
    }
	// The R-group number is passed through to the zoom helper; -1 is used for the scaffold and for
	// plain fragments.
	MolTransformUtil.zoomToFragment(fragment, getSize(), getPainter(),
		                        rGroupNumber);
	repaint();
	updateCenter();
    }

    private boolean isRGMolecule() {
    	return getDocument().getMainMoleculeGraph() instanceof RgMoleculeGraphIface;
    }

    // Calculations
    public Point getMoleculePointInPixels(DPoint3 point) {
	return getPainter().calcGP(point.x, point.y, point.z);
    }

    private DPoint3 getMoleculeCenter() {
	return molcenter;
    }

    private void setMoleculeCenter(DPoint3 center) {
	molcenter = center;
    }

    // Feature setting

    /**
     * Configures the image to be re-fit on resize.
     * 
     * @param fit
     *            enable fit
     */
    public void setFitOnResize(boolean fit) {
	autofit = fit;
    }

    /**
     * @return whether the image is re-fit on resize
     */
    public boolean getFitonResize() {
	return autofit;
    }

    /**
     * @return whether the Ctrl-MouseWheel zoom is enabled
     */
    public boolean isZoomEnabled() {
	return ctrlMouseWheelZoomEnabled;
    }

    /**
     * Configures the Ctrl-MouseWheel zoom feature.
     * 
     * @param mouseWheelZoomEnabled
     *            enabled
     */
    public void setZoomEnabled(boolean mouseWheelZoomEnabled) {
	// The listener is added or removed only when the state actually changes, so it is never
	// registered twice or removed when absent. The same pattern is used by the other feature
	// setters.
	if (mouseWheelZoomEnabled != isZoomEnabled()) {
	    if (mouseWheelZoomEnabled) {
		addMouseWheelListener(getZoomListener());
	    } else {
		removeMouseWheelListener(getZoomListener());
	    }
	}
	ctrlMouseWheelZoomEnabled = mouseWheelZoomEnabled;
    }

    /**
     * @return whether mouse drag rotation is enabled
     */
    public boolean isRotateEnabled() {
	return mouseDragRotateEnabled;
    }

    /**
     * Configures mouse drag rotation.
     * 
     * @param mouseDragRotateEnabled
     *            enabled
     */
    public void setRotateEnabled(boolean mouseDragRotateEnabled) {
	if (mouseDragRotateEnabled != isRotateEnabled()) {
	    if (mouseDragRotateEnabled) {
		addMouseMotionListener(getRotateAdapter());
	    } else {
		removeMouseMotionListener(getRotateAdapter());
	    }
	}
	this.mouseDragRotateEnabled = mouseDragRotateEnabled;
    }

    /**
     * @return whether mouse drag translation is enabled
     */
    public boolean isTranslateEnabled() {
	return ctrlMouseDragTranslateEnabled;
    }

    /**
     * @param ctrlMouseDragTranslateEnabled
     *            enable Ctrl-mouse drag translation
     */
    public void setTranslateEnabled(boolean ctrlMouseDragTranslateEnabled) {
	if (ctrlMouseDragTranslateEnabled != isTranslateEnabled()) {
	    if (ctrlMouseDragTranslateEnabled) {
		addMouseMotionListener(getTranslateAdapter());
	    } else {
		removeMouseMotionListener(getTranslateAdapter());
	    }
	}
	this.ctrlMouseDragTranslateEnabled = ctrlMouseDragTranslateEnabled;
    }

    /**
     * @return whether Shift mouse drag rotation is enabled
     */
    public boolean isRotate3DEnabled() {
	return shiftMouseDragRotate3DEnabled;
    }

    /**
     * @param shiftMouseDragRotate3DEnabled
     *            enable shift-mouse drag rotation
     */
    public void setRotate3DEnabled(boolean shiftMouseDragRotate3DEnabled) {
	if (shiftMouseDragRotate3DEnabled != isRotate3DEnabled()) {
	    if (shiftMouseDragRotate3DEnabled) {
		addMouseMotionListener(getRotate3DAdapter());
	    } else {
		removeMouseMotionListener(getRotate3DAdapter());
	    }
	}
	this.shiftMouseDragRotate3DEnabled = shiftMouseDragRotate3DEnabled;
    }

    /**
     * @return whether double click interaction is enabled for resize
     */
    public boolean isResizeOnDoubleClick() {
	return resizeOnDoubleClick;
    }

    /**
     * @param resizeOnDoubleClick
     *            enable double click interaction for resize
     */
    public void setResizeOnDoubleClick(boolean resizeOnDoubleClick) {
	if (resizeOnDoubleClick != isResizeOnDoubleClick()) {
	    if (resizeOnDoubleClick) {
		addMouseListener(getResizeAdapter());
	    } else {
		removeMouseListener(getResizeAdapter());
	    }
	}
	this.resizeOnDoubleClick = resizeOnDoubleClick;
    }

    private MouseAdapter getResizeAdapter() {
	if (resizeAdapter == null) {
	    resizeAdapter = new MouseAdapter() {
		@Override
		public void mouseClicked(final MouseEvent e) {
		    if (e.getClickCount() == 2) {
			centerize();
		    }
		}
	    };
	}
	return resizeAdapter;
    }

    private MouseMotionAdapter getTranslateAdapter() {
	if (translateAdapter == null) {
	    translateAdapter = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
		    if (getMolecule() == null) {
			return;
		    }
		    // This drag only acts when the platform's menu-shortcut key is held; the rotate
		    // adapter excludes exactly this case, so the two can be enabled together.
		    if ((e.getModifiers() & Toolkit.getDefaultToolkit()
			    .getMenuShortcutKeyMask()) == Toolkit
			    .getDefaultToolkit().getMenuShortcutKeyMask()) {
			// Movement is measured from the last handled point (set on press and after each step),
			// giving incremental moves rather than a total from the press point.
			translate(getMousePos().x - e.getX(), getMousePos().y
				- e.getY());
			setMousePos(e.getPoint());
		    }
		}

	    };
	}
	return translateAdapter;
    }

    private MouseMotionAdapter getRotate3DAdapter() {
	if (rotate3DAdapter == null) {
	    rotate3DAdapter = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
		    if (getMolecule() == null) {
			return;
		    }
		    if (e.isShiftDown()) {
			// Vertical drag turns about the x axis and horizontal drag about the y axis, at one
			// degree per pixel; for example, a 10-pixel drag rotates by 10 degrees.
			rotate(Math.toRadians(getMousePos().y - e.getY()),
				Math.toRadians(getMousePos().x - e.getX()), 0);
			setMousePos(e.getPoint());
		    }
		}

	    };
	}
	return rotate3DAdapter;
    }

    private MouseMotionAdapter getRotateAdapter() {
	if (rotateAdapter == null) {
	    rotateAdapter = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
		    if (getMolecule() == null) {
			return;
		    }
		    if (!e.isShiftDown()
			    && ((e.getModifiers() & Toolkit
				    .getDefaultToolkit().getMenuShortcutKeyMask()) != Toolkit
				    .getDefaultToolkit()
				    .getMenuShortcutKeyMask())) {
			// The in-plane angle is measured at the molecule center's on-screen position, between
			// the previous and current mouse points.
			double angle = MolTransformUtil.calcAngle(getMousePos(),
				getMoleculePointInPixels(getMoleculeCenter()),
				e.getPoint());
			rotate(0, 0, angle);
			setMousePos(e.getPoint());
		    }
		}
	    };
	}
	return rotateAdapter;
    }

    private MouseWheelListener getZoomListener() {
	if (zoomListener == null) {
	    zoomListener = new MouseWheelListener() {
		@Override
		public void mouseWheelMoved(final MouseWheelEvent e) {
		    if (getMolecule() == null) {
			return;
		    }
		    if ((e.getModifiers() & Toolkit.getDefaultToolkit()
			    .getMenuShortcutKeyMask()) == Toolkit
			    .getDefaultToolkit().getMenuShortcutKeyMask()) {
			// Each wheel notch scales by 0.9 to the power of its rotation, so one notch toward the
			// user gives 0.9 and one notch away gives about 1.11. The zoom is centered on the
			// cursor.
			scale(Math.pow(0.9, e.getWheelRotation()), e.getPoint());
		    } else {
			// Without the modifier the wheel event is handed to the parent, so an enclosing scroll
			// pane can still scroll.
			getParent().dispatchEvent(
				SwingUtilities.convertMouseEvent(MoleculeViewComponent.this, e, getParent()));
		    }
		}

	    };
	}
	return zoomListener;
    }

    /**
     * @return true, if the displayed molecule is GUI contracted when it is
     *         loaded with setMolecule(Molecule).
     */
    public boolean isContractVisibleMolecule() {
	return contractVisibleMolecule;
    }

    /**
     * <p>Configures whether the displayed molecule is GUI contracted.</p>
     * 
     * <p>The effect is realized instantly if a molecule is already loaded.
     * If not, then the parameter setting will be applied with the molecule loading.</p>
     * 
     * @param contractVisibleMolecule default value: true
     */
    public void setContractVisibleMolecule(boolean contractVisibleMolecule) {
	// When a molecule is loaded the change takes effect right away, but the view is not repainted
	// here.
	if (getMolecule() != null) {
	    if (contractVisibleMolecule != getMolecule().isGUIContracted()) {
		getMolecule().setGUIContracted(contractVisibleMolecule);
    }
	}
	this.contractVisibleMolecule = contractVisibleMolecule;
    }
}
