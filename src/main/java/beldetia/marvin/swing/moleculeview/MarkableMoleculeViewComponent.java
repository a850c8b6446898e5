package beldetia.marvin.swing.moleculeview;

/**
 * Molecule view whose atoms can be marked and highlighted by a MarkController; the controller
 * reports hovered and clicked atoms as property changes of this component.
 */
public class MarkableMoleculeViewComponent extends MoleculeViewComponent {
    private static final long serialVersionUID = 1L;
    private MarkController markController;

    public MarkController getMarkController() {
        return markController;
    }

    /** Sets the controller and makes this component its view. */
    public void setMarkController(MarkController mc) {
        markController = mc;
        // Skipping setView when the controller already points here avoids setting the view twice.
        if (mc != null && mc.getView() != this) {
            mc.setView(this);
        }
    }

    /** Fires a property change (e.g. the hovered atom index changed from oldValue to newValue). */
    public void changeProperty(String name, Integer oldValue, int newValue) {
        // No event is fired when oldValue equals newValue. A null oldValue always fires.
        firePropertyChange(name, oldValue, Integer.valueOf(newValue));
    }
}
