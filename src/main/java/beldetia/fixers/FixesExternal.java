package beldetia.fixers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the error codes of external checkers a fixer class can fix.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FixesExternal {

    /**
     * Plain strings, since external codes are outside the error type enum.
     */
    String[] value();
}
