package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Class managing dropping of templates onto the library manager dialog.
 */
public class TemplateLibraryManagerDropTarget extends DropTargetAdapter {
	
	/**
	 * The library manager dialog.
	 */
	private TemplateLibraryManagerDialogImpl libraryManager;	
	
	/**
	 * The TemplateHandler to work with.
	 */
	private TemplateHandler templateHandler;
	
	
	/**
	 * Registers this object as the drop target of the library manager dialog.
	 * @param libraryManager The libraryManager dialog object
	 * @param templateHandler The TemplateHandler to work with.
	 */
	public TemplateLibraryManagerDropTarget(
			TemplateLibraryManagerDialogImpl libraryManager, 
			TemplateHandler templateHandler) {
		this.libraryManager = libraryManager;
		this.templateHandler = templateHandler;
		// Passing this adapter to the DropTarget makes it the listener; the dialog then routes all
		// drops through drop() below.
		libraryManager.setDropTarget(new DropTarget(libraryManager, this));
	}
	
	
	public void drop(DropTargetDropEvent dtde) {
		// Rejects when no handler is set or the action is neither copy nor move, so a link drop is
		// refused.
		if (templateHandler == null || (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
			dtde.rejectDrop();
			return;
		}
		// The drop must be accepted before the transferable data is read; the requested action is
		// echoed back unchanged.
		dtde.acceptDrop(dtde.getDropAction());
		Transferable t = dtde.getTransferable();
		// The cast assumes the transferable yields a Molecule; a null result is treated as a
		// failed drop below.
		Molecule dropMol = (Molecule)ClipboardHandler.getObjectFromTransferable(t);
		if (dropMol != null) {
			templateHandler.addToMyTemplates(dropMol);
			// Reports success so the drag source can finish a move; only reached after the
			// molecule was added.
			dtde.dropComplete(true);
		} else {
			dtde.dropComplete(false);
		}
	}

	/** {@inheritDoc} */
	public void dragOver(DropTargetDragEvent dtde) {
		handleDragEvent(dtde);
	}

	/** {@inheritDoc} */
	public void dropActionChanged(DropTargetDragEvent dtde) {
		handleDragEvent(dtde);
	}
	
	/**
	 * Accepts or rejects the drag depending on whether the current location is valid.
	 * @param dtde DropTargetDragEvent object
	 */
	private void handleDragEvent(DropTargetDragEvent dtde) {
		// Drag-over and action changes share this check so the cursor feedback matches what drop()
		// will accept.
		if (isValidLocation(dtde.getLocation())) {
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		} else {
			dtde.rejectDrag();
		}
	}
	
	/**
	 * Returns true if a TemplateHandler is set, the libraryManager dialog is visible
	 * and the given point is in it.
	 * @param location Point object
	 * @return True if a TemplateHandler is set, the libraryManager dialog is visible
	 * 			and contains the given point, false otherwise
	 */
	private boolean isValidLocation(Point location) {
		// Checks the handler first, so a missing handler rejects the drag without querying the
		// dialog.
		return templateHandler != null && libraryManager.isVisible() && libraryManager.contains(location);
	}
}
