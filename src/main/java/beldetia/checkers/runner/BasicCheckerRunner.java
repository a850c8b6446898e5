package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.ExternalStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the configured checkers over one molecule, either on a background thread or synchronously.
 */
public class BasicCheckerRunner implements CheckerRunner {

	private final CheckerFixerRegistry registry = new CheckerFixerRegistry(new DefaultConfigurationReader());
	protected Molecule molecule;

	/**
	 * Starts canceled and doodle so isChecking reports false until a run begins.
	 */
	private boolean canceled = true;
	private boolean isDoodle = true;
	private int index = 0;
	private List<StructureCheckerResult> resultList;
	private List<StructureChecker> checkerList;
	private Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private Thread backgroundThread = null;

	private final Runnable checkStrategy = new Runnable() {

		@Override
		public void run() {
			setCanceled(false);
			setDoodle(false);
			setIndex(0);
			setResultList(new ArrayList<StructureCheckerResult>());
			// Stops early on cancel or once a DOODLE result is seen, so results after a doodle are
			// not collected.
			while (isChecking()) {
				StructureChecker checker = getCheckerList().get(getIndex());
				StructureCheckerResult result = checker.check(getMolecule());

				if (result != null) {
					convertResult(result);
					getResultList().add(result);

					if (result.getErrorType().equals(StructureCheckerErrorType.DOODLE)) {
						setDoodle(true);
					}
				}

				setIndex(getIndex() + 1);
			}
			// Fired on both normal completion and cancel; listeners cannot tell which from this
			// event alone.
			getChangeSupport().firePropertyChange("checking", true, false);
		}
	};

	public BasicCheckerRunner(ConfigurationReader configurationReader) {
		setConfigurationReader(configurationReader);
	}

	@Override
	public void setConfigurationReader(ConfigurationReader configurationReader) {
		setCheckerList(configurationReader.getCheckerList());
		errorTypeDefaultFixerMap = configurationReader.getErrorTypeDefaultFixerMap();
	}

	/**
	 * Fixing all errors in the whole molecule.
	 * @return Return true if fixing is succeed, the molecule does not contain
	 * error anymore. Return false if the fixing is not finished.
	 */
	@Override
	public boolean fix() {
		// Stops at the first result that cannot be fixed, leaving later checkers unrun.
		for (StructureChecker checker : getCheckerList()) {
			StructureCheckerResult result = checker.check(getMolecule());
			if (result != null) {
				convertResult(result);
				if (!fix(result)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fixing a specific error at a given location.
	 * @return Return true if fixing is succeed, the molecule does not contain
	 * error anymore. Return false if the fixing is not finished.
	 */
	@Override
	public boolean fix(StructureCheckerResult result) {
		// A default fixer configured for the error type wins over registry fixers; otherwise the
		// first registered fixer is used, and false means none applies.
		StructureCheckerErrorType type = result.getErrorType();
		// the configuration names fixers under the checker's error type; results may carry a subtype
		if (!errorTypeDefaultFixerMap.containsKey(type) && result.getSource() != null) {
			type = result.getSource().getErrorType();
		}
		if (errorTypeDefaultFixerMap.containsKey(type)) {
			return errorTypeDefaultFixerMap.get(type).fix(result);
		} else if (getFixers(result).size() > 0) {
			return getFixers(result).get(0).fix(result);
		}
		return false;
	}

	@Override
	public List<StructureFixer> getFixers(StructureCheckerResult result) {
		// External results are looked up by their error code, since the error type alone does not
		// pick the fixer.
		if (result.getErrorType() == StructureCheckerErrorType.EXTERNAL
				&& result instanceof ExternalStructureCheckerResult) {
			return registry.getExternalFixer(((ExternalStructureCheckerResult) result).getErrorCode());
		} else {
			return registry.getFixer(result.getErrorType());
		}
	}

	@Override
	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}

	/**
	 * The checking is running in a different thread. A cancel can
	 * be requested with the cancel method. Possible that the run is finished
	 * before the cancel request is waken up. Listeners are notified at the end of
	 * the checking.
	 */
	@Override
	public void check() {
		// Waits for the previous run so two runs never share the index and result list; an
		// interrupt is swallowed and the new run starts anyway.
		if (backgroundThread != null) {
			try {
				backgroundThread.join();
			} catch (InterruptedException ex) {
			}
		}
		backgroundThread = new LicenseThread(checkStrategy);
		backgroundThread.start();
	}

	/**
	 * Cancel the actual running checking.
	 */
	@Override
	public void cancel() {
		setCanceled(true);
	}

	@Override
	public int getCurrent() {
		return getIndex();
	}

	@Override
	public String getCurrentCheckerName() {
		// Returns null once the index has reached the checker list size, which is the state after a
		// run completes.
		int current = getIndex();
		if (current >= getCheckerList().size()) {
			return null;
		}
		return getCheckerList().get(current).getName();
	}

	@Override
	public int getProgessLength() {
		return getCheckerList().size();
	}

	@Override
	public List<StructureCheckerResult> getResultList() {
		return resultList;
	}

	@Override
	public boolean isChecking() {
		return !isDoodle() && !isCanceled() && getIndex() < getCheckerList().size();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener changeListener) {
		getChangeSupport().addPropertyChangeListener(changeListener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public List<StructureCheckerResult> checkAndWait() {
		// Runs on the calling thread; if a background run is active both share the same state.
		checkStrategy.run();
		return getResultList();
	}

	/**
	 * Hook for subclasses to convert a result; does nothing by default.
	 */
	protected void convertResult(StructureCheckerResult result) {
		// do nothing
	}

	protected void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	protected boolean isCanceled() {
		return canceled;
	}

	protected void setDoodle(boolean isDoodle) {
		this.isDoodle = isDoodle;
	}

	protected boolean isDoodle() {
		return isDoodle;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	protected int getIndex() {
		return index;
	}

	protected void setResultList(List<StructureCheckerResult> resultList) {
		this.resultList = resultList;
	}

	protected void setCheckerList(List<StructureChecker> checkerList) {
		this.checkerList = checkerList;
	}

	protected List<StructureChecker> getCheckerList() {
		return checkerList;
	}

	protected Molecule getMolecule() {
		return molecule;
	}

	protected void setChangeSupport(PropertyChangeSupport changeSupport) {
		this.changeSupport = changeSupport;
	}

	protected PropertyChangeSupport getChangeSupport() {
		return changeSupport;
	}
}
