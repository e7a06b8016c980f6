package hydraulic.utils.grabbag

/**
 * Marks code that should never be reached.
 * @throws IllegalStateException always.
 */
fun unreachable(extraMessage: Any? = null): Nothing {
    // With no argument the message ends in a period, otherwise it gets a colon and the argument's
    // text.
    throw IllegalStateException("Unreachable code${extraMessage?.let { ": $extraMessage" } ?: "."}")
}
