package beldetia.checkers;

/**
 * Defines the mode that describes what actions should be done with the errors found by structure checkers.
 *
 * 
 */
public enum FixMode {

    /** Asks the user if the found error has to be corrected or not. */
    ASK,
    /** Fixes automatically the found errors. */
    FIX,
    /** Does nothing if an error is found. */
    DO_NOT_FIX;


    /**
     * Returns the lower case string representation of this <code>FixMode</code> constant.
     *
     * @return the lower case string representation
     */
    @Override
    public String toString() {
        // Gives "ask", "fix" or "do_not_fix"; any text parsed back into a constant must be
        // uppercased first, because valueOf matches the declared names.
        return super.toString().toLowerCase();
    }
}
