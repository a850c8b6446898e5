/*
 * Builds checker configuration panels through three overloads that fill in defaults and hand off
 * to one another: from a reader alone, from a reader and two configuration paths, and from an
 * explicit factory, reader and writer.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureCheckerFactory;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.writer.ConfigurationWriter;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import beldetia.util.DotfileUtil;

public class CheckerConfigurationPanelFactory {

    public static CheckerConfigurationPanel createDefaultCheckerConfigPanel(ConfigurationReader reader) {
        // The default setup pairs a bundled configuration resource with a user file at the
        // dot-file location.
        return createCheckerConfigPanel(
                reader,
        		"/beldetia/checkers/resource/defaultcheckerconfig.xml", 
                DotfileUtil.getDotFile("userdefinedcheckers.xml").getAbsolutePath());
    }

    public static CheckerConfigurationPanel createCheckerConfigPanel(ConfigurationReader reader, String configurationXMLPath, String externalConfigurationXMLPath) {
        // The factory is built from the two XML paths, and the writer is the XML-based one.
        StructureCheckerFactory factory = new StructureCheckerFactory(configurationXMLPath, externalConfigurationXMLPath);
        ConfigurationWriter writer = new XMLBasedConfigurationWriter();
        return createCheckerConfigPanel(factory, reader, writer);
    }

    public static CheckerConfigurationPanel createCheckerConfigPanel(StructureCheckerFactory factory, ConfigurationReader reader, ConfigurationWriter writer) {
        // Reader and writer are set right after construction, so the panel is ready for
        // readCheckers and writeCheckers.
        CheckerConfigurationPanel panel = new CheckerConfigurationPanel(factory);
        panel.setReader(reader);
        panel.setWriter(writer);

        return panel;
    }
}
