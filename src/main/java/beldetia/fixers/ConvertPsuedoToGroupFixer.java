package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Replaces each pseudo atom whose label names a default abbreviated group by that group.
 */
@Fixes({StructureCheckerErrorType.PSEUDO})
public class ConvertPsuedoToGroupFixer extends ConvertAliasToGroupFixer {
}
