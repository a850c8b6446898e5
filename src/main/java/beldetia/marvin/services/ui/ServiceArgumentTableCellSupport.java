package beldetia.marvin.services.ui;

import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell editor and renderer for service arguments.
 * 
 * If a service argument is dynamic, the user can input an expression to determine its content at runtime. 
 * If a service argument has a static value associated with it, the user can set its value directly. 
 */
public class ServiceArgumentTableCellSupport extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	
	/**
	 * Property name fired on the table whenever the edited argument changes, so listeners can
	 * react while editing is still in progress.
	 */
	public static final String PROPERTY_KEY_SERVICE_ARGUMENT_CHANGED = "serviceArgument";
    private static final long serialVersionUID = -6066092925091533485L;
    
    /** Editors */
    private final JCheckBox booleanEditor = new JCheckBox();
    private final JTextField defaultEditor = new JTextField();
    /**
     * Chemical terms text pane used only for ChemicalTermsArgument; built in the constructor from
     * a code assist configuration.
     */
    private final JTextPane ctEditor;
    /**
     * Editable combo, so a format not in the list can still be typed in and becomes the
     * expression.
     */
    private final JComboBox toFormatCombo;			// to format in case of export molecule service arguments
    
    /** Renderers */
    private final JLabel nullRendererComponent = new JLabel();
    private final JLabel basicRendererComponent = new JLabel();
    
    /** The argument currently handled */
    private ServiceArgument<?> argument = null;
    
    /** The table */
    private JTable table = null;
    
    /** The editor generated */
    private Component editor = null;
    
    /** True while the editor components are being loaded from the argument */
    private boolean settingUp = false;
    
    /**
     * Default constructor.
     */
    public ServiceArgumentTableCellSupport() {
    	
    	/** Chemical terms editor with which the user can input dynamic arguments. */
    	final CodeAssistFactory.CodeAssistConfiguration config = new CodeAssistFactory.CodeAssistConfiguration();
        config.setAddServices(false);
        config.setHelpText(null);
        ctEditor = CodeAssistFactory.createChemicalTermsTextPane(config);
        
        /** Set opaque attribute to all renderer components. */
        nullRendererComponent.setOpaque(true);
        basicRendererComponent.setOpaque(true);
        
    	/** Add listeners to the editor components. */
        booleanEditor.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateValue();
			}
		});
    	DocumentListener documentListener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				handleChanges(e);
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				handleChanges(e);
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				handleChanges(e);
			}
			// Every document change writes straight into the argument, so the argument stays
			// current without waiting for the edit to stop.
			private void handleChanges(DocumentEvent e) {
				updateValue();
				
				/** Match row height to editor height */
	            if (table.getCellEditor() == ServiceArgumentTableCellSupport.this && editor != null) {
	            	// Deferred so the preferred size is read after the text pane has relaid out
	            	// the new text.
	            	SwingUtilities.invokeLater(new Runnable() {
	            		@Override
	            		public void run() {
	            		    // Falls back to the table's default row height when the editor reports
	            		    // no preferred size.
	            		    int prefHeight = table.getRowHeight();
	            		    if (editor.getPreferredSize() != null)
	            		        prefHeight = (int) editor.getPreferredSize().getHeight();
	            		    // Checked first so setRowHeight, which revalidates the table, is not
	            		    // triggered on every keystroke.
	            		    if (table.getRowHeight(table.getEditingRow()) != prefHeight)
	            		    	table.setRowHeight(table.getEditingRow(), prefHeight);
	            		}
	            	});
	            }
			}
		};
        ctEditor.getDocument().addDocumentListener(documentListener);
        defaultEditor.getDocument().addDocumentListener(documentListener);
        
        // Create the combo to display format in case of export molecule service arguments
        toFormatCombo = new JComboBox<>(new String[]{"smiles", "mrv", "sdf", "rdf"});
        // Selecting or typing a format updates the exporter argument's expression right away.
        toFormatCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateValue();
			}
		});
        toFormatCombo.setEditable(true);
    }
    
    /**
     * Adds highlighting to selected or focused components just as with regular <code>DefaultTableCellRenderer</code> components.
     */
    static void decorateComponent(JTable table, Component component, boolean isSelected, boolean hasFocus) {
        if (hasFocus) {
            Border border = null;
            if (isSelected) {
                // The selected-focus border may be absent in some look and feels, so the plain
                // focus border is the fallback.
                border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
            }
            if (border == null) {
                border = UIManager.getBorder("Table.focusCellHighlightBorder");
            }
            ((JComponent) component).setBorder(border);
        }
        else {
            ((JComponent) component).setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }
        
        component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    }
    
    /**
     * Copies the active editor's content into the current argument and notifies the table. Dynamic
     * arguments always take the raw text as an expression; static arguments are parsed by their
     * declared type.
     */
    private void updateValue() {
		if (settingUp) {
			return;
		}
		/** Handle dynamic arguments */
		if (argument instanceof DynamicArgument) {
			final String sValue;
			
			if (argument instanceof ChemicalTermsArgument) {
				sValue = ctEditor.getText();
			}
			// If argument is an export argument, include the format...
			else if (argument instanceof MoleculeExporterArgument) {
				final Object item = toFormatCombo.getSelectedItem();
				sValue = item == null ? null : item.toString();
			}
			else {
				sValue = defaultEditor.getText();
			}
			
			((DynamicArgument<?, ?>) argument).setExpression(sValue);
		}
		/** Handle static arguments */
		else if (argument != null) {
			try {
				// Types not listed here are left unchanged, though the change event is still
				// fired.
				if (Boolean.class.equals(argument.getType())) {
					((ServiceArgument<Boolean>) argument).setValue(booleanEditor.isSelected());
				}
				else if (Integer.class.equals(argument.getType())) {
					((ServiceArgument<Integer>) argument).setValue(Integer.valueOf(defaultEditor.getText()));
				}
				else if (Float.class.equals(argument.getType())) {
					((ServiceArgument<Float>) argument).setValue(Float.valueOf(defaultEditor.getText()));
				}
				else if (Double.class.equals(argument.getType())) {
					((ServiceArgument<Double>) argument).setValue(Double.valueOf(defaultEditor.getText()));
				}
				else if (Long.class.equals(argument.getType())) {
					((ServiceArgument<Long>) argument).setValue(Long.valueOf(defaultEditor.getText()));
				}
				else if (String.class.equals(argument.getType())) {
					((ServiceArgument<String>) argument).setValue(defaultEditor.getText());
				}
			} 
			catch (NumberFormatException ex) {
				// Text that does not parse as the number type, e.g. "" or "1.5" for Integer,
				// leaves the old value in place and fires no change event.
				return;
			}
		}
		// Otherwise, the argument is considered null and not handled any further.
		
		// Propagate every change in content by firing a PROPERTY_KEY_SERVICE_ARGUMENT_CHANGED event
		if (table != null) {
        	// Only fired while this instance is editing, so setting up renderers or editors does
        	// not report spurious changes.
        	if (table.getCellEditor() == this) {
        		table.firePropertyChange(PROPERTY_KEY_SERVICE_ARGUMENT_CHANGED, false, true);
        	}
        }
    }
    
    /**
     * Provides the argument currently handled by this editor.
     */
    @Override
    public Object getCellEditorValue() {
        // Returns the argument object itself; edits were already applied to it by updateValue.
        return argument;
    }
    
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		
		// Reuses the editor components for rendering, so a renderer call also replaces the current
		// argument and table.
		Component component = getTableCellEditorComponent(table, value, isSelected, row, column);
		if (component instanceof JComponent) {
			
			// Handle null values
			if (value instanceof DynamicArgument && ((DynamicArgument<?, ?>) value).getExpression() == null) {
				component = nullRendererComponent;
			}
			else if (!(value instanceof DynamicArgument) && value instanceof ServiceArgument && ((ServiceArgument<?>) value).getValue() == null) {
				component = nullRendererComponent;
			}
			else if (value == null) {
				component = nullRendererComponent;
			}
			
			// Special handling for combos
			if (component instanceof JComboBox) {
				// Combos are drawn as a plain label of the selected item, so no live combo is
				// painted inside the cell.
				basicRendererComponent.setText(String.valueOf(((JComboBox<?>) component).getSelectedItem()));
				component = basicRendererComponent;
			}
		}
		
		if (component != null) {
			decorateComponent(table, component, isSelected, hasFocus);
		}
        return component;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.table = table;
		// Reset so a value that is not a ServiceArgument, or has no type, yields a null component.
		this.editor = null;
		
		if (value instanceof ServiceArgument) {
			this.argument = (ServiceArgument<?>) value;
			final Class<?> argumentClass = argument.getType();
			settingUp = true;
			
			/** Set the editable components with the values provided */
            if (argumentClass != null) {
            	if (Boolean.class.equals(argumentClass)) {
            		Boolean bValue = (Boolean) argument.getValue();
                	// A null Boolean value is shown as unchecked.
                	booleanEditor.setSelected(bValue == null ? false : bValue.booleanValue());
                	editor = booleanEditor;
            	}
            	else {
            		// Handle the rest of the argument types here
            		final String sValue = argument instanceof DynamicArgument ? ((DynamicArgument<?, ?>) argument).getExpression() : (argument.getValue() == null ? "" : argument.getValue().toString());
            		if (argument instanceof ChemicalTermsArgument) {
            			ctEditor.setText(sValue);
                    	editor = ctEditor;
            		}
            		// If argument is an export argument, include the format...
            		else if (argument instanceof MoleculeExporterArgument) {
            			toFormatCombo.setSelectedItem(sValue);
                    	editor = toFormatCombo;
            		}
            		else {
            			defaultEditor.setText(sValue);
                    	editor = defaultEditor;
            		}
            	}
            }
            settingUp = false;
		}
		
		if (editor != null) {
			// Editors are always decorated as focused.
			decorateComponent(table, editor, isSelected, true);
		}
		
		return editor;
	}
	
	/**
	 * Cancelling keeps the edited value, just like stopping the edit.
	 */
	@Override
	protected void fireEditingCanceled() {
		// Cancelling is routed to stop, so values already written by updateValue stay and
		// listeners see a normal stop.
		fireEditingStopped();
	}
	
	@Override
	protected void fireEditingStopped() {
		super.fireEditingStopped();
	}
}
