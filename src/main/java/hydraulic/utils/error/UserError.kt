/*
 * Defines an unchecked exception for errors a user must resolve, plus static helpers that throw it
 * when a condition fails, a value is null, or a block throws a chosen exception type.
 */
package hydraulic.utils.error

import org.jetbrains.annotations.Contract
import kotlin.jvm.JvmStatic
import kotlin.reflect.KClass

/**
 * Marks an error that should be handled only by a user (a developer for instance).
 */
open class UserError : RuntimeException {
    constructor(message: String, cause: Throwable? = null) : super(message, cause)
    /**
     * Falls back from the localized message to the plain message to the class name, so the
     * superclass message is never null and the getter's non-null assertion holds.
     */
    constructor(cause: Throwable) : this(cause.localizedMessage ?: cause.message ?: cause.javaClass.name, cause)

    override val message: String
        get() = super.message!!

    companion object {
        private const val serialVersionUID = 3225196550210736040L

        /**
         * @throws UserError
         */
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            if (!condition)
                throw UserError(message)
        }

        /**
         * @throws UserError
         */
        @JvmStatic
        @Contract("value -> !null")
        fun <T> verifyNotNull(value: T?, message: String): T {
            if (value == null)
                throw UserError(message)
            return value
        }

        /**
         * Runs [block], wrapping any exception of [exceptionClass] it throws into a [UserError].
         */
        inline fun <T> rethrow(exceptionClass: KClass<out Throwable>, message: String? = null, block: () -> T): T =
            runCatching(block).getOrElse {
                when {
                    // An existing UserError is rethrown unchanged, even if exceptionClass matches
                    // it, so it is never wrapped twice.
                    it is UserError -> throw it
                    // isInstance also matches subclasses; for example, IOException catches
                    // NoSuchFileException.
                    exceptionClass.java.isInstance(it) -> {
                        if (message != null) {
                            throw UserError(message, it)
                        } else {
                            // Without a message, the cause's own message is used.
                            throw UserError(it)
                        }
                    }
                    else -> throw it
                }
            }
    }
}
