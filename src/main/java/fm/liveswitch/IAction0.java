package fm.liveswitch;

/**
 * An action that takes no parameter.
 */
public interface IAction0 {
    /**
     * Invokes the action.
     */
    void invoke();
}
