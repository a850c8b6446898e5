package beldetia.core.util.differ;

public class DefaultSgroupDiffer implements SgroupDiffer {
}
