/*
 * Stands in for the Tools menu and fills it on first use. getMenuItem returns an empty JMenu bound
 * to this action, with a MenuFiller attached. The first time that menu is selected, the filler
 * asks the panel to build a tools menu and moves its components into the shown menu. It then
 * removes itself, so later selections leave the menu unchanged.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

@SuppressWarnings("serial")
public class ToolsStubAction extends AbstractSketchAction implements ComponentProvider.MenuItemProvider {

    public ToolsStubAction() {
        // empty
    }

    public ToolsStubAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Required for {@link ComponentProvider.MenuItemProvider}.
     * 
     * @param e the actionevent
     */
    public void actionPerformed(ActionEvent e) {
        // empty
    }

    /**
     * Returns the dynamically built tools menu.
     */
    public JMenuItem getMenuItem() {
        JMenu result = new JMenu(this);
        result.addMenuListener(new MenuFiller(getPanel()));
        return result;
    }

    private static class MenuFiller implements MenuListener {
        private SketchPanel panel;

        public MenuFiller(SketchPanel panel) {
            this.panel = panel;
        }

        public void menuCanceled(MenuEvent e) {
            // empty
        }

        public void menuDeselected(MenuEvent e) {
            // empty
        }

        public synchronized void menuSelected(MenuEvent e) {
            if (panel == null) {
                return;
            }
            JMenu toolsMenu = (JMenu) e.getSource();
            // If the panel yields no menu, the listener stays attached and the next selection
            // tries again.
            JMenu fillerMenu = panel.addToolsMenu(null, null);
            if (fillerMenu == null) {
                return;
            }
            Component[] comp = fillerMenu.getMenuComponents();
            // Adding a component to toolsMenu takes it out of fillerMenu, so the loop walks the
            // array taken beforehand rather than the live menu.
            for (int i = 0; i < comp.length; ++i) {
                toolsMenu.add(comp[i]);
            }
            toolsMenu.removeMenuListener(this);
            // Dropping the panel makes any further call return at once.
            panel = null;
        }
    }
}
