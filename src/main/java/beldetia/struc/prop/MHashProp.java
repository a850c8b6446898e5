package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MHashProp extends MProp {
}
