/*
 * Holds one shared constant describing the SKC format: its name, extension, MIME type, and the
 * reader, import, export and recognizer classes, given as class-name strings.
 */
package beldetia.formats;

/**
 * Holds the descriptor of the SKC file format.
 */
public class SkcFileFormat {

    /**
     * Naming these classes as strings means this file needs no compile-time reference to them.
     */
    public static final MFileFormat SKC = new MFileFormat(
        "SKC File Format",
        "skc",
        "chemical/x-mdl-isis",
        "skc",
        "beldetia.marvin.io.formats.skc.SkcRecordReader",
        "beldetia.marvin.io.formats.skc.SkcImport",
        "beldetia.marvin.io.formats.skc.SkcExport",
        "beldetia.formats.recognizer.SKCRecognizer 10",
        7279L);
        
}
