package beldetia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Vector;

/**
 *
 * Utility functions for good-old-ugly, boring character-based console programs.
 *
 *
 */
public class ConsoleUtil {
    
    /**
     * Default message to print prompting the user to press any key.
     */
    public static final String DEFAULT_WAIT_MESSAGE =
            "[Press any key to continue]";
    /**
     * Default screen size (number of columns).
     */
    public static final int DEFAULT_SCREEN_SIZE_X = 80;
    /**
     * Default screen size (number of rows).
     */
    public static final int DEFAULT_SCREEN_SIZE_Y = 25;
    
    /**
     * This method prints out its parameter 'message'.
     * If the string given has less characters than the specified 'lengthToPadTo', the
     * rest of the line is filled with spaces. The next call for {@link #printStatusLine}
     * will override the previous status line. The method DOES NOT FINISH
     * THE LINE!
     * @param message
     * @param lengthToPadTo	!!!note!!! that this method doesn't do line-breaking
     */
    public static void printStatusLine(String message, int lengthToPadTo) {
        // The carriage return moves the cursor back to column 0 so the new message overwrites the
        // previous status line instead of following it.
        System.out.print("\r");
        System.out.print(message);
        // Padding blanks out leftovers of a longer previous message; no padding is added when the
        // message is already as long as or longer than lengthToPadTo.
        for (int i = message.length(); i < lengthToPadTo; i++) {
            System.out.print(" ");
        }
    }
    
    /**
     * Breaks printable lines to fit into the default screen size and handles
     * page breaks with default settings.
     *
     * @param text     help text that is displayed on the screnn. It can include
     * '\n' which is used to break the text at a given place (regardless of the
     * current column position). The text is also getting broken when it would
     * go past the end of the line.
     * <P>
     * <b>WARNING: The text is broken at any place, so words ARE BROKEN to fit
     * into the line.</b>
     *
     * @see #printHelpText(String, String, int, int)
     */
    public static void printHelpText(String text) {
        // Zero sizes and a null wait text select the defaults inside the full overload.
        printHelpText(text, null, 0, 0);
    }
    
    /**
     * Breaks printable lines to fit into the default screen size. After a page
     * is full, a prompt ('waitText') is displayed and continues on the next page.
     *
     * @param text     help text that is displayed on the screnn. It can include
     * '\n' which is used to break the text at a given place (regardless of the
     * current column position). The text is also getting broken when it would
     * go past the end of the line.
     * <P>
     * <b>WARNING: The text is broken at any place, so words ARE BROKEN to fit
     * into the line.</b>
     *
     * @param waitText text that is displayed at the end of the page if the
     * text is not completely displayed. (Default:
     * #ConsoleUtil.DEFAULT_WAIT_MESSAGE)
     * @param screenSizeX size of the screen in characters (ie. columns).
     * (Default is #DEFAULT_SCREEN_SIZE_X)
     * @param screenSizeY size of the screen in lines (ie. rows).
     * (Default is #DEFAULT_SCREEN_SIZE_Y)
     *
     */
    public static void printHelpText(String text, String waitText,
            int screenSizeX,
            int screenSizeY) {
        if (waitText == null) {
            waitText = DEFAULT_WAIT_MESSAGE;
        }
        // Only exactly 0 selects a default; negative sizes are used as given.
        if (screenSizeX == 0) {
            screenSizeX = DEFAULT_SCREEN_SIZE_X;
        }
        if (screenSizeY == 0) {
            screenSizeY = DEFAULT_SCREEN_SIZE_Y;
        }
        
        // readLine splits at '\n', "\r\n" or '\r', and a trailing newline produces no extra empty
        // line.
        BufferedReader br = new BufferedReader(new StringReader(text));
        
        Vector lines = new Vector();
        String line = null;
        try {
            // An empty source line yields no parts from breakLine, so blank lines in the text are
            // dropped from the output.
            while ((line = br.readLine()) != null) {
                //splitting the line into separate lines at the given screensize
                Vector lineParts = breakLine(line, screenSizeX);
                for (int x = 0; x < lineParts.size(); x++) {
                    lines.add(lineParts.get(x));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        for (int x = 0; x < lines.size(); x++) {
            System.out.println((String) lines.get(x));
            // One row per page is kept for the wait prompt: with 25 rows the pause comes after
            // lines 24, 48 and so on. screenSizeY of 1 gives a zero divisor and throws
            // ArithmeticException.
            if ((x + 1) % (screenSizeY - 1) == 0) {	//pause at page end
                pause(waitText, screenSizeX);
            }
        }
    }
    
    
    private static void pause(String text, int screenSizeX) {
        String msg = text;
        // Padding to one less than the width keeps the prompt from wrapping onto a new row.
        printStatusLine(msg, screenSizeX - 1);
        try {
            
            // Reads a single character; on a line-buffered console this returns only after Enter.
            new InputStreamReader(System.in).read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Overwrites the prompt with blanks so the next printed line starts on a clean row.
        printStatusLine("", screenSizeX - 1);
        
    }
    
    /**
     * breaks a string into parts so that each will fit on a logical line
     * @param line	the String to be broken
     * @param screenSizeX	max width of the physical screen
     * @return		Vector containing the pieces, each at most screenSizeX-1 long
     */
    private static Vector breakLine(String line, int screenSizeX) {
        Vector result = new Vector();
        int p = 0;
        int length = line.length();
        do {
            // Each piece holds at most screenSizeX - 1 characters, e.g. width 80 cuts a
            // 200-character line into 79, 79 and 42.
            int p2 = p + screenSizeX - 1;
            if (p2 > length) p2 = length;
            // Guards an empty line and widths of 1 or less, which would otherwise never advance.
            if (p2 <= p) break;
            result.add(line.substring(p, p2));
            if (p2 == length) break;
            p = p2;
         } while(true);
        return result;
    }
    
    public static void main(String args[]) throws Exception {
        ConsoleUtil.printHelpText(text);
    }
    
    private static final String text = "1asdfasdfasd\n1asdfasdfasdfasdfasdfasdfasdfdsadsfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdf\n1sdfg\n1sdfgsdfgsdfgsdfgsdfgjhsldfkjglskdjskjdljdhfldfkhgkgkjgkgkjgjhgkjhgk\n1sdg\n1fg\n1sdf\n1dsf\n1sdfg\n1sdfg\n1sdfg\n1sdf\n1sdfg\n1sdfg\n1sdfg\n1sdfg\n1sdf\n1sdf\n1df\n1sdf\n1sg\n1sdfs\n1sgssg\n1sgsdfg\n1sdf\n1sdf\n1sdfg";
    
}
