package beldetia.core.calculations;
public class SSSR { }
