package beldetia.checkers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines different metadata for structure checker.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckerInfo {

    /**
     * Name of the checker
     */
    String name() default "Unnamed";

    /**
     * Optional local menu name of the checker.
     */
    String localMenuName() default "Unnamed";

    /**
     * Message for indicating no errors of the checker
     */
    String noErrorMessage() default "No problems found";

    /**
     * Message for indicating 1 error of the checker.
     */
    String oneErrorMessage() default "problem found";

    /**
     *  Message for indicating 2 or more errors of the checker.
     */
    String moreErrorMessage() default "problems found";

    /**
     * Help text has an empty default, unlike the other messages.
     */
    String helpText() default "";

    /**
     * The description of the checker.
     */
    String description() default "No description";

    /**
     * Checker icon path.
     */
    String iconPath() default "";

    /**
     * Editor class name of the checker.
     */
    String editorClassName() default "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";

    /**
     * Severity of the checker.
     * Can be info, warning or error. Default level is warning.
     *
     */
    CheckerSeverity severity() default CheckerSeverity.WARNING;


}
