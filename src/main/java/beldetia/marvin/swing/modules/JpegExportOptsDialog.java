/*
 * Extends the export options dialog with a JPEG quality setting and a save-source option. Both
 * panels are placed below the size panel through addPanels. Quality is validated when its field
 * loses focus. Cancelling restores the previous quality, in addition to the fields the base class
 * restores. createExportModule copies quality and saveSource into a new JpegExport.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.image.exporter.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Image export options dialog for JPEG, with an additional quality setting.
 */
public class JpegExportOptsDialog extends ImageExportOptsDialog {

	private static final long serialVersionUID = 1L;

	private JTextField qualityTextField;
    /**
     * Accepted values are 0 to 100; the field starts at 90.
     */
    private int qualityValue = 90;

    /**
     * Reads the values left by the last dialog run, so call it after modfunc has shown the dialog.
     */
    protected Object createExportModule() {
        JpegExport p = new JpegExport();
        p.qualityValue = qualityValue;
        p.saveSource = saveSource;
        return p;
    }

    protected void showDialog() {
        int prevQuality = qualityValue;
        super.showDialog();
        if (canceled) {
            qualityValue = prevQuality;
        }
    }

    /**
     * Each increment of gridy gives the save-source row and the quality row their own grid rows.
     * The OK/Cancel row then lands below them.
     */
    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dial) {
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(addSaveSourcePanel(dial), gbc);
        
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(addQualityPanel(dial), gbc);
    }
    
    public void focusLost(FocusEvent ev) {
        // The base method resets badvalue at its start, so the quality check must come after it
        // for its flag to survive.
        super.focusLost(ev);
        Object src = ev.getSource();
        if (src instanceof JTextField) {
            JTextField t = (JTextField)src;
            if (t == qualityTextField) {
                double x = -1d;
                try { x = Double.valueOf(t.getText()).doubleValue(); }
                catch (NumberFormatException ex) { }
                // Input is rounded and accepted within 0 to 100. Example: "85.6" becomes 86,
                // "-0.4" becomes 0, and "100.5" becomes 101 and is rejected. Text that is not a
                // number stays -1 and is rejected.
                int q = (int)Math.round(x);
                if (q >= 0 && q <= 100) {
                    qualityValue = q;
                    qualityTextField.setText(String.valueOf(q));
                } else {
                    qualityTextField.setText(String.valueOf(qualityValue));
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,
                            "Quality must be an integer in the range 1...100.",
                            "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Row 0 holds the label, the field and the first hint line. The two further hint lines stay in
     * column 2, in rows 1 and 2.
     */
    protected JPanel addQualityPanel(JDialog dial) {
        JPanel panel;
        JLabel label;           
        dial.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Quality"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5))); 
        GridBagLayout panelLayout;
        GridBagConstraints panelConstraints; 
        panel.setLayout(panelLayout=new GridBagLayout());
        panel.add(label = new JLabel("Value:"));
        panelConstraints = new GridBagConstraints();
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.gridwidth = 1;
        panelConstraints.weightx = 1;
        panelConstraints.anchor = GridBagConstraints.NORTHWEST;
        panelConstraints.insets.right = 10;
        panelLayout.setConstraints(label, panelConstraints);        
        panel.add(qualityTextField = new JTextField(3));
        qualityTextField.setText(String.valueOf(qualityValue));
        qualityTextField.addFocusListener(this);
        panelConstraints.gridx++;
        panelLayout.setConstraints(qualityTextField, panelConstraints);
        panel.add(label = new JLabel("Integer between 0 and 100."));
        panelConstraints.gridx++;
        panelConstraints.insets.right = 0;
        panelLayout.setConstraints(label, panelConstraints);
        panel.add(label = new JLabel("Higher quality means lower"));
        panelConstraints.gridy++;
        panelLayout.setConstraints(label, panelConstraints);
        panel.add(label = new JLabel("compression rate."));
        panelConstraints.gridy++;
        panelLayout.setConstraints(label, panelConstraints);
        return panel;
    }
}
