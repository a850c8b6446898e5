/*
 * Hosts an interactive molecule editor in a Swing component: mouse, wheel and property-change
 * events become commands on a MolEditor, and the result is painted with an overlay for typed keys
 * and their completions. The editor owns the molecule, painter, selection and undo history. The
 * surrounding SketchPanel supplies scale, scrollbars, settings, error display and control refresh,
 * and most methods end by asking it to update. A gesture runs mousePressed, then mouseDragged,
 * then mouseReleased, which share the popdown, ctrlKeyPress, notCopy and isViewRotated flags. The
 * canvas also renders off-screen images, runs 2D/3D cleaning on a cloned molecule and exposes
 * per-atom and per-bond edits that callers reach with model objects.
 */
package beldetia.marvin.sketch.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Implements CallbackIface so the editor and dynamically loaded modules can query the canvas
 * through string-keyed callback requests.
 */
public final class SketchCanvas extends MolCanvas
	implements MouseListener, MouseMotionListener, PropertyChangeListener, StereoConstants, MouseWheelListener, CallbackIface {

	private static final long serialVersionUID = -6133440285863686988L;
	/**
	 * Caps the completion rows drawn under the typed keys. With 20 completions, 15 rows are drawn
	 * and a "..." row takes slot 15, giving 16 rows in total.
	 */
	private static final int MAX_COMPLETIONS = 16;

	/**
	 * Created once in the constructor; nearly every method delegates to it, and its painter may
	 * later be replaced by setAtomAndBondSizes.
	 */
	private final MolEditor medit;
	private SketchPanel sketchPanel;
	/**
	 * Set only by showPopup when the panel returns a menu; cleared by stop and writeObject so
	 * popupVisible reports false.
	 */
	private transient JPopupMenu currentPopup = null;
	/**
	 * Set when a press only closed an open popup, so the matching release is ignored instead of
	 * acting on the molecule.
	 */
	private boolean popdown = false;
	/**
	 * Set once ctrlOptDrag has switched the sketch mode during a drag; reported to drag-and-drop
	 * through the "canbeDnDcopy" callback and reset on every press.
	 */
	private boolean ctrlKeyPress = false;
	/**
	 * Set on the first drag event that did not enter copy-drag mode, so a modifier pressed later
	 * in the same gesture cannot start a copy drag.
	 */
	private boolean notCopy = false;
	/**
	 * Records whether a history entry already exists for the current sequence of view rotations;
	 * mouseReleased and undo maintain it.
	 */
	private boolean isViewRotated = false;
	/**
	 * Returned by getPreferredSize; 430x350 until setPrefsize replaces it.
	 */
	private Dimension prefsize = new Dimension(430,350);
	/**
	 * Area anchored at the top-left corner that the key-input overlay last covered; displayKeyin
	 * grows it, and repaintKeyinString repaints at least this much so older, longer text is
	 * erased.
	 */
	private Rectangle keyboardInputRect = new Rectangle(0,0,0,0);

	/**
	 * The painter is built on the panel's shared painterCommon at the panel's current scale.
	 * Registering with the panel lets its "scale" changes reach the painter through
	 * propertyChange.
	 */
	SketchCanvas(SketchPanel mpan) {
		this.sketchPanel = mpan;
		MolPainter painter = new MolPainter(mpan.painterCommon, 0.0, 0.0, 0.0, 0.0);
		painter.setScale(mpan.getScale());
		medit = new MolEditor(painter,this);
		mpan.addPropertyChangeListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}
	
	void stop() {
		// Dropping the reference makes popupVisible false, so mouse handling no longer defers to a
		// popup.
		currentPopup = null;
	}

	void setMol(Molecule m) {
		medit.setMol(m);
		MDocument doc = m.getDocument();
		Object scale = null;
		if (doc != null) {
			// The document's stored view transform is applied to the painter before any scale is
			// considered.
			medit.getPainter().setRTransformFromDocument(doc);
			scale = doc.properties().getObject("scale");
		}

		if (sketchPanel != null) {
			UserSettings settings = sketchPanel.getUserSettings();
			// A stored "scale" is adopted only when user settings enable saving and loading zoom
			// with the document; it is cast to Double, so a stored value of any other type throws
			// ClassCastException.
			if ((scale != null) &&
					(settings != null) &&
					settings.getSaveLoadZoomFactorToMRV()) {
				sketchPanel.setScale(((Double) scale).doubleValue());
			}
			sketchPanel.setScrollbars(true);
		}
		repaint();
	}

	public MolEditor getEditor()
	{
		return medit;
	}

	double getAtomSize() {
		return medit.getAtomSize();
	}

	void setAtomAndBondSizes(double l, double w) {
		// Held on the panel lock so the painter swap and the two editor updates are not
		// interleaved with other code that holds the same lock.
		synchronized (sketchPanel.getMolPanelLock()) {
			MolPainterCommon c = sketchPanel.painterCommon;
			// Bond spacing is written into the shared painterCommon, so every painter built on it
			// sees the new width.
			c.setBondSpacing(w);
			MolPainter painter = new MolPainter(c, 0.0, 0.0, 0.0, 0.0);
			painter.setBackground(sketchPanel.getBackground());
			painter.setScale(sketchPanel.getScale());
			painter.setAtomSize(l);
			medit.setPainter(painter);
			// The new atom size l and bond width w are also passed to the editor as command
			// arguments after the painter swap.
			medit.edit(10, l);
			medit.edit(11, w);
			repaint();
		}
	}

	Molecule getMol() {
		return medit.getMol();
	}

	public MolPainter getPainter() {
		return medit.getPainter();
	}

	void selectAll() {
		medit.edit(13);
		repaint();
	}

	void mapAtoms(int method) {
		// The caller's method value is passed directly as an editor command code, then a fixed
		// follow-up command runs before the repaint.
		medit.edit(method);
		medit.edit(25);
		repaint();
	}

	void unmapAtoms() {
		medit.edit(26);
		repaint();

	}

	void setCorner(int x, int y, boolean addToHist) {
		medit.setCorner(new Point(x,y), addToHist);
		repaint();
	}

	Point getCorner() {
		return medit.getCorner();
	}

	void reset() {
		medit.edit(12);
		// Besides the editor command, reset discards any typed key input held by the panel.
		sketchPanel.clearKeyin();
		repaint();
		if (sketchPanel != null)
			sketchPanel.setScrollbars(true);
	}

	void delSel() {
		// Without a selection nothing happens, not even a control refresh.
		if (medit.hasSelection()) {
			medit.edit(20);
			reset();
			sketchPanel.updateControls();
		}
	}

	boolean isUndoEnabled() {
		return medit.isUndoEnabled();
	}
	
	boolean isRedoEnabled() {
		return medit.isRedoEnabled();
	}
	
	public void undo() {
		if (medit.undo()) {
		// Cleared so the next rotation release creates a fresh history entry instead of replacing
		// the one just undone.
		isViewRotated = false;
			// After a successful undo the panel is synchronised with the restored state: scale,
			// clean dimension, then scrollbars from the restored corner and saved scrollbar
			// values.
			double newScale = medit.getPainter().getScale();
			sketchPanel.setScale(newScale);
			Point corner = medit.getCorner();
			int cleanDim = medit.getMolDim();
			sketchPanel.setCleanDim(cleanDim);
			sketchPanel.setScrollbarsAfterUndo(corner, medit.getScrollBarVals());
		}
		// Runs even when nothing was undone, so the undo and redo controls reflect the editor
		// state.
		sketchPanel.updateControls();
	}

	void redo() {
		// Mirrors undo, copying scale, clean dimension and scrollbar positions from the redone
		// state into the panel.
		if (medit.redo()) {
			double newScale = medit.getPainter().getScale();
			sketchPanel.setScale(newScale);
			Point corner = medit.getCorner();
			int cleanDim = medit.getMolDim();
			sketchPanel.setCleanDim(cleanDim);
			sketchPanel.setScrollbarsAfterUndo(corner, medit.getScrollBarVals());
		}
		sketchPanel.updateControls();
	}

	Molecule getPiece() {
		return medit.getPiece();
	}

	void setSketchMode(SketchMode so, boolean changeSel) {
		SketchMode prev = medit.getSketchMode();
		// changeSel selects between two editor command codes. The returned flag says whether the
		// selection changed and decides whether the selection event fires.
		boolean changed = medit.edit(changeSel ? 1 : 0, so);
		sketchPanel.backToSketching(false);
		// A further editor command follows only when the mode actually differs from the one active
		// before.
		if (medit.getSketchMode() != prev)
			medit.edit(10);
		repaint();
		if (changed) {
			medit.invokeSelectionChangedEvent();
			sketchPanel.updateControls();
		}
		if (sketchPanel != null) {
			sketchPanel.updateControls();
			sketchPanel.setScrollbars();
			// Listeners are always notified of the mode change when a panel exists, whether or not
			// the selection changed.
			sketchPanel.fireChangeEvent(new SketchChangeEvent(sketchPanel, 5));
		}
	}

	public void paint(Graphics g) {
		// Both paint and update draw the full component at relative scale 1.0 without the export
		// flag; update is overridden to paint directly rather than through the inherited
		// behaviour.
		paintGraphics((Graphics2D)g,getSize(),false,1.0);
	}

	public void update(Graphics g) {
		paintGraphics((Graphics2D)g,getSize(),false,1.0);
	}

	public void paintGraphics(Graphics2D g, Dimension d, boolean saveImage, double relScale) {
		// Order: molecule first, then the key-input overlay, then a translucent veil when the
		// component is disabled, so the veil dims everything below it.
		boolean v = popupVisible();
		MolPainter painter = medit.getPainter();
		try {
			medit.paint(g,d,painter.getCommon().getDispopts(),v,saveImage, relScale);
		} catch (SecurityException sex) {
			sketchPanel.getErrorDisplay().firewallError(sex,null);
		} catch (LicenseException lex) {
			sketchPanel.getErrorDisplay().error(lex.getMessage(),lex);
		}

		// draw keyboard input
		String keys = sketchPanel.getKeyinString();
		if (keys != null && keys.length() != 0) {
			Font f = getFont();
			FontMetrics fm = getFontMetrics(f);

			g.setFont(getFont());
			String[] completions = sketchPanel.getKeyinPossibleCompletions();
			int n = completions.length;
			if (n != 0) {
				// The typed prefix is redrawn with the first completion's characters of the same
				// length. This requires that completion to be at least as long as the key string,
				// otherwise substring throws.
				keys = completions[0].substring(0,keys.length());
			}
			Color fg = painter.getColors().getForeground();
			// Reset so the rectangle reflects only what this paint draws.
			keyboardInputRect.width = 0;
			keyboardInputRect.height = 0;
			boolean more = false;
			if (n > MAX_COMPLETIONS) {
				n = MAX_COMPLETIONS-1;
				more = true;
			}
		
			boolean updaterect = true;
			if (n>0) {
				Color bg = painter.getBackground();
				// Completions use a colour halfway between background and foreground per channel;
				// white background and black foreground give (127,127,127).
				Color c = new Color((bg.getRed()+fg.getRed())/2,(bg.getGreen()+fg.getGreen())/2,(bg.getBlue()+fg.getBlue())/2);
				g.setColor(c);
				for (int i=0; i<n; ++i) {
					String s = completions[i];
					if (i==0)
						s = keys.concat(s.substring(keys.length()));
					displayKeyin(s,i,g,fm,updaterect);
				}
				if (more) {
					displayKeyin("...",n,g,fm,updaterect);
				}
				// The completion rows have already sized the rectangle, so the foreground redraw
				// of the keys over row 0 does not update it. With no completions it stays true and
				// the key string alone sizes the rectangle.
				updaterect = false;
			}
			g.setColor(fg);
			displayKeyin(keys,0,g,fm,updaterect);
		}
		if (!isEnabled()) {
			Color c = painter.getBackground();
			// Alpha 180 of 255 lets the picture show faintly through the background-coloured veil.
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
			g.setColor(c);
			g.fillRect(0,0,d.width,d.height);
		}
	}
	
	/**
	 * @param scale the scale of the new mol image
	 * 
	 * Returns an image of the mol.
	 */
	public Image getImage(double scale) {
		Image img;
		synchronized (sketchPanel.getMolPanelLock()) {
			// Ratio of requested to current scale. Requesting 40 while painting at 20 gives 2, so
			// a 100x50 bounding rectangle yields a 200x100 image.
			double relscale = scale / medit.getPainter().getScale();
			Point oldcorner = medit.getCorner();
			Point pc = new Point(0,0);
			// The corner is moved to the origin without history so the bounding rectangle is
			// measured unscrolled; the saved corner is put back after painting.
			medit.setCorner(pc,false);
			Rectangle rect = medit.calcMolBoundingRectangle();
			double w = rect.width * relscale;
			double h = rect.height * relscale;
			Dimension imgsize = new Dimension((int)Math.round(w),(int)Math.round(h));
	
			Color bgcolor = sketchPanel.getMolbg();
			int rgba = bgcolor.getRGB();
			Image[] imgs = SaveImageTool.createBackgroundImages(this,imgsize,rgba,1);
			img = imgs[0];
			if (img != null) {
				 Graphics2D g = (Graphics2D)img.getGraphics();
				// Some image graphics carry no clip, so one matching the image bounds is set
				// before painting.
				if (g.getClip() == null) {
					g.setClip(0,0,imgsize.width,imgsize.height);
				}
				// Shifts the rectangle's scaled top-left corner to the image origin so the
				// molecule fills the image.
				g.translate((int)Math.round(-relscale*rect.x),(int)Math.round(-relscale*rect.y));
				paintGraphics(g,imgsize,true,relscale);
			}
			medit.setCorner(oldcorner,true);
		}
		return img;
	}

	/**
	 * Returns an image of the mol.
	 * imgsize is the size of the new image
	 */
	public Image getImage(Dimension imgsize) {
		Image img;
		synchronized (sketchPanel.getMolPanelLock()) {
			Point oldcorner = medit.getCorner();
			Point pc = new Point(0,0);
			medit.setCorner(pc,false);
			Rectangle rect = medit.calcMolBoundingRectangle();
			// The smaller ratio fits the whole rectangle, and the other axis is centred by moving
			// the rectangle origin back by half the spare space in unscaled units. For a 100x50
			// rectangle in 200x200: mx=2, my=4, relscale=2, h=100, rect.y shrinks by
			// round(100/4)=25, giving 50 pixels of margin above and below.
			double mx = imgsize.width/(double)rect.width;
			double my = imgsize.height/(double)rect.height;
			double relscale;
			if (mx < my) {
				relscale = mx;
				int h = (int)Math.round(mx*rect.height);
				rect.y -= (int)Math.round((imgsize.height-h)/(2*relscale));
			} else {
				relscale = my;
				int w = (int)Math.round(my*rect.width);
				rect.x -= (int)Math.round((imgsize.width-w)/(2*relscale));
			}
			Color bgcolor = sketchPanel.getMolbg();
			int rgba = bgcolor.getRGB();
			Image[] imgs = SaveImageTool.createBackgroundImages(this,imgsize,rgba,1);
			img = imgs[0];
			if (img != null) {
				 Graphics2D g = (Graphics2D)img.getGraphics();
				 g.translate((int)Math.round(-relscale*rect.x),(int)Math.round(-relscale*rect.y));
				 paintGraphics(g,imgsize,true,relscale);
			}
			medit.setCorner(oldcorner,true);
		}
		return img;
	}
	
	public double[] getBoundRectSize(){
		// The editor returns two corner points as x,y,z triples in molecule coordinates.
		double [] borders = medit.calcMolBoundsInMolCoords();
		DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
		DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
		MolPainter painter = medit.getPainter();
		// calcGP is called for its effect on the passed points, whose updated x and y are read
		// below.
		painter.calcGP(point1);
		painter.calcGP(point2);
		double scale = painter.getScale();
		double[] size = new double[2];
		// Dividing by the painter scale makes the reported size independent of the current zoom.
		size[0] = (point2.x - point1.x) / scale;
		size[1] = (point2.y - point1.y) / scale;
		return size;		
	}
	
	private void displayKeyin(String keys, int i, Graphics g, FontMetrics fm, boolean updaterect) {
		// Row i has its baseline at ascent plus i line heights; with ascent 12 and height 15, row
		// 2 sits at 42.
		int y = fm.getAscent() + i * fm.getHeight();
		g.drawString(keys,0,y);
		if (updaterect) {
			int w = fm.stringWidth(keys);
			int h = y + fm.getDescent();
			// The rectangle only grows, to the widest string and the lowest descent drawn.
			if (keyboardInputRect.width < w)
				keyboardInputRect.width = w;
			if (keyboardInputRect.height < h)
				keyboardInputRect.height = h;
		}
	}

	/**
	 * Calculates the size of the rectangle around the displayed
	 * keyboard string. Repaints this rectangle.
	 */
	void repaintKeyinString() {
		Font f = getFont();
		FontMetrics fm = getFontMetrics(f);
	
		// recalc bounding Rectangle
		String[] completions = sketchPanel.getKeyinPossibleCompletions();
		String keys = sketchPanel.getKeyinString();
		if (completions.length != 0) {
			// Uses the same prefix substitution as paintGraphics and carries the same requirement
			// on the first completion's length.
			keys = completions[0].substring(0,keys.length());
		}
		int w = fm.stringWidth(keys);
		for (int i=0; i<completions.length; ++i) {
			String s = completions[i];
			if (i==0) {
				s = keys.concat(s.substring(keys.length()));
			}
			int ww = fm.stringWidth(s);
			if (ww > w)
				w = ww;
		}
		int h = fm.getHeight();
		if (completions.length != 0) {
			// One line tall without completions; otherwise line height times the larger of the
			// completion count and MAX_COMPLETIONS. With 3 completions and 15-pixel lines this is
			// 240.
			h *= (completions.length > MAX_COMPLETIONS) ? completions.length : MAX_COMPLETIONS;
		}
		// Never smaller than the last drawn area, so the repaint also clears text that has become
		// shorter.
		if (w < keyboardInputRect.width)
			w = keyboardInputRect.width;
		if (h < keyboardInputRect.height)
			h = keyboardInputRect.height;
		repaint(0,0,w,h);
	}

	void click(long when) {
		DPoint3 ptrPos = getPointerPos();
		// The editor's pointer position, held in molecule coordinates, is converted to screen
		// coordinates for the synthetic events.
		Point p = medit.getPainter().calcGP(ptrPos.x,ptrPos.y,ptrPos.z);
		// A press and release with button 1 are sent through processEvent, so the registered
		// listeners handle them like a real click.
		processEvent(new MouseEvent(this,
			MouseEvent.MOUSE_PRESSED, when, MouseEvent.BUTTON1_MASK, p.x,p.y,0,false));
		processEvent(new MouseEvent(this,
			MouseEvent.MOUSE_RELEASED, when, MouseEvent.BUTTON1_MASK, p.x,p.y,0,false));

	}

	public void mouseClicked(MouseEvent ev) {
		if (!isEnabled())
			return;
		int mod = ev.getModifiers();
		// In any navigation mode other than 0, a plain left click without Shift or Ctrl returns
		// the panel to sketching.
		if (getNavMode() != 0 && ((mod & MouseEvent.BUTTON1_MASK) != 0) && ((mod & (MouseEvent.SHIFT_MASK|MouseEvent.CTRL_MASK)) == 0) && !ev.isPopupTrigger())
			sketchPanel.backToSketching(true);
	}//mouseClicked 

	public void mousePressed(MouseEvent ev) {
		if (!isEnabled())
			return;
		// Gesture flags are cleared before anything else so nothing from an earlier drag leaks
		// into this one.
		popdown = false;
		ctrlKeyPress = false; 
		notCopy = false; 
		requestFocusInWindow();
		// The pointer is updated before the popup checks, so a popup opened here sees the press
		// location.
		setScreenPointerPos(ev.getX(), ev.getY());
		// A press that only closes an open popup is consumed, and popdown makes the matching
		// release a no-op.
		if (popupVisible()) {
			currentPopup.setVisible(false);
			popdown = true;
			return;
		}
		
		// The popup trigger is checked on both press and release because platforms differ in which
		// of the two carries it.
		if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
			showPopup(ev);
			return;
		}
		
		if (ev.getButton() != MouseEvent.BUTTON1)
			return;
		
		if (getNavMode() == 0) 
		{
            int mod = ev.getModifiers();
            // A multi-click selects a different editor command code than a single press; a
            // positive result means the layout changed and scrollbars need recomputing.
            int ret = medit.command(ev.getClickCount() > 1 ? 6 : 5, mod);
            if (ret > 0) {
            	sketchPanel.setScrollbars();
            }
            repaint();
            
		}
		// Drag state is initialised in every navigation mode, so the first drag delta is measured
		// from this press.
		initDrag(ev);
	}
	
	private void showPopup(MouseEvent ev) {
		JPopupMenu popup = sketchPanel.showPopup(ev);
		if (popup != null)
			currentPopup = popup;
	}

	boolean popupVisible() {
		return currentPopup != null && currentPopup.isVisible();
	}

	public DPoint3 getPointerPos() {
		return medit.getPointerPos();
	}

	public boolean setScreenPointerPos(int x, int y) {
		// Converts screen pixels to molecule coordinates; the editor's return value is used by
		// callers as a repaint-needed flag.
		DPoint3 p = medit.getPainter().calcMolP(x,y);
		return medit.setPointerPos(p);
	}
	
	public void mouseReleased(MouseEvent ev) {
		if (!isEnabled())
			return;
		
		setScreenPointerPos(ev.getX(), ev.getY());
		

		// Leaving rotation mode 24 ends the current rotation sequence, so its next release creates
		// a new history entry.
		if (getNavMode() != 24) {
			isViewRotated = false;
		}
		
		if (popdown || popupVisible()) {
			return;
		}
		if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
			showPopup(ev);
			return;
		}
		
		if (ev.getButton() != MouseEvent.BUTTON1)
			return;

		if (getNavMode() == 0) 
		{
			// In mode 0 the editor finishes the gesture, then scrollbars, canvas, controls and
			// panel are refreshed in that order.
			medit.command(7, ev.getModifiers());
			sketchPanel.setScrollbars(true);
			repaint();

			sketchPanel.updateControls();
			sketchPanel.repaint();
		}
		else 
		{
			//dragged rotate, scale or translate
			if (getNavMode() == 24) {
			  getEditor().setActualRotate3dPhiX_Y(false);
			  
                  // The first release of a rotation sequence stores a history entry. Later
                  // releases step back one entry and store again, so consecutive rotation drags
                  // collapse into a single undoable step.
                  if (!isViewRotated)
                  {                   
                    getEditor().historize();                    
                    isViewRotated = true;                   
                  }
                  else
                  {
                    getEditor().backInHistory();                  
                    getEditor().historize();                    
                  }                
			}

			sketchPanel.setScrollbars(true);
			// Other drag modes may change the zoom, so the panel's scale is synchronised from the
			// painter.
			sketchPanel.setScale(getPainter().getScale());
		}
	} // mouseReleased
	
	public void mouseEntered(MouseEvent ev) {
		if (!isEnabled())
			return;
		setScreenPointerPos(ev.getX(), ev.getY());
		// The pointer is updated before the editor is told the mouse entered, so the command sees
		// the current position.
		medit.command(3, ev.getModifiers());
		repaint();
	}//mouseEntered

	public void mouseExited(MouseEvent ev) {
		if (!isEnabled())
			return;
		setScreenPointerPos(ev.getX(), ev.getY());
		// Same order on exit: pointer first, then the editor command, then a repaint.
		medit.command(4, ev.getModifiers());
		repaint();
	}//mouseExited

	public void mouseMoved(MouseEvent ev) {
		if (!isEnabled())
			return;
		
		if (popupVisible())
			return;
	
		// The object under the pointer is compared by reference before and after the move; a
		// change fires "objectAtPointer" and discards typed keys.
		Object pntObjOld = medit.getObjectAtPointer();
		boolean dirty = setScreenPointerPos(ev.getX(), ev.getY());
		// A repaint is needed if either the pointer update or the editor's move command reports a
		// change.
		dirty |= (medit.command(1, ev.getModifiers()) > 0);
		if (dirty) {
			repaint();
		}
		Object pntObjNew = medit.getObjectAtPointer();
		if (pntObjOld != pntObjNew) {
			sketchPanel.changeListeners.firePropertyChange("objectAtPointer", pntObjOld, pntObjNew);
			sketchPanel.clearKeyin();
		}
	}//mouseMoved

	public void mouseDragged(MouseEvent ev) {
		if (!isEnabled())
			return;
		if (popupVisible()) return;
		int x = ev.getX();
		int y = ev.getY();

		int nav = getNavMode();
		if (nav != 0) {
			
			MolPainter p = getPainter();
			// An identity transform is filled by the mode's helper and rotated about the centre
			// computed for that mode. Modes 32 and 8 pass true to transform, while 16 and 24 pass
			// false.
			DPoint3 roto = calcTransformCenter(nav);
			CTransform3D u = new CTransform3D();
			u.setIdentity();

			if (nav == 32) {
				zoomRotate(ev,u,true);
				u.setRotationCenter(roto);
				p.transform(u, true);
			} else if (nav == 8) {
				zoomRotate(ev,u,false);
				u.setRotationCenter(roto);
				p.transform(u, true);
			} else if (nav == 16) {
				rotZ(ev,u);
				u.setRotationCenter(roto);
				p.transform(u, false);
			} else if (nav == 24) {
				rot3D(ev,u);
				u.setRotationCenter(roto);
				p.transform(u, false);
			}
			// Navigation clears the pointed object and re-applies the current sketch mode without
			// changing the selection.
			medit.setPointedObject(null);
			medit.setSketchMode(medit.getSketchMode(),false);
			// Stored for the next drag event's delta and for doDragging's edge test.
			draggedPointerX = x;
			draggedPointerY = y;
			repaint();
		} else {
			// Edge scrolling runs before the pointer update, so the scroll uses the previous and
			// current pixel positions.
			doDragging(x, y);
			boolean dirty1 = setScreenPointerPos(x, y);
			MolEditor med = getEditor(); 
			// A copy drag starts when the editor recognises the modifiers or one already began,
			// but never after notCopy was set earlier in the gesture.
			if (((med.isCopyDrag(ev.getModifiers())) || (ctrlKeyPress)) && !(notCopy)) { 
				ctrlOptDrag(x,y);
			}
			
			// enter or leave ctrl-opt drag mode:
			if (!ctrlKeyPress) {
				notCopy = true;
			}

			boolean dirty2 = medit.command(2, ev.getModifiers()) > 0;
			// The clean dimension is copied to the panel on every drag event, since editing can
			// change the molecule's dimension.
			sketchPanel.setCleanDim(medit.getMolDim());
			if (dirty2)
				sketchPanel.setScrollbars();
			if (dirty1 || dirty2) {
				repaint();
			}
		}
	}//mouseDragged

	private void ctrlOptDrag(int x, int y){
		MolEditor med = getEditor();
		try {
			// The editor returns the mode to switch to, or null when the drag is not a copy drag.
			SketchMode sm = med.ctrlOptDrag(x,y);
			if (sm == null) return;
			ctrlKeyPress = true;
			med.setPointedObject(null); 
			// The returned mode is applied with a selection change, and the matching toolbar
			// button is pressed without firing its action.
			setSketchMode(sm,true); 
			sketchPanel.pressButton(sm,false); 
		} catch (SecurityException sex) {
			// Security failures are printed and also shown through the panel's error display.
			sex.printStackTrace();
			sketchPanel.getErrorDisplay().firewallError(sex,null);
		}
	}

	public DPoint3 calcTransformCenter() {
		CTransform3D t = getPainter().getRTransformRef();
		// The document centre is computed under a reference to the painter's current view
		// transform.
		DPoint3 q = medit.getDocument().calcCenter(t);
		return q;
	}

	public void doDragging(int x, int y) {
		Dimension size = getSize();
		// Edge bands are 1/32 of the size. For a width of 640, xscroll1=20 and xscroll2=620, so x
		// in [0,20) or [620,640) counts as an edge.
		final double c= 0.03125;
		int xscroll1 = (int)(c*size.width+0.5);
		int xscroll2 = (int)((1-c)*size.width+0.5);
		int yscroll1 = (int)(c*size.height+0.5);
		int yscroll2 = (int)((1-c)*size.height+0.5);

		int xp = draggedPointerX;
		int scrolldx = 0;
		// Either the current or the previous position inside a band is enough, so the first move
		// out of the band still scrolls.
		boolean left = (x >= 0 && x < xscroll1) || (xp >= 0 && xp < xscroll1);
		boolean right = (x >= xscroll2 && x < size.width) || (xp >= xscroll2 && xp < size.width);
		if (left || right) {
			// Scrolls five times the pointer movement, but only outward. Moving from x=15 to x=10
			// gives -25 and scrolls; moving from 10 to 15 gives +25, which is zeroed.
			scrolldx = 5*(x - xp);
			if ((left && scrolldx > 0) || (right && scrolldx < 0))
				scrolldx = 0;
		}

		int yp = draggedPointerY;
		int scrolldy = 0;
		boolean top = (y >= 0 && y < yscroll1) || (yp >= 0 && yp < yscroll1);
		boolean bottom = (y >= yscroll2 && y < size.height) || (yp >= yscroll2 && yp < size.height);
		if (top || bottom) {
			scrolldy = 5*(y - yp);
			if ((top && scrolldy > 0) || (bottom && scrolldy < 0))
				scrolldy = 0;
		}
		if ((scrolldx != 0) || (scrolldy != 0))
			sketchPanel.scroll(scrolldx, scrolldy);

		draggedPointerX = x;
		draggedPointerY = y;
	}//doDragging

	public void propertyChange(PropertyChangeEvent ev) {
		String name = ev.getPropertyName();
		Object val = ev.getNewValue();

		// Only "scale" is handled; its new value must be a Double, and nothing happens while the
		// editor has no painter.
		if (name.equals("scale")) {
			double mag = ((Double)val).doubleValue();
			MolPainter painter = medit.getPainter();
			if (painter != null) {
				painter.setScale(mag); 
				repaint(); 
			}
		}
	}

	void setPrefsize(Dimension d) {
		prefsize = d;
	}

	public Dimension getPreferredSize() {
		return prefsize;
	}

	void aromatize(int opt) {
		try {
			// Security failures from this command and the two below are reported instead of
			// propagated.
			medit.edit(21,opt);
			sketchPanel.repaintMols();
			sketchPanel.updateControls();
		} catch (SecurityException sex) {
			sketchPanel.getErrorDisplay().firewallError(sex,null);
		}
	}

	void dearomatize() {
		try {
			medit.edit(22,-1);
			sketchPanel.repaintMols();
			sketchPanel.updateControls();
		} catch (SecurityException sex) {
			sketchPanel.getErrorDisplay().firewallError(sex,null);
		}
	}

	void hydrogenize(int cmd, boolean add) {
		try {
			// cmd is passed directly as the editor command code, with add as its argument.
			medit.edit(cmd,add);
			sketchPanel.repaintMols();
			sketchPanel.updateControls();
		} catch (SecurityException sex) {
			sketchPanel.getErrorDisplay().firewallError(sex,null);
		}
	}

	void clean(final int dim) 
	{
		try
		{
			// Cleaning works on a clone of the main molecule, so the displayed molecule is
			// untouched until the result is swapped in.
			final Molecule m = (Molecule) medit.getDocument().cloneDocument().getMainMoleculeGraph();
			MProgressMonitor pm = new MDialogProgressMonitor(sketchPanel, "Cleaning...");
			String cleanOpts = sketchPanel.getCleanOpts(dim);
			// Only 2D cleaning goes through the partial and template-based path; any other
			// dimension goes straight to a full clean.
			if (dim == 2) 
			{
				clean2DImpl(m, pm, cleanOpts);
			}
			else
			{
				Cleaner.clean(m, dim, cleanOpts, pm);
			}
			// The cleaned molecule is installed on the event dispatch thread, so Swing state
			// changes only there.
			runInEDT(new Runnable() 
			{	
				@Override
				public void run() 
				{
					medit.setMol(m);
					medit.setDocumentEdited();
					sketchPanel.updateControls();
				}
			});
		} catch (SecurityException sex) {
			sketchPanel.getErrorDisplay().firewallError(sex,null);
		} catch (Throwable ex) {
			// Any other failure, including a failed cast of the cloned graph, is reported with the
			// dimension in the message, such as "Error in module Clean3D".
			sketchPanel.getErrorDisplay().error("Error in module Clean"+dim+"D", ex);
		}
	}

	private void clean2DImpl(Molecule m, MProgressMonitor pm, String cleanOpts)
	{
		// "H" is appended when the panel's clean-H option is on, so options "x" become "xH".
		String options = sketchPanel.getCleanHOption() ? cleanOpts + "H" : cleanOpts;
		// With no selection or everything selected, the view transform is reset to identity before
		// cleaning.
		if (!medit.hasSelection() || medit.isAllSelected()) 
		{
			medit.getPainter().setIdentityTransform();
		}
		//check for partial clean
		if (!partial2DClean(m, options))
		{	
			Cleaner.clean(m, 2, options, pm);
		}
    }

	private boolean partial2DClean(Molecule m, String cleanOpts)
	{
	    if (medit.hasSelection() && !isAllAtomSelected())
	    {
	    	//partialClean of selection
	    	MoleculeGraph om = medit.getDocument().getMainMoleculeGraph().getGraphUnion();
	    	MoleculeGraph sm = medit.getSelectionDocument().getMainMoleculeGraph();
	    	//find atoms that are not selected
	    	int[] fixed = new int[om.getAtomCount() - sm.getAtomCount()];
	    	int j = 0;
	    	for (int i = 0; i < om.getAtomCount(); ++i)
	    	{
	    		if (sm.indexOf(om.getAtom(i)) == -1)
	    		{
	    			fixed[j++] = i;  
	    		}
	    	}
    		// The indexes come from the live document but are applied to the clone, so they rely
    		// on the clone listing atoms in the same order.
    		return Cleaner.partialClean(m, 2, fixed, cleanOpts);
	    }
	    else //all selected or nothing selected
	    {
			Molecule[] clean2DTemplates = sketchPanel.getTemplateHandler().getClean2DTemplates();
        	//partialClean of main molecule if clean 2D templates exist
        	if (clean2DTemplates != null && clean2DTemplates.length > 0)
        	{
        		// Templates drive a partial clean of the whole molecule; its boolean result still
        		// decides whether a full clean follows.
        		return Cleaner.partialClean(m, clean2DTemplates, cleanOpts);
        	}

	    }
	    return false;
	}
	
	private static void runInEDT(Runnable r)
	{
		// Already on the event dispatch thread the task runs synchronously; otherwise it is
		// queued.
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}
	

	private boolean isAllAtomSelected()
	{
		// Compares atom counts only, not which atoms are selected.
		return medit.getSelectionMolecule().getAtomCount() == medit.getDocument().getMainMoleculeGraph().getGraphUnion().getAtomCount(); 
	}
	
	void saveImage() {
		try  {
			Dimension d = getSize();
			SaveImageTool sit = sketchPanel.getSaveImageTool();
			// Initial export targets are sized to the canvas at the current painter scale and the
			// panel's molecule background.
			Object[] imgs = sit.createInitialImages(d, sketchPanel.getMolbg(), medit.getPainter().getScale(),1);
			
			String mrvSource = "";
			Molecule m = getMol();
			try {
				// The molecule is exported to MRV text for embedding in the image; an IOException
				// leaves the source empty and the export continues.
				mrvSource = MolExporter.exportToFormat(m, "mrv");
			} catch (IOException ex) {}
			
			sit.setMolSourceOnImageExport(mrvSource);
			
			//try to use exporter if possible
			if ((sit.getFormat() != null) && sit.getFormat().equals("emf") && Environment.MSWINDOWS) {
				boolean success = false;
				//merge properties
			    boolean tmp = sketchPanel.getSaveGlobalGUIProperties();
			    // Global GUI property saving is forced on while properties are merged and then
			    // restored to its previous value.
			    sketchPanel.setSaveGlobalGUIProperties(true);
			    Properties props = ImageExportUtil.mergeProperties(sketchPanel.getUserSettings(), 
			    												  sketchPanel.getGlobalGUIProperties(),
			    												  new Rectangle(sit.getImageSize()));								    				
				// mark the export as coming from the sketcher
			    props.setProperty("isSketcher", "true");
			    props.setProperty("transbg", Boolean.toString(sit.isTransparent()));
			    
			    sketchPanel.setSaveGlobalGUIProperties(tmp);
			    //create parameter string
			    String params = ImageExportUtil.createImageExporterParameter(props, "emf", m.getDocument());
				success = ImageExportUtil.generateEMFToFile(mrvSource, params, sit.getImageFile().getAbsolutePath());
				if (success) {
					sketchPanel.setSaveCwdToUserSettings(sit.getImageFile());
					return;
				}
			}

			if (imgs != null) {
				double relmag = sit.getMagnification();
				Graphics2D g;
				// The first export target may be a Graphics2D, an ExportGraphics that needs the
				// export module as callback, or an Image to draw on.
				if (imgs[0] instanceof Graphics2D) {
					g = (Graphics2D)imgs[0];
				} else if (imgs[0] instanceof ExportGraphics){
					Object mm = sit.getExportModule();
					g = ((ExportGraphics)imgs[0]).getGraphics2D((CallbackIface)mm);
				} else {
					g = (Graphics2D)((Image)imgs[0]).getGraphics();
				}


				// use the transparency of the export while painting
				boolean oldTransparency = medit.getPainter().isTransparent();
				// The painter takes the export's transparency while painting and gets its previous
				// setting back afterwards.
				medit.getPainter().setTransparent(sit.isTransparent());

				paintGraphics(g,d,true,relmag);

				medit.getPainter().setTransparent(oldTransparency);

				sit.exportImage(imgs);
				sketchPanel.setSaveCwdToUserSettings(sit.getImageFile());
			}
		} catch (OutOfMemoryError er) {
			// An oversized image shows up as OutOfMemoryError and is reported with advice to
			// reduce the scale.
			sketchPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.",er);
		}
	}

	public Object callback(String method, Object arg) {
		// Requests are dispatched by name; unknown names, and known ones whose conditions fail,
		// return null.
		if (method.equals("canbeDnDdrag")) {
			if (medit.maybeDnDDrag()) {
				// A drag-and-drop drag is allowed only when the editor permits it and no popup is
				// open.
				if (popupVisible()) return null;
				return Boolean.TRUE;
			}
		} else if (method.equals("canbeDnDcopy")) {
			if (ctrlKeyPress) return Boolean.TRUE;
			return null;
		} else if (method.equals("fireMolPropertyChange")) {
			// Expects a two-element array of old and new molecule, which is fired as the "mol"
			// property change.
			Molecule[] mols = (Molecule[])arg;
			PropertyChangeSupport p = sketchPanel.changeListeners;
			if (p != null)
				p.firePropertyChange("mol", mols[0], mols[1]);
		} else if (method.equals("fireSelectionPropertyChange")) {
			PropertyChangeSupport p = sketchPanel.changeListeners;
			if (p != null) {
				// A selection change fires three events: the change itself, then the selection
				// state as "hasSelection" and as its negation "selectionEmpty".
				p.firePropertyChange("selectionChanged", null, arg.toString());
				p.firePropertyChange("hasSelection", null, Boolean.valueOf(getEditor().hasSelection()));
				p.firePropertyChange("selectionEmpty", null, Boolean.valueOf(!getEditor().hasSelection()));
			}
		} else if (method.equals("internalError")) {
			sketchPanel.getErrorDisplay().error("Internal error.",(Throwable)arg);
		} else if (method.equals("createMsm")) {
			Molecule m = (Molecule) arg;
			return sketchPanel.createSM(m);
		} else if (method.equals("getPanel")) {
			return sketchPanel;
		}
		return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		MolPanel p = sketchPanel;
		// Without a panel a fresh object serves as lock, so the synchronized block still works.
		Object lock = (p != null) ? p.getMolPanelLock() : new Object();
		synchronized (lock) {
			if (sketchPanel != null) {
				currentPopup = null;
				// The canvas unregisters from the panel around defaultWriteObject and registers
				// again afterwards, all while holding the lock.
				sketchPanel.removePropertyChangeListener(this);
			}
			out.defaultWriteObject();
			if (sketchPanel != null) {
				sketchPanel.addPropertyChangeListener(this);
			}
		}
	}

	/**
	 * Sets the flags of the bond.
	 */
	public void setBondFlags(MolBond bond, int flags)
	{
		// translate bond -> index
		int bondIndex = medit.indexOf(bond);
		// The bond is translated to its editor index; a repaint follows only when the editor
		// reports a change, while controls are refreshed either way.
		boolean changed = medit.abEdit(42, bondIndex, flags);
		if (changed) {
			repaint();
		}
		sketchPanel.updateControls();
		sketchPanel.requestFocus();
	}

	/**
	 * Aligns the bond; alignment is 0 or 1.
	 */
	public void alignToBond(MolBond bond, int alignment) {
		int bondIndex = medit.indexOf(bond);
		// A bond unknown to the editor is ignored silently, before the alignment value is checked.
		if (bondIndex < 0) {
			return;
		}
		int mcmd;
		// Alignments 0 and 1 map to two editor command codes; any other value throws
		// IllegalArgumentException.
		if (alignment == 0) {
			mcmd = 13;
		} else if (alignment == 1) {
			mcmd = 14;
		} else {
			throw new IllegalArgumentException("Unknown alignment!");
		}
		medit.edit(mcmd, bondIndex);
		repaint();
		sketchPanel.setScrollbars();
		sketchPanel.updateControls();
		sketchPanel.requestFocus();
	}

	/**
	 * Sets the charge of the atom if it differs from the current one.
	 */
	public void setCharge(MolAtom atom, int c) {
		// An unchanged charge issues no editor command and no refresh.
		if (c == atom.getCharge()) {
			return;
		}
		int atomIndex = medit.indexOf(atom);
		// The atom is passed to the editor by index, and afterAtomAction then repaints and
		// refreshes the controls.
		medit.abEdit(22, atomIndex,c);
		afterAtomAction();
	}

	/**
	 * Sets the stereo information of the atom.
	 */
	public void setStereo(MolAtom atom, int c) {
		int atomIndex = medit.indexOf(atom);
		// Unlike setCharge, no comparison with the current value is made, so the command always
		// runs.
		medit.abEdit(25, atomIndex,c);
		afterAtomAction();
	}

	/**
	 * Sets the valence of the atom.
	 */
	public void setValence(MolAtom atom, int valence) {
		// The atom index is looked up inline and passed with the valence to the editor.
		medit.abEdit(31, medit.indexOf(atom), valence);
		afterAtomAction();
	}//setValence
	

	
	/**
	 * Sets the atom map of the atom.
	 */
	public void setAtomMap(MolAtom atom, int w) {
		
		int atomIndex = medit.indexOf(atom);
		// The atom map value is applied without checking it against the current one.
		medit.abEdit(26, atomIndex,w);
		afterAtomAction();
	}


	/**
	 * Sets the enhanced stereo information of the atom.
	 */
	public void setEnhancedStereo(MolAtom atom, int f) {
		int atomIndex = medit.indexOf(atom);
		// The enhanced stereo value goes to the editor by atom index, followed by the usual
		// refresh.
		medit.abEdit(30, atomIndex,f);
		afterAtomAction();
	}
	
	
	
	/**
	*
	* toggle label of the atom to attachment point
	*/
	public void toggleAtomAttachmentPoint(MolAtom atom) {
		int atomIndex = medit.indexOf(atom);
		// Finishes with resetControls, which also clears typed keys and resets scrollbars.
		medit.edit(12, atomIndex);
		resetControls();
	}
	
	/**
	*
	* decorate the R group
	*/
	public void setRGroup(MolAtom atom, int r) {
		int atomIndex = medit.indexOf(atom);
		// The R-group number r is passed to the editor by atom index.
		medit.abEdit(24, atomIndex,r);
		afterAtomAction();
	}
	
	/**
	* change the order of the ligands according to bond and value
	*/
	public void setLigandOrder(MolAtom atom, MolBond bond, int value) {
		// The editor takes the atom and bond objects themselves rather than indexes.
		medit.changeLigandOrder(atom, bond, value);
		afterAtomAction();
		}
	/**
	* change the reaction stereo property of the atom
	*/
	public void setReactionStereo(MolAtom atom, int value) {
			int atomIndex = medit.indexOf(atom);
			// The reaction stereo value is passed by atom index without comparison.
			medit.abEdit(29, atomIndex, value);
			afterAtomAction();
		}
	
	/**
	 * Sets the radical of the atom if it differs from the current one.
	 */
	public void setRadical(MolAtom atom, int r) {
		// An unchanged radical issues no editor command and no refresh.
		if (r == atom.getRadical()) {
			return;
		}
		int atomIndex = medit.indexOf(atom);
		medit.abEdit(23, atomIndex, r);
		afterAtomAction();
	}

	/**
	 * Sets the isotope of the atom.
	 */
	public void setIsotope(MolAtom atom, int isotope) {
		int atomIndex = medit.indexOf(atom);
		try {
			// An IllegalArgumentException from the editor is shown to the user, and the refresh
			// below still runs.
			medit.abEdit(21, atomIndex, isotope);
		} catch (IllegalArgumentException e) {
			sketchPanel.
					getErrorDisplay().
					error(e.getMessage(), e);
		}
		sketchPanel.mbuttonfit();
		resetControls();
	}

	/**
	 * Branches at the atom.
	 */
	public void doBranchAtom(MolAtom atom) {
		int i = medit.indexOf(atom);
		// Only an atom known to the editor is branched; controls are reset either way.
		if (i >= 0) {
			medit.edit(16, i);
			sketchPanel.mbuttonfit();
		}
		resetControls();
	}

	/**
	 * Adds an R-group attachment point to the atom.
	 */
	public void doAddRgroupAttachmentPoint(MolAtom atom) {
		int i = medit.indexOf(atom);
		// The index is only a membership check; the editor receives the atom object itself.
		if (i >= 0) {
			medit.addRgroupAttachment(atom);
			sketchPanel.mbuttonfit();
		}
		resetControls();
	}

	/**
	 * Sets the maximum repetition of a link node; creates one if atom is null.
	 */
	public void setLinkNodeMaxRepetition(MolAtom atom, int linkCount) {
		try {
			// With an atom, its link count is edited by index; with null, a new link node is
			// created with index -1.
			if (atom != null) {
				int atomIndex = medit.indexOf(atom);
				medit.abEdit(28, atomIndex, linkCount);
			} else {
				medit.createLinkNode(28, -1, linkCount);
			}
		} catch (IllegalArgumentException e) {
			sketchPanel.
					getErrorDisplay().
					error(e.getMessage(), e);
		}
		sketchPanel.mbuttonfit();
		resetControls();
	}

	/*
	*  Returns the container of an internally selectable object.
	*/
	private MObject extractObject(MObject object) {
		MObject result = object;
		// Internally selectable objects are replaced by their container, so reordering and the
		// dialog act on the whole container.
		if (result.isInternalSelectable()) {
			result = medit.getContainerMObject(result);
		}
		return result;
	}

	/**
	 * Shows the properties dialog of the object.
	 */
	public void showObjectPropertiesDialog(MObject object) {
		showObjectPropertiesDialog(
				new MObject[]{extractObject(object)});
	}

	/**
	 * Shows a dialog with the properties of the (array of) MObject.
	 */
	public void showObjectPropertiesDialog(MObject[] objects) {
		// The dialog is loaded by name at run time; when it is unavailable, nothing is shown.
		CallbackIface c = (CallbackIface) MarvinModule.load("sketch.swing.MObjectPropertiesDialog", sketchPanel);
		if (c == null) {
			return;
		}
		// The panel and objects are handed over before "show", the order the dialog receives them
		// in.
		c.callback("setSketchPanel",sketchPanel);
		c.callback("setMObjects", objects);
		c.callback("show",null);
		repaint();
	}

	/**
	 * Brings the object to the front.
	 */
	public void moveObjectToFront(MObject object) {
		// Front is the last position in the document, object count minus one; back is position 0.
		medit.edit(0,
				extractObject(object), medit.getDocument().getObjectCount() - 1);
		repaint();
	}

	/**
	 * Sends the object to the back.
	 */
	public void moveObjectToBack(MObject object) {
		medit.edit(0,
				extractObject(object), 0);
		repaint();
	}

	/**
	 * Removes the object.
	 */
	public void removeObject(MObject object) {
		// Unlike the move methods, this passes the object unchanged and relies on updateControls
		// instead of a repaint.
		medit.edit(1, object, 0);
		sketchPanel.updateControls();
	}

	/**
	 * Removes the bond.
	 */
	public void removeBond(MolBond bond) {
		// A preceding editor command is issued even when the bond is not found.
		medit.edit(11);
		int i = medit.indexOf(bond);
		if (i >= 0) {
			medit.edit(11, i);
			repaint();
		}
		sketchPanel.updateControls();
		sketchPanel.requestFocus();
	}

	/**
	 * Removes the atoms.
	 */
	public void doRemoveAtoms(MolAtom[] atoms) {
		// Each atom is looked up at removal time, so indexes reflect atoms removed earlier in the
		// loop.
		medit.edit(11);
		for (int i = 0; i < atoms.length; i++)
			removeAtomImpl(atoms[i]);
		sketchPanel.mbuttonfit();
		resetControls();
	}

	/**
	 * Removes the atom.
	 */
	public void doRemoveAtom(MolAtom atom) {
		medit.edit(11);
		removeAtomImpl(atom);
		sketchPanel.mbuttonfit();
		resetControls();
	}
	
	/**
	 * Deletes a single atom.
	 */
	private void removeAtomImpl(MolAtom atom)
	{	
		// translate atom -> index
		int i = medit.indexOf(atom);
		// The index is not checked, so an atom unknown to the editor is passed as whatever indexOf
		// returns.
		medit.edit(10, i);
	}

	private void resetControls() {
		repaint();
		// reset adds an editor command, clears typed keys and resets scrollbars on top of the
		// plain refresh done by afterAtomAction.
		reset();
		sketchPanel.updateControls();
		sketchPanel.requestFocus();
	}

	private void afterAtomAction() {
		repaint();
		sketchPanel.mbuttonfit();
		sketchPanel.updateControls();
		sketchPanel.requestFocus();
	}
	
	/**
	* Sets the rgroup attachment point order information.
	*/
	public void setRgroupAttachmentPointOrder(MolAtom atom, int order) {
		medit.setRgroupAttachmentPointOrder(atom, order);
		afterAtomAction();
	}

	@Override
    public void mouseWheelMoved(MouseWheelEvent e)
    {
		// With the platform's menu shortcut modifier (Ctrl, or Command on macOS) the wheel zooms
		// around the pointer, and a negative rotation, wheel rolled up, zooms in.
		if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
		{
			ZoomModel model = new ZoomModel(sketchPanel);
			if (e.getWheelRotation() < 0)
			{
				//mouse wheel rolled up
				model.zoomIn((int) (e.getX()), (int) (e.getY()));
			}
			else
			{
				model.zoomOut((int) (e.getX()), (int) (e.getY()));				
			}
		}
		else
		{
			if (e.isShiftDown() )
			{
				// Without it, each notch scrolls 20 units, horizontally with Shift and vertically
				// otherwise; a rotation of 3 moves 60.
				sketchPanel.scrollCanvas(sketchPanel.getHScrollBarPos() + e.getWheelRotation() * 20, sketchPanel.getVScrollBarPos(), false, false);
			}
			else
			{
				sketchPanel.scrollCanvas(sketchPanel.getHScrollBarPos() ,sketchPanel.getVScrollBarPos() + e.getWheelRotation() * 20, false, false);			
			}
		}
		// Consumed so enclosing components do not scroll as well.
		e.consume();
		repaint();
	}
}
