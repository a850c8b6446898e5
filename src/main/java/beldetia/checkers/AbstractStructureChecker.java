package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;

/**
 * This class provides common functionalities to structure checkers.
 */
public abstract class AbstractStructureChecker implements StructureChecker, Licensable, Cloneable, PropertyChangeListener {

    /**
     * Default error type; subclasses may report a more specific type per result.
     */
    protected final StructureCheckerErrorType errorType;

    /**
     * Contains the info of the checker (name, icon, editor class name etc.)
     */
    private StructureCheckerDescriptor descriptor;

    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Constructs an AbstractStructureChecker.
     * 
     * @param errorType type of the error to detect
     */
    public AbstractStructureChecker(StructureCheckerErrorType errorType) {
        this.errorType = errorType;
        // The descriptor reads the checker's metadata from the concrete class, so the annotation
        // on the subclass decides name and messages.
        descriptor = new StructureCheckerDescriptor(getClass());
        // Descriptor changes are forwarded to this checker's own listeners through propertyChange.
        descriptor.addPropertyChangeListener(this);
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public void setName(String name) {
        descriptor.setName(name);
    }

    @Override
    public void setNoErrorMessage(String noErrorMessage) {
        descriptor.setNoErrorMessage(noErrorMessage);
    }

    @Override
    public void setOneErrorMessage(String oneErrorMessage) {
        descriptor.setOneErrorMessage(oneErrorMessage);
    }

    @Override
    public void setMoreErrorMessage(String moreErrorMessage) {
        descriptor.setMoreErrorMessage(moreErrorMessage);
    }

    /**
     * Composes the error description from the number of the errors and from the properties error description etc.
     *
     * @param errorsCount the number of the detected errors
     * @return the composed error description
     */
    protected String getErrorDescription(int errorsCount) {
        if (errorsCount == 0) {
            return descriptor.getNoErrorMessage();
        }
        // Example: 1 gives "1 " plus the one-error message, 3 gives "3 " plus the many-errors
        // message.
        return errorsCount == 1 ? errorsCount + " " + descriptor.getOneErrorMessage() : errorsCount + " " + descriptor.getMoreErrorMessage();
    }

    @Override
    public String getLocalMenuName() {
        return descriptor.getLocalMenuName();
    }

    @Override
    public void setLocalMenuName(String localMenuName) {
        descriptor.setLocalMenuName(localMenuName);
    }

    @Override
    public String getHelpText() {
        return descriptor.getHelpText();
    }

    @Override
    public void setHelpText(String helpText) {
        descriptor.setHelpText(helpText);
    }

    @Override
    public Icon getIcon() {
        return descriptor.getIcon();
    }

    @Override
    public void setIcon(Icon icon) {
        // The icon comes from the descriptor and can no longer be replaced; calls always fail.
        throw new UnsupportedOperationException("Uperation is not supported anymore");
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.StructureChecker#check(beldetia.struc.Molecule)
     */
    @Override
    public final StructureCheckerResult check(Molecule mol) throws NullPointerException, LicenseException {
        if (mol == null) {
            // Checked before the license, so a null molecule fails with NullPointerException even
            // when unlicensed.
            throw new NullPointerException("Molecule is null!");
        }
        // Throws LicenseException before check1 runs, so subclasses never see an unlicensed call.
        checkLicense();
        return check1(mol);
    }

    /**
     * Receives a non-null molecule; returns null when nothing is found.
     */
    protected abstract StructureCheckerResult check1(Molecule mol);

    /**
     * Returns true if checker is licensed, false otherwise.
     * 
     * This checking happens by means of the current LicenseHandler implementation.
     * 
     * @return true if checker is licensed, false otherwise.
     * 
     * @see LicenseHandler
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Checker");
    }

    /**
     * Checks whether the checker is licensed.
     * 
     * @throws LicenseException when not licensed
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure Checker");
    }

    @Override
    public void setLicenseEnvironment(String env) {
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getErrorCode() {
        return errorType.toString();
    }

    @Override
    public String getEditorClassName() {
        return descriptor.getEditorClassName();
    }

    @Override
    public String getDescription() {
        return descriptor.getDescription();
    }

    /**
     * Returns whether the checker's name is not empty.
     * 
     * @return true, if name is not empty.
     */
    public boolean isValid() {
        return !"".equals(getName());
    }

    /**
     * Returns true for every StructureChecker instance.
     * 
     * @return true for every StructureChecker instance.
     */
    public boolean isAvailable() {
        return true;
    }

    @Override
    public StructureChecker cloneItem() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen for this Cloneable class, but callers must still allow a null return.
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public AbstractStructureChecker clone() throws CloneNotSupportedException {
        AbstractStructureChecker clone = (AbstractStructureChecker) super.clone();
        // The shallow copy would share the listener list and notify the original's listeners; each
        // clone gets a fresh support bound to itself.
        clone.propertyChangeSupport = new PropertyChangeSupport(clone);
        // The descriptor is copied so renaming a clone does not rename the original.
        clone.descriptor = descriptor.clone();
        return clone;
    }

    @Override
    public void setDescription(String description) {
        descriptor.setDescription(description);
    }

    /**
     * Adds a PropertyChangeListener to the listener list. The listener is registered for all properties.
     * 
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * 
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a PropertyChangeListener for a specific property.
     * 
     * @param listener
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a PropertyChangeListener for a specific property.
     * 
     * @param listener
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * @return the descriptor
     */
    public StructureCheckerDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events from this checker's current descriptor are passed on.
        if (evt.getSource().equals(descriptor)) {
            propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (descriptor == null ? 0 : descriptor.hashCode());
        result = prime * result + (errorType == null ? 0 : errorType.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match keeps subclass equals methods free to cast the argument.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractStructureChecker other = (AbstractStructureChecker) obj;
        if (descriptor == null) {
            if (other.descriptor != null) {
                return false;
            }
        } else if (!descriptor.equals(other.descriptor)) {
            return false;
        }
        if (errorType != other.errorType) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [description=" + getDescription() + ", errorType=" + errorType + ", helpText=" + getHelpText()
                + ", icon=" + getIcon() + ", localMenuName=" + getLocalMenuName() + ", moreErrorMessage="
                + descriptor.getMoreErrorMessage() + ", name=" + getName() + ", noErrorMessage=" + descriptor.getNoErrorMessage()
                + ", oneErrorMessage=" + descriptor.getOneErrorMessage() + "]";
    }

}
