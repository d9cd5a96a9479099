package org.lanlatra.io.connector;

import java.nio.file.Path;

import org.lanlatra.domain.Entity;
import org.lanlatra.domain.GeneticEntity;

/**
 * Location databases of genes or variants ("steps"), and a connector that links an entity to every
 * stored gene and variant that overlaps it.
 */
public class StepConnector extends OverlapConnector<GeneticEntity, Entity> {

    /**
     * A connector that links against every step database of its parent directory.
     */
    public StepConnector() {
        // A null name makes lookups take every database in the location that ends in _<chr>,
        // whatever type it holds.
        super(null);
    }

    /**
     * A connector that stores the items of one type, in databases named after it.
     *
     * @param type the type, e.g. Gene
     */
    public StepConnector(Class<?> type) {
        // For example, Gene gives the files Gene_<chr>.mv.db. The type keeps only its own
        // instances.
        super(type.getSimpleName());
        this.type = type;
    }

    /**
     * @param parent the directory of the step databases to link against
     */
    public void setParentDirectory(Path parent) {
        setLocation(parent);
    }

    /**
     * @param limit the most items to store, or null for all
     */
    public void setLimit(Long limit) {
        this.limit = limit;
    }
}
