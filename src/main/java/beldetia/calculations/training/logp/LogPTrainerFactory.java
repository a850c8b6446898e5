package beldetia.calculations.training.logp;

/**
 * Creates the trainers of the user defined logP method.
 */
public class LogPTrainerFactory {

    /**
     * Each call returns a new trainer with no samples and no pH.
     */
    public static LogPTrainer createLogPTrainer() {
        return new LogPTrainer();
    }
}
