/*
 * Compares two documents and returns the first difference as a message, or null when they match.
 * Atom sets are checked index by index before bond sets, and then the graphics objects that are
 * not chemical structures are paired up in the order the document holds them. The ignore fields,
 * all false by default, are set through the package setters and read on each call.
 */
package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MChemicalStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares documents: atom and bond set colors, modes, fonts and thicknesses, and the graphics
 * objects other than the structures (with the MObject differs), in painting order.
 */
class MDocumentDiffer {
    private boolean ignoreAtomSetColorMode, ignoreAtomSetColors, ignoreAtomSetFonts,
        ignoreBondSetColorMode, ignoreBondSetColors, ignoreBondSetThickness;

    /** The first difference, null if the documents are equal (two missing documents are equal). */
    String diff(MDocument d1, MDocument d2) {
        if (d1 == d2) {
            return null;
        }
        if (d1 == null || d2 == null) {
            return DifferUtils.getAttributeDifferenceString("document", d1 == null ? "null" : "not null",
                                                            d2 == null ? "null" : "not null");
        }
        // Loops to the larger set size so a set present in only one document is still visited;
        // each index checks color mode, then color, then font, and stops at the first mismatch.
        int na = Math.max(d1.getAtomSetSize(), d2.getAtomSetSize());
        for (int i = 0; i < na; i++) {
            if (!ignoreAtomSetColorMode && d1.getAtomSetColorMode(i) != d2.getAtomSetColorMode(i)) {
                return DifferUtils.getAttributeDifferenceString("atom set " + i + " color mode",
                    d1.getAtomSetColorMode(i), d2.getAtomSetColorMode(i));
            }
            // Colors are compared as int values and shown in hex in the message, e.g. an RGB of
            // 16711680 is reported as ff0000.
            if (!ignoreAtomSetColors && d1.getAtomSetRGB(i) != d2.getAtomSetRGB(i)) {
                return DifferUtils.getAttributeDifferenceString("atom set " + i + " color",
                    Integer.toHexString(d1.getAtomSetRGB(i)), Integer.toHexString(d2.getAtomSetRGB(i)));
            }
            if (!ignoreAtomSetFonts && !DifferUtils.equal(d1.getAtomSetFont(i), d2.getAtomSetFont(i))) {
                return DifferUtils.getAttributeDifferenceString("atom set " + i + " font",
                    d1.getAtomSetFont(i), d2.getAtomSetFont(i));
            }
        }
        int nb = Math.max(d1.getBondSetSize(), d2.getBondSetSize());
        for (int i = 0; i < nb; i++) {
            if (!ignoreBondSetColorMode && d1.getBondSetColorMode(i) != d2.getBondSetColorMode(i)) {
                return DifferUtils.getAttributeDifferenceString("bond set " + i + " color mode",
                    d1.getBondSetColorMode(i), d2.getBondSetColorMode(i));
            }
            if (!ignoreBondSetColors && d1.getBondSetRGB(i) != d2.getBondSetRGB(i)) {
                return DifferUtils.getAttributeDifferenceString("bond set " + i + " color",
                    Integer.toHexString(d1.getBondSetRGB(i)), Integer.toHexString(d2.getBondSetRGB(i)));
            }
            if (!ignoreBondSetThickness && d1.getBondSetThickness(i) != d2.getBondSetThickness(i)) {
                return DifferUtils.getAttributeDifferenceString("bond set " + i + " thickness",
                    d1.getBondSetThickness(i), d2.getBondSetThickness(i));
            }
        }
        // Structures are dropped from both lists first, so only the remaining graphics must match
        // in count and in order; the count is checked before pairing so the loop never reads past
        // the shorter list.
        List<MObject> o1 = graphics(d1), o2 = graphics(d2);
        if (o1.size() != o2.size()) {
            return DifferUtils.getAttributeDifferenceString("graphics object count", o1.size(), o2.size());
        }
        // A new factory is made on every call; its message gets the 1-based position as prefix,
        // e.g. the third kept object gives "Graphics object 3: ".
        MObjectDifferFactory f = new MObjectDifferFactory();
        for (int i = 0; i < o1.size(); i++) {
            String d = f.diff(o1.get(i), o2.get(i));
            if (d != null) {
                return "Graphics object " + (i + 1) + ": " + d;
            }
        }
        return null;
    }

    private static List<MObject> graphics(MDocument d) {
        // Keeps getObject order, which the pairwise loop in diff relies on.
        List<MObject> v = new ArrayList<MObject>();
        for (int i = 0; i < d.getObjectCount(); i++) {
            if (!(d.getObject(i) instanceof MChemicalStruct)) {
                v.add(d.getObject(i));
            }
        }
        return v;
    }

    void ignoreAtomSetColorMode(boolean b) {
        ignoreAtomSetColorMode = b;
    }

    void ignoreAtomSetColors(boolean b) {
        ignoreAtomSetColors = b;
    }

    void ignoreAtomSetFonts(boolean b) {
        ignoreAtomSetFonts = b;
    }

    void ignoreBondSetColorMode(boolean b) {
        ignoreBondSetColorMode = b;
    }

    void ignoreBondSetColors(boolean b) {
        ignoreBondSetColors = b;
    }

    void ignoreBondSetThickness(boolean b) {
        ignoreBondSetThickness = b;
    }
}
