package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.SketchCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.util.DotfileUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Helper component that manages the lifecycle of the {@link CheckerRunner} dialog.
 * <code>start(), stop()</code> and <code>getResult()</code> can be implemented easily,
 * just integrate the {@link CheckerRunnerDisplay}.
 */
public class CheckerRunnerDisplay {
	
	private static final String IN_PROGRESS_MESSAGE = 
			"Structure checking in progress, please wait...";
	private static final String NO_PROBLEM_FOUND_MESSAGE =
			"The document appears to be valid.";	
	private static final String DIALOG_TITLE = "Structure Checker";	
	
	
	protected final SketchPanel sketch;
	
	protected JPanel mainPanel  = null;
	protected JProgressBar progressBar = null;
	protected JButton closeButton = null;
	protected JLabel messageLabel = null;
	
	protected JDialog dialog = null;
	protected HierarchyListener hierarchyListener = null;
	protected List<StructureCheckerResult> resultList = null;
	
	protected CheckerRunner runner = null;
	
	/**
	 * <code>true</code>:  displays that checking is in 
	 *     progress and the user can cancel it.
	 * <code>false</code>: displays that checking is finished
	 *     and the user can close the dialog.
	 */
	protected boolean runMode = true;
	
	/**
	 * The user can cancel running checking by clicking
	 * on the cancel button or invoking the disposer of
	 * the dialog (e.g. Alt+F4). In this case this flag
	 * will be set <code>true</code>.
	 */
	protected boolean canceled = false;
	
	protected static final int PROGRESS_CHECK_DELAY = 500;   // ms
	protected static final int PROGRESS_CHECK_INTERVAL = 200;  // ms
	
	protected Runnable dialogDisplayerRunnable = null;
	protected final Timer progressCheckTimer = new Timer(
			PROGRESS_CHECK_INTERVAL, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			progressCheckPerformed();				
		}						
	});
	
	/**
	 * Creates a new {@link CheckerRunnerDisplay} that 
	 * allows running structure checking.
	 * 
	 * @param sketch The sketch instance on which the 
	 *        checking will be performed.
	 */
	public CheckerRunnerDisplay(SketchPanel sketch) {
		this.sketch = sketch;
	}
	
	/**
	 * Starts structure checking with attached {@link CheckerRunner}.
	 */
	public synchronized void start() {		
		// The molecule is taken at start time, so later edits to the sketch are not part of this
		// run.
		getRunner().setMolecule(sketch.getMol());
		canceled = false;
		setRunMode(true);
		
		getRunner().check();		
		// The displayer thread needs this object's monitor, which it only gets while wait() below
		// releases it. It either notifies while checking still runs or calls stop(), which
		// notifies as well.
		new Thread(getDialogDisplayerRunnable()).start();
		
		try {
			// An interrupt is swallowed, so control can reach the visibility test before the
			// displayer thread has decided anything.
			wait();
		} 
		catch (InterruptedException e) {
		}
		
		// display the structure checker dialog if needed:
		if (getRunner().isChecking() || !runMode) {
			getDialog().setVisible(true);
		}
	}
	
	/**
	 * Returns the result of structure checking.
	 * 
	 * @return The result of structure checking.
	 */
	public List<StructureCheckerResult> getResult() {
		return resultList;
	}

	/**
	 * Returns the structure checker runner that performs 
	 * structure checking on the associated molecule.
	 * 
	 * @return The structure checker runner that performs 
	 *         structure checking on the associated molecule.
	 */
	public CheckerRunner getRunner() {
		if (runner == null) {
			ConfigurationReader reader = null;
			InputStream inputStream = null;
			
			// user defined configuration
			File userFile = DotfileUtil.getDotFile(
					"/" + sketch.getUserSettings().getCheckerConfigFileName());
			try {
				// The user file comes from the dot-file directory. If it is missing, the bundled
				// default.xml is used, and if that resource is also missing, an empty
				// action-string configuration is used. The opened stream is handed to the reader
				// and is not closed here.
				inputStream = new FileInputStream(userFile);
			} 
			catch (FileNotFoundException e) {
				// configuration file cannot be found or read
				inputStream = CheckerRunnerDisplay.class.getResourceAsStream(
						"/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml");
			}
			
			if (inputStream != null) {
				reader = new XMLBasedConfigurationReader(inputStream);
				runner = new SketchCheckerRunner(reader);
			}				
			else {
				runner = new SketchCheckerRunner(new ActionStringBasedConfigurationReader(""));
			}
		}
		return runner;
	}
		
	/**
	 * Stops the execution and disposes the {@link CheckerRunner}.
	 * Next time call to {@link #getRunner()} will result in a new
	 * {@link CheckerRunner}.
	 */
	public synchronized void resetRunner() {
		if (runner != null) {
			// After cancel, runner is cleared, so the next getRunner() reads the configuration
			// files again.
			runner.cancel();
		}		
		runner = null;
	}
	
	protected void setRunMode(boolean runMode) {
		this.runMode = runMode;

		// The button label doubles as the mode indicator: "Cancel" while running and "Close" when
		// finished.
		getCloseButton().setText((runMode) ? "Cancel" : "Close");
		getProgressBar().setVisible(runMode);
		getMessageLabel().setText(
				(runMode) ? IN_PROGRESS_MESSAGE : NO_PROBLEM_FOUND_MESSAGE);
	}
	
	protected synchronized void stop() {
		// stop dialog
		if (getRunner() != null && getRunner().isChecking()) {
			getRunner().cancel();
		}		
		if (progressCheckTimer != null) {
			progressCheckTimer.stop();
		}
		
		// Results are read even after a cancel. They are then discarded below, so a canceled run
		// reports null.
		resultList = getRunner().getResultList();

		/* 
		 * If no problem found and the user has not canceled 
		 * it, the "no problem found" message is displayed, 
		 * otherwise the dialog is hidden.
		 */
		if (
				(resultList != null && !resultList.isEmpty()) || 
				canceled
		) {
			if(canceled) {
				resultList = null;
			}
			hideDialog();
		} 
		else {
			setRunMode(false);
		}
		// This wakes start() when stop() runs from the displayer thread, before the dialog exists.
		// A call from the timer or the button finds no waiter.
		this.notify();
	}
	
	protected Runnable getDialogDisplayerRunnable() {
		if (dialogDisplayerRunnable == null) {
			dialogDisplayerRunnable = new Runnable() {
				@Override
				public void run() {
					synchronized (CheckerRunnerDisplay.this) {
						try {
							// This holds the monitor for the whole delay, so start() stays blocked
							// in wait() for at least 500 ms. A fast check therefore never flashes
							// the dialog.
							Thread.sleep(PROGRESS_CHECK_DELAY);
						} 
						catch (InterruptedException e) {
							// the state is checked below anyway
						} 
						finally {
							if (getRunner().isChecking()) {
								// The timer polls every 200 ms on the event thread, and its
								// listener calls stop() once the runner reports it is finished.
								progressCheckTimer.start();
								CheckerRunnerDisplay.this.notify();
							}
							else {
								stop();
							}
						}
					}
				}
			};
		}
		return dialogDisplayerRunnable;
	}
	
	protected void hideDialog() {
		if (dialog != null) {
			dialog.removeHierarchyListener(getHierarchyListener());
			dialog.dispose();
			dialog = null;
		}
	}
	
	protected HierarchyListener getHierarchyListener() {
		if (hierarchyListener == null) {
			hierarchyListener = new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
				    // The listener only reacts to showing changes. A dialog hidden by any means
				    // counts as a user cancel.
				    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L) {
				    	if (e.getSource() instanceof Window) {
				    		Window window = (Window) e.getSource();
				    		if (!window.isShowing()) {
				    			canceled = true;
				    			// When the button's own hideDialog() disposes the dialog, this
				    			// listener is removed before dispose, so stop() is not repeated.
				    			stop();
				    			hideDialog();
				    		}
				    	}
				    }
				}		
			};
		}
		return hierarchyListener;
	}
	
	protected String getDialogTitle() {
		return DIALOG_TITLE;
	}
	
	protected JDialog getDialog() {
		if (dialog == null) {
			Window ancestor = SwingUtilities.getWindowAncestor(sketch);
			
			dialog = DialogFactory.createDialog(ancestor, getDialogTitle());
			dialog.addHierarchyListener(getHierarchyListener());
			dialog.setContentPane(getMainPanel());
            if (dialog instanceof DialogFactory.CustomDialog) {
                ((DialogFactory.CustomDialog) dialog).forcePack();
            }
			dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
			// Setting the dialog modal here makes setVisible(true) in start() block the caller
			// until the dialog is dismissed.
			dialog.setModal(true);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {					
					// Any close, including after a successful run, sets canceled. isCanceled() can
					// therefore be true even when no problem was found.
					canceled = true;
				}			
			});				
		}
		return dialog;
	}
	
	protected JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));	
			mainPanel.add(getMessageLabel());
			mainPanel.add(Box.createVerticalStrut(10));
			mainPanel.add(getProgressBar());
			mainPanel.add(Box.createVerticalStrut(10));
			mainPanel.add(getCloseButton());				
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		return mainPanel;
	}
	
	protected JLabel getMessageLabel() {
		if (messageLabel == null) {
			messageLabel = new JLabel();
			messageLabel.setAlignmentX(0.5f);
		}
		return messageLabel;
	}
	
	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar(0, 100);
			progressBar.setValue(0);
			progressBar.setAlignmentX(0.5f);
			progressBar.setStringPainted(true);
		}
		return progressBar;
	}
	
	protected JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton(
					new AbstractAction() {
						private static final long serialVersionUID = -7882721598648888573L;
						public void actionPerformed(ActionEvent e) {
							// After a finished run, "Close" is not a cancel, so canceled is left
							// unchanged.
							if (runMode) {
								CheckerRunnerDisplay.this.canceled = true;
							}
							stop();
							hideDialog();							
						}				
					});
			closeButton.setAlignmentX(0.5f);
		}
		return closeButton;
	}
	
	protected void progressCheckPerformed() {
		if (getRunner() != null) {
			if (getRunner().isChecking()) {
	            // Example: current 3 of length 12 gives 3 / 12 * 100 = 25 percent. Float division
	            // avoids integer truncation to 0. A zero length would give NaN or Infinity, which
	            // the int cast turns into 0 or Integer.MAX_VALUE.
	            int percent = (int) (
		                (float) getRunner().getCurrent() / (float) getRunner().getProgessLength() * 100f
	            );
	            getProgressBar().setValue(percent);
				getProgressBar().setString(
						"Processing: " + getRunner().getCurrentCheckerName());
	        } 
			else {
	            stop();
	        }
		}
	}
	
	/**
	 * Returns <code>true</code>, if the user canceled the 
	 * running process and exited the dialog (e.g. closing 
	 * the dialog with Alt+F4). Otherwise returns <code>false</code>.
	 * 
	 * @return A boolean value that indicates if the user canceled the 
	 *         running process and exited the dialog.
	 */
	public boolean isCanceled() {
		return canceled;
	}
}
