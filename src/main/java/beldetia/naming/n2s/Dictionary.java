package beldetia.naming.n2s;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Name to SMILES dictionaries (lines "name TAB SMILES", "#" comments, names matched ignoring
 * case): the traditional names shipped in traditional.dict, and the user's dictionary, the file
 * named by the system property "beldetia.naming.userdict" (by default
 * ~/.beldetia/naming/user.dict, none if missing).
 */
public class Dictionary {

    /**
     * Each dictionary is loaded once on first use, under the class lock, and then kept.
     */
    private static Dictionary traditional;
    private static Dictionary user;

    private final Map<String, String> entries = new HashMap<String, String>();

    public static synchronized Dictionary getTraditionalDict() {
        if (traditional == null) {
            traditional = new Dictionary();
            traditional.load(Dictionary.class.getResourceAsStream("traditional.dict"));
        }
        return traditional;
    }

    public static synchronized Dictionary getUserDict() {
        if (user == null) {
            user = new Dictionary();
            String path = System.getProperty("beldetia.naming.userdict", System.getProperty("user.home")
                    + File.separator + ".beldetia" + File.separator + "naming" + File.separator + "user.dict");
            // A missing or unreadable file leaves the dictionary empty, and the file is not looked
            // for again.
            try {
                user.load(new FileInputStream(path));
            } catch (IOException e) {
                // no user dictionary
            }
        }
        return user;
    }

    private void load(InputStream in) {
        // A missing traditional.dict resource gives an empty dictionary.
        if (in == null) {
            return;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // A line whose tab comes first is skipped. A later line for the same name replaces
                // the earlier one.
                if (!line.startsWith("#") && tab > 0) {
                    // Keys are lower-cased so that find matches ignoring case.
                    entries.put(line.substring(0, tab).trim().toLowerCase(), line.substring(tab + 1).trim());
                }
            }
            r.close();
        } catch (IOException e) {
            // the entries read so far are kept
        }
    }

    /** The SMILES of the name, or null. */
    public String find(String name) {
        // A null name throws NullPointerException.
        return entries.get(name.trim().toLowerCase());
    }
}
