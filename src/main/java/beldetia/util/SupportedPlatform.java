/*
 * Decides whether the running Java VM is acceptable, using system properties read once when the
 * class loads, and can ask a user whether to switch the check off. checkJava reads the disable
 * flag and then getJavaVersionErrorString, which returns null or a message, and turns a message
 * into a RuntimeException. confirmDisableChecking asks on the console when it gets no container,
 * and otherwise opens a Swing dialog that holds an AskForm panel.
 */
package beldetia.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Helper class for operating system and Java VM existence checking.
 * 
 */
public class SupportedPlatform {

	/**
	 * This parameter can be used to switch off the checking of Java VM version.
	 * It can be set by the property 'beldetia.disable.java.checking'.
	 */
	private static boolean BELDETIA_DISABLE_JAVA_CHECKING = false;

	/**
	 * These values are captured once, when the class loads. getJavaVersionErrorString compares
	 * against these copies, so changing the properties later does not affect the check.
	 */
	private static String os = System.getProperty("os.name");

	private static String arch = System.getProperty("os.arch");
	private static String vmname = System.getProperty("java.vm.name");
	private static String jver = System.getProperty("java.version");

	private static boolean DEBUG = false;

	static {
		// Boolean.getBoolean is true only when the named system property exists and equals "true",
		// ignoring case, so an unset or different value leaves checking enabled.
		BELDETIA_DISABLE_JAVA_CHECKING = Boolean.getBoolean("beldetia.disable.java.checking");
		DEBUG = Boolean.getBoolean("beldetia.debug");
		// The flag is assigned before this call, so printPlatformInfo reports the value actually
		// in use.
		if (DEBUG) {
			printPlatformInfo();
		}
	}

	/**
	 * @return whether the java version checking is disabled or not.
	 */
	public static boolean isJavaCheckingEnabled() {
		return !BELDETIA_DISABLE_JAVA_CHECKING;
	}

	/**
	 * Checks the java environment and throws an exception if it's not supported
	 * by BeldeTia. The checking can be disabled by setting
	 * -Dchemaxon.disable.java.checking property. Set also
	 * -Dchemaxon.debug property if you want to know the java environment.
	 * 
	 * @throws RuntimeException
	 *             if java environment is not supported.
	 */
	public static void checkJava() throws RuntimeException {
		if (isJavaCheckingEnabled()) {
			String err = getJavaVersionErrorString();
			if (err != null) {
				throw new RuntimeException(err);
			}

		}
	}

	private static boolean isSupportedJava() {
		return (getJavaVersionErrorString() == null);
	}

	private static void printPlatformInfo() {
		String os = System.getProperty("os.name");
		System.err.println("os:" + os);
		String arch = System.getProperty("os.arch");
		System.err.println("arch:" + arch);
		String osver = System.getProperty("os.version");
		System.err.println("os version:" + osver);
		String jver = System.getProperty("java.version");
		System.err.println("java version:" + jver);
		String jvendor = System.getProperty("java.vendor");
		System.err.println("java vendor:" + jvendor);
		System.err.println("java.vm.name:" + System.getProperty("java.vm.name"));
		System.err.println("java.vm.vendor:" + System.getProperty("java.vm.vendor"));
		System.err.println("beldetia.disable.java.checking:" + System.getProperty("beldetia.disable.java.checking"));
		System.err.println("SupportedPlatform.BELDETIA_DISABLE_JAVA_CHECKING:" + BELDETIA_DISABLE_JAVA_CHECKING);
	}

	/**
	 * Checks buggy Java versions.
	 * 
	 * @return an error message if java VM version is not supported, null
	 *         otherwise.
	 */
	public static String getJavaVersionErrorString() {
		// Only VM names beginning with this prefix can pass; any other VM name falls through to
		// the unsupported message at the end.
		if (vmname.startsWith("Java HotSpot(TM)")) {
			// Matches by version prefix: "1.4.2_10" passes, while "1.4.1_02" or "1.3.1" makes
			// supported false and leads to the deprecated message.
			boolean supported = !jver.startsWith("1.0") && !jver.startsWith("1.1") && !jver.startsWith("1.2") && !jver.startsWith("1.3")
					&& !jver.startsWith("1.4.0") && !jver.startsWith("1.4.1");

			// check buggy versions for Linux
			if (os.startsWith("Linux")) {

				// The Linux checks compare exact version strings and run before the supported flag
				// is read, so a listed build is reported as buggy rather than accepted.
				if (arch.equals("amd64") && jver.equals("1.6.0_06") && vmname.equals("Java HotSpot(TM) 64-Bit Server VM"))
					return "Buggy Java version: Java 1.6.0_06 64-bit Server VM for Linux amd64";

				if (jver.equals("1.6.0_03") && arch.equals("386"))
					return "Buggy Java version: Java 1.6.0_03 for Linux x86 32bit";

			}
			if (supported) {
				return null;
			}
			else {
				return "Deprecated Java version:" + jver;
			}

		}
		return "Non supported Java VM type:" + vmname;
	}

	public void confirmDisableChecking(final Container cont) {
		String question = "Would you like to switch off Java checking?";
		if (cont == null) {
			askQuestion(question, false);
			askQuestion("Ask it again?", false);
		}
		else {
			askForm(cont, question);
		}
	}

	private void askForm(final Container cont, final String question) {
		JDialog dialog;
		// The dialog needs a Dialog or Frame as its owner; for any other container nothing is
		// shown.
		if (cont instanceof Dialog) {
			dialog = new JDialog((Dialog)cont);
		}
		else if (cont instanceof Frame) {
			dialog = new JDialog((Frame)cont);
		}
		else
			return;

		dialog.setTitle("Confirmation");
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		AskForm afm = new AskForm(question);
		dialog.getContentPane().add(afm);
		dialog.pack();
		// A JDialog made with these owner constructors is modeless, so setVisible returns at once
		// and the message below prints while the dialog is still open.
		dialog.setVisible(true);
		System.err.println("dialog is visible");
	}

	private static boolean askQuestion(final String question, final boolean defAnswer) {
		System.out.println(question);
		// defAnswer only chooses the letter shown in the prompt; the return value depends only on
		// the line that is read.
		String defString = defAnswer ? "Y" : "N";
		System.out.print("Choose Y/N (default " + defString + "):");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String answer = null;
		try {
			answer = br.readLine();
		}
		catch (IOException ioex) {
			System.err.println("Input read failed.");
		}
		boolean basw = false;

		// Only "y" or "yes", in any case, gives true; an empty line, other text, end of input or a
		// read failure gives false.
		if (answer != null && (answer.toLowerCase().equals("y") || answer.toLowerCase().equals("yes"))) {
			basw = true;
		}

		return basw;

	}

	public static void main(final String[] args) throws Throwable {
		// checkJava runs as soon as the modeless dialog is shown. It throws when checking is
		// enabled and the Java is unsupported, so the success message prints only in the other
		// cases.
		new SupportedPlatform().confirmDisableChecking(new JFrame());
		SupportedPlatform.checkJava();
		System.err.println("Current Java is supported by BeldeTia.");
	}

	/**
	 * Content panel for the confirmation dialog: the question and a checkbox sit in a two-row grid
	 * at the top, with Yes and No buttons below that both report to this panel.
	 */
	private class AskForm extends JPanel implements ActionListener {

		private String question;

		public AskForm(final String question) {
			this.question = question;
			initGUI();
		}

		private void initGUI() {
			JPanel mainpan = new JPanel();
			GridLayout gl = new GridLayout(2, 1);
			mainpan.setLayout(gl);
			JLabel label = new JLabel(question);
			JCheckBox checkbox = new JCheckBox("Do not ask again");
			mainpan.add(label);
			mainpan.add(checkbox);

			JPanel controlpan = new JPanel();
			controlpan.setLayout(new FlowLayout());

			JButton yB = new JButton("Yes");
			yB.setActionCommand("yes");
			yB.addActionListener(this);
			controlpan.add(yB);

			JButton nB = new JButton("No");
			controlpan.add(nB);
			nB.setActionCommand("no");
			nB.addActionListener(this);

			this.setLayout(new BorderLayout());
			this.add(mainpan, BorderLayout.NORTH);
			this.add(controlpan, BorderLayout.CENTER);
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			// The two buttons are told apart only by their action commands, "yes" and "no", which
			// are printed to standard error.
			System.err.println(ae.getActionCommand());
		}

	}
}
