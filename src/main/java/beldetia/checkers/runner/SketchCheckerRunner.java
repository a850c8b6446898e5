/*
 * Runs the checkers on a clone of the molecule passed to setMolecule and maps each result back
 * onto the original. setMolecule stores the original, clones it and records maps from each cloned
 * atom, bond, Sgroup and R-group member to its original counterpart. getMolecule gives the clone
 * to the checkers, and convertResult passes the original plus the named maps to the result's
 * convert method. setMolecule must be called before checking or fixing, because until then there
 * is no clone.
 */
package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * SketchCheckerRunner is able to run multiple StructureChecker via one thread and
 * emit PropertyChangeEvent when the processing completed. <br>
 * The molecule which is transferred to the StructureCheckers is a clone
 * molecule of the sketch molecule. The result and the molecule of SketchEditor
 * is mapped.
 * 
 */
public final class SketchCheckerRunner extends BasicCheckerRunner {

    /**
     * Holds the maps under the names that the result's convert method receives. The map objects
     * are registered once in the constructor and reused for later molecules, so they never need
     * registering again.
     */
    private final Map<String, Map<? extends Object, ? extends Object>> convertData = new HashMap<String, Map<? extends Object, ? extends Object>>();
    private Molecule clonedMolecule;
    /**
     * Keys are matched by reference rather than equals(), so each cloned object keeps its own
     * entry.
     */
    private final Map<MolAtom, MolAtom> molAtomSketchMolAtomMap = new IdentityHashMap<MolAtom, MolAtom>();
    private final Map<MolBond, MolBond> molBondSketchMolBondMap = new IdentityHashMap<MolBond, MolBond>();
    private final Map<Sgroup, Sgroup> sgroupSkethSgroupMap = new IdentityHashMap<Sgroup, Sgroup>();
    private final Map<MolAtom, MolAtom> rgroupAtomSketchRgroupAtomMap = new IdentityHashMap<MolAtom, MolAtom>();
    private final Map<Molecule, Molecule> rgroupMemberSketchRgroupMemberMap = new IdentityHashMap<Molecule, Molecule>();

    public SketchCheckerRunner(ConfigurationReader configurationReader) {
	super(configurationReader);
	convertData.put("atomAtomMap", molAtomSketchMolAtomMap);
	convertData.put("bondBondMap", molBondSketchMolBondMap);
	convertData.put("sgroupSgroupMap", sgroupSkethSgroupMap);
	convertData.put("rgroupRgroupMap", rgroupMemberSketchRgroupMemberMap);
    }

    @Override
    public void setMolecule(Molecule molecule) {
	super.setMolecule(molecule);
	cloneAndMapSketchMolecule(molecule);
    }

    @Override
    protected Molecule getMolecule() {
	return clonedMolecule;
    }

    private void cloneAndMapSketchMolecule(Molecule molecule) {
	clonedMolecule = molecule.cloneMolecule();

	molAtomSketchMolAtomMap.clear();
	molBondSketchMolBondMap.clear();
	sgroupSkethSgroupMap.clear();
	rgroupAtomSketchRgroupAtomMap.clear();

	// Objects are paired by position, so cloned atom i maps to original atom i; bonds and Sgroups
	// are paired the same way.
	for (int i = 0; i < clonedMolecule.getAtomCount(); i++) {
	    molAtomSketchMolAtomMap.put(clonedMolecule.getAtom(i), this.molecule.getAtom(i));
	}
	for (int i = 0; i < clonedMolecule.getBondCount(); i++) {
	    molBondSketchMolBondMap.put(clonedMolecule.getBond(i), this.molecule.getBond(i));
	}
	for (int i = 0; i < clonedMolecule.getSgroupCount(); i++) {
	    sgroupSkethSgroupMap.put(clonedMolecule.getSgroup(i), this.molecule.getSgroup(i));
	}

	// R-group members are walked separately. Member (i, j) of the clone is paired with member (i,
	// j) of the original, and its atoms and bonds go into the same atom and bond maps as the root
	// structure.
	if (clonedMolecule instanceof RgMolecule && molecule instanceof RgMolecule) {
	    RgMolecule clonedRgmol = (RgMolecule) clonedMolecule;
	    RgMolecule origRgmol = (RgMolecule) molecule;

	    for (int i = 0; i < clonedRgmol.getRgroupCount(); i++) {
		for (int j = 0; j < clonedRgmol.getRgroupMemberCount(i); j++) {
		    Molecule clonedRgroup = clonedRgmol.getRgroupMember(i, j);
		    Molecule origRgrop = origRgmol.getRgroupMember(i, j);
		    rgroupMemberSketchRgroupMemberMap.put(clonedRgroup, origRgrop);
		    for (int k = 0; k < clonedRgroup.getAtomCount(); k++) {
			molAtomSketchMolAtomMap.put(clonedRgroup.getAtom(k), origRgrop.getAtom(k));
		    }
		    for (int k = 0; k < clonedRgroup.getBondCount(); k++) {
			molBondSketchMolBondMap.put(clonedRgroup.getBond(k), origRgrop.getBond(k));
		    }
		}
	    }
	}
    }

    @Override
    protected void convertResult(StructureCheckerResult result) {
	// Passes the original molecule, not the clone, so the converted result refers to the sketch's
	// own objects.
	result.convert(molecule, convertData);
    }

}
