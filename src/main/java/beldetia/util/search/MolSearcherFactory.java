/*
 * Builds a MolSearcher by loading an implementation class by its name at run time, and creates a
 * new instance on each call.
 */
package beldetia.util.search;

import beldetia.util.ModuleNotAvailableException;

public class MolSearcherFactory {

    private static final String STANDARDIZED_MOLSEARCH_CLASS_NAME 
            = "beldetia.sss.search.StandardizedMolSearch";

    /**
     * Creates a StandardizedMolSearch object.
     *
     * @return a MolSearcher object.
     * @throws ModuleNotAvailableException
     */
    public static MolSearcher createStandardizedMolSearch() throws ModuleNotAvailableException {
        MolSearcher sms = null;
        try {
            // Class.forName plus newInstance needs a public no-argument constructor. A loaded
            // class that does not implement MolSearcher fails the cast with an uncaught
            // ClassCastException.
            sms = (MolSearcher) Class.forName(STANDARDIZED_MOLSEARCH_CLASS_NAME).newInstance();
        } catch (InstantiationException e) {
            // All three reflection failures become the same ModuleNotAvailableException, which
            // keeps the original cause.
            throw new ModuleNotAvailableException("JChem module is not available.", e);
        } catch (IllegalAccessException e) {
            throw new ModuleNotAvailableException("JChem module is not available.", e);
        } catch (ClassNotFoundException e) {
            throw new ModuleNotAvailableException("JChem module is not available.", e);
        }
        return sms;
    }
    
}
