package ui.feedback;

/**
 * Possible outcomes of an operation.
 */
public enum ResultStatus {
    /**
     * The state before anything is recorded, and after clearResult.
     */
    NO_RESULT,
    SUCCESS,
    ERROR;
}
