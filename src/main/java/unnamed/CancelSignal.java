package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * Handed in by the caller: answers true once the download should stop.
 */
public interface CancelSignal extends Function0<Boolean>
{
}
