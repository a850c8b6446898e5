package beldetia.core.calculations;
public class RingClassifier { }
