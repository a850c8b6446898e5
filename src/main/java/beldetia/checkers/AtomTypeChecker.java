package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Atom checker that reports atoms whose element symbol is among {@link #types}.
 */
public abstract class AtomTypeChecker extends AtomChecker {

    /** Element symbols this checker looks for. */
    protected final List<String> types = new ArrayList<String>();

    public AtomTypeChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // The symbol must match exactly, letter case included. An empty types list matches no
        // atom.
        return types.contains(atom.getSymbol());
    }
}
