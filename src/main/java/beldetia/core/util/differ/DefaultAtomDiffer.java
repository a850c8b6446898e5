/*
 * Finds the first differing property of two atoms and describes it, or returns null when every
 * compared property agrees; equals is diff returning null. diff checks identity, nulls and class,
 * then scalar properties in a fixed order, the implicit H count under one of two flags, query
 * properties, coordinates within a tolerance, S-group atom names, and last the stereo values read
 * from each atom's parent graph. Each ignore flag starts false and changes only through its
 * setter.
 */
package beldetia.core.util.differ;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares the properties of two atoms; each property can be left out with its ignore setter.
 * Everything is compared by default. Parity, chirality and atom stereo are read from the parent
 * graph at the atom's index.
 */
public class DefaultAtomDiffer implements AtomDiffer {
    /**
     * Also skips the mass number check.
     */
    private boolean ignoreAtomicNumber;
    private boolean ignoreCharge;
    private boolean ignoreRadical;
    private boolean ignoreRadicalCount;
    private boolean ignoreValenceProperty;
    private boolean ignoreAtomMap;
    private boolean ignoreAliasString;
    private boolean ignoreQueryString;
    private boolean ignoreExtraLabel;
    private boolean ignoreExtraLabelColor;
    private boolean ignoreElectronProperty;
    private boolean ignoreHybridizationState;
    private boolean ignoreReactionStereo;
    private boolean ignoreStereoGroupType;
    private boolean ignoreStereoGroupNumber;
    private boolean ignoreBicycloStereoDescriptors;
    private boolean ignoreSelection;
    private boolean ignoreCoordinates;
    /**
     * Used when either atom is a query atom; ignoreNonQueryImplicitHCount covers pairs where
     * neither is.
     */
    private boolean ignoreImplicitHCount;
    private boolean ignoreNonQueryImplicitHCount;
    private boolean ignoreLeftName;
    private boolean ignoreRightName;
    private boolean ignoreLabelCenter;
    private boolean ignoreQueryProperties;
    private boolean ignoreParity;
    private boolean ignoreChirality;
    private boolean ignoreAtomStereo;

    public String diff(MolAtom a1, MolAtom a2) {
        // The same reference, including two nulls, counts as equal.
        if (a1 == a2) {
            return null;
        }
        if (a1 == null || a2 == null) {
            return DifferUtils.getAttributeDifferenceString("atom", a1 == null ? "null" : "not null",
                                                            a2 == null ? "null" : "not null");
        }
        // Different classes stop here, so the later SgroupAtom cast of a2 matches a1.
        if (a1.getClass() != a2.getClass()) {
            return DifferUtils.getAttributeDifferenceString("atom class", a1.getClass().getName(),
                                                            a2.getClass().getName());
        }
        String d;
        // Each check runs only when not ignored; d takes the description from the assignment in
        // the condition, and the first non-null one is returned.
        if (!ignoreAtomicNumber && (d = compare("atomic number", a1.getAtno(), a2.getAtno())) != null) {
            return d;
        }
        if (!ignoreAtomicNumber && (d = compare("mass number", a1.getMassno(), a2.getMassno())) != null) {
            return d;
        }
        if (!ignoreCharge && (d = compare("charge", a1.getCharge(), a2.getCharge())) != null) {
            return d;
        }
        if (!ignoreRadical && (d = compare("radical", a1.getRadical(), a2.getRadical())) != null) {
            return d;
        }
        if (!ignoreRadicalCount && (d = compare("radical count", a1.getRadicalCount(), a2.getRadicalCount())) != null) {
            return d;
        }
        if (!ignoreValenceProperty && (d = compare("valence property", a1.getValenceProp(), a2.getValenceProp())) != null) {
            return d;
        }
        if (!ignoreAtomMap && (d = compare("atom map", a1.getAtomMap(), a2.getAtomMap())) != null) {
            return d;
        }
        if (!ignoreAliasString && (d = compare("alias string", a1.getAliasstr(), a2.getAliasstr())) != null) {
            return d;
        }
        if (!ignoreQueryString && (d = compare("query string", a1.getQuerystr(), a2.getQuerystr())) != null) {
            return d;
        }
        if (!ignoreExtraLabel && (d = compare("extra label", a1.getExtraLabel(), a2.getExtraLabel())) != null) {
            return d;
        }
        // Only the extra label color at index 0 is compared.
        if (!ignoreExtraLabelColor && (d = compare("extra label color", a1.getExtraLabelColor(0), a2.getExtraLabelColor(0))) != null) {
            return d;
        }
        if (!ignoreElectronProperty && (d = compare("electron property", a1.getElectronProp(), a2.getElectronProp())) != null) {
            return d;
        }
        if (!ignoreHybridizationState && (d = compare("hybridization state", a1.getHybridizationState(), a2.getHybridizationState())) != null) {
            return d;
        }
        if (!ignoreReactionStereo && (d = compare("reaction stereo", a1.getReactionStereo(), a2.getReactionStereo())) != null) {
            return d;
        }
        if (!ignoreStereoGroupType && (d = compare("stereo group type", a1.getStereoGroupType(), a2.getStereoGroupType())) != null) {
            return d;
        }
        if (!ignoreStereoGroupNumber && (d = compare("stereo group number", a1.getStereoGroupNumber(), a2.getStereoGroupNumber())) != null) {
            return d;
        }
        // Arrays.toString compares the descriptor arrays element by element through their text,
        // and gives null for a null array.
        if (!ignoreBicycloStereoDescriptors && (d = compare("bicyclo stereo descriptors", Arrays.toString(a1.getBicycloStereo()), Arrays.toString(a2.getBicycloStereo()))) != null) {
            return d;
        }
        if (!ignoreSelection && (d = compare("selection", a1.isSelected(), a2.isSelected())) != null) {
            return d;
        }
        // Either atom being a query picks the query flag: a query atom against a plain atom is
        // skipped only when ignoreImplicitHCount is set.
        boolean query = a1.isQuery() || a2.isQuery();
        if (!(query ? ignoreImplicitHCount : ignoreNonQueryImplicitHCount)
            && (d = compare("implicit H count", a1.getImplicitHcount(), a2.getImplicitHcount())) != null) {
            return d;
        }
        if (!ignoreQueryProperties && (d = compareQueryProperties(a1, a2)) != null) {
            return d;
        }
        if (!ignoreCoordinates && (d = compareCoordinates(a1, a2)) != null) {
            return d;
        }
        // The class check makes a2 an SgroupAtom whenever a1 is one.
        if (a1 instanceof SgroupAtom && (d = compareSgroupAtoms((SgroupAtom) a1, (SgroupAtom) a2)) != null) {
            return d;
        }
        // Stereo comes last and returns null when it finds no difference.
        return compareStereo(a1, a2);
    }

    private static String compareQueryProperties(MolAtom a1, MolAtom a2) {
        // The union of both atoms' names in a TreeSet gives a sorted order, so a name only one
        // atom has is still checked and the first differing name alphabetically is reported.
        Set<String> keys = new TreeSet<String>(Arrays.asList(a1.getQPropNames()));
        keys.addAll(Arrays.asList(a2.getQPropNames()));
        for (String k : keys) {
            String d = compare("query property " + k, a1.getQProp(k), a2.getQProp(k));
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private String compareCoordinates(MolAtom a1, MolAtom a2) {
        // Each axis is compared separately within EPS: x of 1.0 and 1.0000005 differ by 5e-7 and
        // match, while 1.0 and 1.00001 don't.
        if (Math.abs(a1.getX() - a2.getX()) > EPS || Math.abs(a1.getY() - a2.getY()) > EPS
            || Math.abs(a1.getZ() - a2.getZ()) > EPS) {
            // The report shows all three coordinates of each atom.
            return DifferUtils.getAttributeDifferenceString("coordinates",
                "(" + a1.getX() + ", " + a1.getY() + ", " + a1.getZ() + ")",
                "(" + a2.getX() + ", " + a2.getY() + ", " + a2.getZ() + ")");
        }
        return null;
    }

    private String compareSgroupAtoms(SgroupAtom a1, SgroupAtom a2) {
        String d;
        // Left name, right name, then label center, each under its own flag.
        if (!ignoreLeftName && (d = compare("left name", a1.getLeftName(), a2.getLeftName())) != null) {
            return d;
        }
        if (!ignoreRightName && (d = compare("right name", a1.getRightName(), a2.getRightName())) != null) {
            return d;
        }
        if (!ignoreLabelCenter && (d = compare("label center", a1.getLabelCenter(), a2.getLabelCenter())) != null) {
            return d;
        }
        return null;
    }

    /** Parity, chirality and atom stereo as the parent graphs give them for the atom index. */
    private String compareStereo(MolAtom a1, MolAtom a2) {
        MoleculeGraph g1 = a1.getParent(), g2 = a2.getParent();
        // Without a parent graph on either side the stereo values can't be read, so they count as
        // equal.
        if (g1 == null || g2 == null) {
            return null;
        }
        // Each atom is looked up in its own graph; the indexes may differ, and each graph's values
        // at its own index are compared.
        int i1 = g1.indexOf(a1), i2 = g2.indexOf(a2);
        // An atom not found in its parent also skips every stereo check.
        if (i1 < 0 || i2 < 0) {
            return null;
        }
        String d;
        if (!ignoreParity && (d = compare("parity", g1.getParity(i1), g2.getParity(i2))) != null) {
            return d;
        }
        if (!ignoreChirality && (d = compare("chirality", g1.getChirality(i1), g2.getChirality(i2))) != null) {
            return d;
        }
        // Local parity is governed by the atom stereo flag.
        if (!ignoreAtomStereo && (d = compare("local parity", g1.getLocalParity(i1), g2.getLocalParity(i2))) != null) {
            return d;
        }
        return null;
    }

    /**
     * Absolute tolerance per coordinate axis.
     */
    private static final double EPS = 1e-6;

    private static String compare(String name, Object v1, Object v2) {
        // Null when DifferUtils.equal accepts the pair, else the named two-value difference text.
        return DifferUtils.equal(v1, v2) ? null : DifferUtils.getAttributeDifferenceString(name, v1, v2);
    }

    public boolean equals(MolAtom a1, MolAtom a2) {
        return diff(a1, a2) == null;
    }

    /**
     * Covers both the atomic number and the mass number check.
     */
    public void ignoreAtomicNumber(boolean b) {
        ignoreAtomicNumber = b;
    }

    public void ignoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void ignoreRadical(boolean b) {
        ignoreRadical = b;
    }

    public void ignoreRadicalCount(boolean b) {
        ignoreRadicalCount = b;
    }

    public void ignoreValenceProperty(boolean b) {
        ignoreValenceProperty = b;
    }

    public void ignoreAtomMap(boolean b) {
        ignoreAtomMap = b;
    }

    public void ignoreAliasString(boolean b) {
        ignoreAliasString = b;
    }

    public void ignoreQueryString(boolean b) {
        ignoreQueryString = b;
    }

    public void ignoreExtraLabel(boolean b) {
        ignoreExtraLabel = b;
    }

    public void ignoreExtraLabelColor(boolean b) {
        ignoreExtraLabelColor = b;
    }

    public void ignoreElectronProperty(boolean b) {
        ignoreElectronProperty = b;
    }

    public void ignoreHybridizationState(boolean b) {
        ignoreHybridizationState = b;
    }

    public void ignoreReactionStereo(boolean b) {
        ignoreReactionStereo = b;
    }

    public void ignoreStereoGroupType(boolean b) {
        ignoreStereoGroupType = b;
    }

    public void ignoreStereoGroupNumber(boolean b) {
        ignoreStereoGroupNumber = b;
    }

    public void ignoreBicycloStereoDescriptors(boolean b) {
        ignoreBicycloStereoDescriptors = b;
    }

    public void ignoreSelection(boolean b) {
        ignoreSelection = b;
    }

    public void ignoreCoordinates(boolean b) {
        ignoreCoordinates = b;
    }

    /**
     * Applies only when at least one atom is a query atom.
     */
    public void ignoreImplicitHCount(boolean b) {
        ignoreImplicitHCount = b;
    }

    /**
     * Applies only when neither atom is a query atom.
     */
    public void ignoreNonQueryImplicitHCount(boolean b) {
        ignoreNonQueryImplicitHCount = b;
    }

    public void ignoreLeftName(boolean b) {
        ignoreLeftName = b;
    }

    public void ignoreRightName(boolean b) {
        ignoreRightName = b;
    }

    public void ignoreLabelCenter(boolean b) {
        ignoreLabelCenter = b;
    }

    public void ignoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    /** Atoms have no property container of their own, so there is nothing to leave out. */
    public void ignoreProperties(boolean b) {
    }

    /**
     * Has an effect only when both atoms have parent graphs that contain them.
     */
    public void ignoreParity(boolean b) {
        ignoreParity = b;
    }

    /**
     * Has an effect only when both atoms have parent graphs that contain them.
     */
    public void ignoreChirality(boolean b) {
        ignoreChirality = b;
    }

    /**
     * Skips the local parity check, which also needs both atoms in their parent graphs.
     */
    public void ignoreAtomStereo(boolean b) {
        ignoreAtomStereo = b;
    }
}
