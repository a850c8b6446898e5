/*
 * Provides text helpers: string replacement through StringUtil.replaceAll, escaping for JavaScript
 * string literals, and unpacking Base64-encoded gzip text.
 */
package beldetia.util;

import beldetia.common.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class HTMLUtil {


  public static String replaceString(String input, String query, String replacement) {
      return StringUtil.replaceAll(input, query, replacement);
  }

  public static String convertForJavaScript(String input) {
      String value = input;
      // "\r\n" is replaced before "\r", so each Windows line end becomes one "\n" and not two.
      value = StringUtil.replaceAll(value, "\r\n", "\n");
      value = StringUtil.replaceAll(value, "\r", "\n");
      // Backslashes are doubled before the later steps add their own, which would otherwise be
      // doubled too.
      value = StringUtil.replaceAll(value, "\\", "\\\\");
      value = StringUtil.replaceAll(value, "\n", "\\n");
      value = StringUtil.replaceAll(value, "\"", "\\\"");
      value = StringUtil.replaceAll(value, "'", "\\'");
      return value;
  }

  public static String convertBase64Gzip2Text(String str) {

      ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes());
      Base64InputStream gin = new Base64InputStream(bin);

      InputStream in = null;
      try {
	  in = new GZIPInputStream(gin);
      } catch (IOException e) {
	  // Input that does not start with a gzip header after Base64 decoding is returned unchanged.
	  return str;
      }

      int b = -1;
      StringBuffer sb = new StringBuffer();
      try {
	  while((b = in.read()) != -1) {
	      // Each decompressed byte becomes one char with the same value from 0 to 255, with no
	      // charset decoding.
	      sb.append((char)b);
	  }
	  in.close();
      } catch (IOException e) {
	  return str;
      }

      return sb.toString();
  }

}
