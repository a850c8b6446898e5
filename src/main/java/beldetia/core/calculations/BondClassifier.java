package beldetia.core.calculations;
public class BondClassifier { }
