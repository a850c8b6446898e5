package beldetia.formats;

import beldetia.core.spi.StructureImporterIface;
import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Adapts MolImporter's static MRV parsing to StructureImporterIface.
 */
public class StructureImporterUtil implements StructureImporterIface {


    /**
     * Creates a new <code>MDocument</code> object from the MRV document passed in.
     */
    @Override
    public MDocument parseMRV(String molstring) throws IOException {
        return MolImporter.parseMRV(molstring);
    }
}
