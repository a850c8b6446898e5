/*
 * Implements CheckerRunner by passing every call unchanged to a BasicCheckerRunner built from the
 * given configuration reader. It therefore behaves exactly like that runner, including background
 * checking, cancellation and listener notification.
 */
package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.util.List;

@Deprecated
public class CheckerRunnerImpl implements CheckerRunner {
    /**
     * This is the only state. It is created once in the constructor and never replaced, so
     * setConfigurationReader reconfigures this same delegate instead of swapping it out.
     */
    private final CheckerRunner runner;

    public CheckerRunnerImpl(ConfigurationReader configurationReader) {
	runner = new BasicCheckerRunner(configurationReader);
    }

    @Override
    public void setConfigurationReader(ConfigurationReader reader) {
	runner.setConfigurationReader(reader);
    }

    @Override
    public void check() {
	// Checking runs on the delegate's background thread. Listeners added through this wrapper are
	// registered on the delegate, so they get its "checking" change event when the run ends.
	runner.check();
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
	return runner.checkAndWait();
    }

    @Override
    public void cancel() {
	runner.cancel();
    }

    @Override
    public boolean isChecking() {
	return runner.isChecking();
    }

    @Override
    public int getCurrent() {
	return runner.getCurrent();
    }

    @Override
    public String getCurrentCheckerName() {
	return runner.getCurrentCheckerName();
    }

    @Override
    public int getProgessLength() {
	return runner.getProgessLength();
    }

    @Override
    public List<StructureCheckerResult> getResultList() {
	return runner.getResultList();
    }

    @Override
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
	return runner.getFixers(result);
    }

    @Override
    public boolean fix() {
	return runner.fix();
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
	return runner.fix(result);
    }

    @Override
    public void setMolecule(Molecule molecule) {
	runner.setMolecule(molecule);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener changeListener) {
	runner.addPropertyChangeListener(changeListener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	runner.addPropertyChangeListener(propertyName, listener);
    }
}
