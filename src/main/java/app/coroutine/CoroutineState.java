/*
 * Declares three constants in a fixed order: suspended, undecided and resumed, with no behavior.
 */
package app.coroutine;

public enum CoroutineState {
   COROUTINE_SUSPENDED,
   UNDECIDED,
   RESUMED;

}
