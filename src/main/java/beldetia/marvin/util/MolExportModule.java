package beldetia.marvin.util;

/**
 * Base class for export modules.
 */
public abstract class MolExportModule 
    extends beldetia.marvin.io.MolExportModule 
{
}
