package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import of chemical names, one a line (text after a tab is ignored): systematic names are handed
 * to OPSIN through RevolutionParser, other names are looked up in the traditional and the user's
 * dictionary. The name becomes the molecule's name. Option "ignoreErrors": a name that cannot be
 * read gives an empty molecule instead of an error.
 */
public class NameImport extends SmilesImport {
    private boolean ignoreErrors;

    @Override
    public void setOptions(String opts) {
        // This replaces all options. "ignoreerrors" in any case turns the flag on; other text is
        // dropped, and the base class options are never set.
        ignoreErrors = opts != null && opts.toLowerCase().contains("ignoreerrors");
    }

    @Override
    public boolean readMol(String line, Molecule mol) throws IOException {
        // The license is checked for every line, before any parsing.
        if (!LicenseHandler.getInstance().isLicensed(LicenseHandler.NAME_TO_STRUCTURE)) {
            throw new MolFormatException(LicenseHandler.getInstance().getLicenseExceptionMessage(LicenseHandler.NAME_TO_STRUCTURE));
        }
        int tab = line.indexOf('\t');
        // Only the text before the first tab is the name; its standardized form is looked up and
        // then becomes the molecule's name.
        String name = Standardize.get(tab >= 0 ? line.substring(0, tab) : line);
        String smiles = toSmiles(name);
        if (smiles != null) {
            super.readMol(smiles, mol);
        } else if (ignoreErrors) {
            // With ignoreErrors, an unreadable name gives an empty molecule that still carries the
            // name.
            mol.clearForImport("name");
        } else {
            throw new MolFormatException("Cannot read the name: " + name);
        }
        mol.setName(name);
        mol.setInputFormat("name");
        // Always true: each line gives exactly one molecule, even an empty one.
        return true;
    }

    /** The SMILES of the named structure, or null. */
    static String toSmiles(String name) {
        try {
            // Any RuntimeException from the lexer or the parser counts as "not a systematic name".
            return new RevolutionParser().parse(NameLexer.parse(name, true));
        } catch (RuntimeException ex) {
            // not a systematic name: the dictionaries are tried
        }
        // The traditional dictionary wins over the user's dictionary; null comes back only when
        // both miss.
        String smiles = Dictionary.getTraditionalDict().find(name);
        return smiles != null ? smiles : Dictionary.getUserDict().find(name);
    }
}
