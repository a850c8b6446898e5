package beldetia.struc.graphics;

public class MFont {
}
