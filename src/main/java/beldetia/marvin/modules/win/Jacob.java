package beldetia.marvin.modules.win;

public class Jacob  {
}
