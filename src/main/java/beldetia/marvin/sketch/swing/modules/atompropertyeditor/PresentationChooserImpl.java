/*
 * Supplies the cell editors and renderers for a two-column property table, with property names in
 * column 0 and values in column 1. Name cells always get one shared key renderer and key editor,
 * which decide per cell by reading metadata stored in itemProperties under the suffixes
 * ".reserved", ".name" and ".help". Value cells are looked up by exact property name in two maps
 * that the constructor fills, falling back to shared plain-text components. Subclasses can pass
 * false to the protected constructor and fill the protected maps and metadata themselves.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.AbstractTextBasedAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologyBranchingAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologyRingTypeAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologySaturationAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologySizeAtomPropertyEditor;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Default implementation of the PresentationChooser interface which provides
 * editors and renderers for the homology properties.
 */
public class PresentationChooserImpl implements PresentationChooser {
	/**
	 * Static, so every instance shares it; it handles any property name that has no entry in
	 * editorCache.
	 */
	protected static final TableCellEditor defaultEditor
	= new DefaultCellEditor(new JTextField());
	
	protected static final TableCellRenderer defaultRenderer
	= new DefaultTableCellRenderer();
	
	/**
	 * Keyed by property name; the constructor puts a new instance into each map per name, so no
	 * component object is both a value editor and a value renderer.
	 */
	protected final Map<String,TableCellRenderer> rendererCache
	= new HashMap<String,TableCellRenderer>();
	
	protected final Map<String,TableCellEditor> editorCache
	= new HashMap<String,TableCellEditor>();
	
	/**
	 * Flat metadata keyed "<name>.<suffix>", for example "SIZE.name" maps to "Size" and
	 * "SIZE.reserved" maps to "true".
	 */
	protected final Properties itemProperties = new Properties();
	
	protected final TableCellRenderer propertyKeyRenderer
	= new DefaultTableCellRenderer() {
		private static final long serialVersionUID = 7670688331831470559L;
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			
			// A missing ".reserved" entry defaults to "false", so only names explicitly marked get
			// the bold treatment.
			if(value != null&& Boolean.parseBoolean(itemProperties.getProperty(value.toString() + ".reserved", "false"))){
				
				label.setEnabled(true);
				// Falls back to the raw key when no ".name" exists; a reserved name without
				// ".help" gets a null tooltip, which clears any earlier tooltip.
				label.setText("<html><b>" + itemProperties.getProperty(value.toString() + ".name", value.toString()) + "</b></html>");
				label.setToolTipText(itemProperties.getProperty(value.toString() + ".help"));

			} else {
				// A null value in the last row is read as the empty row for adding a property,
				// shown as a disabled prompt. Each branch sets the enabled state and tooltip
				// because the superclass returns the same label for every cell.
				if(row+1 == table.getRowCount() && value == null){
					label.setText("<Type new property name here>");
					
					label.setToolTipText("Add new property");
					label.setEnabled(false);
				} else {
					label.setEnabled(true);
					// The tooltip repeats the cell text, which helps when the column cuts it
					// short.
					label.setToolTipText(label.getText());
				}
			}
			
			return label;
		}
	};
	
	protected final TableCellEditor propertyKeyEditor
	= new DefaultCellEditor(new JTextField()) {
		private static final long serialVersionUID = -4304165453900672710L;
		
		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value,boolean isSelected, final int row, int column) {
			// Reserved names may not be renamed. No key editor component is returned, and editing
			// of the value cell in the same row is queued with invokeLater so it starts only after
			// the current edit request has finished.
			if(value != null && Boolean.parseBoolean(itemProperties.getProperty(value.toString() + ".reserved", "false"))){
				// reserved property names are not editable, edit the value column instead
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						table.editCellAt(row, 1);
					}
				});
				return null;
			} else {
				return super.getTableCellEditorComponent(table, value, isSelected, row, column);
			}
		};
	};
	
	public PresentationChooserImpl(){
		// Installs the built-in homology editors, renderers and metadata.
		this(true);
	}
	
	protected PresentationChooserImpl(boolean useDefaultEditorsAndRenderers){
		// With false, both maps and itemProperties stay empty, so every value uses the shared
		// defaults and no name counts as reserved.
		if(useDefaultEditorsAndRenderers){
			editorCache.put("BRANCHING", new HomologyBranchingAtomPropertyEditor());
			editorCache.put("RINGTYPE", new HomologyRingTypeAtomPropertyEditor());
			editorCache.put("SATURATION", new HomologySaturationAtomPropertyEditor());
			editorCache.put("SIZE", new HomologySizeAtomPropertyEditor());
			// These two properties are free text; their validation delegates to the matching
			// HomologyPropertyTypes constant, and null is turned into an empty string first.
			editorCache.put("DTCOUNT", new AbstractTextBasedAtomPropertyEditor() {
				@Override
				protected boolean isValid(String value) {
					return HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(value != null ? value : "");
				}
			});
			editorCache.put("TEXTNOTES", new AbstractTextBasedAtomPropertyEditor() {
				@Override
				protected boolean isValid(String value) {
					return HomologyPropertyTypes.Textnotes.isValidPropertyString(value != null ? value : "");
				}
			});
			
			rendererCache.put("BRANCHING", new HomologyBranchingAtomPropertyEditor());
			rendererCache.put("RINGTYPE", new HomologyRingTypeAtomPropertyEditor());
			rendererCache.put("SATURATION", new HomologySaturationAtomPropertyEditor());
			rendererCache.put("SIZE", new HomologySizeAtomPropertyEditor());
			rendererCache.put("DTCOUNT", new AbstractTextBasedAtomPropertyEditor() {
				@Override
				protected boolean isValid(String value) {
					return HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(value != null ? value : "");
				}
			});
			rendererCache.put("TEXTNOTES", new AbstractTextBasedAtomPropertyEditor() {
				@Override
				protected boolean isValid(String value) {
					return HomologyPropertyTypes.Textnotes.isValidPropertyString(value != null ? value : "");
				}
			});
			
			// The reserved set comes from HomologyPropertyTypes, not from the six keys named
			// below, so a reserved name outside those six is shown bold under its raw key with no
			// help tooltip.
			String[] propNames = HomologyPropertyTypes.getAllReservedPropertyNames();
			for (int i = 0; i < propNames.length; i++) {
				itemProperties.setProperty(propNames[i] + ".reserved", "true");
			}
			itemProperties.setProperty("BRANCHING" + ".name", "Branching");
			itemProperties.setProperty("RINGTYPE" + ".name", "Ring Type");
			itemProperties.setProperty("SATURATION" + ".name", "Saturation");
			itemProperties.setProperty("SIZE" + ".name", "Size");
			itemProperties.setProperty("DTCOUNT" + ".name", "Deuterium or Tritium Count");
			itemProperties.setProperty("TEXTNOTES" + ".name", "Additional Text Notes");
			
			itemProperties.setProperty("BRANCHING" + ".help", "<html><body>Branching property<BR>Values:<br>&nbsp branched <br>&nbsp straight</body></html>");
			itemProperties.setProperty("RINGTYPE" + ".help", "<html><body>Ring Type property <br>Values:<br>&nbsp multicyclic <br>&nbsp monocyclic</body></html>");
			itemProperties.setProperty("SATURATION" + ".help", "<html><body>Saturation property<BR>Values:<br>&nbsp saturated <br>&nbsp unsaturated</body></html>");
			itemProperties.setProperty("SIZE" + ".help", "<html><body>Size property<BR>Specifies the number of carbon atoms.<br>Values: low (1-6), mid (7-10), high (11-)<br>Multiple selections are possible</body></html>");
			itemProperties.setProperty("DTCOUNT" + ".help", "<html><body>Deuterium or Tritium Count property<br>Text format:D&lt;number range&gt and/or T&lt;number range&gt<br>e.g. D1-4T3</body></html>");
			itemProperties.setProperty("TEXTNOTES" + ".help", "<html><body>Additional Text Notes property<br>Text format: Letters denoting different parameters followed by number ranges. " +
					"<br> These entries are separated by commas (,). Specification of attachment atom type is also possible.<br>" +
					"Possible parameters: <dl><dt>E</dt><dd>Number of double bonds</dd><dt>Y</dt><dd>Number of triple bonds</dd><dt>C</dt><dd>Number of carbon atoms</dd>" +
					"<dt>Hetero atom symbol</dt><dd>Number of occurrences of a particular heteroatom</dd><dt>X</dt><dd>Number of occurrences of heteroatoms " +
					" not defined otherwise</dd><dt>NR</dt><dd>Number of rings in a ring system</dd><dt>RA</dt><dd>Number of atoms in a ring system</dd>" +
					"<dt>&gt;atomic symbol</dt><dd>Presence of one attachment to the specified atom</dd><dt>&gt&gt;atomic symbol</dt><dd>Presence of more than one attachment " +
						"<br>to the specified atom</dd></dl> e.g N1-3,NR4,E1-2,&gt&gt;C</body></html>");
		}
	}
	
	/* (non-Javadoc)
	 * @see beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser#getPropertyKeyEditor(java.lang.String)
	 */
	public TableCellEditor getPropertyKeyEditor(String propertyName) {
		// The same editor is returned for every name, because the reserved check is made per cell
		// value inside the editor.
		return propertyKeyEditor;
	}
	
	/* (non-Javadoc)
	 * @see beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser#getPropertyKeyRenderer(java.lang.String)
	 */
	public TableCellRenderer getPropertyKeyRenderer(String propertyName) {
		return propertyKeyRenderer;
	}
	
	/* (non-Javadoc)
	 * @see beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser#getPropertyValueEditor(java.lang.String)
	 */
	public TableCellEditor getPropertyValueEditor(String propertyName) {
		// Lookup is exact and case-sensitive: "SIZE" gets the size editor, while "size" gets
		// defaultEditor.
		if(editorCache.containsKey(propertyName))
			return editorCache.get(propertyName);
		
		return defaultEditor;
	}
	
	/* (non-Javadoc)
	 * @see beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser#getPropertyValueRenderer(java.lang.String)
	 */
	public TableCellRenderer getPropertyValueRenderer(String propertyName) {
		// Uses the same exact-name lookup as the editors, but against rendererCache, and falls
		// back to the shared defaultRenderer.
		if(rendererCache.containsKey(propertyName))
			return rendererCache.get(propertyName);
		
		return defaultRenderer;
	}
}
