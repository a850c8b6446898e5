package beldetia.struc;

public abstract class MProp implements Cloneable, java.io.Serializable {
}
