package beldetia.checkers;

/**
 * The severity indicates the seriousness about a problem in the molecule.
 * The severity gives information about the reliability of the checker function.
 * Info level means, that it could be rather  qualified as information than error. It is the best for checkers, whose
 * function could be wrong in some cases. Warning means, that the detected problem has to be solved, but the chemistry
 * can process it. Error level is the best for chemistry relevant problems.
 */
public enum CheckerSeverity {

    /**
     * it is the weakest level of severity
     */
    INFO,
    /**
     * it's default level of severity
     */
    WARNING,
    /**
     * it's the strongest level of the severity
     */
    ERROR

}
