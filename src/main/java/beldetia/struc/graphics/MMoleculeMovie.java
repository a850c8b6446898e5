package beldetia.struc.graphics;

import beldetia.struc.MObject;

public class MMoleculeMovie extends MObject {
}
