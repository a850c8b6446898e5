/*
 * Defines one operation: writing the settings of a list of structure checkers to an output stream.
 */
package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.StructureChecker;

import java.io.OutputStream;
import java.util.List;

public interface ConfigurationWriter {

    public void writeConfiguration(List<StructureChecker> checkerList, OutputStream output);
}
