/*
 * Aligns each fragment of a target molecule onto a pattern molecule, guided by a hit array whose
 * positions serve as pattern-side indices and whose values are target atom indices. Setting the
 * molecules prepares them: a 0D molecule gets 2D coordinates, and the target's Sgroup states are
 * saved before its Sgroups are expanded. calculate builds one aligner per fragment touched by the
 * hit and sums their RMSD into error. align(), which needs a prior calculate, applies the
 * rotations, restores the Sgroup states and rearranges the components.
 */
package beldetia.util;

import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.HitAlignment2D;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Aligns the fragments of a target molecule to a pattern molecule
 * according to a hit.
 */
public class MolAligner {
    private Molecule         patternMol;
    private Molecule         targetMol;
    private HitAlignment2D[] align2D;
    private AlignRigidEasy[] align3D;
    private int              fragCount;
    /**
     * Sum of the RMSD of every aligned fragment; reset to zero by each calculate.
     */
    private double           error;
    /**
     * Once set to true it stays true, so if either molecule has more than two dimensions, the
     * rigid 3D path is chosen.
     */
    private boolean          is3D   =false;
    private int              sgCount;
    private int[]            sgStates;

    /**
     * Fragment number of each target atom, filled by initFragData.
     */
    int[]                    fragId;
    boolean[]                fragRot;
    /**
     * Lowest atom index of each parent graph; subtracting it turns a target atom index into an
     * index within its own fragment.
     */
    HashMap<MoleculeGraph,Integer> fragMin;
    MoleculeGraph[]          fragParents;

    public MolAligner() {}
    public MolAligner(Molecule patternMolecule, Molecule targetMolecule){
        setPatternMolecule(patternMolecule);
        setTargetMolecule(targetMolecule);
    }

    public void setPatternMolecule(Molecule mol){
        patternMol = mol;
        initMol(mol);
    }

    public void setTargetMolecule(Molecule mol){
        targetMol = mol;
        // States are saved before initMol and before the fragment count is read, so both of those
        // see the expanded molecule.
        saveSgStates(mol);
        initMol(mol);
        fragCount = mol.getFragCount();
    }

    private void saveSgStates(Molecule mol){
        sgCount = mol.getSgroupCount();
        sgStates = new int[sgCount];
        for(int sgIndex=0; sgIndex<sgCount; sgIndex++){
            sgStates[sgIndex] = mol.getSgroup(sgIndex).getXState();
        }
        mol.expandSgroups();
    }

    private void loadSgStates(Molecule mol){
        for(int sgIndex=0; sgIndex<sgCount; sgIndex++){
            mol.getSgroup(sgIndex).setXState(sgStates[sgIndex]);
        }
    }

    private void initMol(Molecule mol){
        if (mol.getDim() == 0){
            mol.clean(2,null);
            is3D |= false;
        } else if (mol.getDim() > 2){
            is3D = true;
        }
    }

    public double getError(){
        return error;
    }

    public void calculate(int[] hit){
        error = 0;
        if (is3D){
            calculate3D(hit);
        } else {
            calculate2D(hit);
        }
    }

    private void calculate2D(int[] hit){
        align2D = new HitAlignment2D[fragCount];
        initFragData(hit);
        for(int fragIndex=0; fragIndex<fragRot.length; fragIndex++){
            if (fragRot[fragIndex]){
                align2D[fragIndex] = new HitAlignment2D(patternMol);
                ArrayList<int[]> atomMapList = new ArrayList<int[]>();
                int fragRep = transformFragHit(fragIndex, hit, atomMapList);
                // Rotates the whole parent graph of the fragment, found through the last hit atom
                // that belongs to it.
                align2D[fragIndex].setMoleculeToRotate((Molecule)targetMol.getAtom(fragRep).getParent());

                try {
                    align2D[fragIndex].align(atomMapList.toArray(new int[0][0]));
                } catch (AlignmentException ex){
                    error = Double.MAX_VALUE;
                }
                error += align2D[fragIndex].rmsd();
            }
        }
    }

    private void calculate3D(int[] hit){
        align3D = new AlignRigidEasy[fragCount];
        initFragData(hit);
        for(int fragIndex=0; fragIndex<fragRot.length; fragIndex++){
            if (fragRot[fragIndex]){
                align3D[fragIndex] = new AlignRigidEasy();
                align3D[fragIndex].setReference(patternMol);
                ArrayList<int[]> atomMapList = new ArrayList<int[]>();
                int fragRep = transformFragHit(fragIndex, hit, atomMapList);
                align3D[fragIndex].setRotatable((Molecule)targetMol.getAtom(fragRep).getParent());
                align3D[fragIndex].align(atomMapList.toArray(new int[0][0]));
                error += align3D[fragIndex].rmsd();
            }
        }
    }

    /**
     * Builds {hitIndex, local atom index} pairs for one fragment. For example, if the fragment's
     * parent starts at atom 10 and hit[3] is 12, the pair {3, 2} is added. Hit values that are
     * negative, out of range or in another fragment stay -1 and are skipped. Callers only pass
     * fragments marked in fragRot, so at least one pair exists and fragRep is a real atom of the
     * fragment.
     */
    private int transformFragHit(int fragIndex, int[] hit, ArrayList<int[]> atomMapList){
        int[] fragHit = new int[hit.length];
        Arrays.fill(fragHit, -1);
        int fragRep = 0;

        for(int hitIndex=0; hitIndex<hit.length; hitIndex++){
            if (hit[hitIndex]>=0 && hit[hitIndex]<fragId.length){
                if (fragId[hit[hitIndex]] == fragIndex){
                    fragHit[hitIndex] = hit[hitIndex]-fragMin.get(fragParents[hit[hitIndex]]);
                    fragRep = hit[hitIndex];
                } else {
                    fragHit[hitIndex]=-1;
                }
            }
        }
        for(int atomIndex=0; atomIndex<fragHit.length; atomIndex++){
            if (fragHit[atomIndex] >= 0){
                atomMapList.add(new int[]{atomIndex, fragHit[atomIndex]});
            }
        }
        return fragRep;
    }


    /**
     * Scans atoms in index order and starts a new fragment number whenever a parent appears for
     * the first time. Each atom gets the latest number: parents A, A, B, B give fragId 0, 0, 1, 1
     * and fragMin A→0, B→2.
     */
    private void initFragData(int[] hit){
        int atomCount = targetMol.getAtomCount();
        fragId = new int[atomCount];
        int fCount = -1;
        fragRot = new boolean[this.fragCount];
        fragParents = new MoleculeGraph[atomCount];
        fragMin = new HashMap<MoleculeGraph, Integer>();
        for(int atomIndex=0; atomIndex<atomCount; atomIndex++){
            fragParents[atomIndex] = targetMol.getAtom(atomIndex).getParent();
            if (!fragMin.containsKey(fragParents[atomIndex])){
                fragMin.put(fragParents[atomIndex], atomIndex);
                fCount++;
            }
            fragId[atomIndex] = fCount;
        }

        // Only fragments containing at least one hit atom are marked; the others get no aligner
        // and are left in place.
        for(int hitIndex=0; hitIndex<hit.length; hitIndex++){
            if (hit[hitIndex]>=0 && hit[hitIndex]<fragId.length){
                fragRot[fragId[hit[hitIndex]]] = true;
            }
        }
    }

    /**
     * Uses the aligners from the last calculate; a null entry is a fragment that had no hit atoms.
     */
    public void align(){
        if (is3D){
            for(int fragIndex=0; fragIndex<fragCount; fragIndex++){
                if (align3D[fragIndex]!=null){
                    align3D[fragIndex].getRotatedMolecule();
                }
            }
        } else {
            for(int fragIndex=0; fragIndex<fragCount; fragIndex++){
                if (align2D[fragIndex]!=null){
                    align2D[fragIndex].getRotatedMoleculeAndFlipBonds();
                }
            }
        }
        // Restores the Sgroup states saved when the target was set, after the rotations were
        // applied to the expanded molecule.
        loadSgStates(targetMol);
        CleanUtil.arrangeComponents(targetMol);
    }

    public void align(int[] hit){
        calculate(hit);
        align();
    }
}
