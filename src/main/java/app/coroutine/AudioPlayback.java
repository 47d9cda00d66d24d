package app.coroutine;

/**
 * The base class of CoroutineImpl: a suspended computation's frame.
 */
public abstract class AudioPlayback {
}
