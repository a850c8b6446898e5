/*
 * Implemented by calculator classes so the runner can pass each one a molecule, format its result
 * and read a header flag.
 */
package beldetia.calculator;

import beldetia.struc.Molecule;

public interface Calculator {
	
	public void setMolecule(Molecule mol);
	
	public CalculatorFormatter getFormatter();
	
	public boolean needHeader();
}
