/*
 * Collects an error or warning through string-named callback commands and then shows it as a modal
 * message dialog. The setter commands only store fields, and "show" builds the dialog from
 * whatever the fields hold at that moment. The dialog puts the message at the top and a scrollable
 * text area of details below it. The details are the given text, or else the exception's stack
 * trace.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Error and warning window of the error display (loaded as "common.swing.ExceptionFrame"):
 * the message, and under it the details or the stack trace of the exception.
 * Commands: setMessage, setException, setIsWarning, setDetails, show (the parent component).
 */
public class ExceptionFrame implements CallbackIface {
    /**
     * These fields are filled by the setter commands and read only when the dialog is built.
     * Values that were never set stay null or false.
     */
    private String message;
    private Throwable exception;
    private boolean warning;
    private String details;

    public Object callback(String method, Object arg) {
        if (method.equals("setMessage")) {
            message = (String) arg;
        } else if (method.equals("setException")) {
            exception = (Throwable) arg;
        } else if (method.equals("setIsWarning")) {
            // A null or non-Boolean argument gives false, so only Boolean.TRUE makes the dialog a
            // warning.
            warning = Boolean.TRUE.equals(arg);
        } else if (method.equals("setDetails")) {
            details = (String) arg;
        } else if (method.equals("show")) {
            final Component parent = (Component) arg;
            // Swing components must be built on the event dispatch thread, so calls from other
            // threads are queued. The queued show reads the fields only when it runs, so setters
            // called after "show" but before it runs still take effect.
            if (EventQueue.isDispatchThread()) {
                show(parent);
            } else {
                EventQueue.invokeLater(() -> show(parent));
            }
        }
        // Every command, known or not, returns null. An unknown command name is silently ignored.
        return null;
    }

    /** The details given, else the stack trace of the exception, else null. */
    private String getDetails() {
        if (details != null) {
            return details;
        }
        if (exception != null) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        return null;
    }

    private void show(Component parent) {
        // The message falls back to the exception's toString(), and then to an empty string, so
        // the HTML label below never sees null.
        String msg = message != null ? message : (exception != null ? exception.toString() : "");
        JPanel p = new JPanel(new BorderLayout(0, 6));
        // "&" is escaped before "<" so that the "&lt;" it produces is not escaped a second time.
        // Newlines become "<br>" because the HTML label does not break on them.
        p.add(new JLabel("<html>" + msg.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>"),
                BorderLayout.NORTH);
        String d = getDetails();
        if (d != null) {
            JTextArea ta = new JTextArea(d);
            ta.setEditable(false);
            JScrollPane sp = new JScrollPane(ta);
            // The fixed preferred size keeps a long stack trace from growing the dialog; the
            // scroll pane shows the rest.
            sp.setPreferredSize(new Dimension(520, 160));
            p.add(sp, BorderLayout.CENTER);
        }
        // The warning flag picks both the title and the message type, for example "Warning" with
        // WARNING_MESSAGE.
        JOptionPane.showMessageDialog(parent, p, warning ? "Warning" : "Error",
                warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }
}
