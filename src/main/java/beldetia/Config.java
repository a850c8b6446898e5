package beldetia;

/**
 * Compile-time constant; code branching on it is fixed at build time.
 */
public class Config
{
  /**
   * When true, indicates that jChem was configured for distribution.
   */
  public static final boolean PUBLIC_RELEASE_BUILD = true;

}
