/*
 * Extends the result contract with a string error code for external errors.
 */
package beldetia.checkers.result;

public interface ExternalStructureCheckerResult extends StructureCheckerResult {

	String getErrorCode();
}
