/*
 * Lets the user choose which kinds of abbreviated group an AbbreviatedGroupChecker searches for,
 * through three mutually exclusive radio buttons placed in a custom panel above the inherited
 * default editor. getEditorComponent stores the checker and loads its two search flags into the
 * buttons. A click on any button then runs one shared action that writes both flags back to that
 * stored checker. getConfigurationInfo reads the same flag pair and reports the matching button's
 * label. The buttons are created lazily by their getters, so the constructor, the panel and both
 * lookups all work on the same three instances.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.AbbreviatedGroupChecker;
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
 * {@link CheckerEditor} for {@link AbbreviatedGroupChecker} instances. Provides
 * a basic panel layout above the default panel offered by
 * {@link DefaultCheckerEditor}.
 * 
 */
public class AbbreviatedGroupCheckerEditor extends DefaultCheckerEditor {

	/*
	 * The current checker being edited by the editor, should be an instance of
	 * AbbreviatedGroupChecker.
	 */
	private AbbreviatedGroupChecker checker = null;

	private JPanel controlPanel = null;

	/*
	 * Radio button options for selecting detected abbreviated group types.
	 */
	private JRadioButton contractedOption = null;
	private JRadioButton expandedOption = null;
	private JRadioButton bothOption = null;

	/**
	 * Maps the selected button to the flag pair: Expanded gives expanded true and contracted
	 * false, Contracted gives the reverse, and Detect All sets both true. It reads the checker
	 * field at click time, so getEditorComponent must have stored a checker first.
	 */
	private final Action UPDATE_ITEM = new AbstractAction() {
		private static final long serialVersionUID = -4202713533761800941L;

		@Override
		public void actionPerformed(ActionEvent e) {
			checker.setSearchExpanded(getExpandedOption().isSelected()
					|| getBothOption().isSelected());
			checker.setSearchContracted(getContractedOption().isSelected()
					|| getBothOption().isSelected());
		}
	};

	/**
	 * Default constructor.
	 */
	public AbbreviatedGroupCheckerEditor() {
		ButtonGroup group = new ButtonGroup();
		group.add(getContractedOption());
		group.add(getExpandedOption());
		group.add(getBothOption());
	}

	@Override
	public JComponent getEditorComponent(StructureChecker checker) {
		if (checker instanceof AbbreviatedGroupChecker) {
			this.checker = (AbbreviatedGroupChecker) checker;

			/*
			 * Swap to the checker's configuration.
			 */
			if (this.checker.isSearchExpanded()
					&& !this.checker.isSearchContracted()) {
				getExpandedOption().setSelected(true);
			} else if (this.checker.isSearchContracted()
					&& !this.checker.isSearchExpanded()) {
				getContractedOption().setSelected(true);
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
			// One growing content column between 4dlu margins; the buttons sit in rows 2, 4 and 6,
			// separated by 2dlu gaps.
			controlPanel.setLayout(new FormLayout(
					"4dlu, fill:pref:grow, 4dlu",
					"4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getExpandedOption(), CC.xy(2, 2));
			controlPanel.add(getContractedOption(), CC.xy(2, 4));
			controlPanel.add(getBothOption(), CC.xy(2, 6));
		}
		return controlPanel;
	}

	private JRadioButton getContractedOption() {
		if (contractedOption == null) {
			contractedOption = new JRadioButton(UPDATE_ITEM);
			contractedOption.setOpaque(false);
			contractedOption.setText("Detect Contracted Groups");
		}
		return contractedOption;
	}

	private JRadioButton getExpandedOption() {
		if (expandedOption == null) {
			expandedOption = new JRadioButton(UPDATE_ITEM);
			expandedOption.setOpaque(false);
			expandedOption.setText("Detect Expanded Groups");
		}
		return expandedOption;
	}

	private JRadioButton getBothOption() {
		if (bothOption == null) {
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect All Groups");
		}
		return bothOption;
	}

	@Override
	public String getConfigurationInfo(StructureChecker checker) {
		AbbreviatedGroupChecker abbrevChecker = null;
		if (checker instanceof AbbreviatedGroupChecker) {
			abbrevChecker = (AbbreviatedGroupChecker) checker;
		}
		// Unlike the editor, a checker with both flags cleared matches no branch here and yields
		// null.
		if (abbrevChecker != null) {
			if (abbrevChecker.isSearchExpanded()
					&& !abbrevChecker.isSearchContracted()) {
				return getExpandedOption().getText();
			} else if (abbrevChecker.isSearchContracted()
					&& !abbrevChecker.isSearchExpanded()) {
				return getContractedOption().getText();
			} else if (abbrevChecker.isSearchExpanded()
					&& abbrevChecker.isSearchContracted()) {
				return getBothOption().getText();
			}
		}
		return null;
	}
}
