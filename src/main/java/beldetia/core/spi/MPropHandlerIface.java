/*
 * Declares conversions between properties and text. Three convertToString overloads render an
 * MProp or an MPropertyContainer as a string, and two methods build an MMoleculeProp or a Molecule
 * from string data, reporting failure through IOException.
 */
package beldetia.core.spi;

import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.io.IOException;

public interface MPropHandlerIface {

    public String convertToString(MProp prop, String ownerName);

    public String convertToString(MPropertyContainer mpcont, String format);

    public String convertToString(MProp prop, String value, int matcherId);

    public MMoleculeProp createMMoleculeProp(String data) throws IOException;

    public Molecule parseMolecule(String data) throws IOException;

}
