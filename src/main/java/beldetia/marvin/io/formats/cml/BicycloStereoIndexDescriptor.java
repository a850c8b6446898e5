package beldetia.marvin.io.formats.cml;

public class BicycloStereoIndexDescriptor  {
}
