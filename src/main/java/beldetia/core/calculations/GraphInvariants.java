package beldetia.core.calculations;
public class GraphInvariants { }
