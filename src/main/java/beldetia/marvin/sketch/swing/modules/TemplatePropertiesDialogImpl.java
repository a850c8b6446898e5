package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to set the properties of a template.
 * <ul>
 * <li>Name of the template.</li>
 * <li>Abbreviation of the template.</li>
 * </ul>
 */
public class TemplatePropertiesDialogImpl extends AbstractDialog {

	private static final String TITLE = "Template Properties";
	
	private TemplateAction templateAction;
	private JTextField name;
	private JTextField leftAbbreviation;
	private SketchPanel sketchPanel;
	
	/**
	 * Creates a new TemplatePropertiesDialog instance.
	 * @param frame The parent frame of the dialog.
	 * @param sketchPanel Used to access the templateHandler.
	 * @param templateAction The templateAction whose properties are edited in the dialog.
	 */
	public TemplatePropertiesDialogImpl(Frame frame, SketchPanel sketchPanel, TemplateAction templateAction) {
		super(frame, TITLE, true);
		this.sketchPanel = sketchPanel;
		this.templateAction = templateAction;
	}
	
	/**
	 * Creates a new TemplatePropertiesDialog instance.
	 * @param dialog The parent dialog of the dialog.
	 * @param sketchPanel Used to access the templateHandler.
	 * @param templateAction The templateAction whose properties are edited in the dialog.
	 */
	public TemplatePropertiesDialogImpl(Dialog dialog, SketchPanel sketchPanel, TemplateAction templateAction) {
		super(dialog, TITLE, true);
		this.sketchPanel = sketchPanel;
		this.templateAction = templateAction;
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
		JPanel panel = new JPanel();
		CellConstraints cc = new CellConstraints();
		// Three columns: label, gap and a growing text field column; rows 1 and 3 hold content
		// with a line gap between.
		panel.setLayout(new FormLayout(
				new ColumnSpec[] {
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
				},
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC
				}
		));
		
		// name
		JLabel nameL = new JLabel("Name:");
		panel.add(nameL, cc.xy(1, 1));
		
		name = new JTextField();
		// The fields are filled from the current template each time the content panel is built.
		name.setText(templateAction.getTemplate().getLongName());
		panel.add(name, cc.xy(3, 1));
		
		// left abbreviation
		JLabel abbrevL = new JLabel("Abbreviation:");
		panel.add(abbrevL, cc.xy(1, 3));
		
		leftAbbreviation = new JTextField();
		leftAbbreviation.setText(templateAction.getTemplate().getLeftAbbreviation());
		panel.add(leftAbbreviation, cc.xy(3, 3));
		
		return panel;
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
			// The name is set through the action, while the abbreviation is set on the template
			// itself.
			templateAction.setName(name.getText());
			templateAction.getTemplate().setLeftAbbreviation(leftAbbreviation.getText());
			// Called after both edits so that the stored template list reflects the new name and
			// abbreviation.
			sketchPanel.getTemplateHandler().resetMyTemplates();
			// Changes are applied before the dialog closes; Cancel leaves the template untouched.
			doOk();
		}
		
	}
	
}
