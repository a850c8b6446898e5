package beldetia.fixers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.StructureCheckerErrorType;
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
        assertTrue(new DefaultConfigurationReader().getRegistryMap().get(StructureCheckerErrorType.RARE_ELEMENT).isEmpty());
    }

    @Test
    public void removesTheReportedAtoms() throws Exception {
        Molecule mol = new MolHandler("CC[Se]C").getMolecule();
        MolAtom se = mol.getAtom(2);
        DefaultStructureCheckerResult result = new DefaultStructureCheckerResult(null, Arrays.asList(se), null,
                StructureCheckerErrorType.ATOM_TYPE, mol, "1 atom", "Atom", "Atom", "", null);
        assertTrue(new RemoveAtomFixer().fix(result));
        assertEquals(3, mol.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            assertEquals("C", mol.getAtom(i).getSymbol());
        }
    }
}
