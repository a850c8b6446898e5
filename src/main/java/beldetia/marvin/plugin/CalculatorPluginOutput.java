package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Text output of a plugin for the command line: a header line and one line of results per
 * molecule, fields separated by the "separator" parameter (tab by default).
 */
public class CalculatorPluginOutput {

    protected CalculatorPlugin plugin;
    protected Properties params = new Properties();
    protected String separator = "\t";
    protected Object[] types;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    /**
     * Replaces all parameters, so params must not be null. A missing or empty "separator" keeps
     * the current one, which is tab by default.
     */
    public void setParameters(Properties params) throws PluginException {
        this.params = params;
        String sep = params.getProperty("separator");
        if (sep != null && sep.length() > 0) {
            separator = sep;
        }
    }

    /** Sets the result types to write; by default those of the plugin. */
    public void setOutputParameters(Object[] types) throws PluginException {
        // Null restores the plugin's own result types.
        this.types = types;
    }

    protected Object[] getTypes() {
        return types != null ? types : plugin.getResultTypes();
    }

    public boolean isMolecular() {
        return false;
    }

    /**
     * One column per result type; with no types the header is empty.
     */
    public String getHeader() {
        StringBuffer s = new StringBuffer();
        Object[] t = getTypes();
        for (int i = 0; i < t.length; i++) {
            if (i > 0) {
                s.append(separator);
            }
            s.append(plugin.getTypeString(t[i]));
        }
        return s.toString();
    }

    /** The results of the last run for target, in header order. */
    public String getResult(Molecule target) throws PluginException {
        StringBuffer s = new StringBuffer();
        Object[] t = getTypes();
        // Each type adds getResultCount fields, so a type with count 0 adds none and one with
        // count 3 adds three.
        for (int i = 0; i < t.length; i++) {
            int n = plugin.getResultCount(t[i]);
            for (int k = 0; k < n; k++) {
                if (s.length() > 0) {
                    s.append(separator);
                }
                s.append(plugin.getResultAsString(t[i], k, plugin.getResult(t[i], k)));
            }
        }
        return s.toString();
    }

    /** A single numeric result selected by arg (used by chemical terms). */
    public double getSpecResult(Molecule target, String arg) throws PluginException {
        // Anything but a Number, null included, fails, and the result shows in the message.
        Object r = plugin.getResult(arg);
        if (r instanceof Number) {
            return ((Number) r).doubleValue();
        }
        throw new PluginException("Result is not a number: " + r);
    }
}
