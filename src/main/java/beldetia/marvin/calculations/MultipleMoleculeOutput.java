/*
 * Formats a structure-producing plugin's results as text: a count when the type asked for is
 * TYPE_COUNT, otherwise every structure from the plugin's result source exported through
 * MolExporter in the format from the "format" parameter. getResult builds a fresh buffer and
 * exporter on each structure call, and exportMolecule is the per-structure step that subclasses
 * can override.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Output of plugins that give structures: either the count or the structures, exported in the
 * "format" parameter (sdf by default).
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

    public static final int TYPE_COUNT = 0;
    public static final int TYPE_STRUCTURES = 1;

    protected MolExporter exporter = null;
    private ByteArrayOutputStream buffer = null;
    private String format = "sdf";

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        // A missing "format" falls back to sdf, replacing any earlier setting.
        format = params.getProperty("format", "sdf");
    }

    public boolean isMolecular() {
        Object[] t = getTypes();
        // No result types at all counts as not molecular, so the count header is then used.
        return t.length > 0 && !"count".equalsIgnoreCase(t[0].toString());
    }

    public String getHeader() {
        return isMolecular() ? "" : plugin.getTypeString("count");
    }

    /** The count, or the result structures in the output format. */
    protected String getResult(Molecule target, int type) throws PluginException {
        if (type == TYPE_COUNT) {
            return getCountString();
        }
        // Each call starts a new buffer and exporter, so results of earlier targets never carry
        // over into this text.
        buffer = new ByteArrayOutputStream();
        try {
            exporter = new MolExporter(buffer, format);
            PluginMDocSource source = plugin.getResultSource();
            MDocument doc;
            while ((doc = source.nextDoc()) != null) {
                exportMolecule((Molecule) doc.getMainMoleculeGraph());
            }
            // Closed before the buffer is read, so the returned text is taken only after the
            // exporter has ended its output.
            exporter.close();
        } catch (IOException e) {
            throw new PluginException(e);
        }
        // Bytes are turned into text with the platform's default charset.
        return buffer.toString();
    }

    protected void exportMolecule(Molecule mol) throws PluginException {
        try {
            exporter.write(mol);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    protected String getCountString() throws PluginException {
        // The count is the plugin's result at index 0, rendered by the plugin's own string
        // conversion.
        Object r = plugin.getResult("count", 0);
        return plugin.getResultAsString("count", 0, r);
    }
}
