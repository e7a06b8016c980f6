/*
 * Checks where per-application cache, data, log and configuration directories go on each operating
 * system. withUserHome points user.home at a fake home for the length of a block and restores it
 * afterwards, even when the block throws.
 */
package hydraulic.utils.os

import hydraulic.kotlin.utils.assertThrowsWithMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.io.path.Path

class OperatingSystemPathsTest {
    private fun <T> withUserHome(home: String, body: () -> T): T {
        val old = System.getProperty("user.home")
        System.setProperty("user.home", home)
        try {
            return body()
        } finally {
            System.setProperty("user.home", old)
        }
    }

    /**
     * Lists the four directories in a fixed order, so one expectation covers them all.
     */
    private fun OperatingSystemPaths.all() = listOf(localCache, persistent, logging, configuration).map { it.toString() }

    @Test
    fun `Linux users get XDG directories and service accounts system ones`() {
        // A home under /home gets XDG-style directories inside it, with the vendor and app names
        // lowercased and hyphenated.
        val user = withUserHome("/home/alice") { OperatingSystemPaths.current("Acme Corp", "My App") }
        assertEquals(
            listOf(".cache/acme-corp/my-app/cache", ".local/share/acme-corp/my-app", ".cache/acme-corp/my-app/logs", ".config/acme-corp/my-app")
                .map { "/home/alice/$it" },
            user.all()
        )
        val service = withUserHome("/srv/app") { OperatingSystemPaths.current(null, "App") }
        // A home outside /home, such as this one, is treated as a service account: system
        // directories named by the app alone, with no vendor level when it is null.
        assertEquals(listOf("/var/cache/app", "/var/lib/app", "/var/log/app", "/etc/app"), service.all())
    }

    @Test
    fun `macOS uses the Library and Windows needs LOCALAPPDATA`() {
        val mac = withUserHome("/Users/bob") { OperatingSystemPaths.MacOS("Acme", "App") }
        assertEquals(
            listOf("Caches", "Application Support", "Logs", "Preferences").map { "/Users/bob/Library/$it/Acme/App" },
            mac.all()
        )
        // Without that variable set, constructing the Windows paths fails.
        assertThrowsWithMessage<IllegalStateException>("%LOCALAPPDATA% environment variable not found") {
            OperatingSystemPaths.Windows(null, "App")
        }
    }

    @Test
    fun `home falls back from a root user home, and names are pathified`() {
        // A user.home of / is not used, and the HOME environment variable is taken instead.
        assertEquals(Path(System.getenv("HOME")), withUserHome("/") { OperatingSystemPaths.home })
        // Surrounding spaces are trimmed, inner runs of spaces become one hyphen, the exclamation
        // mark is dropped, and dots, digits and underscores stay.
        assertEquals("acme-corp-v2.0_x", OperatingSystemPaths.pathify("  Acme  Corp! v2.0_x "))
    }
}
