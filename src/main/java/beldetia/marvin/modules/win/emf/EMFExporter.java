package beldetia.marvin.modules.win.emf;

public class EMFExporter  {
}
