package beldetia.marvin.swing;

/**
 * A component (menu item, button) driven by an MAction.
 */
public interface MActionComponent {
    /** The object the component was made for, or null. */
    Object getCurrentTarget();

    /** Detaches the component from its action. */
    void removeFromAction();
}
