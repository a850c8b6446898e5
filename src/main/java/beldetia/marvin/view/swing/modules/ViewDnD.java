/*
 * Handles drag and drop for one viewer cell through callbacks named by a string; "init" must come
 * first, since the DnD it stores supplies the canvas and panel used by the other calls. A drag
 * exports the cell's primary molecule as MRV text when the canvas allows it. While dragging over,
 * text or a file list is accepted as a copy and anything else is rejected. A drop reads a molecule
 * from the first file or from the text and puts it into the canvas's cell. Unknown method names
 * are ignored and every call returns null.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Drag and drop module of the viewer cells (loaded by DnD as "view.swing.ViewDnD"): a cell's
 * structure is dragged as MRV text; text or a structure file dropped on a cell replaces its
 * structure.
 */
public class ViewDnD implements CallbackIface {
    private DnD dnd;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            dnd = (DnD) arg;
        } else if (method.equals("dragGestureRecognized")) {
            dragGestureRecognized((DragGestureEvent) arg);
        } else if (method.equals("dragOver")) {
            DropTargetDragEvent ev = (DropTargetDragEvent) arg;
            if (ev.isDataFlavorSupported(DataFlavor.stringFlavor)
                    || ev.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                ev.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                ev.rejectDrag();
            }
        } else if (method.equals("drop")) {
            drop((DropTargetDropEvent) arg);
        }
        return null;
    }

    private void dragGestureRecognized(DragGestureEvent ev) {
        ViewCanvas c = (ViewCanvas) dnd.getComponent();
        MDocument doc = c.getDocument();
        // A cell with no document, or a canvas whose "canbeDnDdrag" answer is anything but TRUE,
        // starts no drag.
        if (doc == null || !Boolean.TRUE.equals(c.callback("canbeDnDdrag", null))) {
            return;
        }
        ev.startDrag(DragSource.DefaultCopyDrop, new StringSelection(doc.getPrimaryMolecule().toFormat("mrv")), dnd);
    }

    private void drop(DropTargetDropEvent ev) {
        ViewCanvas c = (ViewCanvas) dnd.getComponent();
        ViewPanel vp = (ViewPanel) dnd.getMolPanel();
        ev.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            Transferable t = ev.getTransferable();
            Molecule m;
            // A file list is preferred over text when both are offered, and only its first file is
            // read.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                MolImporter mi = new MolImporter(((File) files.get(0)).getPath());
                m = mi.read();
                mi.close();
            } else {
                m = MolImporter.importMol((String) t.getTransferData(DataFlavor.stringFlavor));
            }
            // An importer result of null leaves the cell unchanged and reports the drop as not
            // completed.
            if (m != null) {
                vp.prepareMol(m);
                vp.setM(c.getCellIndex(), m);
            }
            ev.dropComplete(m != null);
        } catch (Exception ex) {
            ev.dropComplete(false);
            vp.getErrorDisplay().error("Cannot read the dropped structure", ex);
        }
    }
}
