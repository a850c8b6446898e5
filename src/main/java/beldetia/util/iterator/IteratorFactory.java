/*
 * Fills each iterator's list when the iterator is created, so later changes to the molecule are
 * not seen by it. The atom list holds the top molecule's atoms first, then the atoms of each
 * R-group member. isExcludedAtom is asked once per atom while the list is built. For a molecule
 * that is not an RgMolecule, the member list is empty.
 */
package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterators over the parts of a molecule: its atoms (those of an R-group molecule's definitions
 * too) and the R-group members. Subclasses can exclude atoms with isExcludedAtom.
 */
public class IteratorFactory {
    private final Molecule molecule;

    public IteratorFactory(Molecule m) {
        molecule = m;
    }

    /** Atoms for which this returns true are skipped by the atom iterator. */
    public boolean isExcludedAtom(MolAtom atom) {
        // Returns false here, so every atom is kept unless a subclass overrides this.
        return false;
    }

    public AtomIterator createAtomIterator() {
        List<MolAtom> v = new ArrayList<MolAtom>();
        Molecule root = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
        addAtoms(root, v);
        // Member atoms are taken from the member iterator, so atoms follow the same member order
        // it yields.
        RgComponentIterator it = createRgComponentIterator();
        while (it.hasNext()) {
            addAtoms(it.next(), v);
        }
        return new AtomIterator(v);
    }

    private void addAtoms(Molecule m, List<MolAtom> v) {
        for (MolAtom a : m.getGraphUnion().getAtomArray()) {
            if (!isExcludedAtom(a)) {
                v.add(a);
            }
        }
    }

    /** Iterates over the R-group members (nothing for other molecules). */
    public RgComponentIterator createRgComponentIterator() {
        List<Molecule> v = new ArrayList<Molecule>();
        if (molecule instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) molecule;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                // Members are listed group by group, each group's members in index order.
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    v.add(rg.getRgroupMember(i, j));
                }
            }
        }
        return new RgComponentIterator(v);
    }

    /**
     * Shared by both iterator types; remove is not overridden, so Iterator's default throws
     * UnsupportedOperationException.
     */
    private static class ListIterator<T> implements Iterator<T> {
        private final List<T> list;
        private int i;

        ListIterator(List<T> list) {
            this.list = list;
        }

        public boolean hasNext() {
            return i < list.size();
        }

        public T next() {
            // Past the end it throws, as Iterator requires, instead of failing with a list index
            // error.
            if (i >= list.size()) {
                throw new NoSuchElementException();
            }
            return list.get(i++);
        }
    }

    public static class AtomIterator extends ListIterator<MolAtom> {
        AtomIterator(List<MolAtom> atoms) {
            super(atoms);
        }
    }

    public static class RgComponentIterator extends ListIterator<Molecule> {
        RgComponentIterator(List<Molecule> members) {
            super(members);
        }
    }
}
