/*
 * Exposes native pasteboard operations as static methods that take an enum instead of a raw
 * pasteboard number. A static initializer loads the native library once, when the class is first
 * used. Each public method maps GENERAL_PASTEBOARD to 1 and DND_PASTEBOARD to 2, then calls the
 * private native method of the same name. A null enum returns null, false or zero without calling
 * native code.
 */
package beldetia.marvin.modules.osx;

public class OSXPasteboardWrapper {
    
    public enum OSXPasteboard {GENERAL_PASTEBOARD, DND_PASTEBOARD};

    /**
     * Stays false unless the library loads and reports success. Security and link errors during
     * loading are swallowed, so isAvailable is the way for callers to learn whether the native
     * methods can be used.
     */
    private static boolean isAvailable = false;

    static {
        try{
            OSXLibrary lib = new OSXLibrary("libOSXPasteboardWrapper.jnilib", "OSXPasteBoardWrapper.jar");
            isAvailable = lib.isInitSuccess();
        } catch (SecurityException e) {
            //empty
        } catch (UnsatisfiedLinkError e) {
            //empty
        }
    }

    /**
     * The int argument is the pasteboard number produced by the public overloads below.
     */
    private native static byte[] getDataFromPasteBoard(String type, int pasteboard);
    private native static boolean setDataToPasteBoard(String type, byte[] data, int pasteboard);
    private native static String[] getTypesFromPasteboard(int pasteboard);
    private native static int clearContentsFromPasteboard(int pasteboard);

    public static String[] getTypesFromPasteboard(OSXPasteboard pb) {
        if (pb == OSXPasteboard.GENERAL_PASTEBOARD) {
            return getTypesFromPasteboard(1);
        } else if (pb == OSXPasteboard.DND_PASTEBOARD) {
            return getTypesFromPasteboard(2);
        }
        return null;
    }

    public static byte[] getDataFromPasteBoard(String type, OSXPasteboard pb) {
        if (pb == OSXPasteboard.GENERAL_PASTEBOARD) {
            return getDataFromPasteBoard(type, 1);
        } else if (pb == OSXPasteboard.DND_PASTEBOARD) {
            return getDataFromPasteBoard(type, 2);
        }
        return null;
    }

    public static boolean setDataToPasteBoard(String type, byte[] data, OSXPasteboard pb) {
        if (pb == OSXPasteboard.GENERAL_PASTEBOARD) {
            return setDataToPasteBoard(type, data, 1);
        } else if (pb == OSXPasteboard.DND_PASTEBOARD) {
            return setDataToPasteBoard(type, data, 2);
        }
        return false;
    }

    public static int clearContentsFromPasteboard(OSXPasteboard pb) {
        if (pb == OSXPasteboard.GENERAL_PASTEBOARD) {
            return clearContentsFromPasteboard(1);
        } else if (pb == OSXPasteboard.DND_PASTEBOARD) {
            return clearContentsFromPasteboard(2);
        }
        return 0;
    }

    /**
     * Check whether OSX clipboard is available or not.
     *
     * @return True if the OSX clipboard is available, otherwise false.
     */
    public static boolean isAvailable() {
        return isAvailable;
    }
}
