package beldetia.marvin.sketch.templates;

import beldetia.struc.Molecule;

/**
 * Represents a template the Marvin user can use in a sketch.
 * This class is purely data container of a template.
 */
public final class Template {
	public static final String ABBREVIATION = "abbreviation";
	public static final String RIGHT_ABBREVIATION = "right_abbreviation";
	public static final String ROTATION_UNIT = "rotation.unit";
	private Molecule molecule;
	
	private String longName;
	private String leftAbbreviation;
	private String rightAbbreviation; 	//does not affect template structure
	private int rotationUnit;
	private boolean editable = false;
	
	public static Template createTemplate(Molecule mol) {
		Template template = new Template(mol);
		
		
		// The molecule's name is taken as the long name first; setLongName also writes it back
		// into the molecule.
		template.setLongName(mol.getName());
		
		//unnamed single atom templates are named after the alias or the symbol of the atom
		if("".equals(mol.getName()) && mol.isAtom()) {
			template.setLongName(mol.getAtom(0).getAliasstr());
			
			if(template.getLongName() == null)
				template.setLongName(mol.getAtom(0).getSymbol());
		}
		
		// A null abbreviation is ignored by setLeftAbbreviation, so the molecule's S-group and
		// property stay untouched.
		template.setLeftAbbreviation(getAbbreviation(mol));
		template.setRightAbbreviation(mol.getProperty(RIGHT_ABBREVIATION));
		// A missing or non-numeric property leaves the rotation unit at its default of 0.
		template.setRotationUnit(mol.getProperty(ROTATION_UNIT));
		
		return template;
	}
	
	
	
	
	/**
	 * Reads the subscript of the first S-group if the molecule has
	 * S-group ligands. The property ABBREVIATION takes precedence over it.
	 * 
	 * @param mol
	 * @return String, abbreviation or null if not found.
	 */
	public static String getAbbreviation(Molecule mol) {
		String abbreviation = null;
		// Only the first S-group is read, even when several exist; the property still wins when
		// both are present.
		if(mol.getSgroupLigands() != null) {
			abbreviation = mol.getSgroup(0).getSubscript();
		} 
		
		String prop = mol.getProperty(ABBREVIATION);
		return prop != null ? prop : abbreviation;
	}
	
	
	
	/**
	 * Stores the abbreviation as the subscript of the first S-group
	 * if the molecule has S-group ligands, and as the property ABBREVIATION.
	 * @param mol
	 * @param abbrev
	 */
	public static void setAbbreviation(Molecule mol, String abbrev) {
		// Writes both places so that a later getAbbreviation returns abbrev whichever source it
		// reads.
		if(mol.getSgroupLigands() != null) {
			mol.getSgroup(0).setSubscript(abbrev);
		}
		mol.setProperty(ABBREVIATION, abbrev);
	}
	
	
	public Template(Molecule molecule) {
		this.molecule = molecule;
	}
	
	public Molecule getMolecule() {
		return this.molecule;
	}
	
	public String getLongName() {
		return longName;
	}
	
	public void setLongName(String longName) {
		// The molecule's name is kept in step with the long name, so renaming the template renames
		// the molecule.
		molecule.setName(longName);
		this.longName = longName;
	}
	
	
	public String getLeftAbbreviation() {
		return leftAbbreviation;
	}
	
	public void setLeftAbbreviation(String leftAbbreviation) {
		// Null is ignored, so the previous abbreviation cannot be cleared through this setter.
		if(leftAbbreviation != null) {
			this.leftAbbreviation = leftAbbreviation;
			setAbbreviation(molecule, leftAbbreviation);
		}
	}
	
	
	public String getRightAbbreviation() {
		return rightAbbreviation;
	}
	
	public void setRightAbbreviation(String rightAbbreviation) {
		this.rightAbbreviation = rightAbbreviation;
	}
	
	public int getRotationUnit() {
		return rotationUnit;
	}
	
	/**
	 * Accepts the raw property text; null or unparsable input keeps the current value.
	 */
	public void setRotationUnit(String rotationUnit) {
		if(rotationUnit == null)
			return;
		try {
			this.rotationUnit = Integer.parseInt(rotationUnit);
		} catch (NumberFormatException nfe) {
			//keep the previous value
		}
	}
	
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
