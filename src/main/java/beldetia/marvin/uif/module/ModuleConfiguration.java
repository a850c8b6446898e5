package beldetia.marvin.uif.module;

import beldetia.marvin.uif.model.GUIRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named GUI configurations of a module with their default menus and toolbars, and the one
 * in use.
 */
public class ModuleConfiguration {

    private final Map<String, GUIRegistry> defaults = new LinkedHashMap<String, GUIRegistry>();
    private String active;

    public void addConfiguration(String name, GUIRegistry registryDefaults) {
        defaults.put(name, registryDefaults);
        // The first configuration added becomes the active one. Adding an existing name again
        // replaces its defaults but keeps its place in the order.
        if (active == null) {
            active = name;
        }
    }

    public String[] getConfigurationNames() {
        return defaults.keySet().toArray(new String[defaults.size()]);
    }

    public String getActive() {
        return active;
    }

    public void setActive(String name) {
        // Unknown names are ignored, so active is either null (nothing added yet) or an added
        // name.
        if (defaults.containsKey(name)) {
            active = name;
        }
    }

    /**
     * The menus and toolbars the configuration starts with, or null for an unknown name.
     */
    public GUIRegistry getRegistryDefaults(String name) {
        return defaults.get(name);
    }
}
