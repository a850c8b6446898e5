package beldetia.marvin.util;

public class ColorSetUtil {}
