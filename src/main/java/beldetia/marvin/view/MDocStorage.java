package beldetia.marvin.view;

public class MDocStorage {}
