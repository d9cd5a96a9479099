package org.lanlatra.variant.orthology.tasks;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * A task generator creates a number of tasks that can be run concurrently.
 * The tasks must not have SIDE EFFECTS unless thread safe. If a data store is
 * used then it's important to use explicit transactions to ensure the data is
 * committed.
 * @param <L> The list type.
 */
public interface TaskGenerator<L>
{
    /**
     * Gets the data.
     *
     * @return the data
     */
    Path getData();

    /**
     * Sets the data.
     *
     * @param data the new data
     */
    void setData(Path data);

    /**
     * Generate the callable tasks. A callable is commonly used as a small method that runs in a distributed,
     * parallel computing, etc. Usually to parallelism of code.
     * 
     * The final implementation decides how the implemented types work.
     * 
     * @return the list of tasks that can be run concurrently.
     * @throws Exception
     *             the exception
     */
    List<Callable<L>> generate() throws Exception;
     
    /**
     * Write the results out to a data store. YOU MUST BE SURE TO COMMIT THE RESULTS.
     * @param <T> the generic type
     * @param path the path of the data
     * @param trans the transformation object. Call to String is made on each parameter.
     * @throws Exception the exception
     */
    <T> void write(final Path path, Function<T, String> trans) throws Exception;
}
