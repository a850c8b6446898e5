package beldetia.license;

/**
 * Base64 decoding of license signatures; line breaks and spaces in the text are ignored.
 */
final class Base64 {

    private Base64() {
    }

    static byte[] decode(String text) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
