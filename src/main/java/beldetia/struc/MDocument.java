package beldetia.struc;

public class MDocument implements MObjectContainer, java.io.Serializable {
}
