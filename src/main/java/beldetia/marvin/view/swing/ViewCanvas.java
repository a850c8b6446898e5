/*
 * Renders one molecular cell of a ViewPanel through a MolPainter and turns mouse input into view
 * transforms, atom highlighting and marking, cell selection and popup menus, leaving most policy
 * to the owning ViewPanel. setDocument only queues a document and painter pair in nextV, and
 * paintGraphics installs the latest pair at the start of the next paint, so painter and document
 * switch on the paint path. paintGraphics also serves image export: saveImage calls it once per
 * animation frame. preTransform0 holds the baseline rotation transform that rewind and export
 * restore. Multipage documents get fit, scroll and page-navigation helpers that keep the selected
 * page placed in the canvas.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
   Canvas displaying one molecular cell of a ViewPanel.
*/


public class ViewCanvas extends MolCanvas implements MouseListener, MouseMotionListener, ActionListener, PropertyChangeListener, CallbackIface
{
	private static final long     serialVersionUID   = 3979819797881974530L;
	
	/**
	 * Size limits apply in getPreferredSize only while in a zoom window. Bounds narrower than MIN
	 * are widened, and bounds larger than MAX shrink winScale and force a MAX-sized result;
	 * calcMultipagePreferredSize returns MIN_WIDTH by MIN_HEIGHT.
	 */
	private static final int MIN_WIDTH = 200;
	private static final int MIN_HEIGHT = 200;
	private static final int MAX_WIDTH = 600;
	private static final int MAX_HEIGHT = 600;

	private MAction windowAction; // detach window action (used for window menu)

    private MDocument document; // What to draw when asked
    /**
     * Set by setWinmode; switches paintGraphics to window-relative scaling, changes preferred-size
     * rules, and hides the detach and pages entries in the popup.
     */
    private boolean inZoomWindow = false;

    private transient JPopupMenu currentPopup; // pop-up menu currently displayed.
    
    /**
     * Index into the main molecule graph's atom array of the atom marked by a single click, or -1;
     * the mark is drawn as a checker mark in ATOM_MARK_COLOR.
     */
    private int markedAtom = -1;
    private int highlightedAtom = -1;       //  =(-1) if no atom is highlighted

    protected ViewPanel viewPanel; // master ViewPanel
    private MViewFrame viewFrame;

    /** the drag and drop handler; not created under Java 1.1. */
    private transient DnD viewDnD;

	/**
	 * Position of this cell in the ViewPanel, compared with the panel's selected index and passed
	 * to every per-cell panel call; the one-argument constructor starts it at -2 until setDocument
	 * supplies one.
	 */
	private int cellIndex;

    public static final Color ATOM_HIGHLIGHT_COLOR = new Color(200, 200, 255);
    public static final Color ATOM_MARK_COLOR = new Color(150,150, 255);
 	/**
 	 * Base scale for zoom-window display; set by setReqScale, reduced in getPreferredSize when
 	 * bounds exceed the maximum, and multiplied by the window fit ratio in paintGraphics.
 	 */
 	double winScale;
	private DPoint3 moleculeCenter = null; // origin of any possible rotation

	private Dimension preferredSize1 = null; // caches the result of getPreferredSize()
	private Dimension rsize = null; // requested size

	boolean error; // true iff reading the input failed

	private MolPainter painter;

	/**
	 * When non-null, overrides the panel's per-dimension background in paintGraphics.
	 */
	private Color moleculeBackground = null;
    private Vector nextV = new Vector(); // list of document+painter pairs that are to be used next;
    //                                      normally contains 0 or 1 elements, but not more
    private transient CTransform3D savedTransform;	
	/**
	 * Baseline rotation transform. Refreshed when a document is installed, after each non-spin
	 * drag and on setAnimIndex(0); rewind and saveImage restore it.
	 */
	private transient CTransform3D preTransform0 = null;
	/**
	 * Set when a drag lowers display quality from 1 to 0; paintGraphics raises it back to 1 after
	 * drawing, so only the drag frames render at low quality.
	 */
	private boolean isLowQuality = false;

	/** Empty constructor to be used for prototypes.
	*/
	public ViewCanvas()
	{
		// With no ViewPanel, initTransient only clears the DnD handler; no listener or DnD object
		// is created.
		initTransient();
	}

    /** Constructor - makes window action, sets mouse listener, sets up zoom aspects.
     *  The document is null; will be typically loaded later.
     *  Parameter vpan is the parental ViewPanel.
     */

    public ViewCanvas(ViewPanel vpan)
    {
        // No document yet, and a painter built on the panel's shared painterCommon; -2 stays the
        // cell index until setDocument sets the real one.
        this(vpan, null, new MolPainter(vpan.painterCommon), -2);
    }

    /** Constructor - makes window action, sets mouse listener, sets up zoom aspects.
     *  Parameters vpan, doc, painter, icell denote the parental ViewPanel (in which this canvas
     *      will ultimately become enclosed), the document to be initially displayed, the molpainter,
     *      and the number of the molecular cell.
     */

    public ViewCanvas(ViewPanel vpan, MDocument doc, MolPainter p, int icell)
    {
        super();
        windowAction = new MAction("window", ViewPanel.RESOURCES.getString("windowMenuLabel"));
        windowAction.addActionListener(this);
        
        viewPanel = vpan;
        document = doc;
		painter = p;
		cellIndex = icell;
        // These registrations are undone and redone by setEnabled, so a disabled canvas gets no
        // mouse callbacks at all.
        addMouseListener(this);
        addMouseMotionListener(this);

        initTransient(); // connects *this to the ViewPanel as a PropertyChangeListener

        // Starts outside a zoom window and clears any cached preferred size.
        setWinmode(0);
    }

	/**
	 * true iff this is the selected cell in the ViewPanel
	 */
	
	public boolean isSelected()
	{
		ViewPanel vpan = viewPanel;
		return vpan != null && vpan.getSelectedCellIndex() == cellIndex;
	}

	public void setEnabled(boolean v)
	{
		// Listeners change only on a real enabled/disabled transition, so repeated calls never
		// register them twice or remove them twice.
		boolean oldv = isEnabled();
		super.setEnabled(v);
		if (oldv && !v)
		{
			removeMouseListener(this);
			removeMouseMotionListener(this);
		}
		else if (!oldv && v)
		{
			addMouseListener(this);
			addMouseMotionListener(this);
		}
	}

    public boolean isInWin() {return inZoomWindow;}

    /** Sets whether this is shown in a zoom window (non-zero mode).
     */

    public synchronized void setWinmode(int mode)
    {
        // Any non-zero mode means zoom window; the cached preferred size depends on the mode and
        // must be recomputed.
        inZoomWindow = (mode != 0);
        preferredSize1 = null;
    }

    /** Returns the "window" menu action. */

    public MAction getWindowAction() { return windowAction; }

	public MolPainter getPainter()
	{
		return painter;
	}

	public void setMolbg(Color c)
	{
		moleculeBackground = c;
	}

	/** Returns the document to be displayed in this canvas. */

	public MDocument getDocument() { return document; }

    /** Sets the document to be displayed in this canvas. With a non-null painter the
     *  document is queued and applied at the next paint; otherwise the document is cleared. */

    public void setDocument(MDocument doc, MolPainter painter, int i)
    {
        // The current mark refers to the old document, so it is dropped and reported before
        // switching.
        resetAtomMark();
        // The pair is queued rather than applied: paintGraphics takes only the last queued element
        // and clears the queue, so several calls before one paint keep just the latest.
        if (painter!=null)
        {
            synchronized (nextV) {
                Object[] arr = new Object[2];
                arr[0] = doc;
                arr[1] = painter;
                nextV.addElement(arr);
            }
        }
		else
			document = null; // for immediate display
		// The cell index changes at once even though the document itself waits for the next paint.
		cellIndex = i;
    }

	private void resetAtomMark()
	{
		// Fires (-1, -1) to the panel only when a mark actually existed, then forgets it.
		if (markedAtom != -1)
		{
			viewPanel.doFireAtomMarkLocationChange(-1, -1);
			markedAtom = -1;
		}
	}
    
    /**
     * Replaces the document without the queue and keeps the current painter, so bounds and scale
     * are not refitted here.
     */
    void setDocumentImmediately(MDocument doc)
    {
        document = doc;
        resetAtomMark();
    }

	/** Draws this. Calls paintGraphics.
	*/

	public void paint(Graphics g)
	{
        // Reads the field once so the null check and the movie lookup see the same document; the
        // frame index defaults to 0 without a movie.
        MDocument doc = document;
        MMoleculeMovie mmm = doc != null ? doc.getMoleculeMovie() : null;

        paintGraphics(g, getSize(), false, 1.0, mmm!=null ? mmm.getCurrentFrameIndex()
                                                          : 0);
	}

    public void update(Graphics g)
    {
        // Paints exactly like paint with no separate clearing step; paintGraphics fills the
        // background itself.
        MDocument doc = document;
        MMoleculeMovie mmm = doc != null ? doc.getMoleculeMovie() : null;

        paintGraphics(g, getSize(), false, 1.0, mmm!=null ? mmm.getCurrentFrameIndex()
                                                          : 0);
    }

    /**
     * Paints the display.
     */

    public synchronized void paintGraphics(Graphics g, Dimension d, boolean saveImage, double relScale, int i)
    {
        // Installs the most recently queued document and painter before anything is drawn, passing
        // the frame index i so the new movie starts at that frame.
        synchronized (nextV)
        {
            int n = nextV.size() - 1;
            if (n >= 0)
            {
                Object[] arr = (Object[])nextV.elementAt(n);
                MDocument doc = (MDocument)arr[0];
                MolPainter p = (MolPainter)arr[1];
                setDocumentAndPainter(doc, p, i);
                nextV.removeAllElements();
            }
        }

		// Taken after the swap so the rest of the paint uses the newly installed painter.
		MolPainter currentPainter = painter;

        // Nothing can be laid out with an empty area, no painter or no panel, so the area is just
        // filled with the component background.
        if (d.width <= 0 || d.height <= 0 || currentPainter == null || viewPanel == null)
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);
            return;
        }

		// Background and rendering style are chosen per molecule dimension; the dimension is 0
		// without a document.
		int dim = getDim();
		Color bg = moleculeBackground != null ? moleculeBackground : viewPanel.getMolbg(dim, cellIndex);
		String rendering = viewPanel.getRendering(dim);
		currentPainter.setBackground(bg);

        // During export the fill is skipped, so the graphics supplied by SaveImageTool keep their
        // own background or transparency.
        if (!saveImage) // clear only if we need it
        {
            g.setColor(bg);
            g.fillRect(0, 0, d.width, d.height);
        }
		
		
		if (document != null && !error)
		{
			double mag; // magnification

			// Zoom-window scale is the window-to-preferred size ratio times winScale. Example:
			// window 400x300, preferred 200x200, giving ratios 2 and 1.5, min 1.5; with winScale
			// 0.8 the magnification is 1.2, which is reported back to the view handler.
			if (inZoomWindow)
			{
				currentPainter.setScreen(d);

				// Calculate the scale.
				Dimension min = getPreferredSize();
				double xscale = ((double) d.width) / (double) min.width;
				double yscale = ((double) d.height) / (double) min.height;
				double scale = Math.min(xscale, yscale);
				mag = scale * winScale;

				viewPanel.getViewHandler().setWinScale(cellIndex, mag);
			}
			else if (isMultipageEnabled()) // multi-page rendering
			{
				// Multipage mode keeps the painter's current scale, so the results of fitPage and
				// the scroll helpers survive repaints.
				mag = currentPainter.getScale();
			}
			else
			{
				// A positive tab scale wins; otherwise the largest scale that fits the canvas is
				// used.
				double x = viewPanel.getTabScale(true);
				mag = (x > 0) ? x : currentPainter.maxScale(d);
			}

			currentPainter.setScreen(d);
			currentPainter.setScale(mag);

            // The rendering style lives in the painter's common settings, so it is switched for
            // this dimension only while painting and restored in finally even if painting throws.
            String oldRendering = currentPainter.getCommon().getRendering();
            try
            {
                Graphics2D g2 = (Graphics2D) g;
                currentPainter.getCommon().setRendering(rendering);
                // Graphics with no clip, such as a fresh export image, get one covering the whole
                // area before painting.
                if (g2.getClip() == null) g2.setClip(0, 0, d.width, d.height);
                currentPainter.paintDocument(g2, document, null);
                if (isMultipageEnabled())
                {
                    currentPainter.paintMultipage(g2, document);
                    currentPainter.paintMultipageHeader(g2, document);
                    // The page info line is drawn only outside a zoom window; fitPage and
                    // fitPageHeight reserve 1.5 font heights for it.
                    if (!inZoomWindow)
                        currentPainter.paintMultipageInfo(g2, getSize(), ViewPanel.RESOURCES.getString("multipageInfo"));
                }
            }
			catch (SecurityException sex)
			{
				viewPanel.getErrorDisplay().firewallError(sex, null);
            }
			finally
			{
                currentPainter.getCommon().setRendering(oldRendering);
            }
        }
        else
        {
            int asc = g.getFontMetrics().getAscent();
            int desc = g.getFontMetrics().getDescent();
            if (error)
            {
                // A read error with no document means the molecule failed to parse; with a
                // document present the message blames the applet parameters.
                g.drawString((document == null)
                             ?  "cannot read molecule; invalid format"
                             : "cannot read applet parameters", 0, asc);
                g.drawString("see Java Console", 0, 2 * asc + desc);
            }
            else
            {
                g.drawString("no molecule found", 0, asc);
            }
        }

		// Draw blue or orange corner marks around the selected cell
		//

		if (viewPanel.isSelectable() && isSelected() && !saveImage
            && (viewPanel.getMolCount() != 1 || Environment.APPLET) )
		{
			g.setColor(ColorCollection.isLight(bg) ? Color.blue : Color.orange);
			// Each pass draws an L-shaped tick a tenth of the size long. j=0 is top-left; j=1
			// mirrors x to top-right; j=2 mirrors y to bottom-right; j=3 mirrors x back to
			// bottom-left. Width 200 maps x0=1, x1=21 to 198, 178.
			int x0=1,y0=1,x1=1+d.width/10,y1=1+d.height/10;
			for (int j=0; j<4; j++)
			{
				if ((j&1)==1)
				{
					x0 = d.width-1 - x0;
					x1 = d.width-1 - x1;
				}

				if (j==2)
				{
					y0 = d.height-1 - y0;
					y1 = d.height-1 - y1;
				}

				g.drawLine(x0, y0, x1, y0);
				g.drawLine(x0, y0, x0, y1);
			}
		}

		// Restores full quality after a drag-time frame has been drawn; the next repaint renders
		// normally unless another drag lowers it again.
		if (isLowQuality)
		{
			currentPainter.getCommon().setDispQuality(1);
			isLowQuality = false;
		}

        // A disabled canvas is washed over with its background color at alpha 180, so the molecule
        // shows dimmed.
        if (!isEnabled())
        {
            Color c = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 180);
            g.setColor(c);
            g.fillRect(0, 0, d.width, d.height);
        }
    }

    /**
     * Runs only from paintGraphics with the last queued pair; the previous mark is dropped first.
     */
    private void setDocumentAndPainter(MDocument doc, MolPainter p, int i)
    {
        resetAtomMark();
		Dimension size = getSize();

        document = doc;
        // The field keeps null, but the painter is fitted to an empty placeholder molecule so
        // bounds and scale are still defined.
        if (doc == null) doc = new MDocument(new Molecule());
        MMoleculeMovie mmm = doc.getMoleculeMovie();
        if (mmm!=null) mmm.setCurrentFrameIndex(i);
        
        painter = p;
        p.setBoundsFor(doc);
        p.setScreen(size);
        // The new painter is fitted to the current canvas size, and its rotation transform becomes
        // the baseline in preTransform0.
        p.setScale(p.maxScale(size));
        if (preTransform0 == null) preTransform0 = new CTransform3D();
        painter.getRTransform(preTransform0);
        // Multipage documents are fitted to the page at once; fitPage reads the document field,
        // which is already set at this point.
        if (doc.getPageSettings().isMultiPageEnabled())
        {
            fitPage(); // the molecule should be scaled immediately
        }
    }

	int getDim()
	{
		// Dimension of the primary molecule, or 0 without a document; paintGraphics uses it to
		// pick background and rendering.
		return document != null ? document.getPrimaryMolecule().getDim() : 0;
	}

	/**
	 *	Shows a "Right click" in the statusbar when the mouse pointer hovers over the canvas.
	 */
	
	public void mouseEntered(MouseEvent ev)
	{
		if (!isEnabled()) return;
		// Keyboard focus is requested on hover only when an applet is present.
		if (viewPanel.getApplet() != null)
		{
			requestFocusInWindow();
		}
		try
		{
			// A NullPointerException from showStatus is swallowed so hover handling continues.
			viewPanel.showStatus("Right click for menu");
               	} catch (NullPointerException e) {}
	}

	public void mouseExited(MouseEvent ev)
	{
		if (!isEnabled()) return;
		// Leaving the canvas drops the hover highlight; clearing removes every checker mark, so
		// the marked atom is added back in its mark color.
		if (highlightedAtom!=-1)
		{
			document.clearCheckerMarks();
			highlightedAtom = -1;
			if (markedAtom != -1)
				document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {document.getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
			repaint(); 
		}

		try
		{
			viewPanel.showStatus("");
               	} catch (NullPointerException e) {}
	}
	
	public void mouseClicked(MouseEvent ev)
    {
		if (!isEnabled()) return;
		
		int mod = ev.getModifiers();
        
		requestFocusInWindow();
        int clicks = ev.getClickCount();

		// Only a plain button-1 click, with no other buttons or modifier keys, is handled.
		if ((mod & ~InputEvent.BUTTON1_MASK) == 0)
		{
			if (clicks == 2)
			{
				viewPanel.doubleClick(cellIndex);
			}
			else if (clicks == 1)
			{
				// Marking and selection change together under the panel's lock. Clicking the
				// already-selected cell with no marked atom deselects: cell 3 selected, click on
				// empty space, markedAtom -1, selected index becomes -1.
				synchronized (viewPanel.getMolPanelLock())
				{
					if (viewPanel.isAtomMarkAndHighlightEnabled()) markAtom();
					int i = cellIndex;
					if (viewPanel.getSelectedCellIndex() == i && markedAtom == -1)
						i = -1;
					viewPanel.setSelectedCellIndex(i);
				}
			}
		}
	}


	/**
	 * Shows the popup menu on a popup trigger and repaints if not animated.
	 */
	 
	public void mouseReleased(MouseEvent ev)
	{
		if (!isEnabled()) return;
		
		// Popup triggers are checked on release as well as press, since AWT reports the trigger on
		// either event depending on the platform.
		if (ev.isPopupTrigger() && viewPanel.arePopupMenusEnabled())
		{
			viewPanel.setSelectedCellIndex(cellIndex);
			showPopup(ev);
		}
		// Animated cells are repainted by their animation, so only static cells repaint here.
		if (!viewPanel.isAnimated(cellIndex)) repaint();
	}

	public synchronized void mousePressed(MouseEvent ev)
	{
		if (!isEnabled()) return;

		viewPanel.updateCleanDim(this);
		
        initDrag(ev);
        boolean isPopupTrigger = (ev.isPopupTrigger() && viewPanel.arePopupMenusEnabled());
        // A press while a popup is visible only dismisses it; otherwise a popup trigger selects
        // this cell and opens the menu.
        if (popupVisible())
        {
            currentPopup.setVisible(false);
            currentPopup = null;
        }
        else if (isPopupTrigger)
        {
			viewPanel.setSelectedCellIndex(cellIndex);
            showPopup(ev);
		}

		// Rotation transform at the start of a drag, returned by callback("getSavedTransform").
		if (!isPopupTrigger)
		{
			savedTransform = painter.getRTransform();
		}
	}

	private boolean popupVisible()
	{
		return (currentPopup != null && currentPopup.isVisible());
	}
	
	private void showPopup(MouseEvent ev)
	{
		// The menu is rebuilt for each trigger from panel factories, so it reflects the current
		// document, animation state and detachability.
		JPopupMenu popup = new JPopupMenu();
		JMenu menu;
            
		popup.add(menu = viewPanel.createTransformMenu(true));
		viewPanel.addTransformViewMenuItems(menu, true, null);
		viewPanel.addAnimationMenu(popup, true, cellIndex, null);
		popup.addSeparator();
		viewPanel.addViewSubmenus(popup, true);
		popup.addSeparator();
		popup.add(menu = BasicActions.createEditMenu(false));
		viewPanel.makeEditMenu(menu, true, null);
		popup.add(menu = BasicActions.createStructureMenu(false));
		viewPanel.makeStructureMenu(menu, true, null);
		popup.addSeparator();
        // Save menu only for non-animated documents
        if (document != null && document.getMoleculeMovie()==null)
            viewPanel.makeSaveAsMenu(popup, true, null);
		viewPanel.addPrintMenu(popup, true, null);
		
		// Detach and page entries appear only outside a zoom window; the detach item is enabled
		// only if the panel allows detaching.
		if (!inZoomWindow)
		{
			popup.addSeparator();
			windowAction.addTo(popup, KeyEvent.VK_COMMA);
			
			windowAction.setEnabled(viewPanel.isDetachable());
			
            if (isMultipageEnabled())
                viewPanel.addPagesMenu(popup, true);
            
			popup.addSeparator();
		}
        
		viewPanel.addHelpMenu(popup, true, null);
		MolPanel.setPopupHeavyWeight(popup);
		viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex),
								   viewPanel.getAnimLength(cellIndex));
		popup.show(ev.getComponent(), ev.getX(),  ev.getY());
		// Remembered so the next press can hide it and so drags and DnD are ignored while it is
		// open.
		currentPopup = popup;
	}

	/**
	 * Both helpers wrap a single scale or translation in an identity transform and compose it
	 * through transform, without rescaling.
	 */
	private void scale(double mag)
	{
		CTransform3D U = new CTransform3D();
		U.setIdentity();
		U.setScale(mag);		
		transform(U);
	}

	private void scroll(double dx, double dy)
	{
		CTransform3D U = new CTransform3D();
		U.setIdentity();
		U.setTranslation(dx, dy, 0);
		transform(U);
	}

	/**
	 * Scrolls so the selected page is centred horizontally and vertically. Pixel offsets are
	 * divided by the painter scale over 1.54, the same divisor the fit methods and hit test use.
	 * Screen y grows downward while transform y grows upward, so the vertical term is inverted.
	 * Example: canvas width 600, page width 400, page left at 50, giving a horizontal shift of 50
	 * pixels.
	 */
	public void centralize(PageSettings ps)
	{
		Dimension canvasSize = getSize();
		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
		Dimension d = painter.getMultipageCellBounds(ps);
		double mag = painter.getScale() / 1.54;
		double dx = (((canvasSize.width - d.width) / 2) - upperLeft.x) / mag;
		double dy = (upperLeft.y -  ((canvasSize.height  -  d.height) / 2)) / mag;
		scroll(dx, dy);
		
	}

	/**
	 * Composes the width-fit factor as a relative scale, then scrolls so the selected page's left
	 * edge sits at x=2 while its upper-left y stays where it was before scaling.
	 */
	public void fitPageWidth()
	{
		if (!isMultipageEnabled()) return;
		PageSettings ps = document.getPageSettings();
		DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);
		double m = painter.getWidthFitScale(getSize(), document);
		scale(m);
		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
		double mag = painter.getScale() / 1.54;
		scroll((2 - upperLeft.x) / mag, (upperLeft.y - oldUpperLeft.y) / mag);			
	}

	/**
	 * Like fitPageWidth, but fits the height and pins the page top at y=2 while keeping its x
	 * position.
	 */
	public void fitPageHeight()
	{
		if (!isMultipageEnabled()) return;
		Dimension canvasSize = getSize();
        // Outside a zoom window, 1.5 base-font heights are reserved for the page info line drawn
        // by paintGraphics.
        if (!inZoomWindow) // reserve space for the page info line
            canvasSize.height -= painter.getCommon().getBaseFont().getSize() * 1.5;
		PageSettings ps = document.getPageSettings();
		DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);
		double m = painter.getHeightFitScale(canvasSize, document);
		scale(m);
		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
		double mag = painter.getScale() / 1.54;
		scroll((oldUpperLeft.x - upperLeft.x) / mag,  (upperLeft.y - 2) / mag);
	}

    public void fitPage()
    {
        if (!isMultipageEnabled()) return;
		Dimension canvasSize = getSize();
        if (!inZoomWindow) // reserve space for the page info line
            canvasSize.height -= painter.getCommon().getBaseFont().getSize() * 1.5;
		PageSettings ps = document.getPageSettings();
		double m1 = painter.getHeightFitScale(canvasSize, document);
		double m2 = painter.getWidthFitScale(canvasSize, document);
		// The smaller factor fits the whole page. If the height limits it (also on a tie), the
		// page is centred horizontally and its top pinned at 2; otherwise its left edge is pinned
		// at 2 and it is centred vertically.
		double m = Math.min(m1, m2);
		scale(m);
		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
		double mag = painter.getScale() / 1.54;
		Dimension pageSize = painter.getMultipageCellBounds(ps);
		if (m == m1)
		{
			scroll((((canvasSize.width - pageSize.width) / 2) - upperLeft.x) / mag, (upperLeft.y - 2) / mag);
		}
		else
		{
			scroll((2 - upperLeft.x) / mag, (upperLeft.y - ((canvasSize.height - pageSize.height) / 2)) / mag);
		}
    }

    /** MouseMotionListener method */

    public void mouseMoved(MouseEvent ev)
    {
            // Runs only while registered, which setEnabled limits to the enabled state. The hit
            // box is a square centred on the pointer whose side is twice the atom size, scaled by
            // rotation and painter scale over 1.54.
            if (!viewPanel.isAtomMarkAndHighlightEnabled() || document==null) return;
            
            int diameter = (int)Math.round((2 * getPainter().getAtomSize() * getPainter().getRTransform().getScale() * getPainter().getScale()) / 1.54);
            Rectangle hitBox = new Rectangle(ev.getX() - diameter /2 , ev.getY() - diameter / 2, diameter, diameter);
            int focused = -1;
            boolean found = false;
            double topZ = Double.MIN_VALUE;
           
            // Among atoms whose projected point lies in the box, the one with the largest
            // transformed z wins; the found flag makes the first hit the starting candidate.
            for (int i=0; i<document.getMainMoleculeGraph().getAtomArray().length ; i++)
            {
                MolAtom atom = document.getMainMoleculeGraph().getAtomArray()[i];
                DPoint3 viewPoint = new DPoint3(atom.getX(), atom.getY(), atom.getZ());
                if (hitBox.contains(getPainter().calcGP(viewPoint.x, viewPoint.y, viewPoint.z)))
                {
                    getPainter().getTransformMatrix().transform(viewPoint);
                    if (!found)
                    {
                        topZ = viewPoint.z;
                        found = true;
                        focused = i;
                    }
                    else
                    {
                        if (viewPoint.z > topZ)
                        {
                            topZ = viewPoint.z;
                            focused = i;
                        }
                    }
                }
            }
            // Passes -1 when nothing is hit; highlightAtom returns at once when the index is
            // unchanged, so moving within one atom causes no repaint.
            highlightAtom(focused);
    }
    

	/** MouseMotionListener method. */

	public void mouseDragged(MouseEvent ev)
	{
		if (!isEnabled()) return;
		if (!viewPanel.isDraggable()) return;

		boolean animated = viewPanel.isAnimated(cellIndex);

        int mod = ev.getModifiers();

		double[] spin = null;
		synchronized (this)
		{
            MDocument doc = document;
            if (doc != null && !doc.isEmpty()
				&& !popupVisible())
			{
				// Quality drops from 1 to 0 while dragging; paintGraphics restores it after the
				// next draw.
				if (painter.getCommon().getDispQuality() == 1)
				{
					isLowQuality = true;
					painter.getCommon().setDispQuality(0);
				}
                double mag = painter.getScale();
				int nav = getNavMode();
				DPoint3 roto = calcTransformCenter(nav);
				int x = ev.getX();  
				int y = ev.getY();
				CTransform3D U = new CTransform3D();
				U.setIdentity();

				// Ctrl or nav mode 0 translates by the pointer delta over the painter scale, with
				// y inverted. Example: scale 2, pointer 10 px right and 4 px down, giving dx 5, dy
				// -2.
				if ((mod & InputEvent.CTRL_MASK) != 0 || nav == 0)
				{
					double dx = ((x - draggedPointerX) / mag);
					double dy = ((draggedPointerY - y) / mag);
					U.setTranslation(dx, dy, 0);
				}
				else if ((mod & InputEvent.SHIFT_MASK) == 0 &&  nav != 32)
				{
					if      (nav == 8)
					{
						zoomRotate(ev, U, false);
						U.setRotationCenter(roto);
					}
					else if (nav == 16)
					{
						rotZ(ev, U);
						U.setRotationCenter(roto);
					}
					else if (nav == 24)
					{
						rot3D(ev, U);
						U.setRotationCenter(roto);
						// With drag-to-spin on an animated cell, the drag becomes a spin instead
						// of a direct transform: rate 500*dragPhi/dt about axis (dragPhiX,
						// dragPhiY), with dt floored at 1 to avoid dividing by zero.
						if (animated && viewPanel.getDragToSpin())
						{
							long dt = Math.max(getDragTime(ev), 1);
							spin = new double[4];
							spin[0] = (500 * dragPhi) / dt;
							spin[1] = dragPhiX;
							spin[2] = dragPhiY;
							spin[3] = 0;
						}
					}
				}
				else
				{
					zoomRotate(ev, U, true);
					U.setRotationCenter(roto);
				}

				// A direct transform also becomes the new baseline, so rewind and export return to
				// the orientation the user left.
				if (spin == null)
				{
					transform(U);
					if (preTransform0 == null)
						preTransform0 = new CTransform3D();
					painter.getRTransform(preTransform0);
				}
			}
		}

		// The spin is handed to the panel after this canvas's lock is released.
		if (spin != null)
            viewPanel.setSpin(cellIndex, spin);
                
        if (document!=null && document.getPageSettings().isMultiPageEnabled())
        {
            painter.updateMultipage(document.getPageSettings(), getSize());
            if (viewFrame != null)
                viewFrame.updateStatusBarSettings();
        }
        
		repaint();
        // Stored last so the next drag event measures its delta from this one.
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
	}

	/** Calculates the center of rotation as the projection of the
		center of the mol doc onto the view screen. */

	public DPoint3 calcTransformCenter()
	{
		// The panel fills roto for this cell index.
		DPoint3 roto = new DPoint3();
		viewPanel.calcTransformedCenter(cellIndex, roto);
		return roto;
	}

	protected DPoint3 getCenter()
	{
		return moleculeCenter;
	}

	public void setCenter(DPoint3 o)
	{
		moleculeCenter = o;
	}

	public synchronized void calcTransformedCenter(DPoint3 roto)
	{
		// The molecule centre is copied and pushed through the painter's rotation transform; roto
		// is left untouched when no centre is set.
		DPoint3 p = moleculeCenter;
		if (p != null)
		{
			roto.x = p.x;
			roto.y = p.y;
			roto.z = p.z;

			CTransform3D t = painter.getRTransform();
			t.transform(roto);
		}
	}

    public synchronized void transform(CTransform3D u)
    {
		transform(u, false);
    }

	public synchronized void transform(CTransform3D u, boolean reScale)
	{
		painter.transform(u,reScale);
	}

	/** ActionListener method */

	public void actionPerformed(ActionEvent ev)
	{
		String cmd = ev.getActionCommand();
		// The detach action switches the panel to window mode 1 for this cell; the hourglass ends
		// in finally even if that fails.
		if (cmd != null && cmd.equals("window"))
		{
			viewPanel.beginHourglass();
			try
			{
				viewPanel.setWinmode(1, cellIndex);
			}
			finally
			{
				viewPanel.endHourglass();
			}
		}
	}

	/**
	 * The zoom-window size depends on winScale, so the cached preferred size is cleared.
	 */
	public synchronized void setReqScale(double m) { winScale=m; preferredSize1=null; }

	public Dimension getReqSize()
	{
		return rsize;
	}

	/**
	 * Unless the panel scales tabs automatically, the painter is refitted so the document fills
	 * the requested size.
	 */
	public synchronized void setReqSize(Dimension d)
	{
		boolean autoTabScale = (viewPanel != null && viewPanel.getAutoTabScale());
		this.rsize = d;
		
		if (painter != null && (!autoTabScale))
		{
			painter.setBoundsFor(document);

			// Lets adjust the scale to the requested size.
			painter.setScreen(d);
			painter.setScale(painter.maxScale(d));
		}
		preferredSize1 = null;
	}

    /**
     * Fits the page into 196x196 and stores the resulting scale in winScale. Example: page
     * 392x588, ratios 0.5 and 0.333, min 0.333. The returned size is always MIN_WIDTH by
     * MIN_HEIGHT, and fitPage refits the view.
     */
    private Dimension calcMultipagePreferredSize(MDocument doc)
    {
        Dimension d = new Dimension();
        Dimension pageSize = painter.getMultipageCellBounds(doc.getPageSettings());
        double m1 = 196.0 / (double)pageSize.width;
        double msc = 196.0 / (double)pageSize.height;
        
        m1 = Math.min(m1, msc);
        winScale = m1 * painter.getScale();
        pageSize.width = (int) (pageSize.width  * winScale);
        pageSize.height  = (int) (pageSize.height * winScale);
        d.width = MIN_WIDTH;
        d.height = MIN_HEIGHT;
        fitPage();
        return d;
    }
    
	/** Returns the preferred size, based on the magnification
	 * factor and the size of the molecule. */

	public Dimension getPreferredSize()
	{
		// The cached path applies in a zoom window, or with a positive fixed tab scale and a
		// single cell; it sizes the canvas to the painter's bounds at that scale.
		double tabScale = viewPanel != null ? viewPanel.getTabScale(true) : -1;
		boolean autoTabScale = (viewPanel != null && viewPanel.getAutoTabScale());
		boolean onlyOne = viewPanel != null && viewPanel.getCellCount() == 1;
		boolean inWin = inZoomWindow;
		if (inWin || (tabScale > 0 && !autoTabScale && onlyOne) )
		{
            double x = inWin ? winScale : tabScale;
			Dimension d = preferredSize1;
			if (d == null)
			{
                MDocument doc = document;
                if (doc == null)
					d = rsize;
				else
				{
					// Side effect: the painter's scale and bounds are changed to measure the
					// document.
					painter.setScale(x);
					painter.setBoundsFor(doc);
					Rectangle r = painter.getBounds();
					d = new Dimension(inWin && r.width < MIN_WIDTH ? MIN_WIDTH : r.width,
						inWin && r.height <  MIN_HEIGHT ? MIN_HEIGHT : r.height);
					// Oversized window bounds shrink winScale by the smaller ratio. Example:
					// bounds 1200x800, mw 0.5, mh 0.75, so winScale becomes scale*0.5 and the size
					// becomes 600x600.
					if (inWin && (r.width > MAX_WIDTH || r.height > MAX_HEIGHT))
					{
						double mw = (double) MAX_WIDTH / (double)r.width;
						double mh = (double) MAX_HEIGHT / (double)r.height;
						double m = Math.min(mh, mw);

						winScale = painter.getScale() * m;
						d.width = MAX_WIDTH;
						d.height = MAX_HEIGHT;
					}
                    if (doc.getPageSettings().isMultiPageEnabled())
                        d = calcMultipagePreferredSize(doc);
                }
				preferredSize1 = d;
            }
            return d;
        }
        else if (rsize == null)
            throw new RuntimeException("ViewCanvas.getPreferredSize() returns null because setReqSize had not been called");
			
        // Multipage documents recompute their size on every call and store it as the requested
        // size.
        if (document != null && document.getPageSettings().isMultiPageEnabled())
		{
            Dimension d = calcMultipagePreferredSize(document);
			preferredSize1 = d;
            rsize = d;
		}

        return rsize;
    }
	
	
	public Dimension getMinimumSize()
	{
		
		// Never smaller than preferred, so layouts cannot shrink the canvas below it.
		return getPreferredSize();
	}

	void clean(int dim)
	{
		// Security failures go to the firewall error display; any other failure is reported with
		// the dimension in its label, such as "Error in module Clean2D".
		try
		{
			viewPanel.clean0(cellIndex, dim, true);
			repaint();
		}
		catch (SecurityException sex)
		{
			viewPanel.getErrorDisplay().firewallError(sex, null);
		}
		catch (Throwable ex)
		{
			viewPanel.getErrorDisplay().error("Error in module Clean" + dim + "D" ,ex);
		}
	}

	public int getCellIndex()
	{
		return cellIndex;
	}

	public int getAnimLength()
	{
        MDocument doc = document;
        MMoleculeMovie mmm = doc != null ? doc.getMoleculeMovie() : null;        
        // A document without a movie counts as one frame.
        return (mmm != null) ? mmm.getMoleculeCount() : 1;
    }

	public void rewind()
	{
		synchronized (this)
		{
			// Back to frame 0 and the baseline orientation, so replay starts where the last
			// animation began.
			MMoleculeMovie mmm = document.getMoleculeMovie();
			if (mmm!=null) mmm.setCurrentFrameIndex(0);
            if (preTransform0 != null)
            {
                painter.setRTransform(preTransform0);
            }
		}
        repaint();
    }

	public void setAnimIndex(int i)
	{
		synchronized (this)
		{
			MMoleculeMovie mmm = document.getMoleculeMovie();
			if (mmm!=null) mmm.setCurrentFrameIndex(i);
			// Setting frame 0 records the current orientation as the new baseline for rewind and
			// export.
			if (i == 0)
			{
				if (preTransform0 == null)
					preTransform0 = new CTransform3D();
				painter.getRTransform(preTransform0);
			}
		}
        repaint();
    }

    public int getAnimIndex()
    {
        MDocument doc = document;
        if (doc == null) return 0;
        MMoleculeMovie mmm = doc.getMoleculeMovie();
        return mmm != null ? mmm.getCurrentFrameIndex() : 0;
    }

    /**
     * CallbackIface method.
     */

    public Object callback(String method, Object arg)
    {
        // String-dispatched callbacks; anything not listed, or a condition that fails, returns
        // null.
        if (method.equals("setTransform"))
        {
            painter.setRTransform((CTransform3D)arg);
            repaint();
        }
        else if (method.equals("canbeDnDdrag"))
        {
            // Bits 3 to 5 of the display options hold the navigation option; DnD dragging is
            // allowed only when it is 0, a document exists and no popup is open. Example: dispopts
            // 0x08 gives 1, so no DnD.
            int navopts = (viewPanel.getDispopts() & 0x38)>>3;
            MDocument doc = document;
            if (doc != null && !popupVisible() && navopts==0)
                return new Boolean(true);
        }
        else if (method.equals("startrot"))
        {
            ViewHandler vh = viewPanel.getViewHandler();
            // Rotation start and stop are forwarded to this cell's frame in the view handler when
            // one exists, after the panel updates the cell's animation state.
            CallbackIface c = (CallbackIface) vh.getFrame(cellIndex);
			viewPanel.setAnimatedIfNeeded(cellIndex);
            if (c != null) c.callback(method,arg);
        }
        else if (method.equals("stoprot"))
        {
            ViewHandler vh = viewPanel.getViewHandler();
            CallbackIface c = (CallbackIface) vh.getFrame(cellIndex);
			viewPanel.setAnimatedIfNeeded(cellIndex);
            if (c != null) c.callback(method,arg);
        }
        else if (method.equals("getSavedTransform"))
        {
            return savedTransform;
        }
        else if (method.equals("getIndex"))
        {
            return new Integer(cellIndex);
        }
        else if (method.equals("debug"))
        {
            int d = viewPanel.getDebug();
            DnD dnd = viewDnD;
            if (dnd != null) dnd.setDebug(d);
        }
        return null;
    }

	/**
	 * Creates image to export in specified image format.
	 */
	 
	void saveImage()
	{
        
        try
        {
            Dimension d = getSize();
            // Frame count: an animated cell exports its movie frames, or the spin animation length
            // if it has only one; a static cell exports one image.
            int n = getAnimLength();

            if (viewPanel.isAnimated(cellIndex))
            {
                if (n==1) n = viewPanel.getSpinAnimLength(cellIndex);
            }
            else
                n = 1;
            
            SaveImageTool sit = viewPanel.getSaveImageTool();
            Object[] imgs = sit.createInitialImages(d, viewPanel.getMolbg(getDim(), cellIndex), painter.getScale(), n);
            
            // On Windows, EMF export goes through ImageExportUtil. Global GUI properties are
            // forced on to collect them, then the flag is restored. Success returns early; failure
            // falls through to the generic path.
            if( sit.getFormat() != null && sit.getFormat().equals("emf") &&
                Environment.MSWINDOWS){
                boolean success = false;

                MDocument doc = viewPanel.getDocument(cellIndex);
                Molecule m =  doc.getPrimaryMolecule();
                
                boolean tmp = viewPanel.getSaveGlobalGUIProperties();
                viewPanel.setSaveGlobalGUIProperties(true);
                Properties props = ImageExportUtil.mergeProperties(viewPanel.getUserSettings(), viewPanel.getGlobalGUIProperties(),
                                                 new Rectangle(sit.getImageSize()));
                props.setProperty("isSketcher", "true");
                props.setProperty("transbg", Boolean.toString(sit.isTransparent()));                    
                viewPanel.setSaveGlobalGUIProperties(tmp);
                    
                    
                String params = ImageExportUtil.createImageExporterParameter(props, "emf", m.getDocument());
                success = ImageExportUtil.generateEMFToFile(m.toFormat("mrv"),  params, sit.getImageFile().getAbsolutePath());
                if( success ){
                    viewPanel.setSaveCwdToUserSettings(sit.getImageFile());
                    return;
                }
            }

            if (imgs!=null)
            {
                double relmag = sit.getMagnification();
                MarvinModule r = viewPanel.getAnimatorForSaving(cellIndex);
                synchronized (this)
                {
					// Every frame starts from the baseline orientation, and the animator's "next"
					// step advances the view between frames.
					if (preTransform0 != null)
						painter.setRTransform(preTransform0);
                    for (int i=0; i<n; i++)
                    {
                        Graphics2D g;
                        // The kind of image is decided from the first element: direct Graphics2D,
                        // an ExportGraphics wrapper needing the export module, or an AWT Image.
                        if (imgs[0] instanceof Graphics2D)
                            g = (Graphics2D) imgs[i];
                        else if (imgs[0] instanceof ExportGraphics)
                        {
                            Object mm = sit.getExportModule();
                            g = ((ExportGraphics) imgs[i]).getGraphics2D((CallbackIface) mm);
                        }
                        else // Image case
                            g = (Graphics2D) ((Image)imgs[i]).getGraphics();

                        // A single-frame export paints the currently shown frame rather than frame
                        // 0.
                        int j = (n==1 ? getAnimIndex() : i);
                        if (r!=null) r.modfunc("next");


                        // Transparency is set for export and restored after each frame, so the
                        // on-screen painter keeps its setting.
                        boolean oldTransparency = getPainter().isTransparent();
                        getPainter().setTransparent(sit.isTransparent());
                        paintGraphics(g, d, true, relmag, j);
                        getPainter().setTransparent(oldTransparency);
                    }
                }
                sit.exportImage(imgs);
            }
        }
        catch (OutOfMemoryError er)
        {
            viewPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", er);
        }
    }

    /** Returns the DnD object. Under java 1.1, viewDnD is null. */

    public synchronized DnD getDnD()
    {
        // Created lazily and only when a panel exists and the runtime version string does not
        // start with "1.1"; otherwise null is returned.
        if (viewDnD == null && viewPanel != null)
        {
            String jver = System.getProperty("java.version"); // Java Version
            if (!jver.startsWith("1.1"))
            {
                viewDnD = new DnD("view.swing.ViewDnD", this, viewPanel,
                                  viewPanel, DnDConstants.ACTION_COPY_OR_MOVE,
                                  "ACTION_COPY", viewPanel.getDebug()); 
            }
        }
        return viewDnD;
    }

    /** PropertyChangeListener method. Deals with
     * "navmode" and "tabScale" properties. */

    public void propertyChange(PropertyChangeEvent ev)
    {
        String name = ev.getPropertyName();
        if (name.equals("navmode"))
        {
            // The canvas takes the panel's current cursor, except that a wait cursor is replaced
            // by the default one.
            Cursor cc = viewPanel.getCurrentCursor();
            if (cc.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
                cc = Cursor.getDefaultCursor();
            setCursor(cc);
        }
        else if (name.equals("tabScale"))
        {
            // The preferred size depends on the tab scale, so the cache is cleared.
            preferredSize1 = null;
        }
    }

	public void initCellRendering()
	{
		// Both transform snapshots are dropped; preTransform0 is recreated at the next document
		// install, drag or setAnimIndex(0).
		preTransform0 = null;
		savedTransform = null;
	}

    /** Initializes transient part of the ViewCanvas,
     * after either the constructor or the reading-in of
     * a serialized object. */

    public void initTransient()
    {
        // Called from the constructor and after serialization: registers for panel property
        // changes and rebuilds the DnD handler.
        if (viewPanel != null) viewPanel.addPropertyChangeListener(this);
        viewDnD = null;
        if (viewPanel != null) getDnD();
    }

    protected void removeFromListeners()
    {
        // Undoes the registrations made by the constructor and initTransient.
        viewPanel.removePropertyChangeListener(this);
        windowAction.removeActionListener(this);
    }

    /**
     * Discards the popup menu of this canvas.
     */

    public void removePopupMenu()
    {
        currentPopup = null;
    }

    /** at serialization, sets up defaults
     * and stowes away the principal transient
     * objects. */

    private synchronized void writeObject(ObjectOutputStream out)
         throws IOException
    {
        // The canvas leaves the panel's listeners and drops its DnD handler while being written,
        // then initTransient reattaches both so the live canvas keeps working.
        if (viewPanel != null) viewPanel.removePropertyChangeListener(this);
        viewDnD = null;
        out.defaultWriteObject();
        initTransient();
    }

	public void setViewFrame(MViewFrame frame)
	{
		viewFrame = frame;
	}

    /**
     * Resets MolPainter, scales and center molecule. 
     */
     
    public void resetView()
    {
	    // After resetting the painter, a multipage document is refitted to its page; otherwise
	    // bounds are refitted to the document.
	    painter.resetMolPainter();
		preferredSize1 = null;
		if (isMultipageEnabled())
		{
			fitPage();
		}
		else
		{
			painter.setBoundsFor(document);
		}
		repaint();
    }
        
    public boolean isMultipageEnabled()
    {
        if (document == null) return false;
        return document.getPageSettings().isMultiPageEnabled();
    }

    public void previousPage()
    {
        if (!isMultipageEnabled())
        {
            return;
        }
        PageSettings ps = document.getPageSettings();
        // Clamped at the first page; the selected page is then centred and repainted.
        int previousPage = ps.getSelectedPage() - 1;
        if (previousPage >= 0)
        {
            ps.setSelectedPage(previousPage);
        }
        else
        {
            ps.setSelectedPage(0);
        }
        centralize(ps);
        repaint();
    }

    public void nextPage()
    {
        if (!isMultipageEnabled())
        {
            return;
        }
        PageSettings ps = document.getPageSettings();
        int nextPage = ps.getSelectedPage() + 1;
        // The last page index is columns*rows-1; example: 2 columns and 3 rows give 5, and a move
        // past it stays on 5.
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if (nextPage <= lastPage)
        {
            ps.setSelectedPage(nextPage);
        }
        else
        {
            ps.setSelectedPage(lastPage);
        }
        centralize(ps);
        repaint();
    }

    public void firstPage()
    {
        if (!isMultipageEnabled())
        {
            return;
        }
        PageSettings ps = document.getPageSettings();
        ps.setSelectedPage(0);
        centralize(ps);
        repaint();
    }

    public void lastPage()
    {
        if (!isMultipageEnabled())
            return;
        PageSettings ps = document.getPageSettings();
        // Selects index columns*rows-1, then centres that page.
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() -1);
        centralize(ps);
        repaint();
    }

    private void markAtom()
    {
        if (document!=null) 
        {
            // Clicking the atom that is already marked and hovered changes nothing.
            if (highlightedAtom == markedAtom && highlightedAtom!=-1) return;
            
            document.clearCheckerMarks();
            
            // Click on empty space with a mark: unmark and report (-1, -1). Click on a hovered
            // atom: mark it in mark color, replacing its highlight color, and report (cell, atom).
            // Empty click without a local mark: report (-1, -1) only if the panel still records a
            // mark.
            if (highlightedAtom == -1 && markedAtom != -1)  
            {
                viewPanel.doFireAtomMarkLocationChange(-1, -1);
                markedAtom = -1;
            }
            else if (highlightedAtom != -1)
            {
                markedAtom = highlightedAtom;
                document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {document.getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
                viewPanel.doFireAtomMarkLocationChange(cellIndex, markedAtom);
            }
            else
                if (highlightedAtom == -1
                    && viewPanel.getOldMarkedCell() != -1 && viewPanel.getOldMarkedAtom() != -1)
                    viewPanel.doFireAtomMarkLocationChange(-1, -1);

            repaint(); 
        }
    }

    public void markAtom(int atomNumber)
    {
        // Acts like hovering then clicking the given atom, when marking is enabled.
        if (!viewPanel.isAtomMarkAndHighlightEnabled()) return;
        highlightAtom(atomNumber);
        markAtom();
    }

    
    public void removeAtomMark(boolean firePropertyChange)
    {
        if (document==null) return;
        if (markedAtom==-1) return;

        if (firePropertyChange) viewPanel.doFireAtomMarkLocationChange(-1, -1);

        markedAtom = -1;
        highlightedAtom = -1;
        document.clearCheckerMarks();
        repaint();
    }


    public void highlightAtom(int atomNumber)
    {
        if (atomNumber==highlightedAtom) return;
        if (highlightedAtom!=-1 || highlightedAtom!=atomNumber)
            document.clearCheckerMarks(); // dropping checker marks results in dropping already highlighted atom too, so mark atom has to be renewed

        // The new highlight is drawn first, then the marked atom is re-added, since the clear
        // above removed every checker mark.
        if (!viewPanel.isAtomMarkAndHighlightEnabled()) return;
        if (atomNumber != -1) document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {document.getMainMoleculeGraph().getAtomArray()[atomNumber]}, null, ATOM_HIGHLIGHT_COLOR));
        
        highlightedAtom = atomNumber;
        if (markedAtom != -1) 
            document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {document.getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
        
        repaint();
    }

    public int getMarkedAtom() {return markedAtom;}
    public int getHighlightedAtom() {return highlightedAtom;}
}
