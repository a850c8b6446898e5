package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MListProp extends MProp {
}
