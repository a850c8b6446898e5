/*
 * Invoked with a method name and one argument; returns any object.
 */
package beldetia.marvin.util;

public interface CallbackIface {
    Object callback(String method, Object arg);
}
