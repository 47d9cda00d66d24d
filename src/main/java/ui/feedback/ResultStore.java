package ui.feedback;

/**
 * A simplistic store of the last recorded result.  Provides synchronized access.
 */
public final class ResultStore {

    /**
     * The field is static, but every access goes through synchronized methods of this one
     * instance, so reads and writes share a single lock.
     */
    public static final ResultStore instance = new ResultStore();

    private ResultStore() {
    }

    private static ResultStatus lastResult = ResultStatus.NO_RESULT;

    /**
     * Fetches the most recent value.
     *
     * @return {@link ResultStatus}
     */
    public final synchronized ResultStatus getLastResult() {
        return lastResult;
    }

    /**
     * Reset the last result value.
     */
    public final synchronized void clearResult() {
        lastResult = ResultStatus.NO_RESULT;
    }

    /**
     * Provide a value for the last result.
     *
     * @param succeeded true records SUCCESS, false records ERROR.
     */
    public final synchronized void recordResult(final boolean succeeded) {
        // Each call overwrites the previous outcome; only the latest is kept.
        lastResult = succeeded ? ResultStatus.SUCCESS : ResultStatus.ERROR;
    }
}
