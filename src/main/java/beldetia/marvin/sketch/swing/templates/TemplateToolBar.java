/*
 * Toolbar that mirrors the model's list of toolbar templates. On each "toolbarTemplates" event it
 * drops its buttons and creates one button per current action, working on the Swing event thread.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Toolbar of the templates chosen for it; a button takes the template into the hand.
 */
public class TemplateToolBar extends JToolBar implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final TemplateDisplayOption displayOptions = new TemplateDisplayOption(24);

    public TemplateToolBar(SketchPanel panel) {
        this.panel = panel;
        setRollover(true);
    }

    public TemplateDisplayOption getDisplayOptions() {
        return displayOptions;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("toolbarTemplates".equals(evt.getPropertyName())) {
            // The model may fire from any thread, so the rebuild is queued on the event thread.
            // Each rebuild reads the list when it runs, so quick successive events each rebuild
            // from the latest state.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rebuild();
                }
            });
        }
    }

    private void rebuild() {
        removeAll();
        for (TemplateAction a : panel.getTemplatePresentationModel().getToolbarTemplateActions()) {
            JButton b = new JButton(a);
            // Keeps the button from taking keyboard focus when it is clicked.
            b.setFocusable(false);
            add(b);
        }
        // Needed after removeAll and add, so the layout and painting pick up the new buttons.
        revalidate();
        repaint();
    }
}
