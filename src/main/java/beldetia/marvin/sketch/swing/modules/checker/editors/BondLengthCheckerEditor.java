/*
 * Lets the user choose whether a BondLengthChecker flags too-short bonds, too-long bonds, or both,
 * using three mutually exclusive radio buttons in a white panel supplied as the editor's custom
 * component. The checker passed to getEditorComponent is kept in a field, and its two detect flags
 * decide which button starts selected. Any button click runs the single shared UPDATE_ITEM action,
 * which rewrites both flags on the kept checker from the current selection. getConfigurationInfo
 * turns a checker's flag pair back into one button label.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.BondLengthChecker;
import beldetia.checkers.StructureChecker;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A {@link CheckerEditor} for {@link BondLengthChecker} instances. Provides a
 * basic control panel layout above the default control panel offered by
 * {@link DefaultCheckerEditor}.
 * 
 */
public class BondLengthCheckerEditor extends DefaultCheckerEditor {

	/*
	 * The current checker being edited by the editor, should be an instance of
	 * {@link BondLengthChecker}.
	 */
	private BondLengthChecker checker = null;

	/*
	 * The control panel for basic settings.
	 */
	private JPanel controlPanel = null;

	/*
	 * Radio button options for bond length checker.
	 */
	private JRadioButton shortOption = null;
	private JRadioButton longOption = null;
	private JRadioButton bothOption = null;

	/**
	 * Short selected yields short on and long off, Long gives the reverse, and Both turns on both;
	 * the two flags are always written together. The checker field is read when the click happens,
	 * so a checker must already have been stored.
	 */
	private final Action UPDATE_ITEM = new AbstractAction() {

		private static final long serialVersionUID = -4202713533761800941L;

		@Override
		public void actionPerformed(ActionEvent e) {
			checker.setDetectTooShortBonds(getShortOption().isSelected()
					|| getBothOption().isSelected());
			checker.setDetectTooLongBonds(getLongOption().isSelected()
					|| getBothOption().isSelected());
		}

	};

	/**
	 * Default constructor.
	 */
	public BondLengthCheckerEditor() {
		super();

		/*
		 * Create the option button group.
		 */
		ButtonGroup group = new ButtonGroup();
		// Grouping makes the buttons exclusive; the getters create them here, so later calls reuse
		// these grouped instances.
		group.add(getShortOption());
		group.add(getLongOption());
		group.add(getBothOption());
	}

	@Override
	public JComponent getEditorComponent(StructureChecker checker) {
		// Any other checker type leaves the stored checker and the button selection as they were
		// and only reaches the superclass.
		if (checker instanceof BondLengthChecker) {
			this.checker = (BondLengthChecker) checker;

			/*
			 * Swap in the checker's configuration.
			 */
			if (this.checker.isDetectTooShortBonds()
					&& !this.checker.isDetectTooLongBonds()) {
				getShortOption().setSelected(true);
			} else if (this.checker.isDetectTooLongBonds()
					&& !this.checker.isDetectTooShortBonds()) {
				getLongOption().setSelected(true);
			} else {
				getBothOption().setSelected(true);
			}
		}
		return super.getEditorComponent(checker);
	}

	@Override
	protected Component getCustomComponent() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory
					.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			controlPanel.setLayout(new FormLayout(
					"4dlu, fill:pref:grow, 4dlu",
					"4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getShortOption(), CC.xy(2, 2));
			controlPanel.add(getLongOption(), CC.xy(2, 4));
			controlPanel.add(getBothOption(), CC.xy(2, 6));
		}
		return controlPanel;
	}

	/**
	 * Text is set after construction because the shared action carries no name; opaque false lets
	 * the panel's white background show through.
	 */
	private JRadioButton getShortOption() {
		if (shortOption == null) {
			shortOption = new JRadioButton(UPDATE_ITEM);
			shortOption.setOpaque(false);
			shortOption.setText("Detect short bonds");
		}
		return shortOption;
	}

	private JRadioButton getLongOption() {
		if (longOption == null) {
			longOption = new JRadioButton(UPDATE_ITEM);
			longOption.setOpaque(false);
			longOption.setText("Detect long bonds");
		}
		return longOption;
	}

	private JRadioButton getBothOption() {
		if (bothOption == null) {
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect both bonds");
		}
		return bothOption;
	}

	@Override
	public String getConfigurationInfo(StructureChecker checker) {
		BondLengthChecker bondChecker = null;
		if (checker instanceof BondLengthChecker) {
			bondChecker = (BondLengthChecker) checker;
		}
		if (bondChecker != null) {
			if (bondChecker.isDetectTooShortBonds()
					&& !bondChecker.isDetectTooLongBonds()) {
				return getShortOption().getText();
			} else if (bondChecker.isDetectTooLongBonds()
					&& !bondChecker.isDetectTooShortBonds()) {
				return getLongOption().getText();
			} else if (bondChecker.isDetectTooShortBonds()
					&& bondChecker.isDetectTooLongBonds()) {
				return getBothOption().getText();
			}
		}
		return null;
	}
}
