package beldetia.struc;

public class PageSettings implements java.io.Serializable {
}
