package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog to set the basic options of templates and template panel.
 * <ul>
 * <li>The maximum number of loaded template molecules.</li>
 * <li>Maximum number of templates to be shown in the template toolbar.</li>
 * <li>The cleanup behavior when adding a template molecule.</li>
 * <li>The size of a template image in the template toolbar.</li>
 * </ul>
 * @see beldetia.marvin.sketch.swing.templates.TemplateHandler#setMaxTemplateCount(int)
 * @see beldetia.marvin.sketch.swing.templates.TemplateHandler#setMaxToolBarActionCount(int)
 * @see beldetia.marvin.sketch.swing.templates.TemplateHandler#setTemplateBehavior(int)
 * @see beldetia.marvin.sketch.swing.templates.TemplateHandler#setTemplateLabelSize(int)
 */
public class TemplateOptionsDialogImpl extends AbstractDialog {

	private static final String TITLE = "Template Options";
	
	private SketchPanel sketchPanel;
	private JSpinner maxTemplateCountSpinner;
	private JSpinner maxToolbarTemplateCountSpinner;
	private JComboBox behaviorComboBox;
	private JSpinner templateSizeSpinner;
	
	/**
	 * Creates a new instance of TemplateOptionsDialog.
	 * @param frame The parent frame of the dialog.
	 * @param sketchPanel The sketchPanel is necessary to communicate with
	 * the templateHandler and the templatePresentationModel.
	 */
	public TemplateOptionsDialogImpl(Frame frame, SketchPanel sketchPanel) {
		// Both constructors open the dialog as modal with the same title, so OK or Cancel must
		// close it before the owner is usable again.
		super(frame, TITLE, true);
		this.sketchPanel = sketchPanel;
	}
	
	/**
	 * Creates a new instance of TemplateOptionsDialog.
	 * @param dialog The parent dialog of the dialog.
	 * @param sketchPanel The sketchPanel is necessary to communicate with
	 * the templateHandler and the templatePresentationModel.
	 */
	public TemplateOptionsDialogImpl(Dialog dialog, SketchPanel sketchPanel) {
		super(dialog, TITLE, true);
		this.sketchPanel = sketchPanel;
	}


	/** {@inheritDoc} */
	@Override
	protected JComponent buildButtonBar() {
		return buildOKCancelButtonBar();
	}

	/** {@inheritDoc} */
	@Override
	protected JComponent buildContentPanel() {
		// initialize content panel
		JPanel contentPanel = new JPanel();
		CellConstraints cc = new CellConstraints();
		// Five columns: label, gap, a spinner column at least 30 dlu wide, gap and a growing fill
		// column; rows alternate between content and unrelated gaps, so content sits on odd rows
		// 1, 3, 5 and 7.
		contentPanel.setLayout(new FormLayout(
				new ColumnSpec[] {
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec("max(default;30dlu)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
				},
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
				}
		));
		
		JLabel title1 = new JLabel("Maximum number of loaded molecules:");
		contentPanel.add(title1, cc.xy(1, 1));
		
		maxTemplateCountSpinner = new JSpinner();
		// The minimum is 10 with no upper bound and step 10; a current count below 10 falls
		// outside the model's range.
		maxTemplateCountSpinner.setModel(
			new SpinnerNumberModel(
				Integer.valueOf(sketchPanel.getTemplatePresentationModel().getMaxTemplateCount()), Integer.valueOf(10), null, Integer.valueOf(10))
		);
		contentPanel.add(maxTemplateCountSpinner, cc.xy(3, 1));
		
		JLabel title2 = new JLabel("Behavior of coordinates:");
		contentPanel.add(title2, cc.xy(1, 3));
		
		behaviorComboBox = new JComboBox();
		behaviorComboBox.setModel(new DefaultComboBoxModel(
				new String[]{"As in the original structures", "Always perform Clean2D","Always perform Clean3D"}
		));
		// The combo index is used directly as the behavior code: 0 keeps coordinates, 1 means
		// Clean2D and 2 means Clean3D, so the item order must match the handler's values.
		behaviorComboBox.setSelectedIndex(sketchPanel.getTemplateHandler().getTemplateBehavior());
		// Spans columns 3 to 5 so the longer option texts can use the fill column.
		contentPanel.add(behaviorComboBox, cc.xywh(3, 3, 3, 1));
		
		JLabel title3 = new JLabel("Size of template images (pixels):");
		contentPanel.add(title3, cc.xy(1, 5));
		
		templateSizeSpinner = new JSpinner();
		// Label size runs from 20 to 500 pixels in steps of 10.
		templateSizeSpinner.setModel(
			new SpinnerNumberModel(
					sketchPanel.getTemplateHandler().getTemplateLabelSize(), 20, 500, 10)
		);
		contentPanel.add(templateSizeSpinner, cc.xy(3, 5));
		
		JLabel title4 = new JLabel("Maximum number of buttons:");
		contentPanel.add(title4, cc.xy(1, 7));
		
		maxToolbarTemplateCountSpinner = new JSpinner();
		// The toolbar button count runs from 1 to 50 in steps of 1.
		maxToolbarTemplateCountSpinner.setModel(
			new SpinnerNumberModel(
				sketchPanel.getTemplatePresentationModel().getMaxToolBarActionCount(), 1, 50, 1)
		);
		contentPanel.add(maxToolbarTemplateCountSpinner, cc.xy(3, 7));
		
		return contentPanel;
	}

	/** {@inheritDoc} */
	@Override
	protected Action getOKAction() {
		return new OKAction();
	}
	
	/**
	 * Class representing the OK action of the dialog.
	 */
	private class OKAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		/**
		 * Makes changes and returns to the main window.
		 */
		public OKAction() {
			super("OK");
		}

		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent e) {
			
			// template count
			Integer templateCount = (Integer)maxTemplateCountSpinner.getValue();
			// The spinner models hold Integer values, so these casts rely on the models built in
			// buildContentPanel.
			sketchPanel.getTemplateHandler().setMaxTemplateCount(templateCount);
			
			// template count in toolbar
			Integer toolbarTemplateCount = (Integer)maxToolbarTemplateCountSpinner.getValue();
			sketchPanel.getTemplateHandler().setMaxToolBarActionCount(toolbarTemplateCount);
			
			// template behavior
			sketchPanel.getTemplateHandler().setTemplateBehavior(behaviorComboBox.getSelectedIndex());
			
			// template size
			Integer templateLabelSize = (Integer)templateSizeSpinner.getValue();
			sketchPanel.getTemplateHandler().setTemplateLabelSize(templateLabelSize);
			
			// Closes the dialog only after every setting has been written to the handler.
			doOk();
		}
		
	}
	
}
