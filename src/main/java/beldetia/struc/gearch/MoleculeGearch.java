package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Contains search information about a {@link Molecule}.
 * See {@link MoleculeGraphGearch} for details.
 */
public class MoleculeGearch extends MoleculeGraphGearch {

	Molecule molecule;

    public MoleculeGearch(Molecule mol) {
        super(mol);
		molecule = mol;
    }

	public MoleculeGearch(MoleculeGearch gea, Molecule mol, boolean mapping) {
		super(gea, mol, mapping);
		molecule = mol;
	}
	
	/* For internal use! Creates a MoleculeGearch copy if the given graph is a Molecule. */
	@Override
	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph copy, boolean mapping) {
		if (copy instanceof Molecule) {
			return new MoleculeGearch(this, (Molecule)copy, mapping);
		}
		return super.cloneMoleculeGraphGearch(copy, mapping);
	}


	/**
	 * Merges fragments: type 1 keeps multicenter Sgroups together,
	 * type 2 keeps Sgroups together.
	 * @see MoleculeGraphGearch#mergeFrags(int, int, int) */
	@Override
	public void mergeFrags(int fragmentationType) {
		// Any other type, including 0, leaves the components as they are.
		switch (fragmentationType) {
			case 1:
				mergeFragsKeepingMulticenters();
				break;
			case 2:
				mergeFragsKeepingSgroups();
				break;
			default:
				break;
		}
	}

	/** 
	 * Merges those atoms that belong to the same Sgroup in the case of 
	 * SGROUP Components Fragmentation type around the molecule.
	 * @see MoleculeGraphGearch#mergeFrags(int, int, int) */
	private void mergeFragsKeepingSgroups() {
		for (int k = 0; k < molecule.getSgroupCount(); ++k) {
			Sgroup ggrp = molecule.getSgroup(k);

			// merge connected atoms = atoms that belong to the same S group
			int atomIndex = -1;
			int i;
			// The loop stops once a first usable atom is found; i then points just past it, so the
			// second loop starts there.
			for (i = 0; i < ggrp.getAtomCount() && atomIndex == -1; ++i) {
				MolAtom atom = ggrp.getAtom(i); 

				if (atom == null) { continue; }

				int index = molecule.indexOf(atom);
				// Atoms that are not in this molecule make indexOf return a negative value, so
				// they are skipped.
				if(index >= 0 && index < molecule.getAtomCount()) {
					atomIndex = index; // first (non-null) atom index
				}
			}
			// An Sgroup with no atoms inside this molecule has nothing to merge.
			if (atomIndex == -1) { continue; }

			for (int j = i; j < ggrp.getAtomCount(); ++j) {
				MolAtom atom = ggrp.getAtom(j); 
				if (atom == null) { continue; }

				int index = molecule.indexOf(atom);
				if(index >= 0 && index < molecule.getAtomCount()) {
					mergeFrags(atomIndex, index, 2);
				}
			}
			// Type 14 is the multicenter Sgroup type; the cast below relies on this check.
			if (ggrp.getType() == 14) {
				// multicenter Sgroup: its central atom is merged too
				MolAtom mc = ((MulticenterSgroup)ggrp).getCentralAtom();
				if (mc != null) {
					int index = molecule.indexOf(mc);					
					if(index >= 0 && index < molecule.getAtomCount()) {
						mergeFrags(atomIndex, index, 2);
					}
				}
			}
		}
	}

	/** 
	 * Merges those atoms that belong to the same Multicenter Sgroup in the case of 
	 * MULTICENTER Components Fragmentation type around the molecule.
	 * @see MoleculeGraphGearch#mergeFrags(int, int, int) */
	private void mergeFragsKeepingMulticenters() {
		for (int k = 0; k < molecule.getSgroupCount(); ++k) {
			Sgroup ggrp = molecule.getSgroup(k);

			// only multicenter Sgroups
			if (ggrp.getType() != 14) { continue; }

			MolAtom mc = ((MulticenterSgroup)ggrp).getCentralAtom();
			if (mc == null) { continue; }

			int mcIndex = molecule.indexOf(mc);
			if(mcIndex < 0 || mcIndex >= molecule.getAtomCount())
				continue;

			for (int i = 0; i < ggrp.getAtomCount(); ++i) {
				MolAtom atom = ggrp.getAtom(i); 
				if (atom == null) { continue; }

				int atIndex = molecule.indexOf(atom);					
				if(atIndex < 0 || atIndex >= molecule.getAtomCount())  
					continue;

				// Each member atom is joined to the central atom, so all of them end up in one
				// component.
				mergeFrags(atIndex, mcIndex, 1);
			}
		}
	}

}
