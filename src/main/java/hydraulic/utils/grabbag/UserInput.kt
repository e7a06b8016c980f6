package hydraulic.utils.grabbag

import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.error.UserError
import hydraulic.utils.os.isRunningOnWindows

import java.net.URI
import java.net.URISyntaxException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.listDirectoryEntries

/**
 * Utilities for guessing what the user wants when they type something in a command line.
 */
@Suppress("MemberVisibilityCanBePrivate")
object UserInput {

    private val urlsWithPaths = setOf("http", "https")

    /** Take a URL that we got from raw user input and try to parse it into an URI using our heuristics. */
    fun url(url: String): URI {
        return try {
            var u = URI(url)
            // Input with no scheme, or whose "scheme" is really a host followed by a numeric port
            // like localhost:8080, gets a scheme added.
            if (u.isLazyHTTPS()) {
                u = if (u.scheme == "localhost") URI.create("http://$u") else URI.create("https://$u")
            }
            // An empty path on an http(s) URL becomes "/".
            if (u.scheme in urlsWithPaths && u.path.isNullOrBlank())
                u = u.resolve("/")
            u
        } catch (e: URISyntaxException) {
            // Friendly message for bad input:
            throw UserError("URL has a typo or syntax error in it at index ${e.index} (${e.reason}): $url", e)
        }
    }

    /** Is this a URI that was intended as a lazy HTTPS URL? */
    private fun URI.isLazyHTTPS(): Boolean {
        // A host made only of digits is treated as lazy too, and so is an empty host.
        return if (scheme == null) true else if (host == null) {
            rawSchemeSpecificPart.substringBefore("/").run {
                isNotBlank() && all(Char::isDigit)
            }
        } else host.all(Char::isDigit)
    }

    /**
     * Convert a user-input string into URLs.
     */
    fun lazyInputToURLs(baseDir: Path?, input: String): List<URI> {
        // Expand braces, then handle each resulting input.
        return input.replace('\\', '/').braceExpand().flatMap { input ->
            val scheme = input.substringBefore(':', "")
            // A one-letter scheme followed by ":/" is read as a drive letter, as in C:/x.
            val isAbsoluteWindowsPath = scheme.length == 1 && input.length > 2 && input[2] == '/'
            if (isAbsoluteWindowsPath && !isRunningOnWindows)
                throw UserError("Input contains an absolute Windows path, but we're not running on Windows: $input")
            val firstComponent = input.substringBefore('/')
            // A first component with no dot or colon, such as "foo/bar", is taken as a relative
            // path rather than a hostname.
            val looksLikeRelativePath = '.' !in firstComponent && ':' !in firstComponent
            val isPath = input.startsWith('/') || input.startsWith(".")
                    || isAbsoluteWindowsPath || looksLikeRelativePath

            // If it might be a path, convert the path.
            val pathInput = if (isPath) input else when (scheme) {
                "file" -> input.removePrefix("file:").removePrefix("//").also {
                    UserError.verify(it.isNotBlank(), "file: URL must specify a path.")
                }
                "" -> input
                else -> null
            }

            val paths = try {
                if (pathInput != null && baseDir != null) {
                    if ('*' in pathInput) {
                        try {
                            // A glob with no slash is listed in the base directory itself.
                            baseDir.resolve(pathInput.substringBeforeLast('/', ".")).listDirectoryEntries(pathInput.substringAfterLast('/')).sorted()
                        } catch (e: FileSystemException) {
                            throw UserError("Could not expand glob $pathInput", e)
                        }
                    } else {
                        // Non-path input such as "x.y" counts as a file only if its first
                        // component exists or the whole path is readable, and otherwise falls
                        // through to URL parsing.
                        baseDir.resolve(pathInput).normalize().let { fullPathOrNull ->
                            if (isPath) listOf(fullPathOrNull) else {
                                // Keep the path if its first component exists under the base dir or the full path is readable.
                                if (Files.exists(baseDir.resolve(Paths.get(pathInput).first().toString())) || Files.isReadable(fullPathOrNull)) listOf(fullPathOrNull) else null
                            }
                        }
                    }
                } else pathInput?.let { listOf(Paths.get(it)) }
            } catch (e: InvalidPathException) {
                // Not a valid path.
                null
            }

            // When no path matched, the input is parsed as a URL, which throws UserError for bad
            // syntax.
            paths?.map(Path::toUri)
                    ?: listOf(url(input))
        }.map {
            // Jimfs URIs are rewritten as file URIs.
            if (it.scheme == "jimfs") URI.create("file://${it.path}") else it
        }
    }

}
