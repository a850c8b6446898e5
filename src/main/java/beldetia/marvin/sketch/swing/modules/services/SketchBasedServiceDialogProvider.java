package beldetia.marvin.sketch.swing.modules.services;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDialogProvider;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ui.AbstractServiceDialogPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

/**
 * Builds a dialog whose service input is read from a SketchPanel; any other parent still gets a
 * dialog, but with no sketch input.
 */
public class SketchBasedServiceDialogProvider implements ServiceDialogProvider {

    /**
     * The <tt>AbstractServiceDialogPanel</tt> implements methods for
     * cases when the service input is the contents of a Marvin sketch.
     * The output can be a molecule or any string.
     */
    private static final class ServicePanel extends AbstractServiceDialogPanel {

        private static final long serialVersionUID = -6011366195300928798L;
        
        private static final String RESULT_STRUCT = "struct";
        private static final String RESULT_HTML = "html";

        /**
         * Panel to hold the structure and source view of the results.
         */
        private JPanel resultsPanel = null;
        /**
         * The molecule view.
         */
        private MoleculeViewComponent moleculeView = null;
        /**
         * The view of the molecule result.
         */
        private MoleculeViewComponent structureResultView = null;
        /**
         * The tabbed pane to hold the structure and source view of the
         * molecule result.
         */
        private JTabbedPane resultViewHolder = null;
        /**
         * The component to display the source of the molecule result.
         */
        private JTextPane resultSourceView = null;
        /**
         * Displays any text result that is not a molecule.
         */
        private JTextPane htmlResultView = null;

        /**
         * The sketch with the input. The molecule of it serves as the
         * input to the service call.
         */
        private final SketchPanel sketch;
        /**
         * Listens to the sketch changes.
         */
        private final PropertyChangeListener sketchChangeListener =
                new PropertyChangeListener() {
                    public void propertyChange(final PropertyChangeEvent evt) {
                        // Only structure or selection changes trigger a new call, and only while
                        // auto-call is ticked; other property events are ignored.
                        if (("selectionChanged".equals(evt.getPropertyName())
                                || "mol".equals(evt.getPropertyName()))
                                && getAutoCallCheck().isSelected()) {
                            // The input view and evaluated arguments must be refreshed before the
                            // call, or the call would run on the previous sketch state.
                            updateAction.actionPerformed(null);
                            if (callService.isEnabled()) {
                                callService.actionPerformed(null);
                            } else {
                                // When the call cannot run, the stale result is cleared by passing
                                // null, which shows an empty HTML card.
                                updateResults(null);
                            }
                        }
                    }
                };

        /**
         * Creates the Panel for the given service and sketch. Also
         * sets the input.
         * @param sketch The sketch to take input from.
         * @param descriptor The descriptor of the called service.
         */
        private ServicePanel(final SketchPanel sketch,
                final ServiceDescriptor descriptor) {
            // The listener is registered before the UI is built, so it stays attached until
            // releaseSketch is called; the dialog's dispose does that.
            super(descriptor);
            this.sketch = sketch;
            if (sketch != null) {
                sketch.addPropertyChangeListener(sketchChangeListener);
            }
            initUI();
            // Input and arguments must be evaluated before the first call below, which reads them.
            updateInput();
            updateManualArguments();
            getArgumentsLabel().setVisible(descriptor.getArgumentCount() > 0);
            getTablePanel().setVisible(descriptor.getArgumentCount() > 0);

            // An empty sketch or a missing sketch disables the call button instead of calling with
            // no input.
            if (canCallService()) {
                this.callService.actionPerformed(null);
            } else {
                callService.setEnabled(false);
            }
        }

        /**
         * Removes the change listener from the sketch panel.
         */
        public void releaseSketch() {
            if (sketch != null) {
                sketch.removePropertyChangeListener(sketchChangeListener);
            }
        }

        /**
         * {@inheritDoc}
         * In this implementation is is a <tt>MoleculeViewComponent</tt>
         * component.
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#getInputView()
         */
        @Override
        protected MoleculeViewComponent getInputView() {
            if (moleculeView == null) {
                moleculeView = new MoleculeViewComponent();
                moleculeView.setFitOnResize(true);
                moleculeView.setPreferredSize(new Dimension(200, 200));
            }
            return moleculeView;
        }

        /**
         * Returns <tt>true</tt> if the sketch's molecule can be the
         * service input; that is, the molecule is not empty.
         * @return <tt>true</tt> if the service can be called.
         */
        protected boolean canCallService() {
            // The sketch null check must come before getMol(), which would otherwise throw.
            return super.canCallService() && this.sketch != null && !this.sketch.getMol().isEmpty();
        }

        /**
         * Gets the <tt>MoleculeViewComponent</tt> component to show
         * the binary result of the service call.
         * @return The <tt>MoleculeViewComponent</tt> component.
         */
        private MoleculeViewComponent getStructureResultView() {
            if (structureResultView == null) {
                structureResultView = new MoleculeViewComponent();
            }
            return structureResultView;
        }

        /**
         * Gets the text component to display the source of the molecule
         * result of the service call.
         * @return A <tt>JTextPane</tt> editor component.
         */
        private JTextPane getResultSourceView() {
            if (resultSourceView == null) {
                resultSourceView = new JTextPane();
                resultSourceView.setEditable(false);
            }
            return resultSourceView;
        }

        /**
         * Gets the text component to display the textual result of the
         * service call if the result is not a molecule.
         * @return A <tt>JTextPane</tt> editor component.
         */
        private JTextPane getHtmlResultView() {
            if (htmlResultView == null) {
                htmlResultView = new JTextPane();
                htmlResultView.setContentType("text/html");
                htmlResultView.setEditable(false);
            }
            return htmlResultView;
        }

        /**
         * Gets the pane to show the structure and source of the molecule
         * result of the service call.
         * @return The holder with the initialized views.
         */
        private JTabbedPane getResultViewHolder() {
            if (resultViewHolder == null) {
                resultViewHolder = new JTabbedPane();
                resultViewHolder.addTab("Structure", getStructureResultView());
                resultViewHolder.addTab("Source", getResultSourceView());
            }
            return resultViewHolder;
        }

        /**
         * Gets the panel that holds the structure result and its source
         * and shows the text result of the service call if the result is
         * not a molecule.
         * @return The <tt>JPanel</tt> holding the initialized views.
         */
        @Override
        protected JPanel getResultsView() {
            if (resultsPanel == null) {
                CardLayout layout = new CardLayout();
                resultsPanel = new JPanel(layout);
                resultsPanel.add(getResultViewHolder(), RESULT_STRUCT);
                resultsPanel.add(getHtmlResultView(), RESULT_HTML);
                // The HTML card is shown first, so an empty text view appears until a result
                // arrives.
                layout.show(resultsPanel, RESULT_HTML);
                resultsPanel.setAlignmentX(0.5f);
            }
            return resultsPanel;
        }

        /**
         * Sets the input molecule in the <tt>MoleculeViewComponent</tt>
         * component. If the sketch is absent then empty molecule is set.
         */
        @Override
        protected void updateInput() {
            Molecule molecule;
            if (sketch != null) {
                // A clone is shown so clearing checker marks below does not change the molecule in
                // the sketch.
                molecule = sketch.getMol().cloneMolecule();
            } else {
                molecule = new Molecule();
            }
            if (molecule.getDocument() != null) {
                molecule.getDocument().clearCheckerMarks();
            }
            getInputView().setMolecule(molecule);

            // Only DynamicArgument entries are recomputed; other arguments keep their values. The
            // non-sketch branches use the sketch's molecule, or the empty molecule with no sketch.
            for (int i = 0; i < evaluated.length; ++i) {
                if (arguments.get(i) instanceof DynamicArgument) {
                    if (arguments.get(i) instanceof SketchBasedDocumentArgument
                            || arguments.get(i) instanceof SketchBasedMoleculeArgument
                            || arguments.get(i) instanceof SketchBasedSelectionArgument) {
                        evaluated[i] = ((DynamicArgument) arguments.get(i)).evaluate(sketch);
                    } else if (arguments.get(i) instanceof ChemicalTermsArgument) {
                        evaluated[i] = ((ChemicalTermsArgument) arguments.get(i)).evaluate(
                                sketch != null ? sketch.getMol() : molecule);
                    } else if (arguments.get(i) instanceof MoleculeExporterArgument) {
                        evaluated[i] = ((MoleculeExporterArgument) arguments.get(i)).evaluate(
                                sketch != null ? sketch.getMol() : molecule);
                    } else {
                        // Unknown dynamic argument types are reported rather than thrown, and
                        // evaluated[i] keeps its previous value.
                        sketch.getErrorDisplay().error(
                                "Can not evaluate argument " + arguments.get(i),
                                new IllegalArgumentException("Not supported argument type: "
                                        + arguments.get(i).getClass().getName()));
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         * In this implementation the error is shown on the sketch's error
         * display, or its stack trace is printed if the sketch is <tt>null</tt>.
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#callFailed(ServiceException)
         */
        @Override
        protected void callFailed(final ServiceException exception) {
            // The base class handling runs first; the error is then shown on the sketch, or
            // printed when there is no sketch.
            super.callFailed(exception);
            if (this.sketch != null) {
                this.sketch.getErrorDisplay().error("Service call failed.", exception);
            } else {
                exception.printStackTrace();
            }
        }

        /**
         * {@inheritDoc}
         * In this implementation result is converted to string and
         * tried to import as a molecule. If import fails on <tt>MolFormatException</tt>
         * then the result is treated as a <tt>String</tt>.
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#updateResults(Object)
         */
        @Override
        public void updateResults(final Object result) {
            Molecule mol = null;

            // Null means there is no result: the HTML card is cleared and shown.
            if (result == null) {
                this.getHtmlResultView().setText("");
                CardLayout layout = (CardLayout) getResultsView().getLayout();
                layout.show(this.getResultsView(), RESULT_HTML);
            } else if (result instanceof Molecule) {
                this.getStructureResultView().setMolecule((Molecule) result);
                CardLayout layout = (CardLayout) getResultsView().getLayout();
                layout.show(this.getResultsView(), RESULT_STRUCT);
                this.getResultViewHolder().setSelectedIndex(0);
                // The Source tab is disabled for Molecule and MDocument results because they have
                // no text source to show.
                this.getResultViewHolder().setEnabledAt(1, false);
            } else if (result instanceof MDocument) {
                // Only the primary molecule of a document is displayed.
                this.getStructureResultView().setMolecule(((MDocument) result).getPrimaryMolecule());
                CardLayout layout = (CardLayout) getResultsView().getLayout();
                layout.show(this.getResultsView(), RESULT_STRUCT);
                this.getResultViewHolder().setSelectedIndex(0);
                this.getResultViewHolder().setEnabledAt(1, false);
            } else {
                try {
                    // Any other result is first tried as a molecule in any importable format. Only
                    // MolFormatException falls back to HTML; other exceptions propagate.
                    mol = MolImporter.importMol(String.valueOf(result));
                    // Imports with no coordinates (dimension 0, such as SMILES) get 2D coordinates
                    // so they can be drawn.
                    if (mol.getDim() == 0) {
                        mol.clean(2, null);
                    }
                    this.getStructureResultView().setMolecule(mol);
                    this.getResultSourceView().setText(String.valueOf(result));
                    CardLayout layout = (CardLayout) getResultsView().getLayout();
                    layout.show(this.getResultsView(), RESULT_STRUCT);
                    // Text imported as a molecule has a source, so the Source tab is enabled.
                    this.getResultViewHolder().setEnabledAt(1, true);
                } catch (MolFormatException e) {
                    StringBuffer buffer = new StringBuffer();
                    createHTMLRepresentationOf(buffer, result, 0);
                    this.getHtmlResultView().setText(buffer.toString());
                    if (this.getHtmlResultView().getDocument() instanceof HTMLDocument) {
                        URL url;
                        try {
                            // The service URL is set as the document base so relative links in the
                            // HTML resolve against the service. If that URL is malformed, the base
                            // is left unchanged.
                            url = new URL(descriptor.getURL());
                            ((HTMLDocument) this.getHtmlResultView().getDocument()).setBase(url);
                        } catch (MalformedURLException x) {
                        }
                    }
                    CardLayout layout = (CardLayout) getResultsView().getLayout();
                    layout.show(this.getResultsView(), RESULT_HTML);
                }
            }

            // Layout is refreshed later on the event queue, after the new card and content have
            // been applied.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ServicePanel.this.repaint();
                    getResultsScrollPane().resize();
                    getResultsScrollPane().invalidate();
                    ServicePanel.this.validate();
                    ServicePanel.this.repaint();
                }
            });
        }
    }

    /**
     * Walks up the parent chain to the first Frame or Dialog. It returns null if there is none, so
     * the dialog gets no owner window.
     */
    static Window getWindowForComponent(
            Component parentComponent) throws HeadlessException {
        if (parentComponent == null) {
            return null;
        }
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
            return (Window) parentComponent;
        }
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * {@inheritDoc}
     * @see beldetia.marvin.services.ServiceDialogProvider#getDialog(java.awt.Component, beldetia.marvin.services.ServiceDescriptor)
     */
    public Dialog getDialog(final Component parent, final ServiceDescriptor descriptor) {
        // The sketch is passed only when the parent itself is a SketchPanel; a child of a sketch
        // gets no input.
        final Window parentWindow = getWindowForComponent(parent);
        final ServicePanel panel = new ServicePanel(
                (parent instanceof SketchPanel)
                ? (SketchPanel) parent : null,
                descriptor);
        // dispose is overridden so the sketch listener is removed, and the panel is not kept alive
        // by the sketch after close.
        final JDialog dialog = new JDialog(parentWindow, descriptor.getName()) {
            public void dispose() {
                panel.releaseSketch();
                super.dispose();
            }
        };
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentResized(final ComponentEvent e) {
                panel.doLayout();
            }
        });
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        if (parentWindow != null) {
            // The dialog is two thirds as wide as the owner and just as tall. For example, a
            // 900x600 owner gives a 600x600 dialog.
            dialog.setSize(new Dimension(2 * parentWindow.getWidth() / 3,
                    parentWindow.getHeight()));
            dialog.setPreferredSize(new Dimension(2 * parentWindow.getWidth() / 3,
                    parentWindow.getHeight()));
            // The dialog is placed to the right of the owner, then clamped to the screen. Overflow
            // pulls it left or up, and negatives become 0. On a 1280-wide screen, an owner at
            // x=500 with width 900 gives prefX 1400, which is pulled to 1280-600=680.
            int prefX = parentWindow.getX() + parentWindow.getWidth();
            int prefY = parentWindow.getY();
            final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            if (prefX + dialog.getWidth() > dim.getWidth()) {
                prefX = (int) (dim.getWidth() - dialog.getWidth());
            }
            if (prefY + dialog.getHeight() > dim.getHeight()) {
                prefY = (int) (dim.getHeight() - dialog.getHeight());
            }
            if (prefX < 0) {
                prefX = 0;
            }
            if (prefY < 0) {
                prefY = 0;
            }
            dialog.setLocation(prefX, prefY);
        } else {
            // With no owner there is no size to derive, so preferred size and screen centre are
            // used.
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        return dialog;
    }
}
