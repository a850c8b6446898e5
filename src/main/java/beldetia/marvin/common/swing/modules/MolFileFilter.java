/*
 * File chooser filter for either one structure file format or, with the "ALL_STRUCTURE_FILES"
 * name, any file whose extension maps to a known structure format. Both public constructors go
 * through one private constructor. It stores the format name and builds the extension list and
 * description once. accept lets directories through and then matches the file's lower-case
 * extension.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one structure file format, or for all structure files
 * ("ALL_STRUCTURE_FILES").
 */
public class MolFileFilter extends FileFilter {
    private static final String ALL = "ALL_STRUCTURE_FILES";
    private final String format;
    private final String[] extensions;
    private final String description;

    public MolFileFilter(String format) {
        // The special name maps to a null format, which the private constructor turns into the
        // catch-all filter with no extensions.
        this(ALL.equals(format) ? null : MFileFormatUtil.getFormat(format), format);
    }

    public MolFileFilter(MFileFormat f) {
        this(f, f.getName());
    }

    private MolFileFilter(MFileFormat f, String name) {
        format = name;
        if (f != null) {
            extensions = f.getExtensions();
            // For example, extensions {"mol", "mdl"} give "<description> (*.mol, *.mdl)".
            description = f.getDescription() + " (*." + String.join(", *.", extensions) + ")";
        } else {
            extensions = new String[0];
            description = "All structure files";
        }
    }

    public String getFormat() {
        return format;
    }

    /** The usual file name extension of the format, or null. */
    public String getExtension() {
        return extensions.length > 0 ? extensions[0] : null;
    }

    public boolean accept(File f) {
        // Directories are always accepted, so the user can still browse into them in the chooser.
        if (f.isDirectory()) {
            return true;
        }
        String ext = MFileFormatUtil.getFileExtensionLC(f);
        if (extensions.length == 0) {
            // The catch-all filter has an empty extension list. It accepts a file when the
            // extension, given as ".ext", maps to a likely structure format, and rejects files
            // without an extension.
            return ext != null && MFileFormatUtil.getMostLikelyMolFormat("." + ext) != null;
        }
        for (String e : extensions) {
            // The format's extensions are lower-cased here to match the lower-case extension of
            // the file.
            if (e.toLowerCase(Locale.ROOT).equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
