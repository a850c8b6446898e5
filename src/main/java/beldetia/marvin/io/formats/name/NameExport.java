package beldetia.marvin.io.formats.name;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

/**
 * Stand-in: structure to name. No served package makes names from structures, so the name
 * written, one a line, is the one the molecule carries (read from a name, a SMILES or SDF title,
 * ...). A molecule without a name cannot be written, or with option "ignoreErrors" gives an
 * empty line.
 */
public class NameExport extends MolExportModule {
    private boolean ignoreErrors;

    @Override
    protected int parseOption(String opts, int i) {
        // The match is case-insensitive; 12 is the length of "ignoreErrors". Any other text goes
        // to the base parser.
        if (opts.regionMatches(true, i, "ignoreErrors", 0, 12)) {
            ignoreErrors = true;
            return i + 12;
        }
        return super.parseOption(opts, i);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The license is checked for every molecule and before the name test, so ignoreErrors does
        // not get round it.
        if (!LicenseHandler.getInstance().isLicensed(LicenseHandler.STRUCTURE_TO_NAME)) {
            throw new MolExportException(LicenseHandler.getInstance().getLicenseExceptionMessage(LicenseHandler.STRUCTURE_TO_NAME));
        }
        String name = mol.getName();
        if ((name == null || name.isEmpty()) && !ignoreErrors) {
            throw new MolExportException("No name can be made for the structure: it carries none");
        }
        // One line per molecule; a missing name with ignoreErrors gives a bare "\n".
        return (name == null ? "" : name) + "\n";
    }
}
