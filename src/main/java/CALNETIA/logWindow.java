package CALNETIA;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The log window. Messages are appended as given, so a message without a newline continues the
 * current line.
 */
public class logWindow extends JFrame {

    /**
     * The area is static so updateLog works with or without a window; the log window shows this
     * same area.
     */
    static final JTextArea logText = new JTextArea(20, 40);

    public logWindow() {
        setTitle("Log");
        logText.setEditable(false);
        getContentPane().add(new JScrollPane(logText));
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        pack();
    }

    public static void updateLog(final String msg) {
        // Swing text is changed only on the event thread. Calls from other threads are queued and
        // keep their order.
        if (SwingUtilities.isEventDispatchThread()) {
            logText.append(msg);
        } else {
            SwingUtilities.invokeLater(() -> logText.append(msg));
        }
    }
}
