/*
 * Compares two molecule graphs as R-group molecules and returns the first difference found, or
 * null. The inherited MoleculeDiffer checks run first. After that it reports a type difference
 * unless both graphs are RgMolecule, then compares the root structures and, unless disabled, the
 * R-group definitions. Root and R-group member structures are compared by a StructureDiffer that
 * is either injected or built lazily from this differ's atom, bond and S-group differs.
 * compareRgroups reads the differ field directly, so it relies on getStructureDiffer having
 * already run for the root comparison.
 */
package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * {@code RgMoleculeDiffer} can compare two RgMolecules.
 */
class RgMoleculeDiffer extends MoleculeDiffer {
    private boolean checkRgroups = true;
    /**
     * Shared by the root comparison and compareRgroups. The copy constructor leaves it null, so a
     * copy builds its own on first use.
     */
    private StructureDiffer differ = null;

    RgMoleculeDiffer() {
    }

    protected RgMoleculeDiffer(RgMoleculeDiffer differ) {
        super(differ);
        this.checkRgroups = differ.checkRgroups;
    }

    void setStructureDiffer(StructureDiffer sdiffer) {
        this.differ = sdiffer;
    }

    /**
     * Creates a StructureDiffer in SAME_CLASS mode from the current atom, bond and S-group differs
     * only when none was injected or built before, then caches it.
     */
    StructureDiffer getStructureDiffer() {
        if (differ == null) {
            differ = new StructureDiffer(getAtomDiffer(), getBondDiffer(), getSgroupDiffer(), StructureDiffer.ComparisonDirection.SAME_CLASS);
        }
        return differ;
    }

    /**
     * {@code RgMoleculeDiffer} ignores the differences among R-groups if this parameter is {@code true}
     *
     * @param b {@code true} otherwise {@code false}
     */
    void ignoreRgroups(boolean b) {
        // Stored inverted, so ignoreRgroups(true) clears checkRgroups and diffStopFirst skips
        // compareRgroups; the root molecules are still compared.
        checkRgroups = !b;
    }

    @Override
    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        DifferenceObject result = super.diffStopFirst(mg1, mg2);
        if (result != null) {
            return result;
        }

        // Once super finds no difference, this branch requires both graphs to be RgMolecule; in
        // every other case, including when neither is one, the else branch reports a data type
        // difference.
        if (mg1 instanceof RgMolecule && mg2 instanceof RgMolecule) {
            RgMolecule m1 = (RgMolecule)mg1;
            RgMolecule m2 = (RgMolecule)mg2;

            result = getStructureDiffer().diffStopFirst(m1.getRoot(), m2.getRoot());
            if (result != null) {
                // The nested difference text is embedded in the message, but the reported objects
                // are the two whole RgMolecules rather than their roots.
                return new SimpleDifference(m1, m2, "Different root molecule: " + result.toString());
            }

            if (checkRgroups) {
                result = compareRgroups(m1, m2);
                if (result != null) {
                    return result;
                }
            }
        } else {

            String mg1Str = mg1 instanceof RgMolecule ? "RgMolecule" : "not RgMolecule";
            String mg2Str = mg2 instanceof RgMolecule ? "RgMolecule" : "not RgMolecule";

            return new SimpleDifference(mg1, mg2,
                                        DifferUtils.getAttributeDifferenceString("data type", mg1Str, mg2Str));
        }
        return null;
    }

    private DifferenceObject compareRgroups(RgMolecule m1, RgMolecule m2) {
        // Group counts are checked first so the loop below can index both molecules with the same
        // i.
        if (m1.getRgroupCount() != m2.getRgroupCount()) {
            return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("Rgroup count",
                                                                                         m1.getRgroupCount(), m2.getRgroupCount()));
        }

        for (int i = 0; i < m1.getRgroupCount(); i++) {
            if (m1.getRgroupMemberCount(i) != m2.getRgroupMemberCount(i)) {
                return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("Rgroup member count",
                                                                                             m1.getRgroupMemberCount(i), m2.getRgroupMemberCount(i)));
            }
            // Members are matched by position: member j of group i in m1 is compared only with
            // member j of group i in m2, so the same members in another order count as a
            // difference.
            for (int j = 0; j < m1.getRgroupMemberCount(i); j++) {
                Molecule rg1 = m1.getRgroupMember(i, j);
                Molecule rg2 = m2.getRgroupMember(i, j);
                DifferenceObject result = differ.diffStopFirst(rg1, rg2);
                if (result != null) {
                    return new SimpleDifference(m1, m2, "Different Rgroup members at index (" + i +
                                                        "): " + result.toString());
                }
            }
            // The Rlogic and its range for group i are compared only after every member of that
            // group has matched.
            if (m1.getRlogic(i) != m2.getRlogic(i)) {
                return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("Rlogic at index (" + i + "): " ,
                                                                                             m1.getRlogic(i), m2.getRlogic(i)));
            }
            String m1RlogicRange = m1.getRlogicRange(i);
            String m2RlogicRange = m2.getRlogicRange(i);
            // Two null ranges count as equal. One null and one set range is reported as
            // "null"/"not null" in m1, m2 order. Two set ranges are compared with String.equals.
            if (m1RlogicRange != null && m2RlogicRange != null) {
                if (!m1.getRlogicRange(i).equals(m2.getRlogicRange(i))) {
                    return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("Rlogic range at index (" + i + "): " ,
                                                                                                 m1.getRlogicRange(i), m2.getRlogicRange(i)));
                }
            } else if (m1RlogicRange == null && m2RlogicRange != null) {
                return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("Rlogic range at index (" + i + "): " ,
                                                                                             "null", "not null"));
            } else if (m1RlogicRange != null && m2RlogicRange == null) {
                return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("Rlogic range at index (" + i + "): " ,
                                                                                             "not null", "null"));
            }
        }
        return null;
    }
}
