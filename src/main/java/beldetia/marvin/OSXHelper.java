/*
 * Bridges property-change listeners to a macOS application-bundle class that is loaded by name
 * through reflection. getNewInstance checks the platform and builds the helper, whose constructor
 * loads and instantiates the bundle. addListener and removeListener invoke the bundle's matching
 * methods reflectively and report success as a boolean. dispose drops the bundle instance, after
 * which both calls return false.
 */
package beldetia.marvin;

import beldetia.marvin.util.Environment;

import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OSXHelper {
    
    private static String bundleClassName = "beldetia.natives.macosx.MacOSXApplicationBundle";
    /**
     * Shared by every instance and loaded at most once; stays null until a constructor call first
     * loads it.
     */
    private static Class bundleClass = null;
    private Object appbundle = null;
    
    private OSXHelper() throws ClassNotFoundException, IllegalAccessException, InstantiationException{
        if (bundleClass == null) {
            bundleClass = Class.forName(bundleClassName);            
        }
        // A failure here propagates to the caller of getNewInstance, so no half-built helper is
        // returned.
        appbundle = bundleClass.newInstance();
    }
   
    public boolean addListener(PropertyChangeListener listener) {
        if (appbundle != null) {
            try {
                // The method is looked up on every call; lookup, access or an exception thrown
                // inside the bundle's method all yield false instead of propagating.
                Method method = bundleClass.getMethod("addPropertyChangeListener", new Class[]{PropertyChangeListener.class});
                method.invoke(appbundle, listener);
                return true;
            } catch (NoSuchMethodException nsmex) {
                return false;
            } catch (IllegalAccessException iaex) {
                return false;
            } catch (InvocationTargetException itex){
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean removeListener(PropertyChangeListener listener) {
        if (bundleClass != null && appbundle != null) {
            try {
                Method method = bundleClass.getMethod("removePropertyChangeListener", new Class[]{PropertyChangeListener.class});
                method.invoke(appbundle, listener);
                return true;
            } catch (NoSuchMethodException nsmex) {
                return false;
            } catch (IllegalAccessException iaex) {
                return false;
            } catch (InvocationTargetException ivtex){
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Off macOS this throws InstantiationException without loading the bundle class.
     */
    public static OSXHelper getNewInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException{
        if (Environment.MACOS) {
            return new OSXHelper();
        } else {
            throw new InstantiationException("Not Mac OS X platform.");
        }
    }
    
    public void dispose(){
        // Later addListener and removeListener calls return false without touching reflection.
        appbundle = null;
    }
    
}
