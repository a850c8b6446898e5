/*
 * A deprecated clipboard API in which every method throws UnsupportedOperationException on any
 * call, whatever its arguments. No method reads a parameter, touches the system clipboard or
 * returns a value, so no Runnable, Transferable, List or Object result ever reaches a caller. The
 * class holds no state.
 */
package beldetia.marvin.util;

import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Properties;

@Deprecated
public final class ClipboardHandler
{
    @Deprecated
    public static Runnable getMoleculeToClipboardTask(Molecule mol, Properties props, String formatId)
    {
        // The exception is thrown when the task is requested, not when it would run, so the call
        // fails before any Runnable can be handed to an executor.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Runnable getOLEToClipboardTask(Molecule mol, Properties props)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Runnable getStringToClipboardTask(String str)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Runnable getImageToClipboardTask(Image img)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Runnable getClipboardClearerTask()
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void putStringToClipboard(String str)
    {
        // A null or empty string gives the same exception, and nothing is written to the
        // clipboard.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void putImageToClipboard(Image img)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void putMoleculeToClipboard(Molecule mol, Properties props)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void putMoleculeToClipboard(Molecule mol, Properties props, String fmt)
    {
        // The format name is not checked; any fmt value throws.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void putOLEToClipboard(Molecule mol, Properties props)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static String getStringFromClipboard()
    {
        // An empty clipboard is never reported as null here; the only outcome is the exception.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Object getDataFromClipboardOLE()
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Object getObjectFromClipboard(boolean macroMoleculeSupport)
    {
        // The macroMoleculeSupport flag makes no difference to the outcome.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Object getObjectFromTransferable(Transferable transfer, boolean macroMoleculeSupport)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated    
    public static Transferable getTransferableFor(Molecule mol, Properties props)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Transferable getTransferableFor(Molecule mol, Properties props, String fmt)
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static boolean isSupportedTransferFormat(String fmtId)
    {
        // There is no true or false answer, so even a format query has to be guarded against the
        // exception.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static String getDefaultTransferFormatId()
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static List<String> getOutputTransferFormatIds()
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    /**
     * The call takes the class lock only to throw; no clipboard state is cleared.
     */
    @Deprecated
    public static synchronized void clearClipboard()
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static Clipboard getClipboard()
    {
        // No Clipboard object is ever handed out, whether system or private.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void removePermanentOLESupport()
    {
        // These removal calls throw rather than doing nothing, so calling them during shutdown
        // still raises the exception.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static void removePermanentOLEEnsurerReference()
    {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
    @Deprecated
    public static List<String> getDefaultOutputTransferFormatIds()
    {
        // No default list of format ids is ever built; the call ends in the same exception.
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
}
