/*
 * Two single-method interfaces: Callback's apply takes an Action, whose run returns an Object.
 */
package callback;

public interface Callback {
    Object apply(Action action);

    interface Action {
        Object run();
    }
}
