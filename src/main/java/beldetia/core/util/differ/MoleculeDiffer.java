package beldetia.core.util.differ;

class MoleculeDiffer extends MoleculeGraphDiffer {
}
