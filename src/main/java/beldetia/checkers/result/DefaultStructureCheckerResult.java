/*
 * Holds one problem found by a structure checker: the molecule, the atoms and bonds involved, an
 * error type, display texts and an icon. Most fields are fixed at construction. The molecule,
 * atoms and bonds can be replaced through setters or by convert, which moves the result onto
 * another molecule using old-to-new atom and bond maps. Equality and hashing cover every field and
 * require the same runtime class, and subclasses build on this by adding their own fields.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class DefaultStructureCheckerResult implements StructureCheckerResult {

	private final StructureChecker source;
	/**
	 * Atoms, bonds and molecule are not final because the setters and convert replace them after
	 * construction.
	 */
	private List<MolAtom> atoms;
	private List<MolBond> bonds;
	private final StructureCheckerErrorType errorType;
	private Molecule molecule;
	private final String description;
	private final String name;
	private final String localMenuName;
	private final String helpText;
	private final Icon icon;
	
	public DefaultStructureCheckerResult(
			StructureChecker source, 
			List<MolAtom> atoms, 
			List<MolBond> bonds, 
			StructureCheckerErrorType errorType, 
			Molecule molecule,
			String description, 
			String name, 
			String localMenuName, String helpText, Icon icon) {
		super();
        // The molecule is the only argument rejected when null. Atoms, bonds and error type get
        // defaults, and the rest may be null.
        if (molecule == null) {
            throw new IllegalArgumentException("Molecule can not be null");
        }
		this.source = source;
		// Null lists become empty lists so that convert can iterate without null checks. A list
		// that is passed in is stored as the same object, so later changes the caller makes to it
		// show through here.
		this.atoms = atoms == null ? new ArrayList<MolAtom>() : atoms;
		this.bonds = bonds == null ? new ArrayList<MolBond>() : bonds;
		// This default means getErrorType never returns null for a freshly built result.
		this.errorType = errorType == null ? StructureCheckerErrorType.NO_ERROR : errorType;
		this.molecule = molecule;
		this.description = description;
		this.name = name;
		this.localMenuName = localMenuName;
		this.helpText = helpText;
		this.icon = icon;
	}

	@Override
	public StructureChecker getSource() {
		return source;
	}

	@Override
	public String getHelpText() {
		return helpText;
	}

	@Override
	public String getLocalMenuName() {
		return localMenuName;
	}

	@Override
	public List<MolAtom> getAtoms() {
		return atoms;
	}

    @Override
    public List<MolBond> getBonds() {
        return bonds;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines every field with the usual multiply-by-31 scheme, counting null as 0. Atoms and
        // bonds are mutable lists, so changing them changes the hash; a result should not be
        // changed while it serves as a key in a hash-based collection.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((atoms == null) ? 0 : atoms.hashCode());
        result = prime * result + ((bonds == null) ? 0 : bonds.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
        result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
        result = prime * result + ((molecule == null) ? 0 : molecule.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This matches the exact runtime class rather than using instanceof, so a subclass
        // instance never equals a base instance. Subclasses rely on this check before casting obj
        // to their own type.
        if (getClass() != obj.getClass())
            return false;
        DefaultStructureCheckerResult other = (DefaultStructureCheckerResult) obj;
        if (atoms == null) {
            if (other.atoms != null)
                return false;
        } else if (!atoms.equals(other.atoms))
            return false;
        if (bonds == null) {
            if (other.bonds != null)
                return false;
        } else if (!bonds.equals(other.bonds))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (errorType == null) {
            if (other.errorType != null)
                return false;
        } else if (!errorType.equals(other.errorType))
            return false;
        if (helpText == null) {
            if (other.helpText != null)
                return false;
        } else if (!helpText.equals(other.helpText))
            return false;
        if (icon == null) {
            if (other.icon != null)
                return false;
        } else if (!icon.equals(other.icon))
            return false;
        if (localMenuName == null) {
            if (other.localMenuName != null)
                return false;
        } else if (!localMenuName.equals(other.localMenuName))
            return false;
        if (molecule == null) {
            if (other.molecule != null)
                return false;
        } else if (!molecule.equals(other.molecule))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (source == null) {
            if (other.source != null)
                return false;
        } else if (!source.equals(other.source))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DefaultStructureCheckerResult [atoms=" + atoms + ", bonds=" + bonds + ", description=" + description
                + ", errorType=" + errorType + ", helpText=" + helpText + ", icon=" + icon + ", localMenuName="
                + localMenuName + ", molecule=" + molecule + ", name=" + name + ", source=" + source + "]";
    }

    @Override
    public void setAtoms(List<MolAtom> atoms) {
        // Unlike the constructor, the setters store a null as given, without replacing it with an
        // empty list.
        this.atoms = atoms;
    }

    @Override
    public void setBonds(List<MolBond> bonds) {
        this.bonds = bonds;
    }

    @Override
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Replaces each stored atom and bond, in order, with its image from the ATOM_ATOM_MAP and
     * BOND_BOND_MAP tables. For example, atoms [a1, a2] with the map {a1->b1, a2->b2} become [b1,
     * b2]. An atom or bond missing from its map is stored as null, so list positions are kept.
     * Each map is read only inside its loop, so it must be present whenever the matching list is
     * non-empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
        setMolecule(molecule);
        // These are unchecked casts, so the caller is responsible for storing maps with these key
        // and value types under these keys.
        Map<MolAtom, MolAtom> atomAtomMap = (Map<MolAtom, MolAtom>) convertData.get(ConvertConstants.ATOM_ATOM_MAP);
        Map<MolBond, MolBond> bondBondMap = (Map<MolBond, MolBond>) convertData.get(ConvertConstants.BOND_BOND_MAP);
        List<MolAtom> atomList = new ArrayList<MolAtom>();
        List<MolBond> bondList = new ArrayList<MolBond>();
        for (MolAtom molAtom : getAtoms()) {
            atomList.add(atomAtomMap.get(molAtom));
        }
        for (MolBond molBond : getBonds()) {
            bondList.add(bondBondMap.get(molBond));
        }
        // New lists replace the old ones instead of being edited in place, so lists handed to the
        // constructor stay unchanged.
        setAtoms(atomList);
        setBonds(bondList);
    }

}
