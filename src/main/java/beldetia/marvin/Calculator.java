package beldetia.marvin;

public class Calculator {}
