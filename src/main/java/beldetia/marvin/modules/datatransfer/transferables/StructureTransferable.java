package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Transferable of a structure in a text format (the field format): plain text under the
 * string flavor, and the same text as bytes under the format's own extra flavor.
 */
public abstract class StructureTransferable extends MarvinTransferable {

    protected StructureTransferable() {
        // Subclasses set format and may set extraFlavor. The string flavor is always listed first.
        flavor = DataFlavor.stringFlavor;
    }

    /** The molecule in the format, or an empty string if it cannot be exported. */
    protected String getMoleculeString() {
        try {
            return MolExporter.exportToFormat(molecule, format);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        return flavor.equals(flv) || (extraFlavor != null && extraFlavor.equals(flv));
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return extraFlavor != null ? new DataFlavor[] {flavor, extraFlavor} : new DataFlavor[] {flavor};
    }

    @Override
    protected Object getDataToClipboard(DataFlavor flv) {
        // The structure is exported anew on every request, so it reflects the molecule at the time
        // of that request.
        String s = getMoleculeString();
        if (DataFlavor.stringFlavor.equals(flv)) {
            return s;
        }
        // Every flavor other than the string flavor gets the text as UTF-8 bytes in a fresh
        // stream, so each reader starts at the beginning.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Object getDataFromClipboard(DataFlavor flv) {
        InputStream is = getInputStreamFromClipboard();
        // Null when the clipboard gives no stream.
        return is == null ? null : createMoleculeFromInputStream(is);
    }
}
