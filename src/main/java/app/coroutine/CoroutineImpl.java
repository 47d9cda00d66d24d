/*
 * Abstract subclass of AudioPlayback that adds no members and inherits everything unchanged.
 */
package app.coroutine;

public abstract class CoroutineImpl extends AudioPlayback {
}
