package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionRgMolecule;

/**
 * Contains search information about a {@link SelectionRgMolecule}.
 * See {@link MoleculeGraphGearch} for details.
 * Graph invariants are calculated for the root structure.
 */
public class SelectionRgMoleculeGearch extends SelectionMoleculeGearch {

	private SelectionRgMolecule molecule;
	
    public SelectionRgMoleculeGearch(SelectionRgMolecule mol) {
        super(mol);
		molecule = mol;
		
    }
	
	public SelectionRgMoleculeGearch(SelectionRgMoleculeGearch gea, SelectionRgMolecule mol, boolean mapping) {
		super(gea, mol, mapping);
		molecule = mol;
	}
	
	@Override
	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph copy, boolean mapping) {
		if (copy instanceof SelectionRgMolecule) {
			return new SelectionRgMoleculeGearch(this, (SelectionRgMolecule)copy, mapping);
		}
		return super.cloneMoleculeGraphGearch(copy, mapping);		
	}

	/** @see MoleculeGraphGearch#getMoleculeGraphForGrinv() */
	@Override
	protected MoleculeGraph getMoleculeGraphForGrinv() {
	    // Invariants are taken from the root structure of the selection.
	    return molecule.getRootG();
	}


}
