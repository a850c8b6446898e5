package beldetia.marvin.util;

public class CleanUtil {}
