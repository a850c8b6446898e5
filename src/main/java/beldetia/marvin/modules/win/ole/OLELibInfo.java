package beldetia.marvin.modules.win.ole;

public class OLELibInfo  {
}
