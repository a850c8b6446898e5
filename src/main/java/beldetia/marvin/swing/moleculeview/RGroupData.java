package beldetia.marvin.swing.moleculeview;

public class RGroupData {}
