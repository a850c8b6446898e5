package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MDoubleProp extends MProp {
}
