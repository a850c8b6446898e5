package beldetia.core.util.differ;

class MDocumentDiffer {
}
