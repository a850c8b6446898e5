/*
 * Streams molecules from several files through one importer at a time. hasNext opens the next file
 * when no importer is open, reads one molecule ahead into nextMol, and drops the importer when
 * read returns null. next hands out the buffered molecule and clears the buffer. An IOException
 * abandons the current file and moves on to the next one.
 */
package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the molecules of one or more structure files, one after the other. A file that cannot
 * be read is reported on standard error and skipped.
 */
public class MoleculeLoader {

    private final String[] files;
    private int fileIndex = 0;
    private MolImporter importer = null;
    private Molecule nextMol = null;

    public MoleculeLoader(String file) {
        this(new String[] {file});
    }

    public MoleculeLoader(String[] files) {
        this.files = files;
    }

    public boolean hasNext() {
        // Loops until a molecule is buffered or the files run out, so calling hasNext again does
        // not consume a molecule.
        while (nextMol == null) {
            try {
                if (importer == null) {
                    if (fileIndex >= files.length) {
                        return false;
                    }
                    importer = new MolImporter(files[fileIndex++]);
                }
                nextMol = importer.read();
                if (nextMol == null) {
                    importer.close();
                    importer = null;
                }
            } catch (IOException e) {
                // fileIndex was already advanced when the importer was opened, so fileIndex - 1 is
                // the failing file.
                System.err.println("Cannot read " + files[fileIndex - 1] + ": " + e.getMessage());
                importer = null;
            }
        }
        return true;
    }

    public Molecule next() {
        if (!hasNext()) {
            return null;
        }
        Molecule m = nextMol;
        // Clearing the buffer makes the next hasNext read a new molecule.
        nextMol = null;
        return m;
    }
}
