package beldetia.checkers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for those fields whose data is to be stored for persistence
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Persistent {

    /**
     * This is a String by which the given field is referred in persistence, otherwise what's given as the field's identifier
     */
    String alias() default "";
}
