/*
 * Extends Collaction with the common copy, cut, paste, select-all and window-close actions, each
 * made from the shared RESOURCES bundle and added to the collection. Each getter returns null
 * until its add method has been called. Static helpers build File, Edit, View, Structure, New and
 * recent-files menus from the same bundle. Resource bundles are loaded with the locale list from
 * the "LOCALES" entry of RESOURCES once that bundle exists.
 */
package beldetia.marvin.swing;

import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

public class BasicActions extends Collaction {

    /**
     * RESOURCES is still null while it is being initialised, so this bundle is loaded with null
     * locales; later getResourceBundle calls use its "LOCALES" entry.
     */
    public static final ResourceBundle RESOURCES =
            getResourceBundle(BasicActions.class.getName());

    private MAction copyAction;
    private MAction cutAction;
    private MAction pasteAction;
    private MAction selectAllAction;
    private MAction closeWindowAction;

    /**
     *  Name of the File menu
     */
    public static final String FILE_MENU_NAME = "file";

    /**
     *  Name of the recent files menu
     */
    public static final String RECENT_FILE_MENU_NAME = "recentfiles";

    /**
     * All three actions report to the same listener. A second call replaces the fields, but the
     * earlier actions stay in the collection.
     */
    public void addCCCPActions(CCCPListener l) {
        add(copyAction = new CopyAction(RESOURCES, l));
        add(cutAction = new CutAction(RESOURCES, l));
        add(pasteAction = new PasteAction(RESOURCES, l));
    }

    /**
     * The select-all action calls back through the given SelectAllListener.
     */
    public void addSelectAllAction(SelectAllListener l) {
        add(selectAllAction = new SelectAllAction(RESOURCES, l));
    }

    /**
     * The close action is built from the window and the window listener given here.
     */
    public void addWindowCloseAction(Window w, WindowListener l) {
        add(closeWindowAction = new WindowCloseAction(RESOURCES, w, l));
    }

    public MAction getCopyAction() {
        return copyAction;
    }

    public MAction getCutAction() {
        return cutAction;
    }

    public MAction getPasteAction() {
        return pasteAction;
    }

    public MAction getSelectAllAction() {
        return selectAllAction;
    }

    public MAction getWindowCloseAction() {
        return closeWindowAction;
    }

    /**
     *  Convenience method for creating the file menu
     */
    public static JMenu createFileMenu() {
        // The File menu also gets "file" as its component name, like the recent-files menu; the
        // edit, view, structure and new menus do not.
        JMenu filemenu = SwingUtil.createMenu(RESOURCES, FILE_MENU_NAME);
        filemenu.setName(FILE_MENU_NAME);
        return filemenu;
    }

    /**
     *  Convenience method for creating an edit menu
     */
    public static JMenu createEditMenu(boolean mnemo) {
        // mnemo is passed on to SwingUtil.createMenu with the "edit" key.
        return SwingUtil.createMenu(RESOURCES, "edit", mnemo);
    }

    /**
     *  Convenience method for creating a view menu
     */
    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    /**
     *  Convenience method for creating a structure menu
     */
    public static JMenu createStructureMenu(boolean mnemo) {
        return SwingUtil.createMenu(RESOURCES, "structure", mnemo);
    }

    /**
     *  Convenience method for creating a "new" menu
     */
    public static JMenu createNewMenu() {
        return SwingUtil.createMenu(RESOURCES, "new");
    }

    /**
     *  Convenience method for creating the recent files menu
     */
    public static JMenu createRecentFileListMenu() {
        JMenu menu = SwingUtil.createMenu(RESOURCES, RECENT_FILE_MENU_NAME);
        menu.setName(RECENT_FILE_MENU_NAME);
        return menu;
    }

    /**
     * A missing "LOCALES" entry, or a call before RESOURCES exists, passes null locales to
     * LocaleUtil.
     */
    public static ResourceBundle getResourceBundle(String name) {
        String locales = null;
        if (RESOURCES != null) {
            try {
                locales = RESOURCES.getString("LOCALES");
            } catch (MissingResourceException ex) {
            }
        }
        return LocaleUtil.getResourceBundle(name, locales);
    }

    /**
     * Callbacks that carry out the copy, cut and paste actions.
     */
    public interface CCCPListener {
        void doCopy();

        void doCut();

        void doPaste();
    }

    public interface SelectAllListener {
        void doSelectAll();
    }

}
