package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MByteArrayProp extends MProp {
}
