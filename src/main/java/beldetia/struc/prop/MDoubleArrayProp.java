package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MDoubleArrayProp extends MProp {
}
