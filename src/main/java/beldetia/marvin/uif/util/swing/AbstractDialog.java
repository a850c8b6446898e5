package beldetia.marvin.uif.util.swing;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog built of a content panel and a button bar, made the first time it is opened. OK closes
 * it accepted, Cancel, Close and the window's close button close it canceled.
 */
public abstract class AbstractDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Set by build, so the components are made once and later opens reuse them with their state.
     */
    private boolean built = false;
    private boolean canceled = false;
    private Action okAction;

    public AbstractDialog(Frame owner) {
        // Untitled and modal.
        this(owner, "", true);
    }

    public AbstractDialog(Dialog owner) {
        this(owner, "", true);
    }

    public AbstractDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AbstractDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AbstractDialog(Window owner, String title, boolean modal) {
        // The boolean is mapped to application-wide modality or to none.
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        init();
    }

    private void init() {
        // The close button must not just hide the dialog. It goes through doCancel, so the result
        // reads as canceled.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
    }

    protected abstract JComponent buildContentPanel();

    protected abstract JComponent buildButtonBar();

    /**
     * The component that has the focus when the dialog opens, or null.
     */
    protected Component getInitialFocusedComponent() {
        return null;
    }

    protected void build() {
        // Gap of 8 px between content and buttons, inside a margin of 10 px.
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(buildContentPanel(), BorderLayout.CENTER);
        JComponent bar = buildButtonBar();
        // A null bar leaves the dialog without buttons.
        if (bar != null) {
            panel.add(bar, BorderLayout.SOUTH);
        }
        setContentPane(panel);
        // Packed before positioning so centering uses the final size.
        pack();
        setLocationRelativeTo(getOwner());
        built = true;
    }

    /**
     * Builds the dialog if needed and shows it; a modal dialog returns when closed.
     */
    public void open() {
        // Cleared so an earlier cancel does not carry over. A dialog hidden by a direct close()
        // call reports not canceled.
        canceled = false;
        if (!built) {
            build();
        }
        Component c = getInitialFocusedComponent();
        if (c != null) {
            // Focus is requested before the dialog is shown.
            c.requestFocusInWindow();
        }
        // For a modal dialog this blocks until it is closed, so isCanceled can be read right
        // after.
        setVisible(true);
    }

    public void close() {
        setVisible(false);
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Same as isCanceled. */
    public boolean canceled() {
        return canceled;
    }

    /**
     * Takes over the settings of the dialog; called when OK closes it.
     */
    public void apply() {
    }

    protected void doOk() {
        canceled = false;
        // apply runs while the dialog is still showing, before it hides.
        apply();
        close();
    }

    protected void doCancel() {
        canceled = true;
        close();
    }

    /** The one OK action of the dialog (its button's; subclasses enable and disable it). */
    protected Action getOKAction() {
        // Made once so the button and subclasses share one action, and enabling it affects the
        // button. The Cancel and Close actions are new on each call.
        if (okAction == null) {
            okAction = new AbstractAction("OK") {
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e) {
                    doOk();
                }
            };
        }
        return okAction;
    }

    protected Action getCancelAction() {
        return new AbstractAction("Cancel") {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };
    }

    protected Action getCloseAction() {
        return new AbstractAction("Close") {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };
    }

    protected JComponent buildOKCancelButtonBar() {
        JButton ok = new JButton(getOKAction());
        // OK becomes the default button, so Enter triggers it.
        getRootPane().setDefaultButton(ok);
        return ButtonBarFactory.buildOKCancelBar(ok, new JButton(getCancelAction()));
    }

    protected JComponent buildCloseButtonBar() {
        return ButtonBarFactory.buildCloseBar(new JButton(getCloseAction()));
    }
}
