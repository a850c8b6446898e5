package beldetia.marvin.uif.action.support;

/**
 * Toggle action: a check box item, or a radio item after setRadio(true).
 */
public abstract class AbstractStateAction extends AbstractExtendedAction {

    private static final long serialVersionUID = 1L;

    public AbstractStateAction() {
        // Marking it a check box here makes every instance a toggle from the start.
        setRadio(false);
    }

    public AbstractStateAction(String name) {
        super(name);
        setRadio(false);
    }

    public void setRadio(boolean radio) {
        setRadio(this, radio);
    }

    public boolean isRadio() {
        return isRadio(this);
    }
}
