package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.util.List;
import java.util.Map;

/**
 *
 * Interface for configuration readers.
 *
 * The implementation of this class defines the configuration of available
 * standard and external fixers.
 */
public interface ConfigurationReader {

    /**
     * Returns a list of standard fixers for each error type.
     *
     * @return a list of standard fixers
     */
    public Map<StructureCheckerErrorType, List<StructureFixer>> getRegistryMap();

    /**
     * Returns a list of external fixers for each error code.
     *
     * @return a list of external fixers
     */
    public Map<String, List<StructureFixer>> getExternalFixerMap();
}
