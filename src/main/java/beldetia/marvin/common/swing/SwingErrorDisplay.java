/*
 * Shows errors and warnings by loading the ExceptionFrame module through MarvinModule, passing it
 * the message, exception or details through named callbacks, and then showing it over
 * theComponent. error(String, Throwable) drops a message that repeats the previous one within two
 * seconds, using the lastErrorTime and lastErrorMessage fields that its calls share. A
 * SecurityException goes to firewallError, which opens a help page in a new browser window only
 * when an applet is set, and only after five quiet seconds. An IncompatibleClassChangeError is
 * reported once per instance, on the console and in a dialog on the event dispatch thread.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.EventQueue;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Displays errors in a Swing compatible method.
 *
 * Tries to load the ExceptionFrame class
 */


public class SwingErrorDisplay implements ErrorDisplay {
	
	private Component theComponent;
	private JApplet theApplet;
	private HourglassHandler theHourglassHandler;
	
	/**
	 * Zero means no firewall page has been requested yet, and displayErrorInBrowser always opens
	 * the page in that case, whatever dt is.
	 */
	private long lastFirewallErrorTime = 0;
	/**
	 * Set on the first incompatible-class report so that later ones return at once.
	 */
	private boolean incompatibleClassErrorDisplayed = false;

    /**
     * Read and written only by error(String, Throwable), and only when its message is non-null; a
     * null message neither suppresses nor updates them.
     */
    private long lastErrorTime = 0;
    private String lastErrorMessage = null;

	
	
	/**
	 * With no applet and no hourglass handler, firewallError only prints the stack trace, and the
	 * module loader gets a null handler.
	 */
	public SwingErrorDisplay(Component comp) {
		this(comp, null, null);
	}
	
	SwingErrorDisplay(Component comp, JApplet applet, HourglassHandler hh) {
		theComponent = comp;
		theApplet = applet;
		theHourglassHandler = hh;
	}
	
    /**
     * Example: "X" at t=1000 is shown; "X" at t=2500 gives dt=1500, so it is dropped and
     * lastErrorTime becomes 2500; "X" at t=4000 again gives dt=1500 and is dropped. A message sent
     * steadily faster than every two seconds therefore stays hidden.
     */
    public void error(String msg, Throwable ex) {
        long time = System.currentTimeMillis();
        long dt = time - lastErrorTime;
        if (msg != null) {
            // suppress the same message repeated within two seconds
            if (lastErrorMessage != null && lastErrorMessage.equals(msg) &&
                dt < 2000) {
                // Refreshing the time even when the message is dropped restarts the two-second
                // window with every repeat.
                lastErrorTime = time;
                return;
            }
            lastErrorTime = time;
            lastErrorMessage = msg;
        }
		try {
            // The message and exception callbacks run before "show", so the frame holds both when
            // it appears.
            CallbackIface m = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame", theHourglassHandler);
            m.callback("setMessage", msg);
            m.callback("setException", ex);
            m.callback("show", theComponent);
		} catch (SecurityException sex) {
			firewallError(sex, null);
		} catch (IncompatibleClassChangeError ice) {
			incompatibleClassChangeError(ice);
		}
    }

    /**
     * t must be non-null, because the last branch calls getMessage. A null message from getMessage
     * skips duplicate suppression in error(String, Throwable).
     */
    public void error(Throwable t) {
		if (t instanceof SecurityException) {
			firewallError((SecurityException)t, null);
		} else if (t instanceof IncompatibleClassChangeError) {
			incompatibleClassChangeError((IncompatibleClassChangeError)t);
		} else {
			error(t.getMessage(), t);
		}
    }	

	/**
	 * Unlike error, this has no duplicate suppression; it marks the frame as a warning and passes
	 * details in place of an exception.
	 */
	public void warning(String msg, String details) {
		try {
            CallbackIface m = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame", theHourglassHandler);
            m.callback("setMessage", msg);
            m.callback("setIsWarning", Boolean.TRUE);
            m.callback("setDetails", details);
            m.callback("show", theComponent);
		} catch (SecurityException sex) {
			firewallError(sex, null);
		} catch (IncompatibleClassChangeError ice) {
			incompatibleClassChangeError(ice);
		}
	}

	private void incompatibleClassChangeError(IncompatibleClassChangeError ex) {
		if (incompatibleClassErrorDisplayed) return;
		
		incompatibleClassErrorDisplayed = true;
		System.err.println("Incompatible classes. Check your CLASSPATH.");
		ex.printStackTrace();
		// Swing dialogs belong on the event dispatch thread, so the dialog is shown directly when
		// already on it and is queued otherwise.
		if (EventQueue.isDispatchThread()) {
			incompatibleClassChangeError2();
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					incompatibleClassChangeError2();
				}
			});
		}
	}
	
	private void incompatibleClassChangeError2() {
		String msg = "I loaded a class file that is incompatible with me.\n" +
				"You might have the Marvin class library in your CLASSPATH,\n" +
				"and it interferes with my classes.\n" +
				"Please do not use global CLASSPATH settings!";
		String title = "Incompatible class loaded";
		// A null parent lets JOptionPane use its default frame, so the dialog is not tied to
		// theComponent.
		JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
	}
		
	/**
	 * An explicit protocol takes precedence over the codebase protocol. Example: protocol null
	 * with a "file" codebase picks filesecurity.html, while protocol "http" picks firewall.html
	 * even for a file codebase.
	 */
	public void firewallError(SecurityException sex, String protocol) {
		sex.printStackTrace();
		
		if (theApplet != null) {
			URL base = theApplet.getCodeBase();
			String file;
			if ((protocol == null && base.getProtocol().equals("file")) ||
				(protocol != null && protocol.equals("file"))) {
				file = "beldetia/marvin/filesecurity.html";
			} else {
				file = "beldetia/marvin/firewall.html";
			}
			
			displayErrorInBrowser(file);
		}
	}
	
	private void displayErrorInBrowser(String file) {
		// Example: the first call opens the page because the stored time is 0; a call 3000 ms
		// later is skipped and resets the time; a call 4000 ms after that is skipped too.
		long time = System.currentTimeMillis();
		long dt = time - lastFirewallErrorTime;
		
		// open the page at most once every five seconds
		if (dt > 5000 || lastFirewallErrorTime == 0) {
			try {
				// The page path resolves against the applet codebase, and "_blank" asks the applet
				// context for a new window.
				URL u = new URL(theApplet.getCodeBase(), file);
				theApplet.getAppletContext().showDocument(u, "_blank");
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		
		lastFirewallErrorTime = time;
	}
	
}
