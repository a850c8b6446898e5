package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * The structure checker in the status bar of a sketch panel: runs the checkers configured for
 * the user on the structure, shows how many problems they found and lists them with their fixes
 * in the "Structure Checker" window (FixerSelectionPanel). A click on it checks again.
 */
public class CheckerStatusbarComponent extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * Panels are weak keys and components are weak values, so the map keeps neither alive. The
     * panel's client property is what keeps its component.
     */
    private static final Map<SketchPanel, WeakReference<CheckerStatusbarComponent>> INSTANCES =
        new WeakHashMap<SketchPanel, WeakReference<CheckerStatusbarComponent>>();

    private final SketchPanel panel;
    private final CheckerRunnerDisplay display;
    private List<StructureCheckerResult> results;
    private boolean autoCheckEnabled;
    private FixerSelectionPanel fixerPanel;
    private JDialog fixerDialog;

    private CheckerStatusbarComponent(SketchPanel panel) {
        super("Structure checker");
        this.panel = panel;
        this.display = new CheckerRunnerDisplay(panel);
        autoCheckEnabled = panel.isAutoCheckStructure();
        setToolTipText("Click to check the structure");
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                performCheck();
            }
        });
    }

    /**
     * Synchronized because INSTANCES is shared; while a panel holds its component, every caller
     * gets that same one.
     */
    public static synchronized CheckerStatusbarComponent getInstance(SketchPanel panel) {
        WeakReference<CheckerStatusbarComponent> ref = INSTANCES.get(panel);
        CheckerStatusbarComponent c = ref != null ? ref.get() : null;
        if (c == null) {
            c = new CheckerStatusbarComponent(panel);
            // the panel keeps its component (and the last results) as long as it lives
            panel.putClientProperty(CheckerStatusbarComponent.class, c);
            INSTANCES.put(panel, new WeakReference<CheckerStatusbarComponent>(c));
        }
        return c;
    }

    /**
     * Checks the structure and shows the number of problems found; the problems are listed in
     * the Structure Checker window, opened when there are any.
     */
    public void performCheck() {
        display.start();
        // Each check replaces the last results; null counts as no problems.
        results = display.getResult();
        int n = results != null ? results.size() : 0;
        // For example, 1 gives "1 problem" and 3 gives "3 problems".
        setText(n == 0 ? "No problems" : n + (n == 1 ? " problem" : " problems"));
        // An open window is refreshed even when nothing was found, so it stops listing problems
        // that are gone.
        if (n > 0 || fixerDialog != null && fixerDialog.isVisible()) {
            showProblems();
        }
    }

    /**
     * Shows the problems of the last check, and the fixes chosen for them, in the Structure
     * Checker window.
     */
    public void showProblems() {
        // The window is built once, on first use, and owned by the panel's window at that time.
        if (fixerDialog == null) {
            fixerPanel = new FixerSelectionPanel(this);
            fixerDialog = DialogFactory.createDialog(SwingUtilities.getWindowAncestor(panel), "Structure Checker");
            fixerDialog.setContentPane(fixerPanel);
            fixerDialog.pack();
            fixerDialog.setLocationRelativeTo(panel);
        }
        // Before any check, the panel gets a null runner.
        fixerPanel.setCheckerResultList(results != null ? display.getRunner() : null);
        fixerDialog.setVisible(true);
    }

    /** The panel of the Structure Checker window, or null before it was opened. */
    public FixerSelectionPanel getFixerSelectionPanel() {
        return fixerPanel;
    }

    public boolean isAutoCheckEnabled() {
        return autoCheckEnabled;
    }

    public void setAutoCheckEnabled(boolean b) {
        autoCheckEnabled = b;
        // Also stored on the panel, which a new component reads in its constructor.
        panel.setAutoCheckStructure(b);
    }

    /**
     * The checkers are read again from the configuration before the next check.
     */
    public void forceCheckerConfigReload() {
        display.resetRunner();
    }

    /**
     * Fixes the problem with the fixer chosen for it, then checks again.
     */
    public void performFix(CheckerResultWrapper w) {
        if (w == null) {
            return;
        }
        // With no fixer, the structure is left unchanged but is still checked again.
        List<StructureFixer> fixers = display.getRunner().getFixers(w.getResult());
        if (!fixers.isEmpty()) {
            int i = w.getSelectedIndex();
            // An index outside the fixer list uses the runner's own fix.
            if (i >= 0 && i < fixers.size()) {
                fixers.get(i).fix(w.getResult());
            } else {
                display.getRunner().fix(w.getResult());
            }
            panel.getEditor().historize();
            panel.getCanvas().repaint();
        }
        // Checking always follows, so the count and the window show the state after the fix.
        performCheck();
    }

    /**
     * Fixes every problem that has a fixer, with the fixes chosen in the Structure Checker
     * window (the first fix of each problem otherwise), showing the progress; then checks again.
     */
    public void performFixAll() {
        List<StructureFixer> fixers;
        // Once the window exists, the fixes chosen there are used; otherwise the first fixer of
        // each result in the runner's list.
        if (fixerPanel != null) {
            fixers = fixerPanel.getCurrentFixers();
        } else {
            fixers = new ArrayList<StructureFixer>();
            for (StructureCheckerResult r : display.getRunner().getResultList()) {
                List<StructureFixer> f = display.getRunner().getFixers(r);
                if (!f.isEmpty()) {
                    fixers.add(f.get(0));
                }
            }
        }
        FixAllRunnerDisplay fixAll = new FixAllRunnerDisplay(panel);
        fixAll.setRunner(display.getRunner());
        fixAll.setFixerList(fixers);
        fixAll.start();
        panel.getCanvas().repaint();
        performCheck();
    }

    /**
     * A menu of the fixes of the problems of the last check that involve the atom, or null.
     */
    public static JMenu getFixerMenu(MolAtom atom, SketchPanel panel) {
        // The cast to Object selects the private overload; without it, this method would call
        // itself.
        return getFixerMenu((Object) atom, panel);
    }

    public static JMenu getFixerMenu(MolBond bond, SketchPanel panel) {
        return getFixerMenu((Object) bond, panel);
    }

    private static JMenu getFixerMenu(Object o, SketchPanel panel) {
        final CheckerStatusbarComponent c = getInstance(panel);
        // Null before the first check, including when getInstance has just created the component.
        if (c.results == null) {
            return null;
        }
        JMenu menu = new JMenu("Fix");
        for (final StructureCheckerResult r : c.results) {
            // Only problems that involve the atom or bond, and that have a fixer, are offered.
            if (!r.getAtoms().contains(o) && !r.getBonds().contains(o)) {
                continue;
            }
            if (c.display.getRunner().getFixers(r).isEmpty()) {
                continue;
            }
            menu.add(new AbstractAction(r.getDescription()) {
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e) {
                    // A fresh wrapper has index 0, so the first fixer is applied.
                    c.performFix(new CheckerResultWrapper(c.display.getRunner(), r));
                }
            });
        }
        // Null rather than an empty menu when nothing applies.
        return menu.getItemCount() > 0 ? menu : null;
    }
}
