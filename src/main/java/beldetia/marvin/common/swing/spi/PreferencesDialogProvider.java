package beldetia.marvin.common.swing.spi;

import beldetia.marvin.common.swing.MolPanel;

/**
 * Shows the preferences dialog of a panel.
 */
public abstract class PreferencesDialogProvider {

    /** A panel whose services are reloaded after their settings changed. */
    public interface ServiceContainer {
        /**
         * Called by the dialog after service settings changed, so the panel reloads its services.
         */
        void updateServices();
    }

    /** A panel whose structure checkers are reloaded after their settings changed. */
    public interface CheckerContainer {
        /**
         * Called after checker settings changed.
         */
        void updateCheckers();
    }

    /**
     * Shows the dialog for the panel; the containers (may be null) are told about changed
     * service and checker settings.
     */
    public abstract void show(MolPanel panel, ServiceContainer services, CheckerContainer checkers);
}
