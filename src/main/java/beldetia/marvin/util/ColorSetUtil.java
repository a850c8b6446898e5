package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Copies the atom and bond set colours (with colour modes, fonts, thicknesses) between
 * documents.
 */
public class ColorSetUtil {

    /** Gives the document of the piece the colours of set 0 (the default set) of doc. */
    public static void copyDefaultSetColor(MDocument doc, Molecule piece) {
        // With no piece, or a piece without a document, nothing is copied.
        MDocument pdoc = piece != null ? piece.getDocument() : null; // no piece while selecting
        if (doc == null || pdoc == null) {
            return;
        }
        copyAtomSet(doc, pdoc, 0);
        copyBondSet(doc, pdoc, 0);
    }

    /** Copies every atom and bond set of src to dst. */
    public static void copySets(MDocument dst, MDocument src) {
        // Note the argument order: here dst comes first, while mergeSets takes src first.
        for (int i = 0; i < src.getAtomSetSize(); i++) {
            copyAtomSet(src, dst, i);
        }
        for (int i = 0; i < src.getBondSetSize(); i++) {
            copyBondSet(src, dst, i);
        }
    }

    /** Copies the sets of src that have a colour to dst where dst has none for that set. */
    public static void mergeSets(MDocument src, MDocument dst) {
        for (int i = 0; i < src.getAtomSetSize(); i++) {
            // Sets that already have a colour in dst keep all of their settings.
            if (src.getAtomSetColor(i) != null && dst.getAtomSetColor(i) == null) {
                copyAtomSet(src, dst, i);
            }
        }
        for (int i = 0; i < src.getBondSetSize(); i++) {
            if (src.getBondSetColor(i) != null && dst.getBondSetColor(i) == null) {
                copyBondSet(src, dst, i);
            }
        }
    }

    private static void copyAtomSet(MDocument src, MDocument dst, int i) {
        dst.setAtomSetRGB(i, src.getAtomSetRGB(i));
        dst.setAtomSetColorMode(i, src.getAtomSetColorMode(i));
        dst.setAtomSetFont(Integer.valueOf(i), src.getAtomSetFont(i));
    }

    private static void copyBondSet(MDocument src, MDocument dst, int i) {
        dst.setBondSetRGB(i, src.getBondSetRGB(i));
        dst.setBondSetColorMode(i, src.getBondSetColorMode(i));
        double t = src.getBondSetThickness(i);
        // A non-positive thickness is not copied, so dst keeps its own value.
        if (t > 0) {
            dst.setBondSetThickness(Integer.valueOf(i), t);
        }
    }
}
