/*
 * Checks structure fixers and how they are found. The default configuration reader must map the
 * SOLVENT error type to one RemoveAtomFixer named "Remove Atom", and RARE_ELEMENT to an empty
 * list. A checker result that names one atom is passed to RemoveAtomFixer, which must delete that
 * atom. A runner configured from an action string clears an atom value and a valence property.
 * Afterwards a valence check must accept the hexafluorophosphate anion.
 */
package beldetia.fixers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RemoveAtomFixerTest {

    @Test
    public void registryFindsAnnotatedFixersWithTheirNames() {
        List<StructureFixer> fixers = new DefaultConfigurationReader().getRegistryMap().get(StructureCheckerErrorType.SOLVENT);
        assertEquals(1, fixers.size());
        assertTrue(fixers.get(0) instanceof RemoveAtomFixer);
        assertEquals("Remove Atom", fixers.get(0).getName());
        // The map holds an empty list, not null, for an error type with no fixer.
        assertTrue(new DefaultConfigurationReader().getRegistryMap().get(StructureCheckerErrorType.RARE_ELEMENT).isEmpty());
    }

    @Test
    public void removesTheReportedAtoms() throws Exception {
        // In CC[Se]C the selenium is atom 2.
        Molecule mol = new MolHandler("CC[Se]C").getMolecule();
        MolAtom se = mol.getAtom(2);
        // The result lists only the Se atom; the fixer acts on this list, and the other arguments
        // are labels and nulls.
        DefaultStructureCheckerResult result = new DefaultStructureCheckerResult(null, Arrays.asList(se), null,
                StructureCheckerErrorType.ATOM_TYPE, mol, "1 atom", "Atom", "Atom", "", null);
        assertTrue(new RemoveAtomFixer().fix(result));
        // Three atoms remain, all of them carbons.
        assertEquals(3, mol.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            assertEquals("C", mol.getAtom(i).getSymbol());
        }
    }

    @Test
    public void atomValueAndValencePropertyFixesAreReportedDoneOnASalt() throws Exception {
        // Atom order is C0 C1 O2 Na3 F4 P5 F6 to F10, so atom 5 is the hexacoordinate phosphorus.
        Molecule mol = new MolHandler("CCO.[Na+].F[P-](F)(F)(F)(F)F").getMolecule();
        MolAtom c = mol.getAtom(0);
        MolAtom o = mol.getAtom(2);
        c.setExtraLabel("v1");
        o.setValenceProp(2);
        // Each checker name is joined to a fixer name by "->", and the two pairs are split by
        // "..".
        BasicCheckerRunner runner = new BasicCheckerRunner(new ActionStringBasedConfigurationReader(
                "atomvalue->removeatomvalue..valenceproperty->removevalenceproperty"));
        assertTrue(runner.fix(new DefaultStructureCheckerResult(null, Arrays.asList(c), null,
                StructureCheckerErrorType.ATOM_VALUE, mol, "1 atom", "Atom value", "Atom value", "", null)));
        assertTrue(runner.fix(new DefaultStructureCheckerResult(null, Arrays.asList(o), null,
                StructureCheckerErrorType.VALENCE_PROPERTY, mol, "1 atom", "Valence property", "Valence property", "", null)));
        assertNull(c.getExtraLabel());
        // Once removed, the valence property reads −1.
        assertEquals(-1, o.getValenceProp());
        // the hexafluorophosphate anion is no valence error
        mol.valenceCheck();
        assertFalse(mol.getAtom(5).hasValenceError());
    }
}
