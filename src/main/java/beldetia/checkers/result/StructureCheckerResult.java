package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 *
 * <p>
 * A checker result contains all the information that will be sent towards the
 * UI in case of find of warning of error
 */
public interface StructureCheckerResult {

    /**
     * description what the problems actually is
     * 
     * @return
     */
    String getDescription();

    /**
     * the type of checker result
     * 
     * @return
     */
    StructureCheckerErrorType getErrorType();

    /**
     * the moleucle from which the issue
     * 
     * @return
     */
    Molecule getMolecule();

    /**
     * set the molecule for next usage
     * 
     * @param molecule
     */
    void setMolecule(Molecule molecule);

    /**
     * the structure checker, which created this result
     * 
     * @return
     */
    StructureChecker getSource();

    /**
     * all mol atoms, which has some relevant role in findinsing the error
     * 
     * @return
     */
    List<MolAtom> getAtoms();

    /**
     * set atoms for next usage
     * 
     * @param atoms
     */
    void setAtoms(List<MolAtom> atoms);

    /**
     * all moll bonds, which has some relevanct in findinsing the errot
     * 
     * @return
     */
    List<MolBond> getBonds();

    /**
     * set bonds for next usage
     * 
     * @param bonds
     */
    void setBonds(List<MolBond> bonds);

    /**
     * a global name of hte checker result
     * 
     * @return
     */
    String getName();

    /**
     * a local menu name
     * 
     * @return
     */
    String getLocalMenuName();

    /**
     * help text, which can be shown if the user is interested bout the current
     * result
     * 
     * @return
     */
    String getHelpText();

    /**
     * a icon, whcih can be shown in the later implementations
     * 
     * @return
     */
    Icon getIcon();

    /**
     * method for convert checker result due conversion
     * 
     * @param convertData
     * @param molecule
     */
    void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData);

}
