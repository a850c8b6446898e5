package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MStringProp extends MProp {
}
