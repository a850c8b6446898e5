package beldetia.struc;

public class MSelectionDocument extends MDocument {
}
