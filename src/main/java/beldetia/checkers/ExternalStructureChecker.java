package beldetia.checkers;

/**
 * A base class for structure checkers implemented in external tools.
 * 
 */
public abstract class ExternalStructureChecker extends AbstractStructureChecker {

    private final String errorCode;

    /**
     * Creates a new instance of ExternalStructureChecker
     *
     * @param errorCode The error code of the corresponding {@link StructureCheckerErrorType}.
     */
    public ExternalStructureChecker(String errorCode) {
        // Every external checker shares the EXTERNAL type; the error code passed in is what tells
        // them apart.
        super(StructureCheckerErrorType.EXTERNAL);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCode() {
        // Returns the code given at construction rather than one derived from the shared error
        // type.
        return errorCode;
    }
}
