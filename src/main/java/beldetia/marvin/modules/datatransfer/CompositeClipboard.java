/*
 * Presents several clipboards as one: writes and listener changes go to every member clipboard,
 * while reads merge their answers. Flavors are the union of the members' flavors, and a flavor is
 * available if any member offers it. getData returns the first non-null value found, and since
 * members sit in a HashSet, the order they are asked in is unspecified.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.transferables.CompositeTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompositeClipboard extends Clipboard {
     
    /**
     * Adding the same clipboard again keeps one entry; with no members, reads return an empty
     * result, false or null.
     */
    private Set<Clipboard> clipboards = new HashSet<Clipboard>();

    public CompositeClipboard(String name) {
        super(name);
    }
    
    public void addClipboard(Clipboard clipboard) {
        clipboards.add(clipboard);
    }

    @Override
    public synchronized void addFlavorListener(FlavorListener listener) {
        // Only clipboards already added get the listener; a clipboard added later does not.
        for (Clipboard c : clipboards) {
            c.addFlavorListener(listener);
        }
    }

    @Override
    public DataFlavor[] getAvailableDataFlavors() {
        // The set drops flavors that more than one member offers.
        Set<DataFlavor> flavors = new HashSet<DataFlavor>();
        for (Clipboard c : clipboards) {
            flavors.addAll(Arrays.asList(c.getAvailableDataFlavors()));
        }
        return flavors.toArray(new DataFlavor[0]);
    }

    @Override
    public synchronized Transferable getContents(Object requestor) {
        CompositeTransferable<Transferable> t = new CompositeTransferable<Transferable>();
        for (Clipboard c : clipboards) {
            t.add(c.getContents(requestor));
        }
        return t;
    }

    @Override
    public synchronized FlavorListener[] getFlavorListeners() {
        // A listener added to two members through addFlavorListener appears twice here.
        List<FlavorListener> listeners = new ArrayList<FlavorListener>();
        for (Clipboard c : clipboards) {
            listeners.addAll(Arrays.asList(c.getFlavorListeners()));
        }
        return listeners.toArray(new FlavorListener[0]);
    }

    @Override
    public boolean isDataFlavorAvailable(DataFlavor flavor) {
        for (Clipboard c : clipboards) {
            if (c.isDataFlavorAvailable(flavor)) return true;
        }
        return false;
    }

    @Override
    public synchronized void removeFlavorListener(FlavorListener listener) {
        for (Clipboard c : clipboards) {
            c.removeFlavorListener(listener);
        }
    }

    @Override
    public synchronized void setContents(Transferable contents, ClipboardOwner owner) {
        for (Clipboard c : clipboards) {
            c.setContents(contents, owner);
        }
    }

    @Override
    public Object getData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // An UnsupportedFlavorException is kept and rethrown only if no member supported the
        // flavor; an IOException from any member ends the search at once.
        UnsupportedFlavorException unsupported = null;
        boolean supported = false;
        for (Clipboard c : clipboards) {
            Object data;
            try {
                data = c.getData(flavor);
            } catch (UnsupportedFlavorException e) {
                unsupported = e;
                continue;
            }
            supported = true;
            // A member that supports the flavor but yields null lets the search go on; if all do,
            // null is returned, not an exception.
            if (data != null) return data;
        }
        if (!supported && unsupported != null) throw unsupported;
        return null;
    }
    
    
}
