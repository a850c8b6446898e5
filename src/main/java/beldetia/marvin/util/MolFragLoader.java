/*
 * Reads molecules from a MoleculeIterator and merges them into a target molecule as fragments or
 * adds them as R-group members. It can keep only the positions named by an IntRange and only the
 * molecules a MolFilter accepts. Set the iterator, range and filter before calling a load method.
 * Each load builds a new MolIterator, but all of them consume the loader's shared iterator and
 * range. Every molecule read is brought to the target dimension by cleanIfNeeded before it is
 * merged or added.
 */
package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class MolFragLoader {

    private MoleculeIterator iterator = null;
    private IntRange range = null;
    private MolFilter filter = null;

    /**
     * A ready-made filter that accepts only molecules for which MolImportUtil.countAttachments
     * returns exactly 1; the next one requires exactly 2.
     */
    public static MolFilter FILTER_ONE_ATTACHMENT
            = new RgroupAttachmentCountFilter(1);

    public static MolFilter FILTER_TWO_ATTACHMENTS
            = new RgroupAttachmentCountFilter(2);

    public static class RgroupAttachmentCountFilter implements MolFilter {
        private int attachmentCount = 0;

        public RgroupAttachmentCountFilter(int attachmentCount) {
            this.attachmentCount = attachmentCount;
        }

        @Override
        public boolean accept(Molecule mol) {
            return MolImportUtil.countAttachments(mol) == attachmentCount;
        }
    }

    /**
     * Yields the next molecule that is both in range and accepted by the filter, or null when the
     * iterator runs out.
     */
    class MolIterator {
        private int molIndex = 0;

        Molecule next() {
            Molecule mol = null;

            int count = 1;

            while (true) {
                if (range != null) {
                    if (range.hasNext()) {
                        int next = range.next();
                        // Range values are read as 1-based positions counted from molIndex. With
                        // molIndex 0 and range values 3 then 5, the first call reads 3 molecules
                        // and keeps the third; the next call reads 2 more and keeps the fifth.
                        count = next - molIndex;

                        molIndex = next;
                    } else {
                        mol = null;
                        break;
                    }
                }

                for (int i = 0; i < count; ++i) {
                    if (iterator.hasNext()) {
                        try {
                            mol = iterator.next();
                        } catch (NoSuchElementException e) {
                            mol = null;
                        }
                    } else {
                        // Running out of input while skipping ends the whole load by returning
                        // null.
                        return null;
                    }
                }

                // A read that threw NoSuchElementException leaves mol null, and next() is called
                // recursively to get the molecule after it.
                if (mol == null) {
                    /* The iterator failed to deliver a molecule, try the next one */
                    mol = next();
                    break;
                }

                // An R-group molecule is replaced by its root structure before filtering, so
                // filters and callers see only the root.
                if (mol instanceof RgMolecule) {
                    mol = ((RgMolecule)mol).getRoot(); // convert to regular mol
                }

                // With no filter, every molecule is accepted; a rejected molecule makes the loop
                // read the next one.
                if (filter == null || filter.accept(mol)) {
                    /* Molecule has passed the filter */
                    break;
                }

                /* Filter has disapproved molecule, continue reading */
            }

            return mol;
        }
    }

    /**
     * With no iterator set, calling a load method before setIterator or setImporter fails at the
     * first iterator.hasNext() call.
     */
    public MolFragLoader() {
        this.iterator = null;
    }

    public MolFragLoader(MolImporter importer) {
        this(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }
    public MolFragLoader(MoleculeIterator iterator) {
        setIterator(iterator);
    }

    public void setImporter(MolImporter importer) {
        setIterator(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }

    public void setIterator(MoleculeIterator iterator) {
        this.iterator = iterator;
    }

    public void setRange(IntRange range) {
        this.range = range;
    }

    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    public Molecule loadFrags() {
        return loadFrags(true);
    }

    public Molecule loadFrags(boolean arrange) {
        Molecule mol = new Molecule();

        // A dimension of -1 means the dimension is taken from the first fragment read.
        loadFrags(mol, -1, arrange);

        return mol;
    }

    public void loadFrags(MoleculeGraph mol, boolean arrange) {
        loadFrags(mol, mol.getDim(), arrange);
    }

    public void loadFrags(MoleculeGraph mol, int dim, boolean arrange) {
        MolIterator molIterator = new MolIterator();
        Molecule frag = null;

        if (arrange) {
            /* insert the molecule at the beginning of
               the frag list, to avoid mol to overlap with the frags,
               e.g. if it is a single atom */
            ArrayList<MoleculeGraph> fragList = new ArrayList<MoleculeGraph>();

            // The target goes first in the list only when it has atoms; the fuse loop below relies
            // on this and starts at index 1 in that case.
            if (!mol.isEmpty()) {
              fragList.add(mol);
            }

            while ((frag = molIterator.next()) != null) {
                if (dim == -1) {
                    dim = frag.getDim();
                }

                cleanIfNeeded(frag, dim);
                fragList.add(frag);
            }

            // The target is cleaned after the loop, because with dim -1 the final dimension is
            // known only once a fragment has been read.
            cleanIfNeeded(mol, dim);

            MoleculeGraph[] frags = new MoleculeGraph[fragList.size()];
            fragList.toArray(frags);

            // For dimension 0 there are no coordinates to lay out, so the arrangement step is
            // skipped.
            if (dim != 0) {
                CleanUtil.arrangeMolecules(frags, 2, -1);
            }

            for (int i = mol.isEmpty() ? 0 : 1; i < frags.length; ++i) {
                mol.fuse(frags[i]);
            }

        }else {
            // Without arranging, a known dimension is applied to the target at once; with -1 it is
            // applied when the first fragment fixes it.
            if (dim != -1) {
                cleanIfNeeded(mol, dim);
            }

            while ((frag = molIterator.next()) != null) {
                if (dim == -1) {
                    dim = frag.getDim();
                    cleanIfNeeded(mol, dim);
                }

                cleanIfNeeded(frag, dim);
                mol.fuse(frag);
            }
        }
    }

    public void loadRgroupMembers(RgMolecule mol, int rgroupID) {
        MolIterator molIterator = new MolIterator();
        Molecule frag = null;

        // Every member is brought to the R-group molecule's own dimension and added under the
        // given R-group id.
        int dim = mol.getDim();
        while ((frag = molIterator.next()) != null) {
            cleanIfNeeded(frag, dim);
            mol.addRgroup(rgroupID, frag);
        }
    }

    public void arrangeRgroupMembers(RgMolecule mol) {
        CleanUtil.arrangeComponents(mol);
    }

    private static void cleanIfNeeded(MoleculeGraph m, int dim) {
        // Nothing happens when the dimensions already match. A target of 0 only resets the
        // dimension without computing coordinates; any other target, such as 2 for a fragment of
        // dimension 0, runs clean.
        if(dim != m.getDim())
        {
            if(dim != 0)
                m.clean(dim, null);
            else
                m.setDim(0);
        }
    }
}
