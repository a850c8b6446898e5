package beldetia.license;

/**
 * Thrown when licenses can not be read or processed. The code tells the cause:
 * 1 invalid license content, 2 read failure, 3 file not found, 4 missing cryptography.
 */
public class LicenseProcessingException extends Exception {

    /**
     * Index 0 is the generic reason. It is used by the message-only constructor and for any code
     * outside 1 to 4.
     */
    private static final String[] REASONS = {"License processing failed", "Invalid license file",
        "License file can not be read", "License file not found", "Required cryptography algorithm is not available"};

    private final int code;

    public LicenseProcessingException(String message) {
        super(message);
        code = 0;
    }

    public LicenseProcessingException(int code, Exception cause) {
        this(code, cause, null);
    }

    public LicenseProcessingException(int code, Exception cause, String path) {
        // An out-of-range code gets the generic text, but getCode still returns it. For example,
        // code 7 reads "License processing failed".
        super(REASONS[code >= 0 && code < REASONS.length ? code : 0] + (path == null ? "" : ": " + path), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
