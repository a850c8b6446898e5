package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.struc.MObject;

import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;

/**
 * The GUI module of a sketch panel: its actions, menus, toolbars and popups, read from
 * sketch-configuration.xml next to this class (or from the configuration the panel is given).
 */
public class SketchGUIModule extends GUIModule implements CommonStatusBar.PageActionProvider {

    /** Resource name of the built-in configuration. */
    public static final String CONFIGURATION = "sketch-configuration.xml";

    private final SketchPanel panel;

    /**
     * @param panel the panel the actions work on
     * @param configurationURL a configuration to read instead of the built-in one, or null
     */
    public SketchGUIModule(SketchPanel panel, String configurationURL) throws ConfigurationException {
        this.panel = panel;
        URL url;
        try {
            // The built-in configuration is looked up next to this class, in its package.
            url = configurationURL != null ? new URL(configurationURL)
                                           : SketchGUIModule.class.getResource(CONFIGURATION);
        } catch (java.net.MalformedURLException e) {
            throw new ConfigurationException("Bad configuration URL " + configurationURL, e);
        }
        load(url);
    }

    protected Action createAction(String className) throws Exception {
        Class<?> c = Class.forName(className);
        try {
            // The no-argument constructor is tried first.
            return (Action) c.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            // actions without a no-argument constructor take the panel at once
            return (Action) c.getConstructor(SketchPanel.class).newInstance(panel);
        }
    }

    protected void initAction(Action action) {
        // Actions that take the panel later get it here, after construction.
        if (action instanceof SketchPanelAware) {
            ((SketchPanelAware) action).setSketchPanel(panel);
        }
    }

    /**
     * The pointed object (and what it holds), the selection document and the editor.
     */
    protected Context createPopupContext(MouseEvent e) {
        // Context order: owners of a pointed plain point, then the pointed object, the pointed
        // object wrapper, the selection document and the editor.
        MolEditor editor = panel.getEditor();
        PointedObject po = editor.getObjectForPopup();
        Context ctx = new Context();
        if (po != null) {
            // a plain point of an object (a rectangle's corner) stands for its object
            for (MObject o : editor.getDocument().getAllObjects()) {
                // The contained object itself is not scanned. Every other object holding it as one
                // of its points is added, once per matching point.
                for (int i = 0; i < o.getPointCount() && o != po.getContainedObject(); i++) {
                    if (o.getPoint(i) == po.getContainedObject()) {
                        ctx.add(o);
                    }
                }
            }
            ctx.add(po.getContainedObject());
            ctx.add(po);
        }
        ctx.add(editor.getSelectionDocument());
        ctx.add(editor);
        return ctx;
    }

    public SketchPanel getPanel() {
        return panel;
    }
}
