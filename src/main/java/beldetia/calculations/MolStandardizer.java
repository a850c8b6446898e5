package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Standardize a Molecule, this one transforms unreasonable ionic groups, and
 * aromatizes the molecule.
 */
public class MolStandardizer
{
    /**
     * Protected: instances come only from subclasses or this package.
     */
    protected MolStandardizer()
    {
    }

    /**
     * Standardize a molecule. A copy of the input is made, its Sgroups are expanded,
     * unreasonable ionic groups are transformed (N(+) or S(+) with a single bonded O(-)
     * are neutralized and connected by a covalent bond), then the copy is
     * dearomatized and aromatized again.
     *
     * @param   input   the input molecule
     * @return          the standardized copy of the input
     * @throws CalculationException on error
     */
    public Molecule calculate(Molecule input) throws CalculationException
    {
        // Works on a copy so the caller's molecule is never modified.
        Molecule molecule = input.cloneMoleculeWithDocument();
        // Sgroups are expanded before the ionic pass so atoms inside them are also checked.
        molecule.expandSgroups();
        // Charges are fixed before aromatization so ring perception sees the neutral covalent
        // form.
        transformIonicGroups(molecule);
        // Dearomatize first so aromatize(1) starts from a Kekulé form, whatever the input state
        // was.
        molecule.dearomatize();
        molecule.aromatize(1);
        return molecule;
    }

    /**
     * check, if the given molecule has valence errors
     *
     * @param molecule the molecule to check
     * @return true if an unacceptable valence error was found
     */
    private static boolean hasValenceError(Molecule molecule)
    {
        // Returns at the first offending atom; atoms without a valence error count only in the
        // negative nitrogen case below.
        for (int i = 0; i < molecule.getAtomCount(); i++)
        {
            MolAtom a = molecule.getAtom(i);
            int chg = a.getCharge();
            int valence = a.getValence();
            if (a.hasValenceError())
            {
                // Any valence error on hydrogen is unacceptable.
                if (1 == a.getAtno())
                {
                    return true;
                }
                // Atomic number 10 or below with valence over 4 is accepted only for the R-N=O
                // pattern.
                if (a.getAtno() <= 10 && valence > 4)
                {
                    if (!MolStandardizer.isRNO(a))
                    {
                        return true;
                    }
                }
                else if (a.getAtno() > 10 && valence > 8)
                {
                    return true;
                }
                else if (!PeriodicSystem.isMetal(a.getAtno()))
                {
                    return true;
                }
            }
            else if (7 == a.getAtno() &&
                    chg < 0
                    && a.getBondCount() + (a.getImplicitHcount() - chg) > 3)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * replace the ionic groups to covalent bonds, where it is possible
     *
     * @param mol the molecule to modify
     */
    protected void transformIonicGroups(Molecule mol)
    {
        MolAtom a;
        MolAtom o;
        MolBond b;
        MolBond b1;
        MolAtom o1;
        int sc;

        // Iterates backwards because transformIonic may remove hydrogen atoms, which shifts later
        // indices.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--)
        {
            a = mol.getAtom(i);
            /* try to repair the ionic groups */
            if (a.getAtno() == 7 && a.getCharge() == +1)
            {
                int radical = a.getRadical();
                // N(+) with these radical values is left unchanged.
                if (radical == 2 ||
                        radical == 6 ||
                        radical == 10)
                {
                    continue;
                }

                /* search for a partner */
                for (int j = a.getBondCount() - 1; j >= 0; j--)
                {
                    o = a.getLigand(j);
                    if (o.getAtno() == 8)
                    {
                        b = a.getBond(j);

                        if (b.getType() == MolBond.SINGLE && o.getCharge() == -1)
                        {
                            MolStandardizer.transformIonic(mol, a, o, b);
                            break;
                        }
                    }
                }
            }
            else if (a.getAtno() == 16 && a.getCharge() == +1)
            { /* S */


                // sc counts neutral carbons bonded to S(+) by single bonds. The sulfur is
                // converted only with at least two of them plus a singly bonded O(-).
                sc = 0;
                b1 = null;
                o1 = null;
                /* search for a partner */
                for (int j = a.getBondCount() - 1; j >= 0; j--)
                {
                    o = a.getLigand(j);
                    if (o.getAtno() == 8)
                    {
                        b = a.getBond(j);
                        if (b.getType() == MolBond.SINGLE && o.getCharge() == -1)
                        {
                            b1 = b;
                            o1 = o;
                        }
                    }
                    else if (o.getAtno() == 6)
                    {
                        b = a.getBond(j);
                        if (b.getType() == MolBond.SINGLE && o.getCharge() == 0)
                        {
                            sc++;
                        }
                    }
                }

                if (b1 != null && sc >= 2)
                {
                    MolStandardizer.transformIonic(mol, a, o1, b1);
                }
            }
        }
    }

    /**
     * Neutralizes both atoms. The bond becomes double, or stays single when the positive atom has
     * or loses a hydrogen, so its valence does not grow.
     */
    private static void transformIonic(Molecule mol, MolAtom a1, MolAtom a2, MolBond b)
    {
        MolAtom a;
        int type = MolBond.DOUBLE;
        // Picks whichever end carries the positive charge; a2 is chosen when a1 is not positive.
        a = a1.getCharge() > 0 ? a1 : a2;

        if (a.getImplicitHcount() > 0)
        {
            type = MolBond.SINGLE;
        }
        else
        {
            /* remove an implicitizable H ligand, if there is one */
            for (int i = a.getBondCount() - 1; i >= 0; i--)
            {
                MolAtom ligand = a.getLigand(i);
                if (ligand.isImplicitizableH(0))
                {
                    // Removing the explicit H frees one valence slot, so the bond can stay single.
                    mol.removeAtom(ligand);
                    type = MolBond.SINGLE;
                    break;

                }
            }
        }
        b.setType(type);
        a1.setCharge(0);
        a2.setCharge(0);
        // Recomputes valence state after the charge and bond-order change.
        a1.valenceCheck();
        a2.valenceCheck();
    }

    /**
     * Is an N atom with a double bond, like in R-N=O
     */
    private static boolean isRNO(MolAtom a)
    {
        MolBond b;
        if (a.getAtno() == 7)
        {
            for (int i = 0; i < a.getBondCount(); i++)
            {
                b = a.getBond(i);
                if (b.getType() == MolBond.DOUBLE)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
