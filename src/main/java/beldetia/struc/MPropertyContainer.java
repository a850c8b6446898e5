package beldetia.struc;

public class MPropertyContainer implements java.io.Serializable {
}
