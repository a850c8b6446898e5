/*
 * Contract every checker meets: check turns a molecule into a StructureCheckerResult, and the
 * other methods expose the checker's metadata, descriptor, copy, validity and property-change
 * listeners. The shown checkers return null from check1 when nothing is found, and otherwise a
 * result holding the offending atoms or bonds.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * Generic interface which all the Checkers in the Checker framework realize.
 */
public interface StructureChecker {

    /**
     * NullPointerException is unchecked, so declaring it here documents it without forcing callers
     * to catch it.
     */
    StructureCheckerResult check(final Molecule molecule) throws NullPointerException;

    @Deprecated
    String getName();

    @Deprecated
    void setName(final String name);

    @Deprecated
    String getLocalMenuName();

    @Deprecated
    void setLocalMenuName(final String localMenuName);

    @Deprecated
    String getHelpText();

    @Deprecated
    void setHelpText(final String helpText);

    @Deprecated
    void setNoErrorMessage(final String noErrorMessage);

    @Deprecated
    void setOneErrorMessage(final String oneErrorMessage);

    @Deprecated
    void setMoreErrorMessage(final String moreErrorMessage);

    @Deprecated
    Icon getIcon();

    @Deprecated
    void setIcon(final Icon icon);

    StructureCheckerErrorType getErrorType();

    String getErrorCode();

    @Deprecated
    String getEditorClassName();

    @Deprecated
    void setDescription(final String description);

    @Deprecated
    String getDescription();

    StructureChecker cloneItem();

    boolean isValid();

    boolean isAvailable();

    StructureCheckerDescriptor getDescriptor();

    void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener);

    void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener);

    void removePropertyChangeListener(final PropertyChangeListener listener);

    void addPropertyChangeListener(final PropertyChangeListener listener);

    /**
     * As an interface field it is implicitly public, static and final.
     */
    static final String PROPERTY_KEY_VALID = "VALID"; 
}
