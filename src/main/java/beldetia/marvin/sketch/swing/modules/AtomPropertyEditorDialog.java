/*
 * Edits one atom's property map in a Swing dialog that is driven by string callbacks. Callers send
 * "setSketchPanel" and "setAtom" first. "show" then picks a presentation chooser, builds the table
 * dialog, positions it and makes it visible on the event dispatch thread. The table lists the
 * existing properties plus any missing reserved names, sorted by key, with a blank last row for
 * new entries. The chooser supplies each key's editors and renderers, and Ok overwrites the atom's
 * properties with every row that has a key.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.PresentationChooserImpl;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.PropertyValidationSupport;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class AtomPropertyEditorDialog implements CallbackIface,
  ActionListener {
  private SketchPanel sketchPanel;
  private MolAtom atom = null;
  private JDialog dialog = null;
  
  /**
   * Dispatches on the method name. Unknown names are ignored, and every call returns null. "show"
   * dereferences sketchPanel and, inside init, atom, so both must already be set.
   */
  public Object callback(String method,Object arg) {
    if ("setSketchPanel".equals(method)) {
      sketchPanel = (SketchPanel)arg;
    } else if ("setAtom".equals(method)) {
      atom = (MolAtom)arg;
    } else if ("show".equals(method)) {
      PresentationChooser presentationChooser = null;
      Object value = sketchPanel.getClientProperty(
        "beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser");
      if (value instanceof PresentationChooser) {
        presentationChooser = (PresentationChooser)value;
      }
      // One default chooser is created per sketch panel and stored as a client property, so later
      // dialogs on that panel reuse it.
      if (presentationChooser==null) {
        presentationChooser = new PresentationChooserImpl();
        sketchPanel.putClientProperty(
        "beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser",
          presentationChooser);
      }
      // A chooser passed as the "show" argument wins for this dialog only and is not stored on the
      // panel.
      init((arg!=null && (arg instanceof PresentationChooser)) ?
        (PresentationChooser)arg : presentationChooser);
      dialog.pack();
      try {
        // The call is made by reflection, and any failure is only printed, which leaves the dialog
        // at its default location.
        Method m = JDialog.class.getMethod("setLocationRelativeTo",
          new Class[] {Component.class});
        m.invoke(dialog,new Object[] {sketchPanel});
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      Runnable r = new Runnable() {
          public void run() {
            showDialog();
          }
        };
      // Off the event dispatch thread the display is queued, so "show" can return before the
      // dialog is visible.
      if (SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        SwingUtilities.invokeLater(r);
      }
    }
    return null;
  }
  
  private void init(final PresentationChooser presentationChooser) {
    FormLayout layout =new FormLayout(
      "4dlu, fill:min:grow, min, 2dlu, min, fill:min:grow, 4dlu",
      "4dlu, fill:min:grow, 2dlu, min, 4dlu");
    // Grouping columns 3 and 5 gives the Ok and Cancel buttons equal widths.
    layout.setColumnGroups(new int[][] { { 3, 5 } });
    if (sketchPanel.isParentWindowDialog()) {
      dialog = new JDialog(sketchPanel.getParentDialog());
    } else {
      dialog = new JDialog(sketchPanel.getParentFrame());
    }
    
    dialog.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          sketchPanel.requestFocus();
        }
      });
    
    // A map number of 0 leaves it out of the title; map 5 on a carbon gives "Edit properties of
    // atom #5 (C)".
    String mapInfo = (atom.getAtomMap()==0) ? "" : " #"+atom.getAtomMap();
    dialog.setTitle("Edit properties of atom"+mapInfo+" ("
      +atom.getSymbol()+")");
    dialog.getContentPane().setLayout(layout);
    final JTable table = new JTable(new DefaultTableModel(new Object[] {
        "Property key","Property value"},0)) {
        public TableCellEditor getCellEditor(int row,int column) {
          String propertyName = getModel().getValueAt(row,0)==null?""
            :getModel().getValueAt(row,0).toString();
          TableCellEditor editor = null;
          // The value column of the last row gets a null editor, and JTable refuses to edit a cell
          // with no editor, so a new row's value can only be entered once its key exists.
          if (column == 0) {
            editor = presentationChooser.getPropertyKeyEditor(propertyName);
          } else {
            if (row+1 != getRowCount()) {
              editor =
                presentationChooser.getPropertyValueEditor(propertyName);
            }
          }
            
          return editor;
        }
        public TableCellRenderer getCellRenderer(int row,int column) {
          String propertyName = getModel().getValueAt(
            row,0)==null ?"":getModel().getValueAt(row,0).toString();                                
          if (column == 0) {
            return presentationChooser.getPropertyKeyRenderer(propertyName);
          } else {
            return 
              presentationChooser.getPropertyValueRenderer(propertyName);
          }
        }
				
				public void editingStopped(ChangeEvent e) {
					// Row and column are read before super.editingStopped, because that call
					// clears the editing position.
					int row = getEditingRow();
					int col = getEditingColumn();
					
					super.editingStopped(e);
					
          // Clearing a key deletes its whole row.
          if (getValueAt(row,0)==null || getValueAt(row,0).toString().equals("")) {
            ((DefaultTableModel)getModel()).removeRow(row);
          } else if (col == 0) { // Ensure no keys are equal
						String newKeyBase = getValueAt(row, col).toString();
						String newKey = newKeyBase;
						boolean match = true;
						int count = 1;
							
						// Repeats until no other row holds the candidate key; with "name" and
						// "name2" present, entering "name" tries "name2", then settles on "name3".
						while (match) {
							match = false;
								
							for (int i=0; i < getRowCount() && !match; i++) {
								if (newKey.equals(getValueAt(i, 0)) && i != row) {
									match = true;
									newKey = newKeyBase+(++count);
								}
							}
						}
						
						setValueAt(newKey, row, 0);
					}
						
						
          // Keeps a blank row at the end for adding properties: one is appended when the table is
          // empty or the last row now has a key.
          if (getRowCount() == 0 || getValueAt(getRowCount()-1,0) != null) {
            ((DefaultTableModel)getModel()).addRow(new Object[] {null,null});
          }
        }        
      };
  
    for (Map.Entry<String, Object> entry : atom.propertySet()) {
      ((DefaultTableModel)table.getModel()).addRow(new Object[] {
          entry.getKey(),entry.getValue()
	});
    }
    
    // Reserved names the atom lacks are listed with null values so the user can fill them in.
    String[] reserved = HomologyPropertyTypes.getApplicableReservedPropertyNames(atom);
    for (int i=0; i<reserved.length; i++) {
      if (!atom.containsPropertyKey(reserved[i])) {
        ((DefaultTableModel)table.getModel()).addRow(new Object[] {
            reserved[i],null    
	});
      }
    }
    
    // The model's row vector is sorted in place. Rows whose keys are not both Comparable compare
    // as equal, so the stable sort keeps their relative order. The structure-changed event then
    // tells the table about the direct change, and the blank row is added afterwards so it stays
    // last.
    @SuppressWarnings("unchecked") Vector<Vector<?>> vector = (Vector<Vector<?>>) (Vector<?>) ((DefaultTableModel)table.getModel()).getDataVector();
    Collections.sort(vector,new Comparator<Vector<?>>() {    
        public int compare(Vector<?> o1,Vector<?> o2) {
          if ((o1.get(0) instanceof Comparable) &&
            (o2.get(0) instanceof Comparable)) {
              return ((Comparable)(Comparable<?>)o1.get(0)).compareTo(
                (Comparable)(Comparable<?>)o2.get(0));
          }
          return 0;
        }
      });
    ((DefaultTableModel)table.getModel()).fireTableStructureChanged();
    ((DefaultTableModel)table.getModel()).addRow(new Object[] {null,null});

    CellConstraints cc = new CellConstraints();
    JScrollPane scroll =
      new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getViewport().setBackground(table.getBackground());
    scroll.setMinimumSize(new Dimension(100,200));
    
    final JButton okButton = new JButton(new AbstractAction("Ok") {
        public void actionPerformed(ActionEvent e) {
          // Stopping any active edit commits the typed value before the rows are read.
          TableCellEditor editor = table.getCellEditor();
          if (editor != null) {
            editor.stopCellEditing();
          }
          // Properties are cleared and rewritten, so deleted rows vanish from the atom. Rows
          // without a key, such as the trailing blank row, are skipped, and null values are stored
          // as they are.
          atom.clearProperties();
          for (int i=0; i<table.getRowCount(); i++) {
            if (table.getValueAt(i,0) != null) {
              atom.putProperty((String)table.getValueAt(i,0),table.getValueAt(i,1));
            }
          }
          dialog.setVisible(false);
        }
      });
    JButton cancelButton = new JButton(new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
          dialog.setVisible(false);
        }
      });
    
    // Runs after every model change and stops at the first value editor that reports invalid. Ok
    // stays disabled until all such editors are valid.
    table.getModel().addTableModelListener(new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
          boolean valid = true;
          for (int i=0; i<table.getRowCount() && valid; i++) {
            CellEditor editor = table.getCellEditor(i,1);
            if (editor!=null && editor instanceof PropertyValidationSupport) {
              valid = ((PropertyValidationSupport)editor).isValid();
            }
          }
          if (okButton != null) {
            okButton.setEnabled(valid);
          }
        }
      });
    
    dialog.getContentPane().add(scroll,cc.xyw(2,2,5));
    dialog.getContentPane().add(okButton,cc.xy(3,4));
    dialog.getContentPane().add(cancelButton,cc.xy(5,4));
  }
  
  public void actionPerformed(ActionEvent e) {
  
  }
  
  /**
   * Runs after pack and positioning, so the dialog appears at its final size and place.
   */
  private void showDialog() {
    dialog.setVisible(true);
  }
}
