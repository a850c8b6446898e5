package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.Fixes;
import beldetia.fixers.FixesExternal;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This builtin implementation of the ConfigurationReader creates a
 * configuration based on the annotations of the available structure
 * fixers. If you want to add you own fixer and you have annotated well it
 * will also added to the fixer list. Be carefull and check the requires
 * methods of the fixer, which is responsible to fix one structure error.
 *
 */
public class DefaultConfigurationReader implements ConfigurationReader {

    /**
     * Each map is built once, on first request, from the fixers collected in the constructor.
     */
    Map<StructureCheckerErrorType, List<StructureFixer>> registryMap;
    Map<String, List<StructureFixer>> externalRegistryMap;
    List<StructureFixer> fixers;

    public DefaultConfigurationReader() {
        StructureFixerFactory fixerFactory = new StructureFixerFactory();
        //collect all defaut fixers
        fixers = fixerFactory.getFixers();
    }

    @Override
    public Map<StructureCheckerErrorType, List<StructureFixer>> getRegistryMap() {
        if (registryMap == null) {
            registryMap = new HashMap<StructureCheckerErrorType, List<StructureFixer>>();
            // Every error type gets an empty list before fixers are added, so the get at the add
            // step cannot return null and types with no fixer map to an empty list.
            initRegistryMap();
            for (StructureFixer fixer : fixers) {
                // Only fixers whose own class carries the annotation are registered; a fixer
                // listing several types is added to each of their lists.
                Fixes fixes = fixer.getClass().getAnnotation(Fixes.class);
                if (fixes != null) {
                    StructureCheckerErrorType[] errorTypes = fixes.value();
                    for (StructureCheckerErrorType errorType : errorTypes) {
                        registryMap.get(errorType).add(fixer);
                    }
                }
            }
        }

        return registryMap;
    }

    /**
     * Does nothing unless the map was created first, so it must run after the map is assigned.
     */
    private void initRegistryMap() {
        if (registryMap != null) {
            for (StructureCheckerErrorType erroType : StructureCheckerErrorType.values()) {
                registryMap.put(erroType, new ArrayList<StructureFixer>());
            }
        }
    }

    @Override
    public Map<String, List<StructureFixer>> getExternalFixerMap() {
        if (externalRegistryMap == null) {
            externalRegistryMap = new HashMap<String, List<StructureFixer>>();
            for (StructureFixer fixer : fixers) {
                FixesExternal fixes = fixer.getClass().getAnnotation(FixesExternal.class);
                if (fixes != null) {
                    String[] errorCodes = fixes.value();
                    for (String errorCode : errorCodes) {
                        // The first fixer for a code creates its list; codes no fixer names are
                        // absent, not mapped to an empty list.
                        if (!externalRegistryMap.containsKey(errorCode)) {
                            List<StructureFixer> fixerList = new ArrayList<StructureFixer>();
                            fixerList.add(fixer);
                            externalRegistryMap.put(errorCode, fixerList);
                        } else {
                            externalRegistryMap.get(errorCode).add(fixer);
                        }
                    }
                }
            }
        }

        return externalRegistryMap;
    }
}
