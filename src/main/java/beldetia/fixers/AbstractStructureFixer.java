package beldetia.fixers;

/**
 * Base of the structure fixers: keeps the name and description that the fixer factory sets.
 */
public abstract class AbstractStructureFixer implements StructureFixer {

    /**
     * Defaults to the class's simple name until the factory sets one.
     */
    private String name = getClass().getSimpleName();
    /**
     * Takes the name at construction; a later setName does not change it.
     */
    private String description = name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
}
