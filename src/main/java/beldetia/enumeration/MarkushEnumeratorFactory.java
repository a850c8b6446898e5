package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.ValenceFilter;

/**
 * Creates Markush enumerators. Scaffold alignment, coloring and homology expansion are not done
 * by this stand-in; their settings are accepted and have no effect.
 */
public class MarkushEnumeratorFactory {

    /**
     * One shared filter instance for all users.
     */
    public static final MolFilter FILTER_VALENCE = new ValenceFilter();

    private MolFilter filter = null;
    private boolean random = false;
    private boolean codeNeeded = false;
    private String structureID = null;

    public void setFilter(MolFilter f) { filter = f; }
    public void setRandom(boolean r) { random = r; }
    /**
     * Accepted and without effect, as is setColoring.
     */
    public void setAlignScaffold(boolean b) { }
    public void setColoring(int c) { }
    public void setEnumCodeNeeded(boolean b) { codeNeeded = b; }
    public void setStructureID(String id) { structureID = id; }
    public void setEnumerateHomology(boolean b) { }

    public MolEnumerator createEnumerator(Molecule mol, int[] indexes) {
        if (mol == null) {
            throw new IllegalArgumentException("No molecule.");
        }
        // Null indexes expand every R atom. Settings are passed at creation, so later setter calls
        // do not change enumerators already made.
        return new MolEnumerator(new MarkushLibrary(mol, indexes), filter, random, codeNeeded, structureID);
    }
}
