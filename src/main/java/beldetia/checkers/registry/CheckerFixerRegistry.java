package beldetia.checkers.registry;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * This class provide access to the available standard and external fixers.
 */
public class CheckerFixerRegistry {

    /**
     * Both maps stay null until first lookup, so the reader is only consulted when a fixer is
     * first requested; later calls reuse the same maps.
     */
    private Map<StructureCheckerErrorType, List<StructureFixer>> registry = null;
    private Map<String, List<StructureFixer>> externalRegistry = null;

    private final ConfigurationReader reader;

    public CheckerFixerRegistry(ConfigurationReader reader) {
        this.reader = reader;
    }

    /**
     * Returns a list of standard fixers that are capable of fixing a given
     * error type.
     *
     * @param errorType
     * @return list of standard fixers
     */
    public List<StructureFixer> getFixer(StructureCheckerErrorType errorType) {
        if (registry == null) {
            registry = reader.getRegistryMap();
        }
        // Returns whatever the reader's map holds for the type, which may be null if the reader
        // did not add an entry for it.
        return registry.get(errorType);
    }

    /**
     * Returns a list of external fixers that are capable of fixing a given
     * error code.
     *
     * @param errorCode
     * @return list of external fixers
     */
    public List<StructureFixer> getExternalFixer(String errorCode) {
        if (externalRegistry == null) {
            externalRegistry = reader.getExternalFixerMap();
        }

        // An unknown error code gets an empty list that is stored in the reader's map, so later
        // calls return that same list and callers never see null.
        List<StructureFixer> fixerList = externalRegistry.get(errorCode);
        if (fixerList == null) {
            fixerList = new ArrayList<StructureFixer>();
            externalRegistry.put(errorCode, fixerList);
        }
        return fixerList;
    }
}
