/*
 * Compares two molecule graphs as reactions and returns the first difference found, or null. The
 * inherited MoleculeDiffer checks run first. If both graphs are RxnMolecule, it then compares the
 * components of three component types, the multi-step reaction logic and the reaction arrow; the
 * last two can be skipped through the ignore methods. Components are compared with a
 * StructureDiffer that is injected or built lazily. Each multi-step logic entry is compared
 * recursively with this differ's own diffStopFirst, so the same flags apply at every level.
 */
package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class RxnMoleculeDiffer extends MoleculeDiffer {
    private boolean checkMSLogic = true;
    private boolean checkReactionArrow = true;
    /**
     * Filled lazily by getStructureDiffer; the copy constructor copies both flags but not this
     * field.
     */
    private StructureDiffer differ = null;

    RxnMoleculeDiffer() {
    }

    protected RxnMoleculeDiffer(RxnMoleculeDiffer differ) {
        super(differ);
        this.checkMSLogic = differ.checkMSLogic;
        this.checkReactionArrow = differ.checkReactionArrow;
    }

    /**
     * Uses the given StructureDiffer for component comparison, while both check flags keep their
     * default of true.
     */
    RxnMoleculeDiffer(StructureDiffer d) {
        differ = d;
    }

    protected void setStructureDiffer(StructureDiffer sdiffer) {
        this.differ = sdiffer;
    }

    protected StructureDiffer getStructureDiffer() {
        if (differ == null) {
            differ = new StructureDiffer(getAtomDiffer(), getBondDiffer(), getSgroupDiffer(), StructureDiffer.ComparisonDirection.SAME_CLASS);
        }
        return differ;
    }

    /**
     * Stored inverted: passing true clears checkMSLogic, so diffStopFirst skips compareMSLogic.
     */
    protected void ignoreMultiStepReaction(boolean b) {
        checkMSLogic = !b;
    }

    /**
     * Passing true clears checkReactionArrow, so compareReactionArrow is skipped.
     */
    protected void ignoreReactionArrow(boolean b) {
        checkReactionArrow = !b;
    }

    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        DifferenceObject result = super.diffStopFirst(mg1, mg2);
        if (result != null) {
            return result;
        }

        // If either graph is not an RxnMolecule, including when neither is, the else branch
        // reports a data type difference.
        if (mg1 instanceof RxnMolecule && mg2 instanceof RxnMolecule) {
            RxnMolecule m1 = (RxnMolecule)mg1;
            RxnMolecule m2 = (RxnMolecule)mg2;

            result = compareSubStructures(m1, m2);
            if (result != null) {
                return result;
            }

            if (checkMSLogic) {
                result = compareMSLogic(m1, m2);
                if (result != null) {
                    return result;
                }
            }

            if (checkReactionArrow) {
                result = compareReactionArrow(m1, m2);
                if (result != null) {
                    return result;
                }
            }
        } else {

            String mg1Str = mg1 instanceof RxnMolecule ? "RxnMolecule" : "not RxnMolecule";
            String mg2Str = mg2 instanceof RxnMolecule ? "RxnMolecule" : "not RxnMolecule";

            return new SimpleDifference(mg1, mg2,
                    DifferUtils.getAttributeDifferenceString("data type", mg1Str, mg2Str));
        }
        return null;
    }

    private DifferenceObject compareReactionArrow(RxnMolecule m1, RxnMolecule m2) {
        MRArrow arrow1 = m1.getReactionArrow(false);
        MRArrow arrow2 = m2.getReactionArrow(false);

        // Two missing arrows count as equal, and one missing arrow reports which side lacks it.
        // Two present arrows are compared by MObjectDifferFactory, and its text is prefixed to the
        // message.
        if (arrow1 == null && arrow2 == null) {
            return null;
        } else if (arrow1 == null || arrow2 == null) {
            String arrow1Str = arrow1 == null ? "null" : "not null";
            String arrow2Str = arrow2 == null ? "null" : "not null";
            return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("reaction arrows", arrow1Str, arrow2Str));
        } else {
            String difference = new MObjectDifferFactory().diff(arrow1, arrow2);
            if (difference != null) {
                return new SimpleDifference(m1, m2,
                        "Different reaction arrows: " + difference);
            }
            return null;
        }
    }

    private DifferenceObject compareMSLogic(RxnMolecule m1, RxnMolecule m2) {
        Map<MRArrow, RxnMolecule> logic1 = m1.getMSLogic();
        Map<MRArrow, RxnMolecule> logic2 = m2.getMSLogic();

        if (logic1 == null && logic2 == null) {
            return null;
        }
        if (logic1 != null && logic2 != null) {
            Set<MRArrow> keys1 = logic1.keySet();
            Set<MRArrow> keys2 = logic2.keySet();

            // Key sets are compared with Set.equals, which depends on MRArrow equality. A mismatch
            // is reported with empty strings for both values, so the message does not say which
            // keys differ.
            if (!keys1.equals(keys2)) {
                return new SimpleDifference(m1, m2,
                        DifferUtils.getAttributeDifferenceString("multi step reaction logic", "", ""));
            }

            for (Iterator<MRArrow> it = keys1.iterator(); it.hasNext();) {
                MRArrow mrArrow = it.next();
                RxnMolecule r1 = logic1.get(mrArrow);
                RxnMolecule r2 = logic2.get(mrArrow);

                // The recursive call goes through this differ, so nested reactions get the full
                // comparison, including their own multi-step logic. The difference is reported on
                // r1 and r2 rather than on the outer reactions.
                DifferenceObject result = diffStopFirst(r1, r2);
                if (result != null) {
                    return new SimpleDifference(r1, r2,
                            "Different molecules in MSLogic at key (" + mrArrow.toString() + "): " + result.toString());
                }
            }
        } else {
            String logic1Str = logic1 == null ? "null" : "not null";
            String logic2Str = logic2 == null ? "null" : "not null";
            return new SimpleDifference(m1, m2,
                    DifferUtils.getAttributeDifferenceString("multi step reaction logic", logic1Str, logic2Str));
        }

        return null;
    }

    private DifferenceObject compareSubStructures(RxnMolecule m1, RxnMolecule m2) {

        // Component types 0 to 2 are walked in order. The count for a type is checked before its
        // components so both molecules can be indexed with the same i.
        for (int type = 0; type < 3; type++) {
            if (m1.getComponentCount(type) != m2.getComponentCount(type)) {
                return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("component count at " + type,
                        m1.getComponentCount(type), m2.getComponentCount(type)));
            }
            for (int i = 0; i < m1.getComponentCount(type); i++) {
                Molecule mol1 = m1.getComponent(type, i);
                Molecule mol2 = m2.getComponent(type, i);
                // Components are paired by position within a type, so reordered components count
                // as a difference. The message gives the index i but not the type.
                DifferenceObject result = getStructureDiffer().diffStopFirst(mol1, mol2);
                if (result != null) {
                    return new SimpleDifference(mol1, mol2, "Different substructures at component index (" + i + "): " + result.toString());
                }
            }
        }
        return null;
    }
}
