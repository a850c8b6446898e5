package beldetia.core.util.differ;

public class BasicSgroupDiffer implements SgroupDiffer {
}
