package beldetia.marvin.modelling.newmd;

/**
 * Settings of the structure generation of MD: random seed and number of structures.
 */
public class MDSettings {

    /**
     * With a fixed seed, the same structures come out in every run.
     */
    private final long seed = 1;
    private final int structureCount = 1000;

    public long getSeed() { return seed; }
    public int getStructureCount() { return structureCount; }
}
