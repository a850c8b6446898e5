package beldetia.marvin.modules;

public class SubstructureSearch  {
}
