package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.common.swing.modules.FontAttrPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dialogs of the Sketch program used as a user does, with OK; runs under Xvfb. */
public class SketchDialogsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Edit > Preferences: an atom symbol size chosen and OK pressed sizes the labels and is shown again. */
    @Test
    public void preferencesAtomSymbolSize() throws Exception {
        File f = tmp.newFile("pp.smi");
        Files.write(f.toPath(), "CC(C(=O)O)c1ccccc1\n".getBytes("US-ASCII"));
        SketchUser user = SketchUser.start(tmp, f);
        try {
            double[] shown = new double[1];
            Thread ok = new Thread(() -> {
                try {
                    for (int i = 0; i < 100; i++) {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                SwingUtilities.invokeAndWait(() -> {
                                    FontAttrPanel fp = find(w, FontAttrPanel.class, null);
                                    shown[0] = fp.getSelectedSize();
                                    fp.setSelectedSize(24);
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
            ok.join();
            assertEquals(12, shown[0], 1e-6);
            assertEquals(0.8, user.panel.getEditor().getPainter().getAtomSize(), 1e-6);
            assertEquals(0.8, user.panel.getUserSettings().getAtomSize(), 1e-6);
        } finally {
            user.close();
        }
    }

    private static <T> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component x : ((Container) c).getComponents()) {
                T t = find(x, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
