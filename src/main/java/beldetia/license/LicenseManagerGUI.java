/*
 * Builds the license manager's Swing views. The main panel shows a read-only table of products
 * with a yes/no licensed column, the installed license file path, and a button that installs a
 * chosen file and then redraws both. createDialog puts that panel in a modal dialog. The exception
 * panels only wrap a message in a label. Closing goes through doLicenseCheck, which frees the
 * dialog before asking the manager to reread.
 */
package beldetia.license;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Swing front end of the license manager: lists the products with their license state and
 * installs a license file the user picks.
 */
public class LicenseManagerGUI {

    private LicenseManagerGUI() {
    }

    public static JDialog createDialog(Component parent) {
        // With no parent the dialog has no owner window; setLocationRelativeTo accepts null, which
        // centers it on the screen.
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // Application modal: while the dialog is shown, it blocks input to every other window of
        // the application.
        JDialog d = new JDialog(owner, "Licenses", JDialog.ModalityType.APPLICATION_MODAL);
        d.getContentPane().add(createLicenseManagerPanel());
        d.pack();
        d.setLocationRelativeTo(parent);
        return d;
    }

    /** Called when the dialog is closed: rereads the licenses so a newly installed one takes effect. */
    public static void doLicenseCheck(JDialog d) {
        d.dispose();
        LicenseManager.refresh();
    }

    public static JPanel getLicenseExceptionPanel(String product) {
        return messagePanel(LicenseHandler.getInstance().getLicenseExceptionMessage(product));
    }

    public static JPanel getLicenseExceptionPanel(LicenseException exc) {
        return messagePanel(exc.getMessage());
    }

    public static JPanel createLicenseManagerPanel() {
        // Overriding isCellEditable keeps users from typing into the table, so rows change only
        // through fill.
        final DefaultTableModel model = new DefaultTableModel(new Object[] {"Product", "Licensed"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        fill(model);
        final JPanel panel = new JPanel(new BorderLayout());
        final JLabel path = new JLabel(pathText());
        JButton install = new JButton("Install License File...");
        install.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                try {
                    // Setting the file may fail with a processing exception. That exception is
                    // shown as an error dialog instead of escaping the listener.
                    LicenseManager.setLicenseFile(fc.getSelectedFile().getAbsolutePath());
                } catch (LicenseProcessingException ex) {
                    JOptionPane.showMessageDialog(panel, ex.getMessage(), "License", JOptionPane.ERROR_MESSAGE);
                }
                // The table and path are refreshed even when installing failed, so they show the
                // state the manager ends up in.
                fill(model);
                path.setText(pathText());
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(install);
        panel.add(path, BorderLayout.NORTH);
        panel.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private static void fill(DefaultTableModel model) {
        // Clearing first makes each refill replace the rows rather than append duplicates.
        model.setRowCount(0);
        for (String product : LicenseManager.getProductList(true)) {
            model.addRow(new Object[] {product, LicenseManager.isLicensed(product) ? "yes" : "no"});
        }
    }

    private static String pathText() {
        String p = LicenseHandler.getInstance().getFullLicensePath();
        // Null and empty both count as no file installed.
        return p == null || p.isEmpty() ? "No license file installed" : "License file: " + p;
    }

    private static JPanel messagePanel(String message) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(message), BorderLayout.CENTER);
        return panel;
    }
}
