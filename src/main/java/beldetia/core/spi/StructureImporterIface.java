package beldetia.core.spi;

import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Service interface for reading documents.
 */
public interface StructureImporterIface {
    /** Creates a document from an MRV string. */
    MDocument parseMRV(String molstring) throws IOException;
}
