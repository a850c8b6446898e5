package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.Item;

import javax.swing.Icon;

/**
 * What an item of a menu is shown as: its name, description and icon.
 */
public interface PropertiesProvider {

    /**
     * Maps an item of a menu, toolbar or popup to the name, description and icon shown for it.
     */
    Properties getProperties(Item item);

    /**
     * The shown properties of one item.
     */
    class Properties {
        private final String name;
        private final String description;
        private final Icon icon;

        /**
         * Description and icon may be null, as for separators or items whose ID has no registered
         * action.
         */
        public Properties(String name, String description, Icon icon) {
            this.name = name;
            this.description = description;
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Icon getIcon() {
            return icon;
        }
    }
}
