package fm.liveswitch;

/**
 * An action that takes one parameter.
 *
 * @param <T> the type of the parameter.
 */
public interface IAction1<T> {
    /**
     * Invokes the action.
     *
     * @param p - The parameter.
     */
    void invoke(T p);
}
