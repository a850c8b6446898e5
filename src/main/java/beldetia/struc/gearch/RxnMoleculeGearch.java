package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Contains search information about a {@link RxnMolecule}.
 * See {@link MoleculeGraphGearch} for details.
 * Graph invariants are calculated for the graph union.
 */
public class RxnMoleculeGearch extends MoleculeGearch {
	
	private RxnMolecule molecule;
	
	public RxnMoleculeGearch(RxnMolecule mol) {
		super(mol);
		molecule = mol;
		
	}
	
	public RxnMoleculeGearch(MoleculeGearch gea, RxnMolecule mol, boolean mapping) {
		super(gea, mol, mapping);
		molecule = mol;
	}
	
	@Override
	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph copy, boolean mapping) {
		if (copy instanceof RxnMolecule) {
			return new RxnMoleculeGearch(this, (RxnMolecule)copy, mapping);
		}
		return super.cloneMoleculeGraphGearch(copy, mapping);
	}
	
	/** @see MoleculeGraphGearch#getMoleculeGraphForGrinv() */
	@Override
	protected MoleculeGraph getMoleculeGraphForGrinv() {
		// Invariants are taken from the union of all the reaction's parts.
		return molecule.getGraphUnion();
	}
	
	
}
