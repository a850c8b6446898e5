/*
 * Loads the named class with Class.forName, which initializes it, and scans its public methods
 * with the descriptor's method name, invoking the first one whose parameters fit. Static methods
 * get all arguments. For an instance method, args[0] is used as receiver with the remaining
 * arguments when it is of the class; otherwise a new instance from the no-argument constructor
 * receives all of them. An exception thrown by the called method becomes a ServiceException whose
 * cause is that exception.
 */
package beldetia.marvin.services.local;

import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Calls the method of a {@link LocalServiceDescriptor} with the arguments and returns its result.
 */
public class LocalServiceHandler extends ServiceHandler<LocalServiceDescriptor> {

    @Override
    public Object callService(LocalServiceDescriptor descriptor, Object... arguments) throws ServiceException {
        String className = descriptor.getClassName();
        String methodName = descriptor.getMethodName();
        if (className == null || methodName == null) {
            throw new ServiceException("The service names no class or method.");
        }
        // A null varargs array counts as zero arguments.
        Object[] args = arguments == null ? new Object[0] : arguments;
        Class<?> c;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ServiceException("No class " + className + " on the class path.", e);
        }
        // Arguments without the first: for args [obj, 3], rest is [3]; an empty args stays empty.
        Object[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        try {
            // getMethods has no fixed order, so when two overloads both fit, which one runs is not
            // determined.
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(methodName)) {
                    continue;
                }
                if (Modifier.isStatic(m.getModifiers())) {
                    if (fits(m, args)) {
                        return m.invoke(null, args);
                    }
                } else if (args.length > 0 && c.isInstance(args[0]) && fits(m, rest)) {
                    return m.invoke(args[0], rest);
                } else if (fits(m, args)) {
                    // A fresh instance is made for every call of this kind.
                    return m.invoke(c.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            // Reports the called method's own exception rather than the reflective wrapper.
            throw new ServiceException(className + "." + methodName + " failed: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers illegal access and a missing or failing no-argument constructor.
            throw new ServiceException("Cannot call " + className + "." + methodName + ": " + e, e);
        }
        throw new ServiceException("No public method " + className + "." + methodName + " for "
            + args.length + " argument(s) of these types.");
    }

    /** True if the arguments can be passed to the method's parameters. */
    private static boolean fits(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        // Counts must match exactly; a varargs method is not expanded.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Primitive parameters are checked against their wrapper class, so an Integer argument
            // fits an int parameter.
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            // null fits any reference parameter but no primitive one, since it cannot be unboxed.
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        // MethodType.wrap maps a primitive type to its wrapper, int to Integer.
        return java.lang.invoke.MethodType.methodType(p).wrap().returnType();
    }
}
