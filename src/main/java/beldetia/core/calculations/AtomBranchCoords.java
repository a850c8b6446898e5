package beldetia.core.calculations;
public class AtomBranchCoords { }
