package beldetia.common.util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class implements a very basic environment.
 * It is used to load resources, also through applets.
 */

public class BasicEnvironment{

    /**
     * codeBase could be set by applets
     */
    protected static URL codeBase = null;

    /**
     * Tries to find a resource.<br>
     * <br><b>Note:</b> If the resource is an image file then the cache policy should be set by the user.
     * @param cl the caller class
     * @param filename the resource identifier
     * @param ignoreCache if true then the cache will not be used
     * @return InputStream the resource as an InputStream or <b>null</b> if the
     *         resource is not found
     */

    public static InputStream getResourceAsStream(Class<?> cl, String filename, boolean ignoreCache){
        // The class's own resource lookup comes first; any exception counts as not found.
        InputStream resource = null;

        try{
            resource = cl.getResourceAsStream(filename);
        } catch(Exception ex){
            resource = null;
        }

        // The codeBase URL is tried only when that lookup fails and codeBase has been set.
        if(resource == null && codeBase != null){
            try{
                // A leading '/' is dropped so the name resolves relative to codeBase instead of
                // its host root.
                URL url = new URL(codeBase, (filename.charAt(0) != '/' ? filename : filename.substring(1)));
                URLConnection conn = url.openConnection();

                // ignoreCache only affects this URL path, not the class lookup.
                conn.setUseCaches( !ignoreCache);
                resource = conn.getInputStream();
            } catch(Exception e){
                resource = null;
            }
        }

        return resource;
    }

    /**
     * Tries to find a resource, using the cache.
     * @param cl the caller class
     * @param filename the resource name
     * @return InputStream the resource as an InputStream or <b>null</b>
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename){

        return getResourceAsStream(cl, filename, false);
    }
}
