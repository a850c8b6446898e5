package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MIntegerArrayProp extends MProp {
}
