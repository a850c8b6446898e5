package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;
import beldetia.util.DotfileUtil;

import java.util.List;
import java.util.Map;

/**
 * <P>This interface specifies the contract to provide {@link StructureChecker} and 
 * {@link StructureFixer} instances by various configuration sources.</p>
 * 
 */
public interface ConfigurationReader {
    
    /**
     * Users configuration filename.
     */
    public static final String USER_CHECKERS_CONFIG_PATH = DotfileUtil.getDotFile("/checkers.xml").getAbsolutePath();
    
    /**
     * Default configuration filename used by MarvinSketch.
     */
    public final static String DEFAULT_CHECKERS_CONFIG_PATH = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";
    
    /**
     * Creates a new instance of the check list.
     * @return the configuration check list.
     */
    public List<StructureChecker> getCheckerList();
    
    /**
     * Gets the structure fixer map.
     * @return the structure fixer map.
     */
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap();
    
}
