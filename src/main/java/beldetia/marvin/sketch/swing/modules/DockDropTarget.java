package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Class used for handling drop events over the TemplateHandler's dockable
 * frame. Dropping a molecule on the template frame will add it to the 
 * "My Templates" group.
 */
public class DockDropTarget extends DropTargetAdapter implements CallbackIface {
    
    private Object            panel;
    private JPanel            canvas;
    private JPanel            dockPane;
    private DropTarget        target;
    
    /**
     * Callback interface.
     * Possible callback names:
     *  "init" - initializes drop target adaptor.
     *  @param method callback name.
     *  @param arg init data.
     *    Object[0] - sketch panel
     *    Object[1] - template frame container
     *    Object[2] - sketch panel content pane
     *  @return null.
     */
    public Object callback(String method, Object arg) {
        // Only "init" is handled; any other name is ignored. Its arg must be an Object[] of at
        // least three entries, with the dock pane and the canvas as JPanels.
        if (method.equals("init")) {
            Object[] arguments = (Object[]) arg;
            panel    = arguments[0];
            dockPane = (JPanel) arguments[1];
            canvas   = (JPanel) arguments[2];
            
            // The dock pane is the drop area, so drops over the template dock reach this adapter.
            target = new DropTarget(dockPane, this);
            dockPane.setDropTarget(target);
        }
        return null;
    }

    public void drop(DropTargetDropEvent dtde) {
        // Drops are rejected when the panel has no template handler or when the action is neither
        // copy nor move.
        if (getTemplateHandler() == null ||
            (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
        {
            dtde.rejectDrop();
            return;
        } else {
            // The drop is accepted before the transfer is read; dropComplete then reports whether
            // a molecule was actually obtained.
            dtde.acceptDrop(dtde.getDropAction());
            
            Transferable t = dtde.getTransferable();
            Molecule     dropMol = (Molecule)
                                   ClipboardHandler.getObjectFromTransferable(t);
            if (dropMol != null) {
                getTemplateHandler().addToMyTemplates(dropMol);
                dtde.dropComplete(true);
            } else {
                dtde.dropComplete(false);
            }
        }
    }
    
    private TemplateHandler getTemplateHandler() {
        return ((SketchPanel)panel).getTemplateHandler();
    }
    
    public void dragOver(DropTargetDragEvent dtde) {
        handleDragEvent(dtde);
    }
    
    public void dropActionChanged(DropTargetDragEvent dtde) {
        handleDragEvent(dtde);
    }
    
    /**
     * Handle drag events.
     * @param dtde DropTargetDragEvent
     */
    private void handleDragEvent(DropTargetDragEvent dtde) {
        if (isValidLocation(dtde.getLocation())) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else {
            dtde.rejectDrag();
        }
    }
    
    /**
     * Determines whether a given point is located on the sketch panel's tool 
     * area but not on the canvas.
     * @param location Location of the mouse-cursor or drag event.
     */
    private boolean isValidLocation(Point location) {
        // Drags are accepted only over the template toolbar while it is showing and lies entirely
        // in one strip beside the canvas.
        return  (getTemplateHandler() != null) &&
                (getTemplateHandler().getTemplateToolBar().isShowing()) &&
                getDockRectangle(getTemplateHandler().getTemplateToolBar()).
                        contains(location);
    }
    
    /**
     * Returns the rectangle of the template dock frame.
     * @param component The template frame.
     * @return Rectangle
     */
    private Rectangle getDockRectangle(JComponent component) {
        // A single rectangle is reused: each side helper overwrites all four fields, so the
        // returned value is the last strip tested.
        Rectangle       rect = new Rectangle();
        Rectangle boundsRect = component.getBounds();
        
        if (getNorth(rect).contains(boundsRect)) {
            return rect;
        } else if (getSouth(rect).contains(boundsRect)) {
            return rect;
        } else if (getWest(rect).contains(boundsRect)) {
            return rect;
        } else if (getEast(rect).contains(boundsRect)) {
            return rect;
        } else {
            // A Rectangle with width and height of -1 is empty, so contains() is false and every
            // location is rejected.
            return new Rectangle(-1, -1);
        }
    }
    
    /* Returns the rectangle when it's on the north side of the canvas */
    private Rectangle getNorth(Rectangle rect) {
        rect.x      = dockPane.getX();
        rect.y      = dockPane.getY();
        // The strip reaches from the top of the dock pane down to the top of the canvas and spans
        // its full width; for example, a pane at y=0 and a canvas at y=40 give a height of 40.
        rect.height = canvas.getY() - rect.y;
        rect.width  = dockPane.getWidth();
        
        return rect;
    }
    
    /* Returns the rectangle when it's on the south side of the canvas */
    private Rectangle getSouth(Rectangle rect) {
        rect.x      = dockPane.getX();
        rect.y      = canvas.getY() + canvas.getHeight();
        rect.width  = dockPane.getWidth();
        // From the canvas bottom to the pane bottom; for example, a canvas at y=40 of height 300
        // in a pane 400 high gives y=340 and height=60.
        rect.height = dockPane.getY() + dockPane.getHeight() - rect.y;
        
        return rect;
    }
    
    /* Returns the rectangle when it's on the west side of the canvas */
    private Rectangle getWest(Rectangle rect) {
        rect.x      = dockPane.getX();
        rect.y      = canvas.getY();
        // Left of the canvas and limited to the canvas's height, so corners belong to the north
        // and south strips.
        rect.width  = canvas.getX() - rect.x;
        rect.height = canvas.getHeight();
        
        return rect;
    }
    
    /* Returns the rectangle when it's on the east side of the canvas */
    private Rectangle getEast(Rectangle rect) {
        rect.x      = canvas.getX() + canvas.getWidth();
        rect.y      = canvas.getY();
        // From the canvas's right edge to the pane's right edge, limited to the canvas's height.
        rect.width  = dockPane.getX() + dockPane.getWidth() - rect.x;
        rect.height = canvas.getHeight();
        
        return rect;
    }
    
}
