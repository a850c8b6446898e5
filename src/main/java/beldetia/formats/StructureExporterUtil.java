package beldetia.formats;

import beldetia.core.spi.StructureExporterIface;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.ImageExportIface;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Adapts the static MolExporter methods to StructureExporterIface; each method delegates directly,
 * with the same arguments.
 */
public class StructureExporterUtil implements StructureExporterIface {

    /**
     * Exports the first molecule depiction in <code>document</code>
     * into an object of the desired file <code>format</code>.
     */
    @Override
    public Object exportToObject(MDocument document, String format)
        throws IOException 

    {
        return MolExporter.exportToObject(document, format);
    }



    /**
     * Exports the <code>document</code> into a string in the desired
     * file <code>format</code> using the given flags.
     */
    @Override
    public String convertToString(MDocument document, String format, int flags)
        throws IOException {
        return MolExporter.convertToString(document, format, flags);
    }


   /**
     * Exports the first molecule depiction in <code>document</code>
     * into a string in the desired file <code>format</code>.
     */
    @Override
    public String exportToFormat(MDocument document, String format)
        throws IOException {
        return MolExporter.exportToFormat(document, format);
    }


    /**
     * Exports the first molecule depiction in <code>document</code>
     * into a byte array in the desired file <code>format</code>.
     */
    @Override
    public byte[] exportToBinFormat(MDocument document, String format)
        throws IOException {
        return MolExporter.exportToBinFormat(document, format);
    }



    /**
     * Same as the document overload, for a single molecule.
     */
    @Override
    public String exportToFormat(Molecule m, String format) 
        throws IOException {
        return MolExporter.exportToFormat(m, format);
    }


    /**
     * Binary counterpart of exportToFormat for a single molecule.
     */
    @Override
    public byte[] exportToBinFormat(Molecule m, String format) 
        throws IOException {
        return MolExporter.exportToBinFormat(m, format);
    }


    /**
     * Returns whatever object MolExporter produces for the format.
     */
    @Override
    public Object exportToObject(Molecule m, String format)
        throws IOException {
        return MolExporter.exportToObject(m, format);
    }
    
    
    /**
     * Creates exported object from molecule(s) according to the given format.
     * @param mols the molecules being exported
     * @param format the export format
     * @param cv the export module
     * @return the exported object
     * @exception IOException if any I/O error occurs.
     */
    @Override
    public Object exportToObject(Molecule[] mols, String format, MolExportModule cv) throws IOException {
        return MolExporter.exportToObject(mols, format, cv);
    }
    
    /**
     * Returns the size of the exported image.
     * @param m the molecule which will be displayed on the image.
     * @param format the image format and options. 
     * @return The height and width of the image, or <code>null</code>
     * if the format is not an image format.
     * @deprecated in favour of <code>ImageExportIface.getImageSize(Molecule, String)</code>
     */
    @Override
    @Deprecated
    public MolImageSize getImageSize(Molecule m, String format) {
        // Returns null both for non-image formats and when the export module cannot be created;
        // that failure is printed to standard error, not thrown.
        try {
            MolExportModule cv = MFileFormatUtil.createExportModule(format);
            
            // Only image export modules can report an image size.
            if (!(cv instanceof ImageExportIface))
                return null;
            
            return ((ImageExportIface)cv).getImageSize(m, format);
        } catch (MolExportException ex) {
            System.err.println(ex.toString());
            return null;
        } 
    }


}
