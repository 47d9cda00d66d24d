package app.push

/**
 * When a tag registration with the push API shows a toast: never, only when it failed, or always.
 */
enum class RegistrationPolicy {
    NEVER,
    FAILURE_ONLY,
    ALWAYS,
}
