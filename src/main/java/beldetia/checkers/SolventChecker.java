/*
 * Flags the fragments of a multi-fragment, non-reaction molecule whose unique SMILES matches a
 * line of a bundled solvent list. The constructor reads that list once into solvents. check1 then
 * copies the molecule, numbers every atom with an atom map, splits it into fragments and compares
 * each fragment's map-free SMILES with the list. For each match it reads the map numbers back out
 * of the mapped SMILES to find the atoms in the input molecule. Those atoms form a SOLVENT or
 * SOLVENT_AMBIGOUS result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@CheckerInfo(name = "Solvent Checker",
        localMenuName = "Solvent",
        description = "Detects solvent moieties",
        noErrorMessage = "No solvent found",
        oneErrorMessage = "solvent found",
        moreErrorMessage = "solvents found")
public final class SolventChecker extends AbstractStructureChecker {

    
    /**
     * Holds one entry per resource line; entries are matched by exact string equality against
     * "smiles:u" output, so they must be written in that same form.
     */
    final List<String> solvents = new ArrayList<String>();

    public SolventChecker() {
        super(StructureCheckerErrorType.SOLVENT);
        BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/beldetia/checkers/resource/solvents.smiles")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                solvents.add(line);
            }
        } catch (IOException e) {
            // Clearing drops any lines already read, so a failed read leaves an empty list and
            // check1 then finds no solvent rather than working from a partial list.
            solvents.clear();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }
    
    @Override
    protected synchronized StructureCheckerResult check1(final Molecule molecule) {
        
        // single-fragment molecules and reactions are not checked
        if ((molecule.getFragCount(1) != 1) && !(molecule instanceof RxnMolecule)) {
            
            // Maps are written on newMol, while atoms are later looked up in the input molecule by
            // map number minus one.
            Molecule newMol = molecule.cloneMolecule();
            
            // Numbering starts at 1 because 0 is the value used below to clear a map; for example,
            // atom 0 gets map 1 and atom 4 gets map 5.
            for (int i = 0; i < newMol.getAtomCount(); i++) {
                newMol.getAtom(i).setAtomMap(i+1);
            }
            
            // Both SMILES of a fragment are taken from the same fragment, the unmapped one from a
            // copy with its atom maps cleared, so index i names the same fragment in both lists.
            List<String> nonMappedSmilesList = new ArrayList<>();
            List<String> mappedSmilesList = new ArrayList<>();
            for (Molecule frag : newMol.convertToFrags()) {
                mappedSmilesList.add(frag.toFormat("smiles:u"));
                Molecule plain = frag.cloneMolecule();
                for (int j = 0; j < plain.getAtomCount(); j++) {
                    plain.getAtom(j).setAtomMap(0);
                }
                nonMappedSmilesList.add(plain.toFormat("smiles:u"));
            }

            Set<String> mappedSolventsFound = new HashSet<>();
            Set<String> solventsFound = new HashSet<>();
            // Sets collapse duplicates: two water fragments give one unmapped SMILES, so they
            // count as one distinct solvent, but their mapped SMILES differ, so both are kept.
            for (String solvent : solvents) {
                for (int i = 0; i < nonMappedSmilesList.size(); i++) {
                    if(solvent.equals(nonMappedSmilesList.get(i))) {
                        solventsFound.add(nonMappedSmilesList.get(i));
                        mappedSolventsFound.add(mappedSmilesList.get(i));
                    }
                }
            }
            
            // extract atoms
            List<MolAtom> atoms = new ArrayList<>();
            for (String solvent : mappedSolventsFound) {
                // Each "]"-terminated piece such as "[OH2:3" yields the digits after its colon;
                // "3" becomes atom index 2 of the input molecule. Pieces without a colon or with
                // nothing after it are skipped.
                String[] splited = solvent.split("]");
                for (String string : splited) {
                    int beginIndex = string.indexOf(':');
                    if(beginIndex == -1) {
                        continue;
                    }
                    String substring = string.substring(beginIndex+1);
                    if(!"".equals(substring)) {
                        atoms.add(molecule.getAtom(Integer.parseInt(substring)-1));
                    }
                }
            }

            final boolean noError = mappedSolventsFound.isEmpty();
            // Two distinct solvents, such as water and ethanol, make the result ambiguous, and so
            // does a molecule made only of solvent fragments, where the collected atoms number as
            // many as the molecule has.
            boolean isAmbigous = solventsFound.size() > 1 || atoms.size() == molecule.getAtomCount();
            StructureCheckerErrorType errorType = isAmbigous ? StructureCheckerErrorType.SOLVENT_AMBIGOUS : StructureCheckerErrorType.SOLVENT;
            // The count passed to the description is the number of matched fragments, so two water
            // fragments count as 2.
            return noError
                    ? null
                    : new DefaultStructureCheckerResult(this, atoms, new ArrayList<>(), errorType, molecule,
                            getErrorDescription(mappedSolventsFound.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
        
        // This point is reached for single-fragment molecules and for reactions.
        return null;
    }
}
