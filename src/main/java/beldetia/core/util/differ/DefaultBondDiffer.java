/*
 * Compares two bonds step by step and returns a message for the first mismatch, or null when every
 * check that is not switched off passes. Identity, null and class checks come first, then type,
 * the two stereo masks, the remaining flag bits, boldness and query string. The ignore flags are
 * plain fields set by the setters and read on each call, so a setting applies to every later
 * comparison, and equals is true exactly when diff returns null.
 */
package beldetia.core.util.differ;

import beldetia.struc.MolBond;

/**
 * Compares two bonds: type, stereo flags, boldness and query string. Each part can be
 * left out with its ignore setter.
 */
public class DefaultBondDiffer implements BondDiffer {
    /**
     * Each flag defaults to false, so a new differ compares every part.
     */
    private boolean ignoreBoldProperty;
    private boolean ignoreDynamicType;
    private boolean ignoreQueryStringProperties;
    private boolean ignoreReactingCenterProperties;
    private boolean ignoreStereo1Properties;
    private boolean ignoreStereo2Properties;
    private boolean ignoreStereoQueryProperties;

    public String diff(MolBond b1, MolBond b2) {
        if (b1 == b2) {
            return null;
        }
        if (b1 == null || b2 == null) {
            return DifferUtils.getAttributeDifferenceString("bond", b1 == null ? "null" : "not null",
                                                            b2 == null ? "null" : "not null");
        }
        if (b1.getClass() != b2.getClass()) {
            return DifferUtils.getAttributeDifferenceString("bond class", b1.getClass().getName(),
                                                            b2.getClass().getName());
        }
        // A bond counts as a query bond here when either type value is above AROMATIC; this only
        // widens what ignoreDynamicType and ignoreStereoQueryProperties skip, e.g. with
        // ignoreDynamicType set, such a bond against a bond of another type passes the type check.
        boolean query = b1.getType() > MolBond.AROMATIC || b2.getType() > MolBond.AROMATIC;
        if (!(ignoreDynamicType && query) && b1.getType() != b2.getType()) {
            return DifferUtils.getAttributeDifferenceString("bond type", b1.getType(), b2.getType());
        }
        int s1 = MolBond.STEREO1_MASK, s2 = MolBond.STEREO2_MASK;
        // Stereo1 bits are skipped either always, or only for query bonds when
        // ignoreStereoQueryProperties is set; stereo2 below has no such query exception.
        if (!ignoreStereo1Properties && !(ignoreStereoQueryProperties && query)
            && (b1.getFlags() & s1) != (b2.getFlags() & s1)) {
            return DifferUtils.getAttributeDifferenceString("bond stereo1", b1.getFlags() & s1, b2.getFlags() & s1);
        }
        if (!ignoreStereo2Properties && (b1.getFlags() & s2) != (b2.getFlags() & s2)) {
            return DifferUtils.getAttributeDifferenceString("bond stereo2", b1.getFlags() & s2, b2.getFlags() & s2);
        }
        if (!ignoreReactingCenterProperties) {
            // Every flag bit outside the type mask and both stereo masks falls under this one
            // setting, so ignoring reacting centers also skips any other such bits.
            int rest = ~(MolBond.TYPE_MASK | s1 | s2);
            if ((b1.getFlags() & rest) != (b2.getFlags() & rest)) {
                return DifferUtils.getAttributeDifferenceString("bond flags", b1.getFlags() & rest, b2.getFlags() & rest);
            }
        }
        if (!ignoreBoldProperty && b1.isBold() != b2.isBold()) {
            return DifferUtils.getAttributeDifferenceString("bold", b1.isBold(), b2.isBold());
        }
        if (!ignoreQueryStringProperties && !DifferUtils.equal(b1.getQuerystr(), b2.getQuerystr())) {
            return DifferUtils.getAttributeDifferenceString("bond query string", b1.getQuerystr(), b2.getQuerystr());
        }
        return null;
    }

    public boolean equals(MolBond b1, MolBond b2) {
        return diff(b1, b2) == null;
    }

    public void ignoreBoldProperty(boolean b) {
        ignoreBoldProperty = b;
    }

    public void ignoreDynamicType(boolean b) {
        ignoreDynamicType = b;
    }

    public void ignoreQueryStringProperties(boolean b) {
        ignoreQueryStringProperties = b;
    }

    public void ignoreReactingCenterProperties(boolean b) {
        ignoreReactingCenterProperties = b;
    }

    public void ignoreStereo1Properties(boolean b) {
        ignoreStereo1Properties = b;
    }

    public void ignoreStereo2Properties(boolean b) {
        ignoreStereo2Properties = b;
    }

    public void ignoreStereoQueryProperties(boolean b) {
        ignoreStereoQueryProperties = b;
    }
}
