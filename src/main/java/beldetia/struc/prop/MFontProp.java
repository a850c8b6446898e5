package beldetia.struc.prop;

import beldetia.struc.MProp;

public class MFontProp extends MProp {
}
