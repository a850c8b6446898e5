package beldetia.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Various tools for making HTML output.
 *
 */


public class HTMLTools {
    
    private HTMLTools() {}
    
    /**
     * Insert a String into an input String before every
     * line-terminator.
     *
     * This is useful for inserting <i>&lt;br&gt;</i> before
     * every line end for HTML displays.
     *
     * @param input the input String.
     * @param insertion the String to insert.
     * @return input String with input inserted before
     *         every line-terminator.
     */
    public static String insertStringBeforeLineEnds(
        String input,
        String insertion)
    {
        String value;
        
        // Line ends are first normalized to "\n", so the insertion also lands before former CR and
        // CRLF ends.
        value = StringUtil.convertToUNIXStyle(input);
        value = StringUtil.replaceString(
            value, "\n", insertion+"\n");
        return value;
    }
    
    /**
     * Convert a String for using in JavaScript code.
     *
     * @param input the input String.
     * @return the String with &quot;\&quot;, &quot;\\&quot;, line-terminators
     * and &quot;\&quot;&quot; converted accordingly.
     *         Mac OS 9-style line-terminators (&lt;CR&gt;) are converted
     *         to UNIX/Java style (\n).
     */
    public static String convertForJavaScript(String input) {
        String value = StringUtil.convertToUNIXStyle(input);
        // Backslashes must be doubled first. Otherwise the backslashes added by the later steps
        // would be doubled too.
        value = StringUtil.replaceString(value, "\\", "\\\\");
        value = StringUtil.replaceString(value, "\n", "\\n");
        value = StringUtil.replaceString(value, "\"", "\\\"");
        value = StringUtil.replaceString(value, "'", "\\'");
        return value;
    }
    
    /**
     * Convert a String for using as an Applet parameter.
     *
     * Inserts a &quot;\&quot; before every line-terminator
     * and returns the converted String.
     *
     * @param input the input String.
     * @return the input String with a &quot;\&quot;
     *         inserted before every line-terminator.
     *         Mac OS 9-style line-terminators (&lt;CR&gt;) are converted
     *         to UNIX/Java style (\n) accordingly.
     */
    public static String convertForAppletParameter(String input) {
        String value = StringUtil.convertToUNIXStyle(input);
        // Each newline becomes a backslash followed by the newline.
        value = StringUtil.replaceString(value, "\n", "\\\n");
        return value;
    }
    
    /*-
     * Get a String representation of an SQLException.
     * Takes the input SQLException and its potential consecutive
     * SQLExceptions and returns a String describing every instance.
     */
    private static String sqlExceptionToString(SQLException e) {
        String s;
        
        // Each exception in the getNextException chain adds one paragraph. The message is put in
        // unescaped.
        StringBuffer msg = new StringBuffer("<p><font size=\"+1\">SQL error</font>\n");
        while(e!=null){
            s = e.getMessage();
            msg.append("<p>SQLState: "+e.getSQLState()+"<br>\n");
            msg.append("Message:  <font color=\"red\">"+s+"</font><br>\n");
            msg.append("Vendor:   "+e.getErrorCode()+"<br>\n");
            e = e.getNextException();
        }
        return msg.toString();
    }
    
    /**
     * Get a String representation of an exception incl. full
     * stack trace.
     * If it is an SQLException, returns a String describing
     * that, otherwise returns the message of the Throwable.
     *
     * @param e the input Throwable.
     * @return the exception converted to a String.
     */
    public static String exceptionToString(Throwable e) {
        StringBuffer sb;
        
        sb = new StringBuffer();
        // The exception is rethrown only so that the catch clauses can dispatch on its type.
        try{
            throw e;
        }catch(SQLException sqlex){
            sb.append(sqlExceptionToString(sqlex));
        }catch(Throwable ex){
            sb.append("<p><font size=\"+1\">Error:</font>\n<p><font color=\"red\">"+
                ex.getMessage()+"</font>");
        }
        sb.append("\n<p>");
        OutputStream os = new ByteArrayOutputStream();
        // The PrintWriter is flushed before reading so that the stack trace text reaches the stream.
        PrintWriter pw = new PrintWriter(os);
        e.printStackTrace(pw);
        pw.flush();
        String s = os.toString();
        sb.append(HTMLTools.insertStringBeforeLineEnds(s, "<br>"));
        return sb.toString();
    }
    
    public static String stringToPage(String text) {
        return "<html><body bgcolor=\"white\">"+text+"</body></html>";
    }
    
    public static String exceptionToPage(Throwable e) {
        return stringToPage(exceptionToString(e));
    }
    
    /**
     * Get a String representation of a Color.
     *
     * Returns an identification String of an HTML Color.
     * For example Color.blue will be returned as &quot;#0000ff&quot;.
     * If input Color is null, null is returned.
     *
     * @param color the input Color.
     * @return a String representation of a Color.
     */
    public static String getHTMLColorString(Color color) {
        String s;
        int c;
        
        if(color==null) return null;
        // The channels are packed as 0xRRGGBB. For example, red 255, green 128, blue 0 gives
        // 16744448, which is "ff8000".
        c = color.getRed();
        c *= 256;
        c += color.getGreen();
        c *= 256;
        c += color.getBlue();
        s = Integer.toHexString(c);
        while(s.length()<6) s = "0"+s;
        return "#"+s;
    }
    
    /**
     * Parse HTML color.
     *
     * Parses colors in the following formats:
     * <i>  #rrggbb<br>
     *      predefined color names;<br>
     * </i>
     * <p> Returns null if the color could not be parsed.
     */
    public static Color getColor(String s) {
        // Throws on null input. Matching ignores case and surrounding whitespace.
        s = s.trim();
        s = s.toLowerCase();
        // Strings shorter than 3 characters cannot be a name or "#rrggbb".
        if (s.length() < 3) return null;
        
        if (s.charAt(0) == '#') {
            // Only the 6-digit form is accepted; "#rgb" returns null.
            if (s.length() != 7) {
                return null;
            }
            int code = 0;
            try {
                code = Integer.parseInt(s.substring(1), 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            // Alpha is always opaque.
            return new Color(code);
        }
        if (s.equals("black")) {
            return new Color(0);
        }
        if (s.equals("white")) {
            return new Color(16777215);
        }
        if (s.equals("red")) {
            return new Color(16711680);
        }
        if (s.equals("yellow")) {
            return new Color(16776960);
        }
        if (s.equals("lime")) {
            return new Color(65280);
        }
        if (s.equals("aqua")) {
            return new Color(65535);
        }
        if (s.equals("blue")) {
            return new Color(255);
        }
        if (s.equals("fuchsia")) {
            return new Color(16711935);
        }
        if (s.equals("gray")) {
            return new Color(8421504);
        }
        if (s.equals("silver")) {
            return new Color(12632256);
        }
        if (s.equals("maroon")) {
            return new Color(8388608);
        }
        if (s.equals("olive")) {
            return new Color(8421376);
        }
        if (s.equals("green")) {
            return new Color(32768);
        }
        if (s.equals("teal")) {
            return new Color(32896);
        }
        if (s.equals("navy")) {
            return new Color(128);
        }
        if (s.equals("purple")) {
            return new Color(8388736);
        }
        if (s.equals("cyan")) {
            return Color.cyan;
        }
        if (s.equals("darkgray")) {
            return Color.darkGray;
        }
        if (s.equals("lightgray")) {
            return Color.lightGray;
        }
        if (s.equals("magenta")) {
            return Color.magenta;
        }
        if (s.equals("orange")) {
            return Color.orange;
        }
        if (s.equals("pink")) {
            return Color.pink;
        }
        if (s.equals("brown")) {
            return new Color(6042391);
        }
        if (s.equals("darkgreen")) {
            return new Color(25600);
        }
        
        return null;
    }
}
