package beldetia.struc.graphics;

public class MTextAttributes {
}
