package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Drag and drop module of the sketch canvas (loaded by DnD as "sketch.swing.SketchDnD"): a
 * structure file or structure text dropped on the canvas is opened, in place of an empty
 * drawing, or else as the structure to place, like a paste. Drags on the canvas stay the
 * canvas's own (moving and copying the selection), so no drag is started here.
 */
public class SketchDnD implements CallbackIface {
    private DnD dnd;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            dnd = (DnD) arg;
        } else if (method.equals("dragOver")) {
            DropTargetDragEvent ev = (DropTargetDragEvent) arg;
            // Only text and file lists are accepted, and only as a copy; anything else is refused
            // while dragging.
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

    private void drop(DropTargetDropEvent ev) {
        SketchPanel panel = (SketchPanel) dnd.getMolPanel();
        // Java DnD requires the drop to be accepted before the transfer data is fetched.
        ev.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            Transferable t = ev.getTransferable();
            Molecule m;
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                // Only the first dropped file is read, and only its first structure.
                MolImporter mi = new MolImporter(((File) files.get(0)).getPath());
                m = mi.read();
                mi.close();
            } else {
                m = MolImporter.importMol((String) t.getTransferData(DataFlavor.stringFlavor));
            }
            if (m != null) {
                panel.prepareMol(m);
                // An empty drawing opens the structure with 0; otherwise the other mode places it
                // like a paste.
                panel.molLoaded(new Molecule[] {m}, panel.getEditor().isEmpty() ? 0 : 131073L);
            }
            // A text or file that gives no structure is reported as a failed drop.
            ev.dropComplete(m != null);
        } catch (Exception ex) {
            // Any failure while reading ends the drop as failed and is shown as an error, not
            // thrown to the DnD system.
            ev.dropComplete(false);
            panel.getErrorDisplay().error("Cannot read the dropped structure", ex);
        }
    }
}
