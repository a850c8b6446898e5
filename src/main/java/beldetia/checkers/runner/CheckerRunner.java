package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * CheckerRunner is able to run multiple StructureChecker via one thread and
 * emit PropertyChangeEvent when the processing completed.
 */
public interface CheckerRunner {

    /**
     * Set the configuration of the running checker and the possible fixers.
     * @param configurationReader source of the checkers and default fixers
     */
    public void setConfigurationReader(ConfigurationReader configurationReader);

    /**
     * Starts checking asynchronously; listeners are notified with property "checking" when it
     * ends.
     */
    public void check();

    /**
     * Runs all checkers on the calling thread and returns the collected results.
     */
    public List<StructureCheckerResult> checkAndWait();

    public void cancel();

    /**
     * True while a run has checkers left and is neither canceled nor stopped by a doodle.
     */
    public boolean isChecking();

    /**
     * Index of the checker being run; use with getProgessLength for progress.
     */
    public int getCurrent();

    public String getCurrentCheckerName();

    public int getProgessLength();

    public List<StructureCheckerResult> getResultList();

    public List<StructureFixer> getFixers(StructureCheckerResult result);

    public boolean fix();

    /**
     * Returns false when no fixer applies to the result.
     */
    public boolean fix(StructureCheckerResult result);

    public void setMolecule(Molecule molecule);

    public void addPropertyChangeListener(PropertyChangeListener changeListener);

    public void addPropertyChangeListener(String propertyName,
	    PropertyChangeListener listener);
}
