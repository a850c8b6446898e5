// Stand-in for the NMR shift prediction engine (additive increment rules).
package beldetia.calculations.nmr;

import beldetia.calculations.clean.CdkConvert;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.List;

/**
 * Stand-in for the NMR shift prediction engine: additive increment rules (13C: Grant-Paul type
 * alkyl increments, substituent increments of aromatic, alkene and carbonyl carbons; 1H: base
 * shift of the carrying atom plus alpha substituent increments). Shifts are in ppm. Atoms with
 * elements outside C, H, N, O, halogens get a larger error and a worse classification.
 */
public class NMRShiftPredictor {

    /**
     * setNucleus() does not change the coefficients, so the error of 1H predictions uses the 13C
     * typical error unless setTrainingResults() is called too.
     */
    private NMRSpectrum.Nucleus nucleus = NMRSpectrum.Nucleus.C13;
    private NMRCoefficient coefficients = NMRCoefficient.C13;
    /**
     * The error and classification of the most recent predict() call, both set by classify().
     */
    private double shiftError;
    private NMRCoefficient.ErrorClassification classification;
    /**
     * The cache is keyed by object identity, so edits to the same Molecule object after its first
     * conversion are not seen.
     */
    private Molecule cachedMol;
    private IAtomContainer cachedAc;

    public void setNucleus(NMRSpectrum.Nucleus n) {
        nucleus = n;
    }

    public void setTrainingResults(NMRCoefficient c) {
        coefficients = c;
    }

    public double getShiftError() {
        return shiftError;
    }

    public NMRCoefficient.ErrorClassification getClassification() {
        return classification;
    }

    public double predict(MoleculeWithFocusAtom m) {
        if (m.getMolecule() != cachedMol) {
            cachedMol = m.getMolecule();
            cachedAc = CdkConvert.configure(CdkConvert.toCdk(cachedMol));
        }
        // The focus index is used as is as an index into the converted container.
        IAtom a = cachedAc.getAtom(m.getFocusAtom());
        classify(a);
        return nucleus == NMRSpectrum.Nucleus.H1 ? predictH(a) : predictC(a);
    }

    /**
     * Only the neighbours are graded, not the atom itself. A neighbour that is S or P gives level
     * 1; any element outside H, C, N, O, F, Cl, Br, I, or any charged neighbour, gives level 2.
     * The error is the typical error times 2^level: for 13C and a Si neighbour it is 3.0 × 4 = 12
     * ppm.
     */
    private void classify(IAtom a) {
        int level = 0;
        for (IAtom n : neighbours(a)) {
            int z = n.getAtomicNumber();
            if (z == 16 || z == 15) {
                level = Math.max(level, 1);
            } else if (!(z == 1 || z == 6 || z == 7 || z == 8 || z == 9 || z == 17 || z == 35 || z == 53)) {
                level = 2;
            }
            if (n.getFormalCharge() != null && n.getFormalCharge() != 0) {
                level = 2;
            }
        }
        // The index relies on the declaration order good, medium, poor.
        classification = NMRCoefficient.ErrorClassification.values()[level];
        shiftError = coefficients.getTypicalError() * (1 << level);
    }

    private List<IAtom> neighbours(IAtom a) {
        return cachedAc.getConnectedAtomsList(a);
    }

    private int hCount(IAtom a) {
        // Implicit hydrogens plus explicit H neighbours.
        int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
        for (IAtom n : neighbours(a)) {
            if (n.getAtomicNumber() == 1) {
                h++;
            }
        }
        return h;
    }

    private IBond.Order order(IAtom a, IAtom b) {
        IBond bond = cachedAc.getBond(a, b);
        // Aromatic bonds report UNSET, so they never count as single, double or triple bonds in
        // the tests below.
        return bond.isAromatic() ? IBond.Order.UNSET : bond.getOrder();
    }

    private boolean hasDouble(IAtom a, int z) {
        for (IAtom n : neighbours(a)) {
            if (n.getAtomicNumber() == z && order(a, n) == IBond.Order.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    private boolean hasTriple(IAtom a) {
        for (IAtom n : neighbours(a)) {
            if (order(a, n) == IBond.Order.TRIPLE) {
                return true;
            }
        }
        return false;
    }

    private boolean isCarbonyl(IAtom a) {
        return a.getAtomicNumber() == 6 && hasDouble(a, 8);
    }

    private double predictC(IAtom a) {
        // A carbonyl carbon with a singly bonded O or any N gives 172; otherwise it gives 200 when
        // it carries H and 207 when it does not.
        if (isCarbonyl(a)) {
            for (IAtom n : neighbours(a)) {
                int z = n.getAtomicNumber();
                if ((z == 8 && order(a, n) == IBond.Order.SINGLE) || z == 7) {
                    return 172;
                }
            }
            return hCount(a) > 0 ? 200 : 207;
        }
        // A triple bond gives 118 when a neighbour is N and 75 otherwise.
        if (hasTriple(a)) {
            for (IAtom n : neighbours(a)) {
                if (n.getAtomicNumber() == 7) {
                    return 118;
                }
            }
            return 75;
        }
        if (a.isAromatic()) {
            return aromaticC(a);
        }
        // Alkene carbons start at 123. Heavy atoms on the doubly bonded partner subtract 8 (39 for
        // O), and heavy substituents on this atom add 10 (29 for O). In propene the CH2 carbon
        // gives 123 - 8 = 115 and the CH carbon gives 123 + 10 = 133.
        if (hasDouble(a, 6)) {
            double d = 123;
            for (IAtom n : neighbours(a)) {
                if (n.getAtomicNumber() > 1 && order(a, n) == IBond.Order.DOUBLE) {
                    for (IAtom nn : neighbours(n)) {
                        if (nn != a && nn.getAtomicNumber() > 1) {
                            d -= nn.getAtomicNumber() == 8 ? 39 : 8;
                        }
                    }
                } else if (n.getAtomicNumber() > 1) {
                    d += n.getAtomicNumber() == 8 ? 29 : 10;
                }
            }
            return d;
        }
        // Saturated carbons use alpha increments by element, +9.4 for each heavy beta atom and
        // -2.5 for each heavy gamma atom. An ethane carbon gives -2.3 + 9.1 = 6.8; H neighbours
        // add nothing because their only neighbour is the atom itself.
        double d = -2.3;
        for (IAtom n : neighbours(a)) {
            switch (n.getAtomicNumber()) {
                case 1: break;
                case 6: d += n.isAromatic() ? 22 : isCarbonyl(n) ? 12 : 9.1; break;
                case 7: d += 28; break;
                case 8: d += 49; break;
                case 9: d += 68; break;
                case 16: d += 11; break;
                case 17: d += 31; break;
                case 35: d += 20; break;
                case 53: d -= 6; break;
                default: d += 10;
            }
            for (IAtom nn : neighbours(n)) {
                if (nn != a && nn.getAtomicNumber() > 1) {
                    d += 9.4;
                    for (IAtom n3 : neighbours(nn)) {
                        if (n3 != n && n3 != a && n3.getAtomicNumber() > 1) {
                            d -= 2.5;
                        }
                    }
                }
            }
        }
        // The result is clamped to the range 0 to 95 ppm.
        return Math.max(0, Math.min(95, d));
    }

    /** Benzene 128.5 with ipso, ortho and para increments of the substituents. */
    private double aromaticC(IAtom a) {
        double d = 128.5;
        for (IAtom n : neighbours(a)) {
            if (n.isAromatic()) {
                if (n.getAtomicNumber() == 7) {
                    // A ring nitrogen next to the carbon adds 21 on top of its substituent
                    // increments.
                    d += 21;
                }
                d += substituentIncrement(n, a, 1);
                for (IAtom nn : neighbours(n)) {
                    if (nn != a && nn.isAromatic()) {
                        for (IAtom para : neighbours(nn)) {
                            // Walking ortho, then meta, then a ring atom not bonded to the carbon
                            // reaches the para atom. It is reached through both ortho neighbours,
                            // hence the halving.
                            if (para != n && para.isAromatic() && cachedAc.getBond(para, a) == null) {
                                d += substituentIncrement(para, nn, 3) / 2;
                            }
                        }
                    }
                }
            } else if (n.getAtomicNumber() > 1) {
                int z = n.getAtomicNumber();
                // Ipso increments: O +28, N +19, F +35, Cl +6, Br -5.5, carbonyl carbon +9,
                // aromatic or alkene carbon +13, any other heavy atom +9.3. Phenol's ipso carbon
                // gives 128.5 + 28 = 156.5 and its ortho carbon 128.5 - 13 = 115.5.
                d += z == 8 ? 28 : z == 7 ? 19 : z == 9 ? 35 : z == 17 ? 6 : z == 35 ? -5.5
                        : isCarbonyl(n) ? 9 : n.isAromatic() || hasDouble(n, 6) ? 13 : 9.3;
            }
        }
        return d;
    }

    /** Increment at the ortho (pos 1) or para (pos 3) carbon from substituents of ring atom r. */
    private double substituentIncrement(IAtom r, IAtom from, int pos) {
        double d = 0;
        for (IAtom s : neighbours(r)) {
            // The atom the walk came from, ring atoms and hydrogens are not substituents.
            if (s == from || s.isAromatic() || s.getAtomicNumber() <= 1) {
                continue;
            }
            int z = s.getAtomicNumber();
            if (z == 8) {
                d += pos == 1 ? -13 : -8;
            } else if (z == 7) {
                d += pos == 1 ? -13 : -10;
            } else if (isCarbonyl(s)) {
                d += pos == 1 ? 1 : 5;
            }
        }
        return d;
    }

    private double predictH(IAtom h) {
        List<IAtom> ns = neighbours(h);
        if (ns.isEmpty()) {
            return 0;
        }
        // The first neighbour is taken as the carrying atom; a hydrogen with no neighbours gives
        // 0.
        IAtom x = ns.get(0);
        switch (x.getAtomicNumber()) {
            // OH gives 11.0 when bonded to a carbonyl carbon, 5.5 when bonded to an aromatic atom
            // and 2.0 otherwise, with the first matching neighbour deciding.
            case 8:
                for (IAtom n : neighbours(x)) {
                    if (isCarbonyl(n)) {
                        return 11.0;
                    }
                    if (n.isAromatic()) {
                        return 5.5;
                    }
                }
                return 2.0;
            case 7:
                for (IAtom n : neighbours(x)) {
                    if (isCarbonyl(n)) {
                        return 7.0;
                    }
                }
                // NH gives 8.0 on an aromatic N, 3.6 next to an aromatic atom and 1.5 otherwise;
                // carbonyl neighbours are checked first and give 7.0.
                return x.isAromatic() ? 8.0 : hasAromaticNeighbour(x) ? 3.6 : 1.5;
            case 16:
                return 1.6;
            case 6:
                break;
            default:
                return 1.0;
        }
        if (isCarbonyl(x)) {
            return 9.7;
        }
        if (x.isAromatic()) {
            // Aromatic H starts at 7.26, adds 1.3 per ring N neighbour and adds ortho substituent
            // increments divided by 25. An ortho OH gives 7.26 - 13/25 = 6.74.
            double d = 7.26;
            for (IAtom n : neighbours(x)) {
                if (n.isAromatic() && n.getAtomicNumber() == 7) {
                    d += 1.3;
                } else if (n.isAromatic()) {
                    d += substituentIncrement(n, x, 1) / 25;
                }
            }
            return d;
        }
        if (hasTriple(x)) {
            return 2.5;
        }
        if (hasDouble(x, 6)) {
            return 5.3;
        }
        int nh = hCount(x);
        // The count includes the predicted hydrogen itself, so 3 or more means a methyl.
        // Methanol's CH3 gives 0.9 + 2.4 = 3.3; a carbon neighbour with none of the listed
        // features adds 0.
        double d = nh >= 3 ? 0.9 : nh == 2 ? 1.3 : 1.5;
        for (IAtom n : neighbours(x)) {
            switch (n.getAtomicNumber()) {
                case 1: break;
                case 6: d += n.isAromatic() ? 1.4 : isCarbonyl(n) ? 1.2 : hasDouble(n, 6) ? 0.8 : hasTriple(n) ? 1.0 : 0; break;
                case 7: d += 1.5; break;
                case 8: d += 2.4; break;
                case 9: d += 3.3; break;
                case 17: d += 2.1; break;
                case 35: d += 1.9; break;
                default: d += 1.0;
            }
        }
        return d;
    }

    private boolean hasAromaticNeighbour(IAtom a) {
        for (IAtom n : neighbours(a)) {
            if (n.isAromatic()) {
                return true;
            }
        }
        return false;
    }
}
