/*
 * Declares export of an MDocument, a single Molecule or a Molecule array into a named format, as a
 * String, a byte array or a generic Object, and each export method may throw IOException. The
 * array overload takes a header string and a MolExportModule instead of a format name. The one
 * deprecated method returns a MolImageSize for a molecule and a settings string.
 */
package beldetia.core.spi;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

public interface StructureExporterIface {

    public Object exportToObject(MDocument doc, String format) throws IOException;

    public String convertToString(MDocument doc, String format, int hydrogenPlacementType) throws IOException;

    public String exportToFormat(MDocument doc, String format) throws IOException;

    public byte[] exportToBinFormat(MDocument doc, String format) throws IOException;

    public String exportToFormat(Molecule mol, String format) throws IOException;

    public byte[] exportToBinFormat(Molecule mol, String format) throws IOException;

    public Object exportToObject(Molecule mol, String format) throws IOException;

    public Object exportToObject(Molecule[] mols, String dataHeader, MolExportModule mem) throws IOException;

    @Deprecated
    public MolImageSize getImageSize(Molecule mol, String settings);

}
