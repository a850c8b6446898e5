/*
 * Drives Edit > Preferences in a running Sketch program the way a user would, then checks what
 * pressing OK leaves behind. Each test starts its own program on a one-structure SMILES file and
 * closes it in finally. preferences starts a helper thread that waits for the dialog, runs the
 * test's step and clicks OK on the event thread, while the calling thread opens the menu and then
 * joins the helper. find walks the component tree depth-first to reach controls by type and by the
 * text they show.
 */
package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.swing.modules.FontAttrPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dialogs of the Sketch program used as a user does, with OK; runs under Xvfb. */
public class SketchDialogsTest {

    /**
     * Gives each test a fresh folder for the structure file that start writes, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Edit > Preferences: an atom symbol size chosen and OK pressed sizes the labels and is shown again as chosen. */
    @Test
    public void preferencesAtomSymbolSize() throws Exception {
        SketchUser user = start();
        try {
            // A one-element array lets the lambda, which runs on the event thread inside
            // preferences, hand a value back; preferences joins its thread before returning, so
            // the reads below see the value.
            double[] shown = new double[1];
            preferences(user, w -> {
                FontAttrPanel fp = find(w, FontAttrPanel.class, null);
                shown[0] = fp.getSelectedSize();
                fp.setSelectedSize(24);
            });
            // The size shown at first must be 12, and after OK with 24 the painter's atom size
            // must read 0.8.
            assertEquals(12, shown[0], 1e-6);
            assertEquals(0.8, user.panel.getEditor().getPainter().getAtomSize(), 1e-6);
            // The second visit only reads the size back, but OK is still pressed, and that must
            // leave 24 in place.
            preferences(user, w -> shown[0] = find(w, FontAttrPanel.class, null).getSelectedSize());
            assertEquals(24, shown[0], 0);
        } finally {
            user.close();
        }
    }

    /**
     * Edit > Preferences: a double bond spacing typed and OK pressed is shown when the dialog opens
     * again, and OK there keeps it.
     */
    @Test
    public void preferencesBondSpacingKept() throws Exception {
        SketchUser user = start();
        try {
            preferences(user, w -> {
                // The spacing field is found by its current text, so this relies on 0.18 being
                // shown before any change; if no field shows it, find returns null and setText
                // throws.
                JTextField t = find(w, JTextField.class, "0.18");
                // Firing FOCUS_LOST to each listener lets any listener that takes the value on
                // focus loss see the new text before OK is clicked.
                t.setText("0.3");
                for (FocusListener l : t.getFocusListeners()) { // as leaving the field does
                    l.focusLost(new FocusEvent(t, FocusEvent.FOCUS_LOST));
                }
            });
            boolean[] shown = new boolean[1];
            // The second visit only checks that some text field now shows 0.3, then presses OK;
            // the panel's spacing is compared after that.
            preferences(user, w -> shown[0] = find(w, JTextField.class, "0.3") != null);
            assertTrue("0.3 shown again", shown[0]);
            assertEquals(0.3, user.panel.getBondSpacing(), 1e-6);
        } finally {
            user.close();
        }
    }

    /** Edit > Preferences > Help opens one help window. */
    @Test
    public void preferencesHelpOpensOneWindow() throws Exception {
        SketchUser user = start();
        try {
            // The Help button is clicked inside the dialog step, and OK is pressed right after it
            // in the same event-thread task.
            preferences(user, w -> find(w, AbstractButton.class, "Help").doClick(0));
            int[] shown = new int[1];
            // Frames are counted on the event thread; each showing frame titled Help is counted
            // and disposed, so exactly one must have opened.
            SwingUtilities.invokeAndWait(() -> {
                for (java.awt.Frame h : java.awt.Frame.getFrames()) {
                    if (h.isShowing() && "Help".equals(h.getTitle())) {
                        shown[0]++;
                        h.dispose();
                    }
                }
            });
            assertEquals(1, shown[0]);
        } finally {
            user.close();
        }
    }

    /** Starts the program on a file of one structure. */
    private SketchUser start() throws Exception {
        // Writes a single line of SMILES as ASCII into this test's own temporary folder.
        File f = tmp.newFile("pp.smi");
        Files.write(f.toPath(), "CC(C(=O)O)c1ccccc1\n".getBytes("US-ASCII"));
        return SketchUser.start(tmp, f);
    }

    /** Opens Edit > Preferences, does the step in its dialog and presses OK. */
    private static void preferences(SketchUser user, java.util.function.Consumer<Window> step) throws Exception {
        // A separate thread looks for the dialog while this thread opens the menu. It polls every
        // 100 ms for up to 100 rounds, about ten seconds, takes the first showing JDialog whatever
        // its title, and returns without acting if none appears.
        Thread ok = new Thread(() -> {
            try {
                for (int i = 0; i < 100; i++) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            // The step and the OK click run together on the event thread; an
                            // exception there comes out of invokeAndWait and is rethrown as a
                            // RuntimeException, which ends the helper thread but not the test.
                            SwingUtilities.invokeAndWait(() -> {
                                step.accept(w);
                                find(w, AbstractButton.class, "OK").doClick(0);
                            });
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ok.start();
        user.menu("Edit", "Preferences...");
        // Once the join returns, the step has run and OK has been clicked, or the polling has run
        // out.
        ok.join();
    }

    /**
     * Depth-first search starting at c itself. It returns the first component of the type whose
     * button or text-field text equals text, or the first of that type when text is null; other
     * kinds of component count as having no text, so a non-null text never matches them. It
     * returns null when nothing matches.
     */
    private static <T> T find(Component c, Class<T> type, String text) {
        String t = c instanceof AbstractButton ? ((AbstractButton) c).getText()
            : c instanceof JTextField ? ((JTextField) c).getText() : null;
        if (type.isInstance(c) && (text == null || text.equals(t))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component x : ((Container) c).getComponents()) {
                T y = find(x, type, text);
                if (y != null) {
                    return y;
                }
            }
        }
        return null;
    }
}
