package beldetia.marvin.sketch.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of the sketcher that may be loaded in the background, by nickname.
 */
public class SketchModuleLoaderTask {

    /**
     * Insertion order is kept, so background loading follows the order listed.
     */
    private static final Map<String, String> MODULES = new LinkedHashMap<String, String>();

    static {
        MODULES.put("periodic", "beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl");
        MODULES.put("textbox", "beldetia.marvin.sketch.swing.modules.MTextBoxEditor");
        MODULES.put("group", "beldetia.marvin.sketch.swing.modules.GroupCreationDialog");
        MODULES.put("format", "beldetia.marvin.sketch.swing.modules.FormatDialog");
        MODULES.put("overwriter", "beldetia.marvin.sketch.modules.ObjectOverwriter");
        MODULES.put("sgroup", "beldetia.marvin.sketch.modules.SgroupUtil");
    }

    private SketchModuleLoaderTask() {
    }

    /**
     * The class name of the module of the nickname; other names are taken as class names.
     */
    public static String getModuleByNickname(String nickname) {
        // The nickname must not be null. An unknown name comes back trimmed, as a class name.
        String n = nickname.trim();
        String m = MODULES.get(n);
        return m != null ? m : n;
    }

    public static Collection<String> getDefaultModulesLoadedBackground() {
        // A new list each call, so callers may change it without touching the table.
        return new ArrayList<String>(MODULES.values());
    }
}
