package beldetia.transform;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Transformer extends ReactionPerformer implements beldetia.util.reaction.ReactionPerformer {
    /** Sets the reaction to apply; false if it is not a reaction with a reactant. */
    public boolean setReaction(Molecule reaction) {
        try {
            setSchema(RxnMolecule.getReaction(reaction));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Applies the reaction to every match in mol, in place; returns mol. */
    public Molecule performReaction(Molecule mol) {
        try {
            return transform(mol);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Apply the reaction as a transformation on the target molecule.
     *
     * @param target the molecule to transform in place
     * @return the transformed target
     */
    public Molecule transform(Molecule target) throws Exception {
        SubstructureSearch search = new SubstructureSearch();
        search.setQuery(getReactant());
        search.setTarget(target);
        boolean found = search.findFirst();
        while (found) {
            int[] result = search.getResult();
            performReaction(target, result);
            // performReaction edits the target, so it is set again before looking for the next
            // match.
            search.setTarget(target);
            found = search.findNext();
        }
        return target;
    }

    public static void main(String[] args) throws Exception {
        Transformer transformer = new Transformer();
        // Mapped reaction SMILES, read in query mode so the schema can serve as a search query.
        InputStream stream = new ByteArrayInputStream("[O-:2][N+:1]=O>>[O:2]=[N:1]=O".getBytes());
        MolImporter importer = new MolImporter(stream);
        importer.setQueryMode(true);
        RxnMolecule rxn = RxnMolecule.getReaction(importer.read());
        transformer.setSchema(rxn);
        long time = System.currentTimeMillis();
        // Times 50000 transformations and prints the elapsed milliseconds.
        for (int i = 0; i < 50000; i++) {
            transformer.transform(MolImporter.importMol("[O-][N+](=O)c1ccccc1"));
        }
        System.out.println(System.currentTimeMillis() - time);

    }
}
