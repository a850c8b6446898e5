package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/*
 * Stands in for the reaction atom mapping engine: a plain greedy mapper. Atom maps already
 * in the reaction are kept; the other reactant atoms are paired with unmapped product atoms
 * of the same element, preferring those whose mapped neighbours correspond.
 */

/**
 * Maps the atoms of reactants to the atoms of products.
 */
public class AutoMapper {
    /** 1: changing atoms, 2: complete mapping; the greedy mapping always maps completely. */
    private int mappingStyle = 2;

    public void setMappingStyle(int style) {
        mappingStyle = style;
    }

    /** Sets atom maps on the reactant and product atoms of the reaction. */
    public void map(RxnMolecule rxn) throws AutoMapperException {
        if (rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            throw new AutoMapperException("The reaction needs reactants and products");
        }
        List<MolAtom> reactants = atoms(rxn, true);
        List<MolAtom> products = atoms(rxn, false);
        // New maps start above the largest map on either side, so existing maps never collide.
        // Example: maps up to 7 make the first new one 8.
        int next = 1;
        for (MolAtom a : reactants) {
            next = Math.max(next, a.getAtomMap() + 1);
        }
        for (MolAtom p : products) {
            next = Math.max(next, p.getAtomMap() + 1);
        }
        // Reactant atoms are taken in order, so maps made for earlier atoms count as mapped
        // neighbours for later ones.
        for (MolAtom r : reactants) {
            if (r.getAtomMap() != 0) {
                continue;
            }
            MolAtom best = null;
            // Starting at -1 lets a candidate with no common mapped neighbours still be chosen.
            int bestScore = -1;
            for (MolAtom p : products) {
                if (p.getAtomMap() != 0 || p.getAtno() != r.getAtno()) {
                    continue;
                }
                int score = commonMappedNeighbours(r, p);
                // The test is strictly greater, so on a tie the first product atom wins.
                if (score > bestScore) {
                    best = p;
                    bestScore = score;
                }
            }
            // Without an unmapped product atom of the same element, r stays unmapped.
            if (best != null) {
                r.setAtomMap(next);
                best.setAtomMap(next++);
            }
        }
    }

    private static List<MolAtom> atoms(RxnMolecule rxn, boolean reactants) {
        List<MolAtom> l = new ArrayList<>();
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        for (int i = 0; i < n; i++) {
            Molecule m = reactants ? rxn.getReactant(i) : rxn.getProduct(i);
            for (int k = 0; k < m.getAtomCount(); k++) {
                l.add(m.getAtom(k));
            }
        }
        return l;
    }

    private static int commonMappedNeighbours(MolAtom r, MolAtom p) {
        int n = 0;
        for (int i = 0; i < r.getBondCount(); i++) {
            int m = r.getLigand(i).getAtomMap();
            if (m == 0) {
                continue;
            }
            for (int k = 0; k < p.getBondCount(); k++) {
                // Each matching pair of neighbours counts once.
                if (p.getLigand(k).getAtomMap() == m) {
                    n++;
                }
            }
        }
        return n;
    }
}
