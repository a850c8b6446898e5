package beldetia.marvin.services.ui;

import beldetia.marvin.services.AsyncCallback;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Abstract panel for service dialog. Any panel class must extend this panel to
 * provide functionality consistent with other services.
 * 
 */
@SuppressWarnings("serial")
public abstract class AbstractServiceDialogPanel extends JPanel {

	private static final long serialVersionUID = -3347049461138350297L;

	private static final Icon expandIcon;
	private static final Icon collapseIcon;

	static {
		URL expandURL = AbstractServiceDialogPanel.class.getResource("/beldetia/icons/marvin/services/expand.png");
		URL collapseURL = AbstractServiceDialogPanel.class.getResource("/beldetia/icons/marvin/services/collapse.png");
		// A missing icon resource yields null, and the headers then show text only.
		expandIcon = expandURL == null ? null : new ImageIcon(expandURL);
		collapseIcon = collapseURL == null ? null : new ImageIcon(collapseURL);
	}

	// UI components
	private JLabel structureLabel = null;
	private JLabel argumentsLabel = null;
	private JLabel resultsLabel = null;
	private ServiceArgumentEditor argumentEditor = null;
	private JPanel inputPanel = null;
	private JPanel contentPanel = null;
	private JPanel tablePanel = null;
	private JCheckBox autoCallCheck = null;
	private JButton calculateButton = null;
	private JButton updateButton = null;
	protected final ServiceDescriptor descriptor;
	protected final List<ServiceArgument<?>> arguments;
	protected final Object[] evaluated;
	/**
	 * The content of the results panel is always set. The main panel is the
	 * content component here, so the panel can be scrolled.
	 * 
	 */
	protected FlexibleScrollPane resultsScrollPane = null;

	/**
	 * Returns a scroll pane which contains the result ui
	 * 
	 * @return scroll pane which contains the result ui
	 */
	protected FlexibleScrollPane getResultsScrollPane() {
		if (resultsScrollPane == null) {
			resultsScrollPane = new FlexibleScrollPane(1, getResultsView());
			resultsScrollPane.setBorder(BorderFactory.createEmptyBorder());
			// Wheel scrolling is turned off here so the wheel scrolls the enclosing scroll pane
			// created in initUI.
			resultsScrollPane.setWheelScrollingEnabled(false);
		}
		return resultsScrollPane;
	}

	/**
	 * Calls the service asynchronously
	 */
	protected final Action callService = new AbstractAction("Calculate") {
		private static final long serialVersionUID = 7175477168238984294L;

		@Override
		public synchronized void actionPerformed(ActionEvent e) {
			// The action disables itself before contacting the handler, so repeated clicks cannot
			// start a second call while this one is pending.
			setEnabled(false);
			try {
				((ServiceHandler) descriptor.getServiceHandler()).callService(descriptor, new AsyncCallback<Object>() {
					@Override
					public void onSuccess(Object result) {
						callSucceed(result);
					}

					@Override
					public void onFailure(ServiceException caught) {
						callFailed(caught);
					}
				}, evaluated);
			} catch (Throwable t) {
				// Any throwable raised while starting the call, runtime errors included, goes
				// through the same failure path as an asynchronous failure, so the result view is
				// cleared either way.
				callFailed(new ServiceException("Service call failed.", t));
			}
		}
	};

	/**
	 * Updates the argument structure and table
	 */
	protected final Action updateAction = new AbstractAction("Update") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The order matters: the input is stored first, then the manual arguments are read,
			// and only then is the null check run against the fresh values.
			updateInput();
			updateManualArguments();
			callService.setEnabled(canCallService());
		}
	};

	/**
	 * Too fast scrolling mode is not good with large amount of information
	 */
	private static final int VERTICAL_SCROLLBAR_UNIT_INCREMENT = 30;

	/**
	 * Creates this dialog panel.
	 * 
	 * @param descriptor
	 *            service descriptor
	 */
	protected AbstractServiceDialogPanel(final ServiceDescriptor descriptor) {
		this.descriptor = descriptor;
		arguments = descriptor.getArguments();
		// evaluated has one slot per descriptor argument, in the same order, so index i in
		// evaluated, in arguments and in row i of the argument table all refer to the same
		// argument.
		evaluated = new Object[arguments.size()];
	}

	/**
	 * Initializes the corresponding UI components.
	 */
	protected void initUI() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JScrollPane scroll = new JScrollPane(getContentPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Each arrow or unit step scrolls 30 pixels.
		scroll.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLLBAR_UNIT_INCREMENT);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		add(scroll);
		add(getAutoCallCheck());
		add(getCalculateButton());
	}

	/**
	 * Performs job after successful service call: update result panel and
	 * restore main panel state;
	 * 
	 * @param result
	 *            the outcome of service call
	 */
	protected void callSucceed(final Object result) {
		updateResults(result);
		setEnabled(true);
	}

	/**
	 * Performs job after failure service call: clear result panel and restore
	 * main panel state; the method do not throw exception!
	 * 
	 * @param exception
	 *            the error object
	 */
	protected void callFailed(final ServiceException exception) {
		updateResults(null);
		setEnabled(true);
	}

	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			CellConstraints cc = new CellConstraints();
			// The rows alternate header, gap and section: rows 1, 5 and 9 hold the headers, and
			// rows 3, 7 and 11 hold the sections. Only the results row grows to take free space.
			contentPanel = new JPanel(new FormLayout("fill:min:grow", ""
					+ "min, 2dlu, fill:min, 4dlu, min, 2dlu, fill:min, 4dlu, min, 2dlu, fill:pref:grow"));
			contentPanel.add(getStructureLabel(), cc.xy(1, 1));
			contentPanel.add(getInputPanel(), cc.xy(1, 3));
			contentPanel.add(getArgumentsLabel(), cc.xy(1, 5));
			contentPanel.add(getTablePanel(), cc.xy(1, 7));
			contentPanel.add(getResultsLabel(), cc.xy(1, 9));
			contentPanel.add(getResultsScrollPane(), cc.xy(1, 11));
			contentPanel.setAlignmentX(0.5f);
		}
		return contentPanel;
	}

	protected JPanel getTablePanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel(new BorderLayout());
			tablePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			tablePanel.add(getArgumentEditor().getEditor(), BorderLayout.CENTER);
			tablePanel.setBackground(Color.WHITE);
			tablePanel.setAlignmentX(0.5f);
		}
		return tablePanel;
	}

	protected JButton getCalculateButton() {
		if (calculateButton == null) {
			calculateButton = new JButton(callService);
			calculateButton.setAlignmentX(0.5f);
		}
		return calculateButton;
	}

	protected JButton getUpdateButton() {
		if (updateButton == null) {
			updateButton = new JButton(updateAction);
		}
		return updateButton;
	}

	/**
	 * Returns the structure mini header part.
	 * 
	 * @return structure mini header
	 */
	protected JLabel getStructureLabel() {
		if (structureLabel == null) {
			structureLabel = new JLabel("Structure", collapseIcon, SwingConstants.LEFT);
			structureLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					getInputPanel().setVisible(!getInputPanel().isVisible());
					structureLabel.setIcon(getInputPanel().isVisible() ? collapseIcon : expandIcon);
					// Hiding or showing the input panel changes the form's row heights, so the
					// content panel is revalidated to lay itself out again.
					getContentPanel().validate();
				}

			});
			structureLabel.setOpaque(false);
			structureLabel.setAlignmentX(0.0F);
		}
		return structureLabel;
	}

	/**
	 * Returns the argument mini header part.
	 * 
	 * @return argument mini header part
	 */
	protected JLabel getArgumentsLabel() {
		if (argumentsLabel == null) {
			argumentsLabel = new JLabel("Arguments", collapseIcon, SwingConstants.LEFT);
			argumentsLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					getTablePanel().setVisible(!getTablePanel().isVisible());
					argumentsLabel.setIcon(getTablePanel().isVisible() ? collapseIcon : expandIcon);
				}

			});
			argumentsLabel.setOpaque(false);
			argumentsLabel.setAlignmentX(0.0F);
		}
		return argumentsLabel;
	}

	/**
	 * Gets the automatic calculation check box. If the check is clicked, the
	 * dialog calculates the results automatically in case of structure change.
	 * The result component must support this feature.
	 * 
	 * @return automatic calculation checkbox
	 */
	protected JCheckBox getAutoCallCheck() {
		if (autoCallCheck == null) {
			autoCallCheck = new JCheckBox(new AbstractAction("Calculate automatically") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// While automatic calculation is on, the Update button is disabled, because
					// every table change already runs the update itself.
					updateAction.setEnabled(!autoCallCheck.isSelected());
					if (autoCallCheck.isSelected()) {
						updateAction.actionPerformed(null);
						// The service is called only when the update left every argument set.
						// Otherwise ticking the box just performs the update.
						if (callService.isEnabled()) {
							callService.actionPerformed(null);
						}
					}
				}
			});
			autoCallCheck.setAlignmentX(0.5f);
			autoCallCheck.setToolTipText("Calculate automatically on structure change");
			autoCallCheck.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		return autoCallCheck;
	}

	/**
	 * Returns the result mini header part.
	 * 
	 * @return result mini header part
	 */
	protected JLabel getResultsLabel() {
		if (resultsLabel == null) {
			resultsLabel = new JLabel("Results", collapseIcon, SwingConstants.LEFT);
			resultsLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					getResultsScrollPane().setVisible(!getResultsScrollPane().isVisible());
					resultsLabel.setIcon(getResultsScrollPane().isVisible() ? collapseIcon : expandIcon);
				}

			});
			resultsLabel.setOpaque(false);
			resultsLabel.setAlignmentX(0.0F);
		}
		return resultsLabel;
	}

	protected JPanel getInputPanel() {
		if (inputPanel == null) {
			CellConstraints cc = new CellConstraints();
			// The Update button sits in the middle min-width column between two growing columns,
			// which centres it under the input view spanning all three.
			inputPanel = new JPanel(new FormLayout("fill:pref:grow, min, fill:pref:grow", ""
					+ "fill:pref:grow, 2dlu, min"));
			inputPanel.add(getInputView(), cc.xyw(1, 1, 3));
			inputPanel.add(getUpdateButton(), cc.xy(2, 3));
			inputPanel.setOpaque(true);
			// The background is copied from the input view so the padding around it matches.
			inputPanel.setBackground(getInputView().getBackground());
			inputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			inputPanel.setAlignmentX(0.5f);
		}
		return inputPanel;
	}

	/**
	 * Gets the lazy created service argument editor
	 * 
	 * @return the argument editor
	 */
	protected ServiceArgumentEditor getArgumentEditor() {
		if (argumentEditor == null) {
			argumentEditor = ArgumentEditorFactory.createFillArgumentTable(descriptor.getArguments());

			Component editor = argumentEditor.getEditor();
			// The listener, like updateManualArguments, only acts when the editor is a JTable. For
			// any other editor component, evaluated is never filled from the table.
			if (editor instanceof JTable) {
				((JTable) editor).getModel().addTableModelListener(new TableModelListener() {
					@Override
					public void tableChanged(final TableModelEvent e) {
						// In automatic mode each table edit updates and calls the service at once.
						// In manual mode it only refreshes the arguments and the enabled state of
						// Calculate.
						if (getAutoCallCheck().isSelected()) {
							updateAction.actionPerformed(null);
							if (callService.isEnabled()) {
								callService.actionPerformed(null);
							}
						} else {
							updateManualArguments();
							callService.setEnabled(canCallService());
						}
					}
				});

				((JTable) editor).setBorder(null);
			}
		}
		return argumentEditor;
	}

	/**
	 * During maintenance of the arguments, the values of specified argument are
	 * no longer calculated only in the dynamic representer. Thus, it is
	 * necessary to calculate the service arguments from the argument table.
	 */
	protected void updateManualArguments() {
		Component editor = getArgumentEditor().getEditor();
		if (editor instanceof JTable) {
			for (int i = 0; i < evaluated.length; i++) {
				// Dynamic arguments are skipped, so their slots keep whatever was stored in them
				// elsewhere. Only the manually edited rows are read back from the table.
				if (!(arguments.get(i) instanceof DynamicArgument)) {
					// The last table column holds the ServiceArgument itself, and its value is
					// copied into evaluated. A null cell leaves a null slot, which keeps
					// canCallService false.
					Object argument = ((JTable) editor).getValueAt(i, ((JTable) editor).getColumnCount() - 1);
					evaluated[i] = argument == null ? null : ((ServiceArgument<?>) argument).getValue();
				}
			}
		}
	}

	/**
	 * A single null slot is enough to block the call. With zero arguments the loop does not run
	 * and the call is allowed.
	 */
	protected boolean canCallService() {
		for (Object value : evaluated) {
			if (value == null) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Call backs
	 */

	/**
	 * Gets the component for results visualization.
	 * 
	 * @return component for results visualization
	 */
	protected abstract Component getResultsView();

	/**
	 * Gets the input component: the area displays the current input information
	 * usually on a structure editor widget.
	 * 
	 * @return input component
	 */
	protected abstract Component getInputView();

	/**
	 * Synchronizes the input with the input view: it stores the current state
	 * of the input view.
	 */
	protected abstract void updateInput();

	/**
	 * Displays the given service result on the result view.
	 * 
	 * @param result
	 *            the service result
	 */
	protected abstract void updateResults(final Object result);

	/**
	 * Create html representation of object structure
	 * 
	 * @param buffer
	 *            the string buffer
	 * @param object
	 *            the object to be introspected
	 * @param level
	 *            the nested level
	 */
	@SuppressWarnings("unchecked")
	protected void createHTMLRepresentationOf(final StringBuffer buffer, final Object object, final int level) {
		// Each nesting level adds one tab, which is whitespace only in the rendered HTML.
		for (int i = 0; i < level; i++) {
			buffer.append("\t");
		}
		// Only object arrays are rendered as tables. A primitive array fails the cast, the
		// exception is swallowed, and only the indentation is written.
		if (object != null && object.getClass().isArray()) {
			try {
				Object[] list = (Object[]) (Object[]) object;
				buffer.append("<table border=\"1\"><tr>");
				for (int i = 0; i < list.length; i++) {
					buffer.append("<tr>");
					createHTMLRepresentationOf(buffer, list[i], level + 1);
					buffer.append("</tr>");
				}
				buffer.append("</table>");
			} catch (Exception e) {

			}
		} else if (object instanceof Map<?, ?>) {
			Map<Object, Object> table = (Map<Object, Object>) object;
			buffer.append("<table border=\"1\"><tr>");
			for (Object key : table.keySet()) {
				buffer.append("<tr>");
				createHTMLRepresentationOf(buffer, key, level + 1);
				buffer.append("<td>");
				// The key and its value are written as adjacent cells of the same row.
				createHTMLRepresentationOf(buffer, table.get(key), level + 1);
				buffer.append("</tr>");
			}
			buffer.append("</table>");
		} else if (object instanceof Iterable<?>) {
			Iterable<Object> list = (Iterable<Object>) object;
			buffer.append("<table border=\"1\"><tr>");
			for (Object o : list) {
				buffer.append("<tr>");
				createHTMLRepresentationOf(buffer, o, level + 1);
				buffer.append("</tr>");
			}
			buffer.append("</table>");
		} else if (object instanceof String) {
			buffer.append((String) object);
		} else {
			// A null object is written as the text "null".
			buffer.append(String.valueOf(object));
		}

	}
}
