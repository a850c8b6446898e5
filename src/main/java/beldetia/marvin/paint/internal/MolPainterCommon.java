package beldetia.marvin.paint.internal;

public class MolPainterCommon {}
