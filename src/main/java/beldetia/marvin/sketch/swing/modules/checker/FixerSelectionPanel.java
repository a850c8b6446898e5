/*
 * Shows structure-checker results in a table with Fix Selected and Fix All buttons, swapping the
 * table for a message card while a check runs or after the structure changes. A CardLayout holder
 * carries both cards; setCheckerResultList fills the table from a runner and returns to the table
 * card, while showWaitView and showInvalidatedView switch to the message card with different text
 * and buttons. Button enablement depends on the dirty flag, the runner and whether the selected or
 * any result has fixers, and is recomputed on selection changes and setDirty. Fix, recheck and
 * autocheck requests are handed to the status-bar component.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Panel that contains the list of checker results and fixers to fix the problems.
 */
public class FixerSelectionPanel extends JPanel {

	private static final long serialVersionUID = -5166069706593339180L;

	private static final String EMPTY_TABLE_MESSAGE = "There are no problems found.";
	private static final String IN_PROGRESS_MESSAGE = "Structure Checker is working, please wait...";
	private static final String INVALIDATED_MESSAGE = "Structure has been changed since last check." +
															"You can check manually by pressing the button.";
	private static final String AUTOCHECK_ENABLE_TEXT = "To automatically recheck molecule on every change, " +
															"You can enable automatic structure checking.";
	private static final String FIXER_COLUMN_TITLE = "Problem list";
	private static final String TOOLTIP_EXTRA_FOR_NO_FIXERS = "<i>This problem can not be fixed</i>";
	private static final String TOOLTIP_EXTRA_FOR_FIXERS = "<i>You can apply a fix for this problem</i>";
	private static final String TOOLTIP_FIX_ALL = "Try to fix all problems in the list with the specified options.";
	private static final String TOOLTIP_FIX_SELECTED = "Try to fix the selected problem with the specified option.";

	/**
	 * Card names under which the table and message panel are registered in the CardLayout holder;
	 * show calls must use the same keys.
	 */
	private static final String TABLE_VIEW = "table";
	private static final String MESSAGE_VIEW = "message";

	private CheckerTable fixersTable = null;
	private JButton fixButton = null;
	private JButton fixAllButton = null;
	private JPanel tableHolder = null;
	private JPanel textPanel = null;
	private JButton recheckButton = null;
	private JButton autocheckButton = null;
	private JTextPane messageTextPart1 = null;
	private JTextPane messageTextPart2 = null;

	/**
	 * While true, both fix actions stay disabled whatever the table holds.
	 */
	private boolean dirty = false;
	/**
	 * Runner whose results fill the table and which supplies the fixers; when null, nothing counts
	 * as fixable.
	 */
	private CheckerRunner runner = null;

    private final CheckerStatusbarComponent checkerComponent;

    public FixerSelectionPanel( CheckerStatusbarComponent checker ) {
        checkerComponent = checker;
        initComponents();
    }
        
	private void initComponents() {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout(
				"4dlu, fill:min:grow, min, 2dlu, min, 4dlu", // columns
				"4dlu, fill:pref:grow, 2dlu, pref, 4dlu");  // rows
		
		// Columns 3 and 5 hold the two buttons, and grouping them gives both the same width; the
		// table spans columns 2 to 5 of the growing row 2.
		layout.setColumnGroups(new int[][] {{3, 5}});
		this.setLayout(layout);
		
		this.add(getTableHolder(), cc.xyw(2, 2, 4));

    	this.add(getFixAllButton(), cc.xy(3, 4));
		this.add(getFixButton(), cc.xy(5, 4));
		// Both actions already exist here, since field initializers run before the constructor
		// body; with no runner yet, this disables both.
		updateButtons();
	}

	/**
	 * @return the fixers selected by the user for the listed results
	 */
	public List<StructureFixer> getCurrentFixers() {
		List<StructureFixer> fixers = new ArrayList<StructureFixer>();
		for (int i = 0; i < getFixersTable().getRowCount(); i++) {
			CheckerResultWrapper item = getResult(i);
			if (item != null) {
				// A selected index of -1 means no fixer was chosen for that row, so the row adds
				// nothing; otherwise it indexes the runner's fixer list for the result.
				if (runner != null && item.getSelectedIndex() != -1) {
					List<StructureFixer> fixerList = runner.getFixers(item.getResult());
					fixers.add(fixerList.get(item.getSelectedIndex()));
				}
			}
		}
		return fixers;
	}

	/**
	 * Clear selection.
	 */
	public void clearSelection() {
		getFixersTable().getSelectionModel().clearSelection();
	}

	/**
	 * @return the result in the selected row, or null
	 */
	public CheckerResultWrapper getSelectedResult() {
		int row = getFixersTable().getSelectedRow();
		if (row != -1) {
			Object value = getFixersTable().getModel().getValueAt(row, 0);
			if (value instanceof CheckerResultWrapper) {
				return (CheckerResultWrapper) value;
			}
		}
		return null;
	}

	/**
	 * @param row the table row
	 * @return the result in the given row, or null
	 */
	private CheckerResultWrapper getResult(int row) {
		// Same lookup as getSelectedResult but for any row; -1 or a cell that is not a wrapper
		// gives null.
		if (row != -1) {
			Object value = getFixersTable().getModel().getValueAt(row, 0);
			if (value instanceof CheckerResultWrapper) {
				return (CheckerResultWrapper) value;
			}
		}
		return null;
	}
	
	/**
	 * @return text component containing the informational text
	 */
	private JTextPane getMessageTextPart1() {
		if (messageTextPart1 == null) {
			messageTextPart1 = new JTextPane();
			messageTextPart1.setBorder(null);
			messageTextPart1.setBackground(Color.WHITE);
			messageTextPart1.setForeground(Color.GRAY);
			messageTextPart1.setFocusable(false);
			messageTextPart1.setEditable(false);
			SimpleAttributeSet attribs = new SimpleAttributeSet();
			StyleConstants.setAlignment( attribs, StyleConstants.ALIGN_CENTER );
			// Centres every paragraph; the text itself is set later by showWaitView or
			// showInvalidatedView.
			messageTextPart1.setParagraphAttributes( attribs, false );			
			
		}
		return messageTextPart1;
	}

	/**
	 * @return text component containing the informational text
	 */
	private JTextPane getMessageTextPart2() {
		if (messageTextPart2 == null) {
			messageTextPart2 = new JTextPane();
			messageTextPart2.setBorder(null);
			messageTextPart2.setBackground(Color.WHITE);
			messageTextPart2.setForeground(Color.GRAY);
			messageTextPart2.setFocusable(false);
			messageTextPart2.setEditable(false);
			SimpleAttributeSet attribs = new SimpleAttributeSet();
			StyleConstants.setAlignment( attribs, StyleConstants.ALIGN_CENTER );
			messageTextPart2.setParagraphAttributes( attribs, false );			
			// Unlike part 1, this text is fixed; the views only toggle its visibility.
			messageTextPart2.setText(AUTOCHECK_ENABLE_TEXT);
		}
		return messageTextPart2;
	}
	
	/**
	 * @return button to check the structure again
	 */
	private JButton getRecheckButton() {
		if (recheckButton == null) {
			recheckButton = new JButton(new AbstractAction() {
				private static final long serialVersionUID = 9067591330161382902L;

				@Override
				public void actionPerformed(ActionEvent e) {
					checkerComponent.performCheck();
				}
			});
			recheckButton.setText("Check structure again");
			recheckButton.setContentAreaFilled(false);
			recheckButton.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/icons/marvin/checker/recheck.png")));
		}
		return recheckButton;
	}
	
	/**
	 * @return button to enable automatic checking
	 */
	private JButton getAutocheckButton() {
		if (autocheckButton == null) {
			autocheckButton = new JButton(new AbstractAction() {
				private static final long serialVersionUID = -244452693956384606L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs a check right away, then turns automatic checking on.
					checkerComponent.performCheck();
					checkerComponent.setAutoCheckEnabled(true);
				}
			});
			autocheckButton.setText("Enable automatic checking");
			autocheckButton.setContentAreaFilled(false);
		}
		return autocheckButton;
	}
	
	/**
	 * @return panel of the message view
	 */
	private JPanel getTextPanel() {
		if (textPanel == null) {
			textPanel = new JPanel();
			CellConstraints cc = new CellConstraints();
			// The growing outer columns and rows centre the content both ways; a 16dlu gap
			// separates the recheck group from the autocheck group.
			textPanel.setLayout(new FormLayout(
					"4dlu, fill:pref:grow, pref, fill:pref:grow, 4dlu", // columns
					"4dlu, fill:pref:grow, pref, 2dlu, pref, 16dlu, pref, 2dlu, pref, fill:pref:grow, 4dlu"));
			textPanel.add(getMessageTextPart1(), cc.xyw(2, 3, 3));
			textPanel.add(getRecheckButton(), cc.xy(3, 5));
			textPanel.add(getMessageTextPart2(), cc.xyw(2, 7, 3));
			textPanel.add(getAutocheckButton(), cc.xy(3, 9));
			textPanel.setBackground(Color.WHITE);
			textPanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}
		return textPanel;
	}
	
	public void showWaitView() {
		// Disables the actions directly rather than through dirty, so they stay off until
		// updateButtons runs again, for example from setCheckerResultList or a selection change.
		FIX_ACTION.setEnabled(false);
		FIX_ALL_ACTION.setEnabled(false);
		getMessageTextPart1().setText(IN_PROGRESS_MESSAGE);
		// Only the status text shows while a check runs; the extra text and both buttons are
		// hidden.
		getMessageTextPart2().setVisible(false);
		getRecheckButton().setVisible(false);
		getAutocheckButton().setVisible(false);
		
		CardLayout layout = (CardLayout) getTableHolder().getLayout();
		layout.show(getTableHolder(), MESSAGE_VIEW);
	}
	
	private void showTableView() {
		CardLayout layout = (CardLayout) getTableHolder().getLayout();
		layout.show(getTableHolder(), TABLE_VIEW);
	}

	/**
	 * Unlike showWaitView, this leaves the fix actions as they are.
	 */
	public void showInvalidatedView() {
		getMessageTextPart1().setText(INVALIDATED_MESSAGE);
		getMessageTextPart2().setVisible(true);
		getRecheckButton().setVisible(true);
		getAutocheckButton().setVisible(true);
		CardLayout layout = (CardLayout) getTableHolder().getLayout();
		layout.show(getTableHolder(), MESSAGE_VIEW);
	}

	private JPanel getTableHolder() {
		if (tableHolder == null) {
			tableHolder = new JPanel();
			// CardLayout shows the first card added, so the table is visible until another card is
			// chosen.
			tableHolder.setLayout(new CardLayout());
			tableHolder.add(getFixersTable(), TABLE_VIEW);
			tableHolder.add(getTextPanel(), MESSAGE_VIEW);
		}
		return tableHolder;
	}

	/**
	 * @return table containing the checker results
	 */
	private CheckerTable getFixersTable() {
		if (fixersTable == null) {
			fixersTable = new CheckerTable(FIXER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
			fixersTable.setTooltipExtraForEditorSupport(TOOLTIP_EXTRA_FOR_FIXERS);
			fixersTable.setTooltipExtraForNoEditorSupport(TOOLTIP_EXTRA_FOR_NO_FIXERS);
			fixersTable.setPreferredSize(new Dimension(200, 200));
			// Re-evaluates Fix Selected whenever the selection moves, since fixability depends on
			// the selected row.
			fixersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateButtons();
				}
			});
		}
		return fixersTable;
	}

	private final Action FIX_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 9067591330161382902L;

        @Override
		public void actionPerformed(ActionEvent e) {
			// Defers the fix to a later event-dispatch turn, so the button's action handling
			// completes before performFix runs.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					checkerComponent.performFix(getSelectedResult());
				}
			});
		}
	}; 
	
	private JButton getFixButton() {
		if (fixButton == null) {
			fixButton = new JButton(FIX_ACTION);
			fixButton.setText("Fix Selected");
			fixButton.setToolTipText(TOOLTIP_FIX_SELECTED);
			fixButton.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/icons/marvin/checker/fix.png")));
		}
		return fixButton;
	}

	private final Action FIX_ALL_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -244452693956384606L;

        @Override
		public void actionPerformed(ActionEvent e) {		    
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Deferred the same way as the single fix.
					checkerComponent.performFixAll();
				}
			});
		}
	}; 
	
	private JButton getFixAllButton() {
		if (fixAllButton == null) {
			fixAllButton = new JButton(FIX_ALL_ACTION);
			fixAllButton.setText("Fix All");
			fixAllButton.setToolTipText(TOOLTIP_FIX_ALL);
			fixAllButton.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/icons/marvin/checker/fixall.png")));
		}
		return fixAllButton;
	}

	/**
	 * Fills the table with the results of the given runner.
	 * @param runner the checker runner, may be null
	 */
	public void setCheckerResultList(CheckerRunner runner) {
		// Old rows go first; with a null runner the table simply stays empty.
		getFixersTable().clear();
		this.runner = runner;
		if (this.runner != null) {
			for (StructureCheckerResult result : this.runner.getResultList()) {
				// One row per result, each wrapped together with the runner, in the runner's list
				// order.
				getFixersTable().getModel().addRow(new Object[] {new CheckerResultWrapper(runner, result)});
			}
		}
		// A fresh result list clears dirty, which also recomputes both actions from the new rows.
		setDirty(false);
		showTableView();
		getFixersTable().repaint();
	}

	/**
	 * @return true if the selected result has fixers
	 */
	private boolean canFixSelected() {
		CheckerResultWrapper resultItem = getSelectedResult();
		// False with no selection or no runner; otherwise true when the runner reports at least
		// one fixer for the selected wrapper.
		return resultItem == null || runner == null ? false : !runner.getFixers(resultItem).isEmpty(); 
	}

	/**
	 * @return true if any result item has fixers
	 */
	private boolean canFixAny() {
		// Stops at the first row with a fixer; an empty table or a null runner gives false.
		for (int i = 0; i < getFixersTable().getModel().getRowCount(); i++) {
			Object value = getFixersTable().getModel().getValueAt(i, 0);
			if (runner != null && value instanceof CheckerResultWrapper) {
				CheckerResultWrapper item = (CheckerResultWrapper) value;
				if (!runner.getFixers(item).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * update buttons state
	 */
	private void updateButtons() {
		FIX_ACTION.setEnabled(!dirty && canFixSelected());
		FIX_ALL_ACTION.setEnabled(!dirty && canFixAny());
	}

	public void setDirty(boolean dirty) {
		this.dirty  = dirty;
		updateButtons();
	}

	/**
	 * highlight the problems that involve the object pointer
	 * @param object
	 */
	public void updateObjectAtPointer(Object object) {
		for (int i = 0; i < getFixersTable().getRowCount(); i++) {
			Object obj = getFixersTable().getModel().getValueAt(i, 0);
			if (obj instanceof CheckerResultWrapper) {
				CheckerResultWrapper item = (CheckerResultWrapper) obj;
				// Every row is reset first, so moving off a structure clears old highlights; null
				// or any object other than an atom or bond leaves all rows unhighlighted.
				item.setHighlighted(false);
				if (object != null && (object instanceof MolAtom || object instanceof MolBond)) {
					// An atom is looked up in the result's atom list, a bond in its bond list.
					List<?> list = object instanceof MolAtom ? item.getResult().getAtoms() : item.getResult().getBonds();
					for (int j = 0; j < list.size() && !item.isHighlighted(); j++) {
						// Matches by identity, not equals; the loop ends once the row is
						// highlighted.
						if (list.get(j) == object) {
							item.setHighlighted(true);
						}
					}
				}
			}
		}
		getFixersTable().repaint();
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		// External listeners share the table's selection model, so they get the same events that
		// drive updateButtons.
		getFixersTable().getSelectionModel().addListSelectionListener(listener);
	}
	
	public void removeListSelectionListener(ListSelectionListener listener) {
		getFixersTable().getSelectionModel().removeListSelectionListener(listener);
	}
}
