package beldetia.core.util.differ;

class MoleculeGraphDiffer implements Differ {
}
