package beldetia.struc;
public class Sgroup implements Cloneable, java.io.Serializable { }
