package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MObjectProp extends MProp {
}
