package beldetia.marvin.modules;

public class AutoMapper  {
}
