/*
 * Decides, one atom at a time, whether a MolAtom's bonds, charge and radical count form an
 * acceptable valence, and computes its implicit hydrogen count and, when the charge is free, a
 * charge. check is the entry point: it skips query-bonded atoms, then uses either an explicit
 * valence property or the atom's periodic column to pick a family check. The family checks write
 * their verdict into the atom's valence error flag and their computed values into a per-call
 * AtomClass holder, which check then copies onto the atom. The carbon, nitrogen, oxygen and boron
 * checks first classify a hybridisation state from counts of bond types, and aromatic nitrogen
 * additionally searches the smallest aromatic ring breadth-first and applies a 4n+2 electron
 * count. chekSgroupAtom separately compares a superatom's external bonds with its attachment
 * capacity.
 */
package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValenceCheck {
    /**
     * States derived from bond-type counts; NONE marks an atom that is settled by the
     * oxidation-state table in checkOxStates, and INVALID, produced only by the boron-family
     * classifier, ends in a valence error.
     */
    enum HybridisationState {

        NONE, SP, SP2, SP3, SP3D, SP3D2, INVALID
    }

    /**
     * Per-call holder passed to the family checks: they write their computed H count and charge
     * here, and check copies them onto the atom. Both start at 0, so a path that sets neither
     * yields 0 hydrogens and, when the charge is free, a charge of 0.
     */
    private static class AtomClass {

        protected MolAtom ma;
        protected int calculatedImplicitHCount = 0;
        protected int calculatedCharge = 0;
        /**
         * True when the atom's charge may be replaced by the computed one; several checks use it
         * to choose a charged form, e.g. a neutral N with four single bonds becomes +1.
         */
        protected final boolean chargeNotSet;

        public AtomClass(MolAtom atom, boolean chargeSet) {
            ma = atom;
            chargeNotSet = chargeSet;
        }
    }

    /**
     * Judges one atom. Query-bonded atoms and atoms failing the query-property check return early;
     * otherwise an explicit valence property takes precedence over the column-based family checks.
     * Results are written back afterwards: the charge only when it is free, and the implicit H
     * count only when it is not negative.
     */
    public static void check(MolAtom atom) {
        atom.setFlags(atom.getFlags() | 0x4000);
        // Query bonds have no fixed order, so no valence can be judged; the atom is accepted with
        // no implicit hydrogens.
        if (atom.hasQueryBonds()) {
            atom.setValenceError(false);
            atom.setImplicitHcount(0);
            return;
        }

        // When the atom's own query-property check reports a valence error, that verdict stands
        // and the H count is left as it was.
        if (qpropCheck(atom)) {
            return;
        }

        AtomClass a = null;
        int flags = atom.getFlags();
        // The charge is treated as free to recalculate when bit 0x10000 of the flags is clear.
        final int chSet = flags & 0x10000;
        final boolean chargeNotSet = (chSet == 0);

        int atomNumber = atom.getAtno();
        final int valenceProp = atom.getValenceProp();

        // A negative valence property means none was given, so the element's periodic column
        // chooses the family rule.
        if (valenceProp < 0) {
            int columnNumber = PeriodicSystem.getColumn(atomNumber);
            switch (columnNumber) {
                case 1: // I. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkAlkaliMetal(a);
                    break;
                case 2: // II. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkAlkaliEarthMetal(a);
                    break;
                case 13: // III. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkBoronFamily(a);
                    break;
                case 14: // IV. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkCarbonFamily(a);
                    break;
                case 15: // V. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkNitrogenFamily(a);
                    break;
                case 16: // VI. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkOxigenFamily(a);
                    break;
                case 17: // VII. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkHalogen(a);
                    break;
                case 18: // VIII. main group
                    a = new AtomClass(atom, chargeNotSet);
                    checkNobleGas(a);
                    break;
                // Columns 3 to 12 and any other value are accepted without a check and with no
                // implicit hydrogens.
                default:
                    atom.setValenceError(false);
                    atom.setImplicitHcount(0);
                    return;
            }
        } else { // valence property is set

            a = new AtomClass(atom, chargeNotSet);
            // With an explicit valence the H count is the valence minus the bond-order sum; e.g.
            // valence 3 with one single bond (2 electrons) gives 3 - 1 = 2.
            int electronCountInBonds = getBondingElectronCount(atom);
            // implicit H count = valence minus the bond orders
            int nH = (valenceProp - (electronCountInBonds / 2));

            if (nH >= 0) {
                a.calculatedCharge = atom.getCharge();
                a.calculatedImplicitHCount = nH;
                atom.setValenceError(false);
                // A four-valent N or P with a free charge is taken as the onium cation, so the
                // charge becomes +1.
                if ((valenceProp == 4) && ((atom.getAtno() == 7) || (atom.getAtno() == 15)) && chargeNotSet) {
                    a.calculatedCharge = +1;
                }
            } else {
                atom.setValenceError(true);
            }
        }

        // The family checks only fill a; the atom's charge and H count change here, from a's
        // values, whatever the valence error flag became.
        if (chargeNotSet) {
            if (a.calculatedCharge != atom.getCharge()) {
                atom.setCharge(a.calculatedCharge);
                atom.setFlags(atom.getFlags() & ~0x10000);
            }
        }

        // A negative count means too many bonds; the charge may already have been rewritten above,
        // but the stored H count is kept.
        if (a.calculatedImplicitHCount < 0) {
            atom.setValenceError(true);
            return;
        }

        if (a.calculatedImplicitHCount != atom.getImplicitHcount()) {
            atom.setImplicitHcount(a.calculatedImplicitHCount);
        }

    }

    /**
     * Delegates to the atom's own query-property check and reports whether it left a valence error
     * set.
     */
    private static boolean qpropCheck(MolAtom atom) {
        atom.qpropCheck();
        if (atom.hasValenceError()) {
            return true;
        }
        return false;
    }

    // 18th column
    private static void checkNobleGas(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        int atomNumber = atom.getAtno();
        // The absolute charge is used so a negative charge cannot cancel the radical or bond
        // terms.
        if (((charge < 0) ? -charge : charge) + radical + electronCountInBonds != 0) {
            if (radical == 0 && charge == 0) {
                if (atomNumber >= 36) { // Kr onwards
                    electronCountInBonds = electronCountInBonds / 2;
                    if (electronCountInBonds == 2) {
                        atom.setValenceError(false);
                        return;
                    } else {
                        if (atomNumber == 54) {
                            // Xe
                            if ((electronCountInBonds % 2) == 0 && electronCountInBonds < 9) {
                                atom.setValenceError(false);
                                return;
                            }
                        }
                    }
                }
                atom.setValenceError(true);
            } else {
                atom.setValenceError(true);
            }
        } else {
            atom.setValenceError(false);
        }
    }

    // 17th column
    private static void checkHalogen(AtomClass a) {
        MolAtom atom = a.ma;
        atom.setValenceError(true);

        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        int bondCount = atom.getRealBondCount();
        // A bare neutral radical such as a lone chlorine atom is accepted with no hydrogens.
        if (bondCount == 0 && charge == 0 && radical != 0) {
            // only halogen radicals!!!!!
            atom.setValenceError(false);
            a.calculatedImplicitHCount = 0;
            a.calculatedCharge = 0;
            return;
        }
        int nH = 1;
        nH += charge;
        nH -= (electronCountInBonds / 2);
        nH -= radical;
        if (nH >= 0) {
            atom.setValenceError(false);
            a.calculatedImplicitHCount = nH;
            a.calculatedCharge = charge;
        }

        // Formal oxidation state from bond order, charge and radicals, e.g. ClF3: 6 / 2 - 0 + 0 =
        // 3. There nH above was 1 - 3 = -2 and the flag still set, so only this branch makes ClF3
        // valid.
        int oxState = (electronCountInBonds) / 2 - charge + radical;
        int atNo = atom.getAtno();

        if (atNo > 9 && (oxState == 3 || oxState == 5 || (oxState == 7 && atNo != 35))) { // Br cannot act as 7
            // Counts ligands that are not F, Cl or O: 1 for each such single-bonded ligand, 20 for
            // a double-bonded non-O ligand or for any bond of type above 2, so one such bond alone
            // exceeds the limit of 1.
            int numberOfnotHalogenorOAtoms = 0;
            for (int j = 0; j < atom.getBondCount(); j++) {
                MolBond mb = atom.getBond(j);
                if (mb != null) {
                    final int bondType = mb.getType();
                    if (bondType == 1) {
                        MolAtom ligand = mb.getOtherAtom(atom);
                        final int ligAtNo = ligand.getAtno();
                        if (ligAtNo != 9 && ligAtNo != 17 && ligAtNo != 8 && ligAtNo <= 109) { //excl. F, Cl,O, pseudos
                            numberOfnotHalogenorOAtoms++;
                        }
                    } else if (bondType == 2) {
                        MolAtom ligand = mb.getOtherAtom(atom);
                        final int ligAtNo = ligand.getAtno();
                        if (ligAtNo != 8 && ligAtNo <= 109) { //excl. O, pseudos
                            numberOfnotHalogenorOAtoms += 20;
                        }
                    } else if (bondType > 2) {
                        numberOfnotHalogenorOAtoms += 20;
                    }
                }
            }
            // At most one ordinary single-bonded ligand is tolerated; e.g. perchlorate Cl with
            // three =O and one -O (14 electrons, state 7) counts 0 and is valid, while two carbon
            // ligands fail. Either way the H count and charge are set to 0.
            if (numberOfnotHalogenorOAtoms > 1) {
                atom.setValenceError(true);
                a.calculatedImplicitHCount = 0;
                a.calculatedCharge = 0;
                return;
            } else {
                atom.setValenceError(false);
                a.calculatedImplicitHCount = 0;
                a.calculatedCharge = 0;
                return;
            }
        }
    }

    // 16th column
    private static void checkOxigenFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        final int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        int[] bonds = getBonds(atom);
        HybridisationState hState = getOxigenFamilyHybridisationState(atom, electronCountInBonds, bonds);
        final int bondCount = atom.getRealBondCount();
        int nH = 0;
        int prevHc = atom.getImplicitHcount();
        // Exits that return early set the flag anew, while paths reaching the end of the method
        // keep this error; a negative count there is flagged by check.
        if (charge > +1) {
            atom.setValenceError(true);
        }
        switch (hState) {
            case SP:
                nH = 2;
                break;
            case SP2:
                // One double bond: base 2, so a carbonyl O ends at 2 - 2 = 0; an S that also has
                // two aromatic bonds gets base 4.
                if (bonds[2] == 1) {
                    nH = 2;
                    if (atom.getAtno() == 16 && bonds[4] == 2) {//aromatic S
                        nH += 2;
                    }
                    break;
                }

                if (bondCount == 2) {
                    // Two bonds summing to 4 electrons is a single plus an aromatic bond here;
                    // only the neutral singlet is valid, and nH is still 0 at this point.
                    // two aromatic bonds (3 electrons each) of a neutral ring O/S (furan, thiophene)
                    if (electronCountInBonds == 4 || electronCountInBonds == 6 && bonds[4] == 2 && charge == 0) { //Lone pair
                        if (charge != 0 || radical != 0) {
                            // only neutral singlets allowed
                            atom.setValenceError(true);
                            return;
                        } else {
                            a.calculatedImplicitHCount = nH;
                            a.calculatedCharge = nH;
                            atom.setValenceError(false);
                            return;
                        }
                    }
                    // Six electrons not accepted above as a neutral ring atom, e.g. a +1 atom with
                    // two aromatic bonds as in a pyrylium-type O, are valid only as a non-radical
                    // +1 with no hydrogens.
                    if (electronCountInBonds == 6) {
                        if (radical == 0 && charge == +1) {
                            a.calculatedImplicitHCount = 0;
                            a.calculatedCharge = charge;
                            atom.setValenceError(false);
                            return;
                        } else {
                            atom.setValenceError(true);
                            return;
                        }
                    }
                }
                // Any other aromatic combination reaching here is an error.
                atom.setValenceError(true);
                return;
            case SP3:
                nH = 2;
                break;
            case SP3D:
                nH = 4;
                break;
            case SP3D2:
                nH = 6;
                break;
            case NONE:
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
        }
        // Common tail; e.g. an SP3 O with one single bond and charge +1 gives 2 - 1 + 1 = 2.
        nH -= (electronCountInBonds / 2);
        // Te whose count is 2 at this point gains 2 more; a bare neutral Te, which the classifier
        // turns into SP3, ends with 2 + 2 = 4.
        if (atom.getAtno() == 52 && nH == 2) { // Te
            nH += 2;
        }
        nH += charge;
        nH -= radical;

        // e.g. a neutral S radical with three single bonds (6 electrons, SP3) gives 2 - 3 - 1 = -2
        // and is reset to 0.
        if (atom.getAtno() == 16) { // as Sulphur
            if (nH == -2 && radical - charge == 1) {
                nH = 0;
            }
            if (nH == -1 && radical == 1 && electronCountInBonds >= 8) {
                nH = 1;
            }
            if (nH < 0 && prevHc > 0) {
                nH = prevHc;
            }
        }

        a.calculatedImplicitHCount = nH;
        a.calculatedCharge = charge;
    }

    /**
     * Starts from the carbon-family state; for S and heavier, unless the atom has exactly two
     * aromatic bonds, 8 bonding electrons mean SP3D and more than 8 mean SP3D2, e.g. a sulfoxide S
     * with one double and two single bonds (8) is SP3D and gets 4 - 4 = 0. A bare Te or Po that
     * the carbon rule left as NONE is treated as SP3.
     */
    private static HybridisationState getOxigenFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {

        HybridisationState result = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

        final int atno = atom.getAtno();
        if (atno >= 16) { // S or above

            if (bonds[4] != 2) {
                if (electronCountInBonds == 8) {
                    result = HybridisationState.SP3D;
                }
                else if (electronCountInBonds > 8) {
                    result = HybridisationState.SP3D2;
                }
            }
            if (result == HybridisationState.NONE && (atno == 52 || atno == 84)) {
                result = HybridisationState.SP3;
            }
            // Te or Po
        }
        return result;
    }

    // 15th column
    private static void checkNitrogenFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        final int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        int[] bonds = getBonds(atom);
        HybridisationState hState = getNitrogenFamilyHybridisationState(atom, electronCountInBonds, bonds);
        final int bondCount = atom.getRealBondCount();
        final int prevHc = atom.getImplicitHcount();

        int nH = 0;
        switch (hState) {
            case SP:
                // One triple bond: nH = charge - radicals - (order sum - 3), so a nitrile N (6
                // electrons) gets 0; a negative result falls back to a positive stored H count and
                // is otherwise left negative for check to flag.
                if (bonds[3] == 1) {
                    nH = charge;
                    nH -= radical;
                    nH -= (electronCountInBonds / 2) - 3;
                    if (nH < 0) {
                        if (prevHc > 0) {
                            nH = prevHc;
                        }
                    }
                    a.calculatedCharge = charge;
                    a.calculatedImplicitHCount = nH;
                    atom.setValenceError(false);
                    break;
                }
                if (bonds[2] == 2) { // R=N=R or R=N=
                    nH = -charge;
                    nH -= radical;

                    // A neutral atom with two double bonds and one single bond (10 electrons) is
                    // the pentavalent form with no hydrogens.
                    if (bonds[1] == 1 && charge == 0 && radical == 0 && electronCountInBonds == 10) {
                        atom.setValenceError(false);
                        a.calculatedCharge = 0;
                        a.calculatedImplicitHCount = 0;
                        return;
                    }

                    // Otherwise the cumulated N is read as a +1 cation. With a fixed charge other
                    // than +1, only a neutral non-radical N with exactly two bonds, both to O, is
                    // accepted; with a free charge or charge +1, any two-bonded atom becomes +1
                    // with no H.
                    a.calculatedCharge = +1;
                    if (!a.chargeNotSet && charge != 1) {
                        if (bondCount == 2 && atom.getLigand(0).getAtno() == 8 && atom.getLigand(1).getAtno() == 8
                                && radical == 0 && charge == 0) {
                            atom.setValenceError(false);
                            a.calculatedCharge = 0;
                            a.calculatedImplicitHCount = nH;
                            return;
                        }
                    } else if (bondCount == 2) {
                        atom.setValenceError(false);
                        a.calculatedCharge = +1;
                        a.calculatedImplicitHCount = 0;
                        return;
                    }
                }
                atom.setValenceError(true);
                break;
            case SP2:
                // When the molecule's "ValenceCheck" property equals "N", a looser rule keeps the
                // stored H count (a count above 1 becomes 0) for fewer than 7 bonding electrons or
                // two aromatic bonds plus one single bond, and allows two aromatic bonds plus a
                // double bond only on a neutral non-radical; otherwise, and for atoms without a
                // Molecule parent, checkAromaticNitrogen decides.
                if (bonds[4] > 0) { // aromatic bonds
                    MoleculeGraph m = atom.getParent();
                    if ((m != null) && (m instanceof Molecule)) {
                        Object p = ((Molecule) m).getPropertyObject("ValenceCheck");
                        if ("N".equals(p)) {
                            if (electronCountInBonds < 7) {
                                a.calculatedCharge = charge;
                                nH = prevHc > 1 ? 0 : prevHc; //accepting 1
                                a.calculatedImplicitHCount = nH;
                                atom.setValenceError(false);
                            } else if ((bonds[4] == 2) && (bonds[2] == 1)) {
                                a.calculatedCharge = 0;
                                a.calculatedImplicitHCount = 0;
                                if (charge != 0 || radical != 0) {
                                    atom.setValenceError(true);
                                    return;
                                } else {
                                    atom.setValenceError(false);
                                }
                            } else if ((bonds[4] == 2) && (bonds[1] == 1)) {
                                a.calculatedCharge = charge;
                                nH = prevHc > 1 ? 0 : prevHc; //accepting 1
                                a.calculatedImplicitHCount = nH;
                                atom.setValenceError(false);
                            } else {
                                atom.setValenceError(true);
                            }
                        } else {
                            checkAromaticNitrogen(a, bonds, electronCountInBonds);
                        }
                        break; // aromatic base
                    } else {
                        checkAromaticNitrogen(a, bonds, electronCountInBonds);
                        break; // aromatic base
                    }
                }

                // Non-aromatic SP2: base 3, so an imine N with a double and a single bond gets 3 -
                // 3 = 0. A neutral N drawn as R3N=O (10 electrons) gives -2 and, having a double
                // bond to O, is accepted with 0 H.
                nH = 3;
                nH += charge;
                nH -= radical;
                nH -= (electronCountInBonds / 2);
                if (nH == -2 && charge == 0 && radical == 0 && hasDoubleBondedOxigen(atom)) {
                    nH = 0;
                }
                a.calculatedImplicitHCount = nH;
                a.calculatedCharge = charge;
                break;
            case SP3:
                // Saturated: an amine N with one single bond gets 3 - 1 = 2.
                nH = 3;
                nH += charge;
                nH -= radical;
                nH -= (electronCountInBonds / 2);

                // With a free charge, a +1 N with three single bonds (3 + 1 - 3 = 1) is turned
                // back into a neutral amine with no H.
                if (nH == 1 && a.chargeNotSet && charge == 1) {
                    a.calculatedImplicitHCount = 0;
                    a.calculatedCharge = 0;
                    atom.setValenceError(false);
                    break;
                }

                if (nH < 0) { // we must calculate a cationic form
                    // With a free charge, one bond too many becomes a cation: four single bonds
                    // give 3 - 4 = -1 and so R4N+ with 0 H. With a fixed charge, a positive stored
                    // H count is kept instead.
                    if (a.chargeNotSet && nH == -1) {
                        a.calculatedImplicitHCount = 0;
                        a.calculatedCharge = 1;
                        atom.setValenceError(false);
                        break;
                    } else {
                        if (prevHc > 0 && atom.getAtno() != 7) { // an over-bonded N stays an error (no 5 single bonds)
                            a.calculatedImplicitHCount = prevHc;
                            a.calculatedCharge = charge;
                            atom.setValenceError(false);
                            break;
                        }
                        atom.setValenceError(true);
                        break;
                    }
                } else {
                    atom.setValenceError(false);
                    a.calculatedImplicitHCount = nH;
                    a.calculatedCharge = charge;
                    break;
                }

            case SP3D:
                // Base 5 for pentavalent P-family atoms with up to five bond orders: PCl5 (10
                // electrons) gives 0, and a neutral P with four single bonds gives 5 - 4 = 1;
                // results outside 0 to 5 are errors.
                if (electronCountInBonds <= 10) {
                    nH = 5 - (electronCountInBonds / 2) - radical + charge;
                    if (nH < 0 && prevHc > 0) {
                        nH = prevHc;
                    }
                    if (nH < 6 && nH >= 0) {
                        a.calculatedCharge = charge;
                        a.calculatedImplicitHCount = nH;
                        atom.setValenceError(false);
                        break;
                    }
                    atom.setValenceError(true);
                    break;
                }
                atom.setValenceError(true);
                break;
            case SP3D2:
                // Hexavalent P-family atoms (order 6) are valid only as the -1 anion, as in PF6-.
                if (electronCountInBonds == 12 && radical == 0 && charge == -1) {
                    a.calculatedCharge = charge;
                    atom.setValenceError(false);
                    break;
                }
                atom.setValenceError(true);
                break;
            case NONE:
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
            default:
                atom.setValenceError(true);
        }
    }

    /**
     * True when any double bond leads to O or S.
     */
    private static boolean hasDoubleBondedOxigen(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond mb = atom.getBond(i);
            if (mb != null && mb.getType() == 2) {
                int atno = mb.getOtherAtom(atom).getAtno();
                if (atno == 8 || atno == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    // the atom is aromatic
    private static void checkAromaticNitrogen(AtomClass a, int[] bonds, int electronCountInBonds) {
        final MolAtom atom = a.ma;
        final List<MolAtom> ring = getSmallestAromaticRing(atom);
        int nH = 0;
        final int charge = atom.getCharge();

        // In a fused system, where some ring member has more than two aromatic bonds, a stored
        // count of 0 or 1 is kept together with the charge.
        if (ring == null || (leaveOriginalHCount(ring) && atom.getImplicitHcount() < 2)) {
            // Aromatic based, but not part of aromatic ring
            a.calculatedImplicitHCount = atom.getImplicitHcount();
            a.calculatedCharge = charge;
            atom.setValenceError(false);
            return;
        }

        int eletronCountInRing = getDelocalizedElectronCount(ring);

        // Replaces the count by the shortfall to the first 4i+2 above it: pyridine's five carbons
        // give 6 - 5 = 1 and pyrrole's four give 6 - 4 = 2; a count of exactly 6 gives 10 - 6 = 4,
        // and a count of 14 or more is left as it is.
        for (int i = 0; i < 4; i++) {
            if ((4 * i + 2 - eletronCountInRing) > 0) {
                eletronCountInRing = (4 * i + 2 - eletronCountInRing);
                break;
            }
        }

        if (eletronCountInRing == 1) {

            nH = 0;
            // A pyridine-type N that also carries a double bond, bringing it to 10 electrons,
            // starts from 2 - charge, and only charge 0 or +1 without radicals is allowed.
            if (electronCountInBonds == 10 && bonds[2] != 0) {
                nH = 2 - charge;
                if (charge != 0 && charge != 1 || atom.getRadicalCount() != 0) {
                    a.calculatedImplicitHCount = 0;
                    a.calculatedCharge = charge;
                    atom.setValenceError(true);
                    return;
                }
            }
        } else if (eletronCountInRing == 2) {
            nH = 1;
        }

        // The base aromatic bond contribution is 6, and it is lowered for N with an outside
        // substituent or with three aromatic bonds.
        // (Aromatic bonds count 3 electrons each here, so a pyrrole-type N keeps the base 6; lowering
        // it by its stored H count made the H count of [nH] flip between 1 and 0.)
        int electronCountInAromaticBonds = 6;
        // e.g. a +1 N with three aromatic bonds (9 electrons) subtracts (9 - 5) / 2 = 2 before the
        // charge is added back.
        if (bonds[4] == 3) {
            if (charge == 1) {
                electronCountInAromaticBonds--;
            } else {
                electronCountInAromaticBonds -= 3;
            }
        }
        nH -= ((electronCountInBonds - electronCountInAromaticBonds) / 2);
        nH += charge;
        nH -= atom.getRadicalCount();

        a.calculatedCharge = atom.getCharge();
        a.calculatedImplicitHCount = nH;
        // More than 2 hydrogens is an error here; a negative count is flagged later by check.
        if (nH > 2) {
            atom.setValenceError(true);
            return;
        }

        atom.setValenceError(false);
    }

    private static int getNumberOfNeighbourNitrogens(MolAtom atom, List<MolAtom> ring) {
        int result = 0;
        for (MolAtom ma : atom.getLigands()) {
            if (ma != null && (ma.getAtno() == 7 || ma.getAtno() == 15) && ring.contains(ma)) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Sums over every ring member except index 0, which is the atom being checked, since the ring
     * list starts with it.
     */
    private static int getDelocalizedElectronCount(List<MolAtom> ringAtoms) {
        int result = 0;
        for (int i = 1; i < ringAtoms.size(); i++) {
            result += getDelocElectronCount(ringAtoms.get(i), ringAtoms);
        }
        return result;
    }

    /**
     * Estimated pi-electron contribution of one ring atom: carbon gives 0, 1 or 2 by its double
     * bonds and charge, N and P give 2 when their lone pair joins the ring, O, Se, Te and Po give
     * 2, S gives 2 or 1 when +1, and any other element gives 1.
     */
    private static int getDelocElectronCount(MolAtom atom, List<MolAtom> ring) {
        // sp3 ring atoms may have a p-orbit with 2 electrons not participating in pi-bonding
        final int charge = atom.getCharge();
        switch (atom.getAtno()) {
            case 6: // carbon
                // The first double bond found, or the first aromatic bond leaving the ring,
                // decides; e.g. a ring carbon with =O gives 0, as in a pyridone carbonyl.
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolBond mb = atom.getBond(j);
                    if(mb != null) {
                        if (mb.getType() == MolBond.DOUBLE) {
                            MolAtom other = mb.getOtherAtom(atom);
                            if (other != null) {
                                if (other.getAtno() == 6) {
                                    return 1;
                                } else if (other.getAtno() == 7) {
                                    // ring of bond types 1..7, at most 7 atoms long
                                    if (getRingWithBondType(other, 7, 7) == null) {
                                        return 0; // -C=N+=C<
                                    } else {
                                        return 1; // C=N-C=
                                    }
                                } else {
                                    return 0; // =C=O; =C=S etc.
                                }
                            }
                        }
                        else if (mb.getType() == MolBond.AROMATIC) {
                            // something outside the aromatic ring
                            MolAtom other = mb.getOtherAtom(atom);
                            if (other != null && !ring.contains(other)) {
                                return 1;
                            }
                        }
                    }
                }
                // A carbanion adds its lone pair (2) and a carbocation adds none, as in the
                // cyclopentadienyl anion and the tropylium cation.
                if (charge == -1) {
                    return 2;
                }
                if (charge == 1) {
                    return 0;
                }
                return 1;
            case 7:
            case 15:
                // The lone pair counts (2) for an anion with no H or two bonds, or for a neutral
                // atom that is a radical, has exactly one H, or has three or more bonds without a
                // double bond to O or S; e.g. pyrrole N-H gives 2 and a pyridine N gives 1.
                if ((charge == -1 && (atom.getImplicitHcount() == 0||atom.getRealBondCount()==2)) ||
                        (charge == 0 && (atom.getRadical() == 1 || atom.getImplicitHcount() == 1 ||
                            atom.getRealBondCount() > 2 && !hasDoubleBondedOxigen(atom)))) {
                    return 2;
                }
                return 1;
            case 8: // oxigen
            case 34: // Se
            case 52: // Te
            case 84: // Po
                return 2;
            case 16: // sulphur
                if (charge == 1) {
                    return 1;
                }
                return 2;
        }
        return 1;
    }

    private static MolAtom getNeighbourWithDoubleBondedHetero(MolAtom atom) {
        for (MolAtom neighbour : atom.getLigands()) {
            MolBond mb = neighbour.getBondTo(atom);
            if (mb != null && mb.getType() == MolBond.AROMATIC) { // aromatic
                for (int i = 0; i < neighbour.getBondCount(); i++) {
                    if (neighbour.getBond(i).getType() == MolBond.DOUBLE) { // double bond
                        MolAtom o = neighbour.getBond(i).getOtherAtom(neighbour);
                        if (o.getAtno() != 6) {
                            return neighbour;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the ring touches a fused system, i.e. some member has more than two aromatic
     * bonds.
     */
    private static boolean leaveOriginalHCount(List<MolAtom> ring) {
        for (int i = 0; i < ring.size(); i++) {
            if (hasOutgoingAromaticBond(ring.get(i))) {
                return true; // the ring is part of a larger aromatic ring
            }
        }
        return false;
    }

    private static boolean hasOutgoingAromaticBond(MolAtom ma) {
        int numberOfAromaticBonds = 0;
        for (int i = 0; i < ma.getBondCount(); i++) {
            if (ma.getBond(i) != null && ma.getBond(i).getType() == MolBond.AROMATIC) {
                ++numberOfAromaticBonds;
            }
        }
        if (numberOfAromaticBonds > 2) {
            return true; // the ring is part of a larger aromatic ring
        }
        return false;
    }

    private static boolean hasOtherNitrogen3Bonds(MolAtom other) {
        return other.getCharge() != 1 && (other.getImplicitHcount() != 0 || other.getRadicalCount() > 0 || other.getRealBondCount() > 2);
    }

    private static int[] getOtherHeteroAtoms(MolAtom[] ring) {
        IntVector v = new IntVector();
        for (int i = 1; i < ring.length; i++) {
            if (ring[i].getAtno() != 6) {
                v.add(i);
            }
        }
        return v.toArray();
    }

    private static List<MolAtom> getSmallestAromaticRing(MolAtom atom) {
        return getRingWithBondType(atom, MolBond.AROMATIC, 10);
    }

    /**
     * Breadth-first search for the shortest cycle through atom using only bonds whose type shares
     * a bit with the mask type; paths is a FIFO queue of partial paths, each starting at atom.
     * Returns the cycle without the closing repeat of atom, so index 0 is atom, or null when the
     * queue empties or a path grows beyond maxLength.
     */
    private static List<MolAtom> getRingWithBondType(MolAtom atom, int type, int maxLength) {
        ArrayList<ArrayList<MolAtom>> paths = new ArrayList<ArrayList<MolAtom>>();

        ArrayList<MolAtom> first = new ArrayList<MolAtom>();
        first.add(atom);
        paths.addAll(extendPathsFrom(first, type));

        ArrayList<MolAtom> currentPath;

        // Paths are dequeued in order of length, so the first one that ends back at atom is a
        // shortest ring.
        currentPath = paths.remove(0);

        while (currentPath.get(currentPath.size() - 1) != atom) {
            if (paths.size() == 0 || currentPath.size() > maxLength) {
                return null;
            }
            paths.addAll(extendPathsFrom(currentPath, type));
            currentPath = paths.remove(0);
        }
        // Drops the closing duplicate, e.g. [A, B, C, A] becomes [A, B, C].
        currentPath.remove(currentPath.size() - 1);
        return currentPath;
    }

    /**
     * Extends a path by one bond to each ligand not yet on it, or back to the start to close a
     * ring. Returning to the start is refused for a two-atom path, so a single bond A-B is never
     * read as a ring [A, B, A], while [A, B, C] with C bonded to A closes a three-membered ring.
     */
    private static Collection<? extends ArrayList<MolAtom>> extendPathsFrom(ArrayList<MolAtom> source, int type) {
        ArrayList<ArrayList<MolAtom>> result = new ArrayList<ArrayList<MolAtom>>();
        MolAtom sourceAtom = source.get(source.size() - 1);
        for (MolAtom ma : sourceAtom.getLigands()) {
            if (!source.contains(ma) || source.size() != 2 && ma == source.get(0)) {
                MolBond mb = sourceAtom.getBondTo(ma);
                // The bond type is tested as a bit mask against type, not for equality.
                if (mb != null && (mb.getType() & type) != 0) {
                    ArrayList<MolAtom> path = new ArrayList<MolAtom>(source);
                    path.add(ma);
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Starts from the carbon-family state; for P and heavier, 8 bonding electrons with charge
     * below +1, or more than 3 stored hydrogens, mean SP3D, except that a +1 atom with 4 stored H
     * (a PH4+-type ion) keeps its carbon state; 12 electrons with charge below +1 mean SP3D2. A
     * bare Sb left as NONE becomes SP3.
     */
    private static HybridisationState getNitrogenFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
        HybridisationState result = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

        if (atom.getAtno() > 7) { // P or above
            if (electronCountInBonds == 8 && atom.getCharge() < 1 || atom.getImplicitHcount() > 3) {
                if (atom.getImplicitHcount() == 4 && atom.getCharge() == 1) {
                    return result;
                } else {
                    result = HybridisationState.SP3D;
                }
            } else if (electronCountInBonds == 12 && atom.getCharge() < 1) {
                result = HybridisationState.SP3D2;
            }
            if (result == HybridisationState.NONE && atom.getAtno() == 51) {
                result = HybridisationState.SP3;
            } // Sb
        }
        return result;
    }

    /**
     * Group 14 rule. nH = 4 - |charge| - radicals - bond-order sum is computed once up front, so a
     * cation and an anion both lose one H, e.g. a bare CH3+ or CH3- gets 3. SP requires a triple
     * bond for a one-bond atom or a neutral two-bond centre of 8 electrons; SP2 branches by bond
     * count; hypervalent or bare heavy atoms go to the oxidation-state table.
     */
    private static void checkCarbonFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        final int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        int[] bonds = getBonds(atom);
        HybridisationState hState = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);
        final int bondCount = atom.getRealBondCount();
        int nH = 4;
        nH -= Math.abs(charge);
        nH -= radical;
        nH -= (electronCountInBonds / 2);
        switch (hState) {
            case SP:
                // One bond must be a triple: a terminal alkyne C gets 4 - 3 = 1. Pb with 2 is
                // accepted, but a keeps its defaults of 0.
                if (bondCount == 1) {
                    if (bonds[3] != 1) {
                        atom.setValenceError(true);
                        break;
                    }
                    if (nH < 0 || nH > 1) {
                        atom.setValenceError(true);
                        if (nH == 2 && atom.getAtno() == 82) {
                            atom.setValenceError(false);
                        }
                        break;
                    }
                    atom.setValenceError(false);
                    a.calculatedImplicitHCount = nH;
                    a.calculatedCharge = charge;
                } else if (bondCount == 2) {
                    if (electronCountInBonds == 8 && radical == 0 && charge == 0) {
                        // only neutral
                        a.calculatedCharge = 0;
                        a.calculatedImplicitHCount = 0;
                        atom.setValenceError(false);
                    } else {
                        atom.setValenceError(true);
                    }
                } else {
                    atom.setValenceError(true);
                }
                break;
            case SP2:
                // Exactly one double bond: =CH2 gets 4 - 2 = 2 and a C=C carbon with one single
                // bond gets 1; the computed charge is set to 0.
                if (bonds[2] == 1) { //vinyl
                    a.calculatedCharge = 0;
                    a.calculatedImplicitHCount = nH;
                    atom.setValenceError(false);
                    break;
                }
                // Two bonds without exactly one double bond, e.g. a benzene C with two aromatic
                // bonds: 4 - 3 = 1. A charge of +1 or -1 keeps the stored count instead, and one
                // single plus one aromatic bond loses one more H.
                if (bondCount == 2) { //CR+, R-
                    a.calculatedCharge = charge;
                    if (charge == 1 || charge == -1) {
                        nH = atom.getImplicitHcount();
                    }

                    if (bonds[1] == 1 && bonds[4] == 1) {
                        nH--;
                    }

                    if (nH < 0 || nH > 2) {
                        atom.setValenceError(true);
                        break;
                    }
                    atom.setValenceError(false);
                    a.calculatedImplicitHCount = nH;
                    a.calculatedCharge = charge;
                    break;
                }
                if (bondCount == 3) {
                    // Three bonds with 7 to 10 electrons, e.g. a substituted or fused benzene C (8
                    // or 9), are accepted with no H when neutral and with nH when charged +1 or
                    // -1; a 6-electron -1 anion is also allowed.
                    if (electronCountInBonds == 6 && charge == -1 || (electronCountInBonds >= 7 && electronCountInBonds <= 10)) {
                        if (charge * charge > 1 || radical != 0) {
                            atom.setValenceError(true);
                            break;
                        }
                        if (charge != 0) {
                            a.calculatedImplicitHCount = nH;
                        } else {
                            a.calculatedImplicitHCount = 0;
                        }
                        a.calculatedCharge = charge;
                        atom.setValenceError(false);
                        break;
                    } else if (bonds[4] == 2 && bonds[1] == 1) {
                        if (charge == 1) {
                            a.calculatedCharge = 1;
                            a.calculatedImplicitHCount = nH;
                            atom.setValenceError(false);
                        } else {
                            atom.setValenceError(true);
                        }
                        break;
                    } else if (bonds[9] == 1) {
                        a.calculatedCharge = 0;
                        a.calculatedImplicitHCount = nH;
                        atom.setValenceError(false);
                        break;
                    }

                } else if (bondCount == 4 && charge == 1 && radical == 0) {
                    a.calculatedCharge = 1;
                    a.calculatedImplicitHCount = (5 - (electronCountInBonds / 2));
                    atom.setValenceError(false);
                    break;
                }
                // A single aromatic bond counts as 3 electrons, halved to 1 by integer division,
                // so a neutral atom gets 3 - 1 = 2 hydrogens.
                if (bondCount == 1) {
                    nH = 3 + charge;
                    nH -= radical;
                    nH -= electronCountInBonds / 2;

                    a.calculatedCharge = charge;
                    a.calculatedImplicitHCount = nH;
                    atom.setValenceError(false);
                    break;
                }
                atom.setValenceError(true);
                break;
            case SP3:
                // Same formula as nH above. Pb with 2 or more loses 2, e.g. Pb with one single
                // bond: 4 - 1 = 3, then 1.
                int nHyd = 4;
                nHyd -= Math.abs(charge);
                nHyd -= radical;
                nHyd -= (electronCountInBonds / 2);

                if (nHyd >= 0) {
                    if (atom.getAtno() == 82 && nHyd >= 2) {
                        nHyd -= 2;
                    }
                    atom.setValenceError(false);
                    a.calculatedImplicitHCount = nHyd;
                    a.calculatedCharge = charge;
                    break;
                }
                atom.setValenceError(true);
                break;
            case SP3D:
            case SP3D2:
            case NONE:
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
            default:
                atom.setValenceError(true);
        }
    }

    /**
     * Accepts the atom when charge + stored H count + radicals equals one of the element's listed
     * oxidation states, keeping the stored H count and charge; returns true, meaning an error,
     * when none matches or the element lists none.
     */
    private static boolean checkOxStates(AtomClass a, MolAtom atom, int charge, int radical) {
        int atNo = atom.getAtno();
        int impH = atom.getImplicitHcount();
        int oxState = charge + impH + radical;
        for (int i = 0; i < MolAtom.numoxstatesOf(atNo); i++) {
            if (oxState == MolAtom.oxstateOf(atNo, i)) {
                a.calculatedCharge = charge;
                a.calculatedImplicitHCount = impH;
                return false;
            }
        }
        return true;
    }

    /**
     * Base classifier shared by the carbon, nitrogen and oxygen families: SP2 for exactly one
     * double bond and no triple or for any aromatic bond, otherwise SP for two or more double
     * bonds or any triple, else SP3; e.g. a CO2 carbon is SP. For atoms heavier than Ne, an order
     * sum of single, double and triple bonds of 5 or 6 means SP3D or SP3D2, and an unbonded atom
     * from Sn on is NONE.
     */
    private static HybridisationState getCarbonFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {

        HybridisationState result = HybridisationState.SP3;

        if ((bonds[2] == 1) && (bonds[3] == 0) || bonds[4] > 0) {
            result = HybridisationState.SP2;
        } else {
            if (bonds[2] > 1 || bonds[3] > 0) {
                result = HybridisationState.SP;
            }
        }

        if (atom.getAtno() > 10) { // Na or above
            final int singleAndDoubleAndTripleCount = bonds[1] + 2 * bonds[2] + 3 * bonds[3];
            if (singleAndDoubleAndTripleCount == 5) {
                result = HybridisationState.SP3D;
            }
            if (singleAndDoubleAndTripleCount == 6) {
                result = HybridisationState.SP3D2;
            }
        }

        if (electronCountInBonds == 0 && atom.getAtno() >= 50) {// Sn or above
            result = HybridisationState.NONE;
        }
        return result;
    }

    /**
     * Group 13 rule. SP is a neutral 0-H atom at 6 electrons or a -1 anion at 8; SP2 uses nH = 3 -
     * order sum - radicals - charge, e.g. BF3 gives 0 and a bare B gives 3; four bonds (SP3) are
     * valid only as the -1 borate-type anion with no H.
     */
    private static void checkBoronFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        HybridisationState hState = getBoronFamilyHybridisationState(atom, electronCountInBonds);
        switch (hState) {
            case SP:
                if (radical != 0) {
                    atom.setValenceError(true);
                    break;
                }
                // At 8 electrons the charge is forced to -1 when free, giving -1 - (-1) = 0
                // hydrogens; a fixed charge other than -1 leaves a negative count for check to
                // flag.
                if (electronCountInBonds == 8) {
                    if (charge == -1 || a.chargeNotSet) {
                        a.calculatedCharge = -1;
                        charge = -1;
                    }
                    a.calculatedImplicitHCount = (-1 - charge - radical);
                    atom.setValenceError(false);
                } else {
                    if (electronCountInBonds == 6) {
                        if (charge != 0) {
                            atom.setValenceError(true);
                            break;
                        }
                        a.calculatedImplicitHCount = 0;
                        atom.setValenceError(false);
                    } else {
                        atom.setValenceError(true);
                    }
                }
                break;
            case SP2:
                int implHnum = (3 - (electronCountInBonds / 2) - radical - charge);
                a.calculatedImplicitHCount = implHnum;
                if (atom.getAtno() == 13 && atom.getRealBondCount() == 1 && implHnum == 2) {
                    a.calculatedImplicitHCount = 0;
                }
                int radCharge = charge;
                if (radCharge < 0) {
                    radCharge = -radCharge;
                }
                radCharge += radical;
                // A negative count is not flagged here but by check.
                if (radCharge > 3 || a.calculatedImplicitHCount > 4) {
                    atom.setValenceError(true);
                } else {
                    atom.setValenceError(false);
                }
                break;
            case SP3:
                if (electronCountInBonds == 8) {
                    if (radical != 0 || (charge != -1 && !a.chargeNotSet)) {
                        atom.setValenceError(true);
                        break;
                    }
                    a.calculatedCharge = -1;
                    a.calculatedImplicitHCount = 0;
                    atom.setValenceError(false);
                } else {
                    atom.setValenceError(true);
                }
                break;
            case NONE:
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
            default:
                atom.setValenceError(true);
        }
    }

    /**
     * No bonds gives SP2 for B and NONE for heavier members; one bond is SP only when it is a
     * triple (6 electrons); two bonds are SP at 8 electrons, INVALID above 8 and SP2 otherwise;
     * three bonds are SP2 and four SP3. Any other bond count, including bonding electrons from
     * attachment points without real bonds, is INVALID.
     */
    private static HybridisationState getBoronFamilyHybridisationState(MolAtom atom, int electronCountInBonds) {

        HybridisationState result = HybridisationState.INVALID;
        final int bondCount = atom.getRealBondCount();
        if (bondCount == 0 && electronCountInBonds == 0) {
            if (atom.getAtno() == 5) { // B
                result = HybridisationState.SP2;
            } else {
                result = HybridisationState.NONE;
            }
        } else {
            if (bondCount == 1) {
                if (electronCountInBonds == 6) {
                    result = HybridisationState.SP;
                } else {
                    result = HybridisationState.SP2;
                }
            } else {
                if (bondCount == 2) {
                    if (electronCountInBonds == 6) {
                        result = HybridisationState.SP2;
                    } else {
                        if (electronCountInBonds == 8)
                        {
                            result = HybridisationState.SP;
                        } else {
                            if (electronCountInBonds > 8) {
                                result = HybridisationState.INVALID;
                            } else {
                                result = HybridisationState.SP2;
                            }
                        }
                    }
                } else {
                    if (bondCount == 3) {
                        result = HybridisationState.SP2;
                    } else {
                        if (bondCount == 4) {
                            result = HybridisationState.SP3;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts only four forms, each with no implicit H: the bare +2 ion, a neutral non-radical
     * atom with bond-order sum 2, the bare neutral atom, and the bare neutral atom with radical
     * count 2.
     */
    private static void checkAlkaliEarthMetal(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        final int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        if (electronCountInBonds == 0 && charge == +2 && radical == 0) {
            a.calculatedCharge = 2;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        // CaH2
        if (electronCountInBonds == 4 && charge == 0 && radical == 0) { //covalent
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == 0 && radical == 0) {
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == 0 && radical == 2) { //[Ca]
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }

        atom.setValenceError(true);
    }

    /**
     * Accepts the bare +1 ion, a bare neutral atom, one single bond, a bare neutral radical and,
     * for hydrogen, the bare hydride anion. A bare neutral H becomes H+ when its charge is free
     * and is an error when its charge is fixed.
     */
    private static void checkAlkaliMetal(AtomClass a) {
        MolAtom atom = a.ma;
        final int charge = atom.getCharge();
        final int radical = atom.getRadicalCount();
        int electronCountInBonds = getBondingElectronCount(atom);

        if (electronCountInBonds == 0 && charge == 1 && radical == 0) {
            a.calculatedCharge = 1;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == 0 && radical == 0) {
            if (atom.getAtno() == 1) { //H
                if (a.chargeNotSet) {
                    a.calculatedCharge = 1; // H+
                } else {
                    if (charge != 1) {
                        atom.setValenceError(true);
                        return;
                    }
                }
            } else {
                a.calculatedCharge = 0;
            }
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }

        // hydride
        if (electronCountInBonds == 0 && charge == -1 && atom.getAtno() == 1) {
            atom.setValenceError(false);
            return;
        }

        if (electronCountInBonds == 2 && charge == 0 && radical == 0) {
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }

        if (electronCountInBonds == 0 && radical == 1 && charge == 0) {
            atom.setValenceError(false);
            return;
        }

        atom.setValenceError(true);
    }

    /**
     * Counts a single bond as 2 electrons, as the halving to bond orders elsewhere assumes, plus 2
     * electrons for each attachment point still free. When outside bonds use more than the
     * available points, the error flag is set and Integer.MAX_VALUE returned.
     */
    private static int getBondingElectronCount(MolAtom atom) {
        int bondingElectronCount = atom.twicesumbonds(true, false);
        // Adding 2 fictive electrons from attachment points
        int atc = atom.getAttach();
        if (atc != 0) {
            // An attach value of 3 means two points, any other non-zero value one; e.g. value 3
            // with one outside single bond leaves 2 - 1 = 1 point, adding 2 electrons.
            atc = (atc == 3 ? 2 : 1) - getAttachSumBondOrders(atom);

            if (atc < 0) {
                atom.setValenceError(true);
                return Integer.MAX_VALUE;
            }
        }
        int valenceElectronCount = 2 * atc + bondingElectronCount;
        return valenceElectronCount;
    }

    /**
     * Counts bonds into an array indexed by type (1 single, 2 double, 3 triple, 4 aromatic as the
     * callers read it), ignoring bonds to atoms with atomic number 130.
     */
    private static int[] getBonds(MolAtom ma) {
        int result[] = new int[15];
        int bondC = ma.getBondCount();
        MolBond mb;
        for (int i = 0; i < bondC; i++) {
            mb = ma.getBond(i);
            if (mb.getOtherAtom(ma).getAtno() != 130) {
                result[mb.getType()]++;
            }
        }
        return result;
    }

    /**
     * Sum of orders of bonds to atoms outside the attach parent S-group, with types 1 to 3 counted
     * as themselves and any other type as 1; 0 when there is no such S-group.
     */
    private static int getAttachSumBondOrders(MolAtom atom) {
        int n = 0;
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg != null) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond b = atom.getBond(i);
                MolAtom a = b.getOtherAtom(atom);
                if (!sg.hasAtom(a)) {
                    final int t = b.getType();
                    n += (t > 0 && t <= 3 ? t : 1);
                }
            }
        }
        return n;
    }

    /**
     * Flags a superatom S-group atom whose external bonds need more attachment capacity than its
     * attach atoms offer: each attach atom gives 2 if its attach value is 3 and 1 otherwise, and
     * each external bond adds its type. E.g. one attach atom with value 1 and one outside double
     * bond gives 1 < 2, an error.
     */
    public static void chekSgroupAtom(SgroupAtom sgroupAtom) {
        final SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        final MolAtom[] attach = sgroup.getAttachAtoms();
        int att = 0;
        int connections = 0;
        for (MolAtom ma : attach) {
            att += (ma.getAttach() == 3 ? 2 : 1);
        }
        for (int j = 0; j < sgroupAtom.getBondCount(); j++) {
            final MolAtom aa = sgroupAtom.getLigand(j);
            // Only bonds to ligands that are not members of the S-group count as external.
            if (sgroup.indexOf(aa) < 0) {
                connections += sgroupAtom.getBond(j).getType();
            }
        }
        sgroupAtom.setValenceError(att < connections);
    }
}
