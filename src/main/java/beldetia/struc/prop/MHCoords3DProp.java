package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MHCoords3DProp extends MProp {
}
