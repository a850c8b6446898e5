/*
 * Routes string commands to GUI configuration dialogs: setModule and setComponent store state, and
 * the two show commands open a dialog for the stored module, owned by the component's window.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.dialog.ConfigurationDialog;
import beldetia.marvin.uif.dialog.CustomizeDialog;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class GUIConfigurationDialog implements CallbackIface {

	private GUIModule module;
	private Component component;

	public Object callback(String method, Object arg) {
		// A null method is ignored, and every command, known or not, returns null.
		if (method == null)
			return null;
		if (method.equals("setModule")) {
			this.module = (GUIModule) arg;
		} else if (method.equals("setComponent")) {
			this.component = (Component) arg;
		} else if (method.equals("showCustomizeDialog")) {
			// The component must be set first, since its window ancestor becomes the dialog's
			// owner.
			CustomizeDialog.create(SwingUtilities.getWindowAncestor(component), module).open();
		} else if (method.equals("showGUIConfigurationDialog")) {
			ConfigurationDialog.showDialog(SwingUtilities.getWindowAncestor(component), module);
		}
		return null;
	}
}
