/*
 * Resolves how a menu item is shown in the customization dialogs. A separator gets a fixed dashed
 * label with no description or icon. Any other item takes its name from its own display name, then
 * from the registered action's NAME, then from its raw ID, and takes its description and small
 * icon from the action.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Properties of items taken from their own display name or from their action.
 */
class PropertiesHelper implements PropertiesProvider {

    private final ActionRegistry registry;

    PropertiesHelper(ActionRegistry registry) {
        this.registry = registry;
    }

    public Properties getProperties(Item item) {
        if (item.isSeparator()) {
            return new Properties("----", null, null);
        }
        Action a = registry.getAction(item.getID());
        DisplayProperties dp = item.getDisplayProperties();
        // For example, an item "new" with no display name whose action is named "New" shows "New",
        // and the same item with no registered action shows "new"; the chosen text then goes
        // through LabelInfo.parse.
        String name = dp != null && dp.getDisplayName() != null ? dp.getDisplayName()
            : a != null && a.getValue(Action.NAME) != null ? (String) a.getValue(Action.NAME) : item.getID();
        String desc = a != null ? (String) a.getValue(Action.LONG_DESCRIPTION) : null;
        Icon icon = a != null ? (Icon) a.getValue(Action.SMALL_ICON) : null;
        return new Properties(LabelInfo.parse(name).getText(), desc, icon);
    }
}
