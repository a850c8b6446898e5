package beldetia.core.util.differ;

public class DefaultBondDiffer implements BondDiffer {
}
