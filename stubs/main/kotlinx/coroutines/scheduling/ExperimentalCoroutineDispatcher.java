package kotlinx.coroutines.scheduling;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/**
 * Compatibility stand-in (not the project's code). ktor 1.6's io.ktor.client.utils.ClosableBlockingDispatcher, which every
 * ktor 1.6 engine (Android, CIO, Mock, ...) uses, constructs this class; kotlinx-coroutines removed
 * it in 1.7, and Compose needs coroutines >= 1.7. Without it the first HttpClient fails with
 * NoClassDefFoundError: kotlinx/coroutines/scheduling/ExperimentalCoroutineDispatcher.
 * ktor calls only the constructor, blocking(int) and close().
 */
public class ExperimentalCoroutineDispatcher {
    public ExperimentalCoroutineDispatcher(int corePoolSize, int maxPoolSize, String schedulerName) {}

    public CoroutineDispatcher blocking(int parallelism) {
        return Dispatchers.getIO().limitedParallelism(parallelism, null);
    }

    public void close() {}
}
