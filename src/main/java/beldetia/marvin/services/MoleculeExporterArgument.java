package beldetia.marvin.services;

import beldetia.struc.Molecule;

/**
 * Creates an exact string representation of the molecule/reaction
 * by exporting it.
 */
public class MoleculeExporterArgument extends DynamicArgument<Molecule, String> {
	
	/**
	 * Creates an exporter using the SMILES format.
	 */
	public MoleculeExporterArgument() {
		this("smiles");
	}
	
	/**
	 * Creates an exporter using the specified format.
	 * 
	 * @param format the export format
	 */
	public MoleculeExporterArgument(String format) {
		super(format);
		setType(String.class);
	}

	/**
	 * Exports the specified molecule/reaction using the 
	 * exporter format set with {@link #setExpression(String)}  
	 * 
	 * @param molecule the source molecule/reaction
	 */
	@Override
	public String evaluate(Molecule molecule) {
		String value = null;
		try {
			// The expression field holds the export format name, such as "smiles", and not a
			// calculation.
			value = molecule.toFormat(getExpression());
		} catch (Exception e) {
			// Every export failure, whether checked or not, is rethrown as
			// IllegalArgumentException with the format name in the message.
			throw new IllegalArgumentException("Can not export molecule as \""+getExpression()+"\"", e);
		}
		return value;
	}
}
