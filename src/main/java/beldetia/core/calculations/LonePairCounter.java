package beldetia.core.calculations;
public class LonePairCounter { }
