package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.manager.ActionStub;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Stub that obtains the action of a plugin from the panel on demand.
 */
public class PluginActionStub extends AbstractAction implements ActionStub {

    private final SketchPanel panel;
    private final String pluginID;

    /**
     * Creates a new instance of PluginActionStub.
     * @param panel the panel
     * @param pluginID the unique identifier of the plugin
     */
    public PluginActionStub(SketchPanel panel, String pluginID) {
        this.panel = panel;
        this.pluginID = pluginID;
    }

    /** {@inheritDoc} */
    @Override
    public Action newInstance() {
        // Resolved again on every call; the result may be null, as canReturnNull declares.
        return panel.getPluginAction(pluginID);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {}

    /** {@inheritDoc} */
    @Override
    public boolean canReturnNull() {
        return true;
    }
}
