/*
 * Collects CIP stereodescriptors into one HashSet in three steps: atropisomeric axes, tetrahedral
 * centres and double-bond (AXCT) descriptors. The atrop and tetrahedral steps and active-atom
 * detection work on an aromatized clone. The graph invariants and the AXCT step use the molecule
 * passed in.
 */
package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;

public class CIPStereoRecognizer {
    /** Calculates CIP tetrahedral, axct and atropisomeric stereodescriptors
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph molecule){
        
        // A HashSet, so descriptors that compare equal are kept once even if two steps report
        // them.
        HashSet<CIPStereoDescriptorIface> descriptors = new HashSet<CIPStereoDescriptorIface>();
       
        
        MoleculeGraph mol = initialize(molecule);
        
        // atomSets[0] feeds both the tetrahedral and AXCT steps; atomSets[1] feeds only the
        // tetrahedral step.
        BitSet[] atomSets = ActiveAtomDetection.getActiveAtoms(mol);
        
        //initial grinv calculation
        final int[] graphInvariants = new int[molecule.getAtomCount()];
        molecule.getGrinv(graphInvariants, 3);
        
        //Atropisomery
        AtropStereoRecognizer atropStereoRecognizer = new AtropStereoRecognizer(graphInvariants);
        atropStereoRecognizer.calculateAtropStereo(mol,descriptors);
        
        //tetrahedral
        
        TetrahedralStereoDetection tetrahedralDetection = new TetrahedralStereoDetection();
        tetrahedralDetection.calculateTetrahedralDescriptors(atomSets[0],atomSets[1],mol,descriptors);
        
        //double bonds
        
        AXCTStereoDetection axctDetection = new AXCTStereoDetection(molecule, atomSets[0], graphInvariants);
        axctDetection.calculateAXCTStereoDescriptors(descriptors);
        
        return descriptors;
    }
    
    /** Initializes molecule for CIP stereo
     */
    private static MoleculeGraph initialize(MoleculeGraph m) {
        // Aromatization runs on the clone, so the later steps see aromatic bond types, which
        // AtropStereoRecognizer requires beside an axis.
        MoleculeGraph mol = (MoleculeGraph) m.clone();
        
        mol.aromatize();
        
        return mol;
    }
}
