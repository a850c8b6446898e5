package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * Contains search information about a {@link RgMolecule}.
 * See {@link MoleculeGraphGearch} for details.
 * Graph invariants are calculated for the root structure.
 */
public class RgMoleculeGearch extends MoleculeGearch {

	private RgMolecule molecule;

    public RgMoleculeGearch(RgMolecule mol) {
        super(mol);
		molecule = mol;
    }

	public RgMoleculeGearch(MoleculeGearch gea, RgMolecule mol, boolean mapping) {
		super(gea, mol, mapping);
		molecule = mol;
	}
	
	
	@Override
	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph copy, boolean mapping) {
		if (copy instanceof RgMolecule) {
			return new RgMoleculeGearch(this, (RgMolecule)copy, mapping);
		}
		return super.cloneMoleculeGraphGearch(copy, mapping);
	}

	/** @see MoleculeGraphGearch#getMoleculeGraphForGrinv() */
	@Override
	protected MoleculeGraph getMoleculeGraphForGrinv() {
	    // Invariants are taken from the root structure, not the whole R-group molecule.
	    return molecule.getRoot();
	}
	
}
