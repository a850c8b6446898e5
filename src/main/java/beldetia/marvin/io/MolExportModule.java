package beldetia.marvin.io;

import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Base class of the export modules. An export is {@link #open(String)}, then
 * {@link #convert(Molecule)} for each molecule, then {@link #close()}; each returns
 * the text (String) or bytes (byte[]) to write.
 */
public abstract class MolExportModule {
    /** Format name, e.g. "smiles". */
    protected String format;
    /** Options, e.g. "u" in "smiles:u". */
    protected String options = "";
    /** Whether the last option sign read was '-'. */
    protected boolean optionNegated;
    private String encoding;

    /** Starts an export in the given "format:options". */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /** Starts an export; returns the header. The properties are not used by the base class. */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        int c = fmtopts != null ? fmtopts.indexOf(':') : -1;
        // A null fmtopts leaves format null and options empty; "smiles:u" gives format "smiles"
        // and options "u".
        format = c < 0 ? fmtopts : fmtopts.substring(0, c);
        options = c < 0 ? "" : fmtopts.substring(c + 1);
        try {
            for (int i = 0; i < options.length(); ) {
                int ii = parseOption(options, i);
                // When parseOption does not consume anything the loop moves one character ahead,
                // so it always ends and unknown characters are passed over without error.
                i = ii > i ? ii : i + 1;
            }
        } catch (IllegalArgumentException ex) {
            // The message names the whole option string; the original exception is not attached as
            // the cause.
            throw new MolExportException("Invalid option in " + fmtopts + ": " + ex.getMessage());
        }
        return "";
    }

    /** Converts one molecule. */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /** Ends the export; returns the footer. */
    public Object close() throws MolExportException {
        return "";
    }

    /**
     * Parses the option at index i; returns the index after it, or i if it is not an option
     * of this module. Handles "encoding=NAME" (or "UTF-8" like names after an '=').
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        if (opts.startsWith("encoding=", i) || opts.startsWith("enc=", i)) {
            // e is just past the first '=' after i, so both "enc=UTF-16" and "encoding=UTF-16"
            // give "UTF-16"; the value runs to the next comma or the end.
            int e = opts.indexOf('=', i) + 1;
            int end = opts.indexOf(',', e);
            end = end < 0 ? opts.length() : end;
            encoding = opts.substring(e, end);
            return end;
        }
        return i;
    }

    /** Skips separators and a '+' or '-' sign in front of an option; '-' sets optionNegated. */
    protected int parseCharIfOptionSign(String opts, int i) {
        // Reset on each call, so the flag describes only the sign of the option being read.
        optionNegated = false;
        while (i < opts.length() && (opts.charAt(i) == ',' || opts.charAt(i) == ' ')) {
            i++;
        }
        if (i < opts.length() && (opts.charAt(i) == '-' || opts.charAt(i) == '+')) {
            optionNegated = opts.charAt(i) == '-';
            i++;
        }
        return i;
    }

    /** The output encoding named in the options, or null. */
    protected String getEncoding() {
        return encoding;
    }

    /** Returns the molecule to write: the molecule itself or a modified copy. */
    protected Molecule preconvert(Molecule mol, boolean copy) {
        return copy ? mol.cloneMolecule() : mol;
    }

    /** Whether the implicit H count of the atom must be written because valence rules do not give it. */
    protected boolean isImplicitHcountImportant(MolAtom a) {
        // A valence property of 0 or more counts as set; a negative value means there is none.
        return a.getValenceProp() >= 0;
    }

    /** Adds the descriptors of the common options. */
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
    }

    /** Adds descriptors of the options listed in the resource bundle ("option.X" keys). */
    protected void getOptionDescriptors(ResourceBundle rc, String fmtname, String optnames,
            List<OptionDescriptor> l) {
        if (rc == null || optnames == null) {
            return;
        }
        // Names without an "option.NAME" key in the bundle are left out; every option that is
        // added is boolean.
        for (String o : optnames.split(",")) {
            String key = "option." + o;
            if (rc.containsKey(key)) {
                l.add(new OptionDescriptor(o, null, OptionDescriptor.BOOL, rc.getString(key), null, null, null));
            }
        }
    }
}
