package beldetia.checkers;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;

import java.util.List;

/**
 * Command line options for running structure checkers and fixers.
 */
public class StructureCheckOptions
{
    /**
     * Print help text
     */
    @Parameter(names =
    {"-h", "--help"}, description = "help text generation")
    public boolean help = false;

    /**
     * The configuration of the checker/fixer chain
     */
    @Parameter(names =
    {"-c", "--config"}, description = "action string configuration")
    public String config;

    /**
     * Checking or fixing mode of the tool
     */
    @Parameter(names =
    {"-m", "--mode"}, description = "mode of the operation: fix or check", converter = ModeConverter.class)
    public Mode mode = Mode.Check;

    /**
     * Type of output.
     */
    public static enum Type
    {
        /**
         * Single, Separated, Accepted or Discarded; chosen through TypeConverter.
         */
        Single, Separated, Accepted, Discarded
    }

    /**
     * Output type
     */
    @Parameter(names =
    {"-t", "--output-type"}, description = "output type", converter = TypeConverter.class)
    public Type type = Type.Single;

    /**
     * The format of the output.
     */
    @Parameter(names =
    {"-f", "--format"}, description = "output file format")
    public String format = "smiles";

    /**
     * The path of the output
     */
    @Parameter(names =
    {"-o", "--output"}, description = "output file (default: standard output)")
    public String outputPath;

    /**
     * This, if specified, will contain the discarded (errorneous) molecules.
     */
    @Parameter(names =
    {"-d", "--discarded"}, description = "writes molecules with structure error to a separate file")
    public String discardedPath;

    /**
     * Path of the report file; null when the option is not given.
     */
    @Parameter(names =
    {"-rf", "--report-file"}, description = "writes report to a file")
    public String reportPath;

    /**
     * Name of the output property that receives the report, "CheckerResult" unless set.
     */
    @Parameter(names =
    {"-rp", "--report-property"}, description = "writes report to the property of the output, with the specified propery name")
    public String reportProperty = "CheckerResult";

    /**
     * The file of software error logs
     */
    @Parameter(names =
    {"-l", "--log"}, description = "writes software-error log messages to file")
    public String logPath;

    /**
     * When true, incorrectly scanned molecules are dropped from the output.
     */
    @Parameter(names =
    {"-ocr", "--discard-scan-erros"}, description = "discard incorrectly scanned molecules")
    public boolean ocr = false;

    /**
     * Kept only for the old command line; mode selection goes through --mode.
     */
    @Parameter(names =
    {"-x"}, description = "Fix mode enabled. - deprecated")
    public boolean fix = false;

    /**
     * When true, errors in input files are ignored instead of stopping the run.
     */
    @Parameter(names =
    {
        "-g", "--ignore-errors"
    }, description = "Ignores errors in input files")
    public boolean ignoreErrors = false;

    @Parameter(names =
    {"-n", "--no-report"}, description = "Does not generate report")
    public boolean noReport = false;

    /**
     * The input files which will be processed
     */
    @Parameter(description = "The list of input files")
    public List<String> files;

    /**
     * Mode values of the tool
     * 
     */
    public static enum Mode
    {
        /**
         * Check reports problems; Fix also applies fixers.
         */
        Check, Fix
    }

    /**
     * Converter which parses the text mode of the tool into {@link Mode} value
     * 
     */
    public final static class ModeConverter implements IStringConverter<Mode>
    {
        /**
         * Case-insensitive; any value other than "fix" falls back to Check, so a misspelled mode
         * never raises an error.
         */
        @Override
        public Mode convert(String value)
        {
            if ("fix".equalsIgnoreCase(value))
            {
                return Mode.Fix;
            } else if ("check".equalsIgnoreCase(value))
            {
                return Mode.Check;
            } else
            {
                return Mode.Check;
            }
        }
    }

    /**
     * Converts the text type of the output into {@link Type} value
     * 
     */
    public final static class TypeConverter implements IStringConverter<Type>
    {
        /**
         * Case-insensitive; an unknown value falls back to Single, as does a missing match.
         */
        @Override
        public Type convert(String value)
        {
            if ("separated".equalsIgnoreCase(value))
            {
                return Type.Separated;
            } else if ("single".equalsIgnoreCase(value))
            {
                return Type.Single;
            } else if ("accepted".equalsIgnoreCase(value))
            {
                return Type.Accepted;
            } else if ("discarded".equalsIgnoreCase(value))
            {
                return Type.Discarded;
            } else
            {
                return Type.Single;
            }
        }
    }
}
