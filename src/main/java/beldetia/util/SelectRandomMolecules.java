package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Randomly selects molecules from all chemical structure files of a directory.
 *
 * Instead of counting the molecules of a file first, the number of records
 * is estimated and a dice is thrown for every molecule whether to select it
 * or not. This way the estimation is more biased for smaller files but it
 * does not cause problems if there are big files as well. The smaller files
 * eventually will get the heavier weights but one can add a post-processing
 * step to compensate for the weight bias.
 */
public class SelectRandomMolecules {
    static boolean verbose = false;

    /**
     * Arguments are an optional "-v", then the total count, the output format and the directory.
     * Prints exactly N records unless the program exits first.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("Usage: java beldetia.util.SelectRandomMolecules [-v] N format source-directory");
            System.exit(1);
        }

        int arg = 0;
        if (args[arg].equals("-v")) {
            verbose = true;
            arg++;
        }
        int n = Integer.parseInt(args[arg++]);
        String format = args[arg++];
        dirName = args[arg++];
        List<File> files = new ArrayList<>(Arrays.asList(findFiles(dirName)));
        // The target per file draw is half of the even share, with a minimum of one. For example,
        // 100 molecules over 10 files gives 5 per draw.
        int molsPerFile = n / files.size() / 2;
        if (molsPerFile < 1) {
            molsPerFile = 1;
        }

        ArrayList<Molecule> mols = new ArrayList<>();
        // Keeps drawing random files until N molecules have been printed. Files that cannot yield
        // molecules are dropped, and the program exits once none remains.
        while (n > 0) {
            mols.clear();
            select(files, mols, molsPerFile);
            for (Molecule m : mols) {
                // make sure each record ends with a newline
                String repr = m.toFormat(format);
                System.out.print(repr);
                if (!repr.endsWith("\n")) {
                    System.out.println();
                }
                // Stops mid-batch once the requested total is reached, so extra selected molecules
                // are dropped.
                if (--n == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Exits with status 1 if the path is not a directory. Every entry is returned, including
     * subdirectories and non-structure files.
     */
    static File[] findFiles(final String dirName) {
        File dir = new File(dirName);
        if (!dir.exists() || !dir.isDirectory()) {
            System.err.println(dirName + " is not a valid directory");
            System.exit(1);
        }

        return dir.listFiles();
    }

    static Random rnd = new Random();

    /**
     * Picks one file uniformly at random and appends up to n molecules from it to res. A file that
     * fails to open or read with an IOException, or holds at most one record (the first record is
     * always skipped), is dropped from the list for later draws.
     */
    static void select(final List<File> files, final List<Molecule> res,
            final int n) throws IOException {
        // select a number and if does not work then remove from list
        int fileNum = rnd.nextInt(files.size());
        File file = files.get(fileNum);

        MolImporter imp = null;
        try {
            imp = new MolImporter(file, null);
            select(imp, res, n);
            if (imp.getRecordCount() < 2) {
                remove(fileNum, files);
            }
        } catch (IOException e) {
            // assume filetype is not properly supported
            // remove from list
            remove(fileNum, files);
        } finally {
            if (imp != null) {
                imp.close();
            }
        }
        if (verbose) {
            System.err.println("Read " + res.size() + " structures from " + file.getPath());
        }
    }

    static String dirName;

    /**
     * Each record is taken with probability n / estimated record count, so the expected number of
     * picks is about n per pass. For example, n=5 and an estimate of 1000 keeps about 1 in 200
     * records. The first record is always skipped.
     */
    static void select(final MolImporter imp, final List<Molecule> res,
            final int n) throws IOException {

        if (!imp.skipRecord()) {
            if (verbose) {
                System.err.println("File " + imp.getFileName() + " contains no molecules");
            }
        }

        // read each structure but select only a few
        int rank = 0;

        while (rank < n) {
            // find the next molecule
            while (rnd.nextFloat() > (float)n / imp.estimateNumRecords()) {
                // no more records
                if (!imp.skipRecord()) {
                    return;
                }
            }

            Molecule m = imp.read();
            // A null read means there are no more records. The molecules collected so far are
            // kept.
            if (m == null) {
                break;
            }
            rank++;

            if (verbose) {
                System.err.println("Selecting molecule " + imp.getRecordCount() +
                    "/~" + imp.estimateNumRecords() + " from file " +
                    imp.getFileName() + " (" + rank + "/" + n + ")");
            }
            res.add(m);
        }
    }

    /**
     * Exits with status 2 when the last candidate file is removed, since no source remains.
     */
    static void remove(int num, final List<File> l) {
        if (verbose) {
            File f = l.get(num);
            System.err.println("File " + f.getPath() + " does not contain structures, ignoring");
        }
        l.remove(num);
        if (l.isEmpty()) {
            System.err.println("No structure file found in " + dirName);
            System.exit(2);
        }
    }

}
