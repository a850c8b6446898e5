package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MIntegerProp extends MProp {
}
