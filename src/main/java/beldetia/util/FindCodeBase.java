package beldetia.util;

import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FindCodeBase {

   private static String classfile = "/beldetia/util/FindCodeBase.class";

   /**
    * Resolves a class-path resource to its URL path, still percent-encoded. Returns null when the
    * resource is not found.
    */
   private static String getEncodedAbsolutPath(String filename) {
      URL url = FindCodeBase.class.getResource(filename);
      
      if (url == null)
	 return null;
      String path = url.getPath();

      // Under Java Web Start a jar path that does not end with the requested name is replaced by
      // the JNLP code base plus "lib/".
      if (Environment.JAVAWEBSTART) {
	 if (url.getProtocol().equals("jar") && !path.endsWith(filename)) {
	    path = getJwsCodeBase() + "lib/"; //NOTRANS
	 }	
      }

      return path;   
   }

   /**
    * Returns the URL of a resource. Under Java Web Start, resources found
    * in a jar are addressed through the code source location of the class.
    */
   public static URL getResource(Class cl, String filename) {
      URL result = cl.getResource(filename);
      // Only jar URLs under Java Web Start are rebuilt; any other result is returned as found.
      if (Environment.JAVAWEBSTART && result != null && "jar".equals(result.getProtocol())) {
	 // A relative name is resolved against the package of the class, so "a.txt" in beldetia.util
	 // becomes "/beldetia/util/a.txt".
	 String fullname = filename.startsWith("/") ? filename
	    : "/" + cl.getPackage().getName().replace('.', '/') + "/" + filename;
	 URL classSourceLocationURL = cl.getProtectionDomain().getCodeSource().getLocation();
	 String urlString = "jar:" + classSourceLocationURL.toExternalForm() + "!" + fullname;
	 try {
	    result = new URL(urlString);
	 } catch (MalformedURLException muex) {
	    muex.printStackTrace();
	    result = null;
	 }
      }
      return result;
   }

   /**
    * Returns the code base directory: a canonical local path, or the
    * URL if the code base is an http/https location.
    */
   public static String getCodeBaseDir() {
      return getCodeBaseDir(classfile);
   }

   
   /**
    * The argument must be an absolute class-path name, as in the default field. It is searched for
    * literally in the resolved path.
    */
   public static String getCodeBaseDir(String clfile) {      
      String path;
      int i;
      String codebase = null;

      path = getEncodedAbsolutPath(clfile);
      if (path == null)  {
	 System.err.println("The code base can not be determined.");
	 return null;
      }
      
      i = path.lastIndexOf(clfile);
      // If the name is not in the path, such as the "lib/" code base under Web Start, the path is
      // returned unchanged.
      if (i == -1) {
	 return path;	
      } else {
	 codebase = path.substring(0,i);
      }

      if (codebase.startsWith("file:"))
          codebase = codebase.substring("file:".length());
      
      // For a jar, the path looks like "/dir/x.jar!"; the "!" and the jar file name are dropped,
      // leaving "/dir/".
      if (codebase.endsWith("!")) {
	  codebase = codebase.substring(0, codebase.length() - 1);
	  i = codebase.lastIndexOf("/");
	  codebase = codebase.substring(0, i+1);
      }
      
      
      // Remote code bases are returned as URLs with a trailing slash. Local ones become canonical
      // paths without one.
      if (codebase.startsWith("http://") || codebase.startsWith("https://"))
	  return codebase;
      else {
	  // Percent escapes such as "%20" are decoded here so that File sees the real characters.
	  String decoded = URLDecoder.decode(codebase);
	  File f = new File(decoded);
	  try {
	      String path1 = f.getCanonicalPath();	   
	      return path1;
	  } catch (IOException ioe) {
	      System.err.println("Incorrect code base syntax:"+decoded);
	      return null;
	  }
      }
   }
    
    

   /**
    * Returns true if the given pathstring is a URL (starts with http: or https:)
    */
   public static boolean isURL(String path) {
       // Only the scheme prefix is checked; the rest of the string is not validated.
       return path != null && (path.startsWith("http:") || path.startsWith("https:"));
   }

    /**
     * JWS only
     */
    public static String getJwsCodeBase() {
	// The JNLP classes are reached by reflection so this class loads even when javax.jnlp is
	// absent.
	if (!Environment.JAVAWEBSTART) {
	    return null;	    
	}

	try {
	    Class srvmanClass = Class.forName("javax.jnlp.ServiceManager");
	    Method lookupMethod = srvmanClass.getMethod("lookup", String.class);

	    Object bs = lookupMethod.invoke(null, "javax.jnlp.BasicService");
	    Method getCodeBaseMethod = bs.getClass().getMethod("getCodeBase", (Class[])null);

	    Object urlObj = getCodeBaseMethod.invoke(bs, (Object[])null);


	    return urlObj.toString();
	} catch (Throwable t) {
	    return null;	    
	}
    }

    /**
     * The class name must use '/' separators, e.g. "beldetia/util/Heap". Gives null when the class
     * is not loaded from a jar.
     */
    public static String getJarName(String classname) {
	String clsfile = "/"+classname+".class";
	String path = getEncodedAbsolutPath(clsfile);
	String tail = "!"+clsfile;
	if (path != null && path.endsWith(tail)) {
	    String jarpath = path.substring(0, path.length() - tail.length());
	    return new File(jarpath).getName();
	}
	return null;
    }

}
