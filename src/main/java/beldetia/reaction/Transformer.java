package beldetia.reaction;

/**
 * The reaction performer that ReactionPerformerFactory loads: the Transformer of
 * beldetia.transform, which applies a reaction to the matches of its reactant.
 */
public class Transformer extends beldetia.transform.Transformer {
}
