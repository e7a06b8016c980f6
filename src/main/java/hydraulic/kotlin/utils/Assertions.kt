/*
 * Provides assertion helpers: a reified function runs a block and returns the thrown exception if
 * it has the expected type and message, and Path extensions pass the path through
 * ExtendedNoSuchFileException.assert_, then check readability and kind, returning the path for
 * chaining.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException

import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile

inline fun <reified E : Throwable> assertThrowsWithMessage(
    substring: String,
    body: () -> Unit
): E =
    try {
        body()
        // Yielding null here lets the trailing elvis report that nothing was thrown.
        null
    } catch (e: Throwable) {
        if (e is E) {
            val eName: String = e::class.simpleName.toString()
            // The cause's message is preferred over the exception's own, so a wrapped exception is
            // matched on its inner text.
            val text: String =
                e.cause?.message ?: e.message ?: throw AssertionError(
                    "An exception was thrown without any message",
                    e
                )

            if (!text.contains(substring)) {
                throw AssertionError(
                    "Exception $eName didn't have expected message substring '$substring': $text",
                    e
                )
            }
            e
        } else {
            val expected: String = E::class.simpleName.toString()
            val actual: String = e::class.qualifiedName.toString()
            throw AssertionError("Expected an exception of type $expected but got $actual", e)
        }
    } ?: throw AssertionError("No exception was thrown when a ${E::class.simpleName} should have been.")

fun Path.assertExists(requiredBecause: String? = null): Path = ExtendedNoSuchFileException.assert_(this, requiredBecause)

/**
 * require throws IllegalArgumentException, not AssertionError, when the path is unreadable or not
 * a regular file.
 */
fun Path.assertIsFile(): Path =
    assertExists().also { require(isReadable() && isRegularFile()) }

fun Path.assertIsDirectory(): Path =
    assertExists().also { require(isReadable() && isDirectory()) }
