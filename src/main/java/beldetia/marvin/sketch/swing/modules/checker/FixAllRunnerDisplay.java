/*
 * Runs a chain of structure fixers against the sketch's molecule while a progress dialog is shown.
 * start() launches a check, spawns a thread that waits half a second, and blocks in wait() until
 * that thread either starts the progress timer or, if the work already finished, calls stop().
 * Each progress tick either updates the bar or, once a check is done, applies the next queued
 * fixer to a matching result and checks again. An empty queue ends the run in stop(), which
 * records the results (null when canceled) and wakes start().
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.util.List;

public class FixAllRunnerDisplay extends CheckerRunnerDisplay {

	private static final String IN_PROGRESS_MESSAGE = "Structure fixing in progress, please wait...";
	private static final String PROGRESS_COMPLETED = "Fixing completed.";
	private static final String DIALOG_TITLE = "Structure Fixer";

	private List<StructureFixer> fixerList = null;
	private boolean completed = false;
	/**
	 * Queue length at setFixerList, kept because the queue shrinks as fixers run and the progress
	 * bar needs the original count.
	 */
	private int initialFixerSize = 0;

	public FixAllRunnerDisplay(SketchPanel sketch) {
		super(sketch);
	}

	public void setFixerList(List<StructureFixer> fixerList) {
		this.initialFixerSize = fixerList.size();
		this.fixerList = fixerList;
	}

	public synchronized void start() {
		getRunner().setMolecule(sketch.getMol());
		canceled = false;
		completed = false;
		setRunMode(true);
		getRunner().check();
		new Thread(getDialogDisplayerRunnable()).start();
		try {
			// Releases this object's monitor so the displayer thread can enter its synchronized
			// block; resumes after that thread's notify or after stop().
			wait();
		} catch (InterruptedException e) {
			// OK nothing to do
		}
		if (!completed || !runMode) {
			getDialog().setVisible(true);			
		}
	}

	protected void setRunMode(boolean runMode) {
		this.runMode = runMode;
		getCloseButton().setText(runMode ? "Cancel" : "Close");
		getProgressBar().setVisible(runMode);
		getMessageLabel().setText(runMode ? IN_PROGRESS_MESSAGE : PROGRESS_COMPLETED);
	}

	private final Runnable recheckRunnable = new Runnable() {
		public void run() {
			if (!fixerList.isEmpty()) {
				// Taking the head shrinks the queue, which advances the progress bar and lets
				// progressCheckPerformed reach stop() once it is empty.
				StructureFixer fixer = fixerList.remove(0);
				StructureCheckerResult result = getResultForFixer(fixer);
				if (result != null) {
					// Records an undo step before the fixer changes the molecule.
					sketch.getEditor().historize();
					fixer.fix(result);
					sketch.repaint();
				}
			}
			progressCheckTimer.start();
			getRunner().setMolecule(sketch.getMol());
			getRunner().check();
		}
	};

	/**
	 * @param fixer the fixer to look up
	 * @return the current result that the given fixer can fix, or null
	 */
	private StructureCheckerResult getResultForFixer(StructureFixer fixer) {
		// Results are only read once the runner is idle; a fixer matches by name, ignoring case.
		if (!getRunner().isChecking()) {
			for (StructureCheckerResult result : getRunner().getResultList()) {
				List<StructureFixer> fixers = getRunner().getFixers(result);
				for (StructureFixer newFixer : fixers) {
					if (newFixer.getName().equalsIgnoreCase(fixer.getName())) {
						return result;
					}
				}
			}

		}
		return null;
	}	

	protected synchronized void stop() {
		if (getRunner().isChecking()) {
			getRunner().cancel();
		}
		if (progressCheckTimer != null) {
			progressCheckTimer.stop();
		}
		setRunMode(false);
		completed = true;
		resultList = getRunner().getResultList();
		if (canceled) {
			resultList = null;
		}
		hideDialog();
		notify();
	}

	@Override
	protected String getDialogTitle() {
		return DIALOG_TITLE;
	}

	protected Runnable getDialogDisplayerRunnable() {
		if (dialogDisplayerRunnable == null) {
			dialogDisplayerRunnable = new Runnable() {
				public void run() {
					synchronized (FixAllRunnerDisplay.this) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// OK nothing to do
						}
						finally {
							if (!completed) {
								progressCheckTimer.start();
								FixAllRunnerDisplay.this.notify();
							}
							else {
								FixAllRunnerDisplay.this.stop();
							}
						}
					}
				}
			};
		}
		return dialogDisplayerRunnable;
	}

	protected void progressCheckPerformed() {
		if (getRunner().isChecking()) {
			// One block per fixer plus one for the final recheck; with 3 fixers, 1 done and the
			// check 60% through, blockSize is 25 and the bar shows 1*25 + 0.25*60 = 40.
			int blockSize = 100 / (initialFixerSize + 1);
			int currentBlockpercent = (int) ((float) getRunner().getCurrent() / getRunner().getProgessLength() * 100f);
			int percent = (initialFixerSize - fixerList.size()) * blockSize + (int) ((float) blockSize / (float) 100 * currentBlockpercent);
			getProgressBar().setValue(percent);
			getProgressBar().setString("Processing: " + (fixerList.isEmpty() ? "Update molecule" : fixerList.get(0).getName()));
		}
		else {
			if (fixerList.isEmpty()) {
				stop();
			}
			else {
				new LicenseThread(recheckRunnable).start();
			}
		}
	}
	
	public void setRunner(CheckerRunner runner) {
		this.runner = runner;
	}
}
