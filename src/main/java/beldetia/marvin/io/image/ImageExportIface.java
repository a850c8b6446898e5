package beldetia.marvin.io.image;

import beldetia.marvin.util.MolImageSize;
import beldetia.struc.Molecule;

/**
 * Export modules that write images.
 */
public interface ImageExportIface {
    /** The size of the image the format (with options) gives for the molecule. */
    MolImageSize getImageSize(Molecule m, String format);
}
