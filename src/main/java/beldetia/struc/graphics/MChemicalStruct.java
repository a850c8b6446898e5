package beldetia.struc.graphics;

import beldetia.struc.MObject;

public class MChemicalStruct extends MObject {
}
