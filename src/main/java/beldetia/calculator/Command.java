/*
 * Runtime-retained marker for a command method; name, description and options are parallel arrays
 * indexed by alias position.
 */
package beldetia.calculator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
	public String[] name();
	public String[] description();
	public String example();
	public Group group();
	public enum Group {
		OTHER,
		PROTONATION,
		NMR;
	}
	public String[] options();
}
