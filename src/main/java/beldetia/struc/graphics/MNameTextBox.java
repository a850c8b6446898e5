package beldetia.struc.graphics;



public class MNameTextBox extends MTextBox {
}
