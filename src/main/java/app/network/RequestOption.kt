package app.network

/**
 * What a request adds before it is sent.
 */
enum class RequestOption {
    ADD_USER_AGENT,
}
