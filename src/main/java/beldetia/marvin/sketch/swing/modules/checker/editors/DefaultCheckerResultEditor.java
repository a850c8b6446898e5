package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.checker.editor.CheckerResultEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Default {@link CheckerResultEditor} implementation for
 * {@link CheckerResultWrapper} instances. Provides a basic panel layout.
 */
public class DefaultCheckerResultEditor extends BasicCheckerEditor implements
		CheckerResultEditor {

	/*
	 * Default colors for highlighting problem region.
	 */
	private static final Color HIGLIGHT_COLOR = new Color(255, 200, 0, 50);
	/**
	 * Both highlight colors are semi-transparent; the darker, more opaque one is used when the
	 * panel background is light gray.
	 */
	private static final Color SELECTED_HIGLIGHT_COLOR = new Color(205, 150, 50,
			100);

	/*
	 * {@link StructureCheckerResult} instance being edited.
	 */
	private StructureCheckerResult result = null;

	/*
	 * Component for displaying various fixer options for this result.
	 */
	private JPanel fixerPanel = null;
	
	/*
	 * ButtonGroup to insure only one radio button is selected at a time.
	 */
	private final ButtonGroup fixOptionGroup = new ButtonGroup();
	
	/*
	 * List of fixer options, which are represented by radio buttons.
	 */
	private final List<JRadioButton> fixOptionsList = new ArrayList<JRadioButton>();
	
	/*
	 * Action listener to update the selected index in any CheckerResultWrapper instances.
	 */
	private final AbstractAction checkerAction = new AbstractAction() {
		
		private static final long serialVersionUID = -4493123073215656664L;

		public void actionPerformed(ActionEvent e) {
			// Buttons are matched by position in fixOptionsList, so that list's order must stay
			// aligned with the fixer list order.
			int index = fixOptionsList.indexOf(e.getSource());
			if (result instanceof CheckerResultWrapper) {
				((CheckerResultWrapper)result).setSelectedIndex(index);
			}
		}
	};

	/**
	 * Default constructor.
	 */
	public DefaultCheckerResultEditor() {
		super(false);
	}

	@Override
	protected JPanel getComponent() {
		if (component == null) {

			/*
			 * Create the UI component.
			 */
			component = new JPanel() {

				/**
				 * serialVersionUID
				 */
				private static final long serialVersionUID = -326069507445534456L;

				/**
				 * Paint the component with a semi-transparent background over the
				 * problem area.
				 */
				@Override
				protected void paintComponent(Graphics g) {
					// When highlighted, the default background painting is replaced: the area is
					// cleared to white and then tinted, so the tint is never blended over gray.
					if (result instanceof CheckerResultWrapper
							&& ((CheckerResultWrapper) result).isHighlighted()) {
						// Painting on a copy keeps the color and background changes off the
						// caller's Graphics.
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(getBackground().equals(Color.LIGHT_GRAY) ? 
								SELECTED_HIGLIGHT_COLOR : HIGLIGHT_COLOR);
						g2.setBackground(Color.WHITE);
						g2.clearRect(0, 0, getWidth(), getHeight());
						g2.fillRect(0, 0, getWidth(), getHeight());
						g2.dispose();
					} else {
						super.paintComponent(g);
					}
				}
			};
			// Light gray here is also the signal that selects the stronger highlight color in
			// paintComponent.
			component.setBackground(Color.LIGHT_GRAY);
			component.setLayout(new FormLayout(
					"4dlu, min, 2dlu, fill:min:grow, 4dlu",
					"4dlu, min, 2dlu, min, 2dlu, pref, 8dlu"));
			component.add(getCaptionLabel(), CC.xy(2, 2));
			component.add(getNameText(), CC.xy(4, 2));
			component.add(getDescriptionLabel(), CC.xyw(2, 4, 3));
			component.add(getCustomComponent(), CC.xyw(2, 6, 3));
		}
		return component;
	}

	@Override
	public JComponent getEditorComponent(StructureCheckerResult result) {
		this.result = result;

		/*
		 * Set the label information.
		 */
		getCaptionLabel().setIcon(result.getSource().getDescriptor().getIcon());
		getNameText().setText(result.getSource().getDescriptor().getName());
		getDescriptionLabel().setText(result.getDescription());

		/*
		 * Get the fixers for this result.
		 */
		List<StructureFixer> fixers = Collections.<StructureFixer>emptyList();
		// Results not wrapped in CheckerResultWrapper get no fixers, so all option buttons are
		// removed and the panel hidden.
		if (result instanceof CheckerResultWrapper) {
			CheckerRunner runner = ((CheckerResultWrapper)result).getRunner();
			fixers = runner.getFixers(((CheckerResultWrapper)result).getResult());
		}

		/*
		 * Process the number of fixer options.
		 */
		JRadioButton radioButton;
		// Buttons are reused between results: only the difference in count is added or removed,
		// then all labels are rewritten below.
		while (fixers.size() > fixOptionsList.size()) {
			radioButton = new JRadioButton();
			radioButton.setOpaque(false);
			radioButton.addActionListener(checkerAction);
			fixOptionsList.add(radioButton);
			fixOptionGroup.add(radioButton);
			getFixerPanel().add(radioButton);
		}
		while (fixers.size() < fixOptionsList.size()) {
			// Removal from the end keeps the remaining buttons' indices matching fixer indices.
			radioButton = fixOptionsList.remove(fixOptionsList.size() -1);
			fixOptionGroup.remove(radioButton);
			getFixerPanel().remove(radioButton);
			// Detaching the listener stops a removed button from reporting a stale index.
			radioButton.removeActionListener(checkerAction);
		}
		
		/*
		 * Set the name and description for each radio button.
		 */
		for (int i=0; i<fixers.size(); i++) {
			fixOptionsList.get(i).setText(fixers.get(i).getName());
			fixOptionsList.get(i).setToolTipText(fixers.get(i).getDescription());
		}
		
		/*
		 * Select the current fixer option, if applicable.
		 */
		fixOptionGroup.clearSelection();
		if (result instanceof CheckerResultWrapper && 
				((CheckerResultWrapper)result).getSelectedIndex() > -1 &&
				((CheckerResultWrapper)result).getSelectedIndex() < fixOptionsList.size()) {
			fixOptionsList.get(((CheckerResultWrapper)result).getSelectedIndex()).setSelected(true);
		}
		
		/*
		 * Hide the fixer panel if no options are available.
		 */
		getFixerPanel().setVisible(!fixOptionsList.isEmpty());
		

		return getComponent();
	}

	@Override
	protected Component getCustomComponent() {
		return getFixerPanel();
	}
	
	/**
	 * Returns the component to display the available fixer options for
	 * the checker result.
	 * 
	 * @return	{@link JPanel}
	 */
	private JPanel getFixerPanel(){
		if (fixerPanel == null) {
			fixerPanel = new JPanel();
			fixerPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.BLACK), 
					BorderFactory.createEmptyBorder(2, 2, 2, 2)
			));
			fixerPanel.setBackground(Color.WHITE);
			fixerPanel.setLayout(new BoxLayout(fixerPanel, BoxLayout.Y_AXIS));
			fixerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return fixerPanel;
	}

	/**
	 * Returns the current result being edited. May be <code>null</code>.
	 * 
	 * @return {@link StructureCheckerResult}
	 */
	public StructureCheckerResult getResult() {
		return result;
	}

	public int getPreferredHeight() {
		// Falls back to 120 pixels before the component has been built.
		return (component != null && component.getPreferredSize() != null) ? 
				(int) component.getPreferredSize().getHeight() : 120;
	}
}
