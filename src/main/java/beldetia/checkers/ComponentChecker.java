/*
 * Runs one check per component of a molecule: check1 calls the initialize hook, walks indices from
 * 0 to getComponentCount, fetches each component with getComponent, tests it with check, and hands
 * the collected bad ones to createResult.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public abstract class ComponentChecker<E> extends AbstractStructureChecker {
    public ComponentChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    protected abstract int getComponentCount(Molecule molecule);

    protected abstract E getComponent(Molecule molecule, int index);

    protected void initialize() {
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        this.initialize();
        List<E> badComponents = new ArrayList<>();

        for(int i = 0; i < this.getComponentCount(molecule); ++i) {
            E component = this.getComponent(molecule, i);
            // A component already collected is not added again, so the list passed to createResult
            // holds no duplicates.
            if(this.check(molecule, component) && !badComponents.contains(component)) {
                badComponents.add(component);
            }
        }

        return this.createResult(molecule, badComponents);
    }

    protected abstract StructureCheckerResult createResult(Molecule molecule, List<E> badComponents);

    protected abstract boolean check(Molecule molecule, E component);
}
