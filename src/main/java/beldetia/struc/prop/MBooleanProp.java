package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MBooleanProp extends MProp {
}
