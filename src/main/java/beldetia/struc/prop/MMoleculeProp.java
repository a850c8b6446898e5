package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MMoleculeProp extends MProp {
}
