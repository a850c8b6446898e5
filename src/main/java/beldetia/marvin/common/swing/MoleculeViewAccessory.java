package beldetia.marvin.common.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * <p> Title: MoleculeViewAccessory</p>
 * Description: This class is a regular component to be embedded in the open file dialog itself.
 * It contains a molecule view (panel), which gets informed when the next file is selected in the list.
 */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = -5123713451624419144L;
    private MoleculeViewer molViewer;
    private String lastFileName = new String("");
    
    public MoleculeViewAccessory(JFileChooser chooser) {
		chooser.addPropertyChangeListener(this);
		molViewer = new MoleculeViewer();
		molViewer.setChkPreview(true);
		molViewer.addPropertyChangeListener("molPosition", this);
		initialize();
    }

    /**
     * Setup layout of this accessory component
     */
    private void initialize() {
		setLayout(new BorderLayout());
		add(molViewer, BorderLayout.CENTER);
    }

    /**
     * Custom implementation of property handling for this accessory component.
     * This manipulates the molviewer depending on jfilechooser property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		if ("SelectedFileChangedProperty".equals(propertyName)) {
			File selection = (File)(File)evt.getNewValue();
			if (selection != null) {
				String moleculeFilePath = selection.getAbsolutePath();
				// The comparison ignores case, so a selection that differs only in case does not
				// reload.
				if (!moleculeFilePath.equalsIgnoreCase(lastFileName)) {
					lastFileName = moleculeFilePath;
					// Loads the molecule at index 0 of the file.
					molViewer.setMoleculeFilePath(moleculeFilePath, 0);
				}
			}
		} else if ("JFileChooserDialogIsClosingProperty".equals(propertyName)) {
			// clear the preview when the dialog closes
			molViewer.clear();
		}
		// Fires again the viewer's molPosition change from this panel. Both values must parse as
		// integers or NumberFormatException is thrown.
		if (propertyName.equals("molPosition")) {
			firePropertyChange("molPosition",
					Integer.parseInt(evt.getOldValue().toString()),
					Integer.parseInt(evt.getNewValue().toString()));
		}
    }

    /**
     * Forget the last loaded file, so the next selection is displayed unconditionally
     */
    public void forceMoleculeReload() {
		lastFileName = "";
    }


}
