/*
 * Implements an AWT clipboard on top of the native general pasteboard through the static wrapper,
 * using the default system flavor map to translate between native type names and data flavors.
 * Reading lists the pasteboard's native types, maps them to flavors, and builds a composite of
 * single-flavor transferables holding the raw bytes. Every query rebuilds that composite from the
 * pasteboard. Writing clears the pasteboard, then stores each flavor's data, converted to bytes,
 * under its mapped native name.
 */
package beldetia.marvin.modules.osx;

import beldetia.marvin.modules.datatransfer.transferables.CompositeTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class OSXClipboard extends Clipboard {

    private FlavorMap flavorMap = SystemFlavorMap.getDefaultFlavorMap();

    public OSXClipboard(String name) {
        super(name);
    }

    public DataFlavor[] getAvailableDataFlavors() {
        // The returned map is keyed by native name with one flavor each. Natives without a known
        // flavor map to null and are skipped here, so the result can be shorter than the
        // pasteboard's type list.
        Map map = flavorMap.getFlavorsForNatives(OSXPasteboardWrapper.getTypesFromPasteboard(OSXPasteboardWrapper.OSXPasteboard.
                GENERAL_PASTEBOARD));
        Collection<DataFlavor> flavors = new ArrayList<DataFlavor>();
        for (Iterator i = map.values().iterator(); i.hasNext();) {
            DataFlavor dataFlavor = (DataFlavor)i.next();
            if (dataFlavor!=null) {
                flavors.add(dataFlavor); 
            }
        }


        return flavors.toArray(new DataFlavor[flavors.size()]);
    }

    public synchronized Transferable getContents(Object requestor) {
        CompositeTransferable<Transferable> ret = new CompositeTransferable<Transferable>();
        DataFlavor[] flavors = getAvailableDataFlavors();
        // Flavors are turned back into native names to fetch the bytes. Reading therefore relies
        // on the flavor map giving a round trip from native to flavor and back to native.
        Map<DataFlavor, String> map = flavorMap.getNativesForFlavors(flavors);
        for (DataFlavor flavor : flavors) {
            byte[] data = OSXPasteboardWrapper.getDataFromPasteBoard(map.get(
                    flavor), OSXPasteboardWrapper.OSXPasteboard.GENERAL_PASTEBOARD);
            Transferable t = new TransferableImpl(flavor, data);
            ret.add(t);
        }
        return ret;  
    }
    
    /**
     * This method and isDataFlavorAvailable both go through getContents. Each call reads the data
     * for every available flavor from the pasteboard, not just the one requested.
     */
    public Object getData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return getContents(null).getTransferData(flavor);
    }

    public boolean isDataFlavorAvailable(DataFlavor flavor) {
        return getContents(null).isDataFlavorSupported(flavor);
    }

    public synchronized void setContents(Transferable contents, ClipboardOwner owner) {
        // Native names are looked up for all flavors before the pasteboard is cleared.
        Map<DataFlavor, String> map = flavorMap.getNativesForFlavors(contents.getTransferDataFlavors());
        // Clearing first means the pasteboard holds only what this call writes. A flavor whose
        // data cannot be fetched is reported and skipped, and the other flavors are still written.
        OSXPasteboardWrapper.clearContentsFromPasteboard(OSXPasteboardWrapper.OSXPasteboard.GENERAL_PASTEBOARD);
        for (DataFlavor flavor : contents.getTransferDataFlavors()) {
            try {
                Object data = contents.getTransferData(flavor);
                byte[] arr = toArray(data);
                OSXPasteboardWrapper.setDataToPasteBoard(map.get(flavor), arr, OSXPasteboardWrapper.
                        OSXPasteboard.GENERAL_PASTEBOARD);
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles three data shapes. A ByteArrayInputStream is drained of its unread bytes, a byte
     * array is used as is, and a String is encoded with the platform default charset. Any other
     * type yields null.
     */
    private byte[] toArray(Object data) {
        byte[] byteArray = null;
        if (data instanceof ByteArrayInputStream) {
            // For a ByteArrayInputStream, available() is the exact count of unread bytes, so one
            // read fills the array.
            int count = ((ByteArrayInputStream)data).available();
            byteArray = new byte[count];
            ((ByteArrayInputStream)data).read(byteArray, 0, byteArray.length);
        }
        if (data instanceof byte[]) {
            byteArray = (byte[])data;
        }
        if (data instanceof String) {
            String s = (String)data;
            byteArray = s.getBytes();
        }
        return byteArray;
    }
    
    public synchronized void addFlavorListener(FlavorListener listener) {
    }
    
    public synchronized FlavorListener[] getFlavorListeners() {
        return null;
    }
    
    public synchronized void removeFlavorListener(FlavorListener listener) {
    }

    /**
     * Holds one flavor and the raw pasteboard bytes for it. getContents adds one of these per
     * available flavor to the composite.
     */
    private class TransferableImpl implements Transferable {
        private DataFlavor supportedDataFlavor;
        private byte[] data;
        public TransferableImpl(DataFlavor flavor, byte[] data) {
            this.data = data;
            supportedDataFlavor = flavor;
        }
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!supportedDataFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            Class rep = flavor.getRepresentationClass();
            // The bytes are shaped to the flavor's representation class. A String flavor decodes
            // them with the default charset.
            if (data != null && String.class.equals(rep)) {
                return new String(data);
            }
            // Both checks are needed: the representation class must be a stream type and also a
            // supertype of ByteArrayInputStream. For example, InputStream passes but
            // FileInputStream does not. Each call returns a fresh stream that starts at the first
            // byte.
            if (data != null && InputStream.class.isAssignableFrom(rep) && rep.isAssignableFrom(ByteArrayInputStream.class)) {
                return new ByteArrayInputStream(data);
            }
            // Other representation classes, and null data, get the raw array.
            return data;
        }
        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = supportedDataFlavor;
            return flavors;
        }
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return supportedDataFlavor.equals(flavor);
        }       
    }
}
