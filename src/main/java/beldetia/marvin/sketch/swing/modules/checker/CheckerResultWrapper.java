/*
 * Wraps a StructureCheckerResult so it can be a row of the checker result table. Every
 * StructureCheckerResult method forwards to the wrapped result, including the setters, which
 * change the wrapped object. On top of that it keeps its own row state: the index of the fixer
 * chosen for the result and whether the row is highlighted, along with the runner whose fixers are
 * meant. toString gives the description, so the row reads well wherever Swing prints the value.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * A checker result as a row of the checker's result table: the result, the runner that can fix
 * it, the fixer chosen for it and whether it is highlighted.
 */
public class CheckerResultWrapper implements StructureCheckerResult {

    private final CheckerRunner runner;
    private final StructureCheckerResult result;
    /**
     * Starts at 0, the first fixer. Nothing here checks the range; performFix in
     * CheckerStatusbarComponent falls back to the runner's own fix when the index is out of range.
     */
    private int selectedIndex = 0;
    private boolean highlighted = false;

    public CheckerResultWrapper(CheckerRunner runner, StructureCheckerResult result) {
        this.runner = runner;
        this.result = result;
    }

    public StructureCheckerResult getResult() {
        return result;
    }

    public CheckerRunner getRunner() {
        return runner;
    }

    /** The index of the chosen fixer. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }

    public String getDescription() {
        return result.getDescription();
    }

    public StructureCheckerErrorType getErrorType() {
        return result.getErrorType();
    }

    public Molecule getMolecule() {
        return result.getMolecule();
    }

    /**
     * Forwards to the wrapped result, so the change is seen by everything holding that result, not
     * just this row.
     */
    public void setMolecule(Molecule molecule) {
        result.setMolecule(molecule);
    }

    public StructureChecker getSource() {
        return result.getSource();
    }

    public List<MolAtom> getAtoms() {
        return result.getAtoms();
    }

    public void setAtoms(List<MolAtom> atoms) {
        result.setAtoms(atoms);
    }

    public List<MolBond> getBonds() {
        return result.getBonds();
    }

    public void setBonds(List<MolBond> bonds) {
        result.setBonds(bonds);
    }

    public String getName() {
        return result.getName();
    }

    public String getLocalMenuName() {
        return result.getLocalMenuName();
    }

    public String getHelpText() {
        return result.getHelpText();
    }

    public Icon getIcon() {
        return result.getIcon();
    }

    /**
     * Forwarded unchanged; the wrapper's selection and highlight state play no part.
     */
    public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
        result.convert(molecule, convertData);
    }

    public String toString() {
        return result.getDescription();
    }
}
