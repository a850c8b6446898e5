package beldetia.calculations.training;

/**
 * Creates the trainers of custom property predictions.
 */
public class TrainerFactory {

    /**
     * Each call returns a new trainer with no samples.
     */
    public static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer() {
        return new AtomicContributionBasedTrainer();
    }
}
