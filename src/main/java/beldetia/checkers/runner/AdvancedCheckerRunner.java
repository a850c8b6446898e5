package beldetia.checkers.runner;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;

import java.util.List;

/**
 * Runner whose fix loop re-checks the molecule after each pass and can use the fixer named by a
 * checker's descriptor.
 */
public class AdvancedCheckerRunner extends BasicCheckerRunner {

	public AdvancedCheckerRunner(ConfigurationReader configurationReader) {
		super(configurationReader);
	}

	/**
	 * Returns false without fixing when the descriptor's fix mode is not FIX; with no descriptor,
	 * or no fixer whose class name matches, it falls back to the default lookup.
	 */
	protected boolean fix(StructureChecker checker, StructureCheckerResult result) {

		if (checker.getDescriptor() != null) {
			if (!FixMode.FIX.equals(checker.getDescriptor().getFixMode())) {
				return false;
			}

			for (StructureFixer fixer : getFixers(result)) {
				if (fixer.getClass().getName().equals(checker.getDescriptor().getFixerClassName())) {
					return fixer.fix(result);
				}
			}
		}

		return super.fix(result);
	}

	/**
	 * Fixing all errors in all a certain number of cycle. Cycle count is the
	 * checker count plus 1. Cycle breaks if all errors are fixed.
	 * @return Return true if fixing is succeed, the molecule does not contain
	 * error anymore. Return false if the fixing is not finished.
	 */
	@Override
	public boolean fix() {
		List<StructureCheckerResult> resultList = checkAndWait();

		int iterationCount = 0;
		// Bounded at checker count plus 1 passes, e.g. 3 checkers give at most 4 passes, so fixers
		// that keep producing errors cannot loop forever.
		while (!resultList.isEmpty() && iterationCount < getCheckerList().size() + 1) {
			for (StructureChecker checker : getCheckerList()) {
				StructureCheckerResult result = checker.check(getMolecule());
				if (result != null) {
					convertResult(result);
					fix(checker, result);
				}
			}
			iterationCount++;
			// A full recheck decides whether another pass is needed; it also resets the doodle and
			// cancel flags.
			resultList = checkAndWait();
		}
		return resultList.isEmpty();
	}
}
