/*
 * Works out where an application keeps its cache, persistent data, logs and configuration on
 * Windows, macOS and Linux. The companion's current() uses the OS checks to choose one
 * implementation, and that implementation computes all four paths once in its constructor from
 * environment variables and the home property. Every path is built on the companion's mutable fs,
 * which also backs the root-directory check in home. Only the Linux variant pathifies names, so
 * Windows and macOS use vendor and app names exactly as given.
 */
package hydraulic.utils.os

import java.nio.file.FileSystems
import java.nio.file.Path

public sealed interface OperatingSystemPaths {
    public val localCache: Path
    public val persistent: Path
    public val logging: Path
    public val configuration: Path

    public class Windows(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            // A missing LOCALAPPDATA or APPDATA makes error() throw IllegalStateException, so
            // construction fails before any path is assigned.
            val localPath = fs.getPath(System.getenv("LOCALAPPDATA") ?: error("%LOCALAPPDATA% environment variable not found."))
            val roamingPath =
                fs.getPath(System.getenv("APPDATA") ?: error("%APPDATA% environment variable not found."))
            // A null vendor becomes '.', which normalize() removes, so LOCALAPPDATA\.\App\Cache
            // ends up as LOCALAPPDATA\App\Cache.
            val vendorPath = vendor ?: "."
            localCache =
                localPath
                    .resolve(vendorPath)
                    .resolve(appName)
                    .resolve("Cache")
                    .normalize()
            // Only persistent data goes under the roaming APPDATA. Cache and logs stay under
            // LOCALAPPDATA.
            persistent =
                roamingPath.resolve(vendorPath).resolve(appName).normalize()
            logging =
                localPath
                    .resolve(vendorPath)
                    .resolve(appName)
                    .resolve("Logs")
                    .normalize()
            // Configuration sits directly under the home directory, for example home\Vendor\App.
            configuration = home.resolve(vendorPath).resolve(appName).normalize()
        }

        override fun toString(): String {
            return str(this)
        }
    }

    public class MacOS(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            val library = home.resolve("Library")
            localCache = libPath(library, vendor, appName, "Caches")
            persistent = libPath(library, vendor, appName, "Application Support")
            logging = libPath(library, vendor, appName, "Logs")
            configuration = libPath(library, vendor, appName, "Preferences")
        }

        override fun toString(): String {
            return str(this)
        }

        /**
         * Puts the category folder before vendor and app, as in ~/Library/Caches/Vendor/App. With
         * a null vendor a '.' segment stays in the path, because nothing here normalizes.
         */
        private fun libPath(
            lib: Path,
            vendor: String?,
            appName: String,
            subdir: String
        ): Path {
            return lib
                .resolve(subdir)
                .resolve(vendor ?: ".")
                .resolve(appName)
        }
    }

    public class Linux(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            // With vendor 'Acme Corp' and app 'My App', this gives 'acme-corp/my-app'.
            val rootSubdir = if (vendor != null) "${pathify(vendor)}/${pathify(appName)}" else pathify(appName)

            val xdgDataHome = (envPath("XDG_DATA_HOME") ?: home.resolve(".local").resolve("share")).resolve(rootSubdir)
            // Cache and logs share one XDG cache root and are split into the cache and logs
            // subfolders.
            val xdgCacheHome = (envPath("XDG_CACHE_HOME") ?: home.resolve(".cache")).resolve(rootSubdir)
            val xdgCache = xdgCacheHome.resolve("cache")
            val xdgLogging = xdgCacheHome.resolve("logs")
            val xdgConfigHome = (envPath("XDG_CONFIG_HOME") ?: home.resolve(".config")).resolve(rootSubdir)

            // When these variables are set, their values are used as given, without rootSubdir.
            // Only the /var fallbacks add it.
            val serviceLib = envPath("STATE_DIRECTORY") ?: fs.getPath("/var/lib/${rootSubdir}")
            val serviceCache = envPath("CACHE_DIRECTORY") ?: fs.getPath("/var/cache/${rootSubdir}")
            val serviceLogs = envPath("LOGS_DIRECTORY") ?: fs.getPath("/var/log/${rootSubdir}")
            // Service configuration has no environment override and is always under /etc.
            val serviceCfg = fs.getPath("/etc/${rootSubdir}")
            // A home directory outside /home means we run as a system service account.
            val isService = !home.startsWith("/home/")

            persistent = if (isService) serviceLib else xdgDataHome
            localCache = if (isService) serviceCache else xdgCache
            logging = if (isService) serviceLogs else xdgLogging
            configuration = if (isService) serviceCfg else xdgConfigHome
        }

        override fun toString(): String {
            return str(this)
        }

        private fun envPath(variable: String): Path? = System.getenv(variable)?.let { fs.getPath(it) }
    }

    public companion object {
        /**
         * Read during construction and on each home access, so replacing it only affects instances
         * and home lookups made afterwards.
         */
        internal var fs = FileSystems.getDefault()

        @JvmStatic
        public fun current(vendor: String?, appName: String): OperatingSystemPaths {
            // Each check calls Machine.current() again. An OS that matches none of them throws
            // UnsupportedOperationException naming os.name.
            return when {
                isRunningOnWindows -> Windows(vendor, appName)
                isRunningOnMac -> MacOS(vendor, appName)
                isRunningOnLinux -> Linux(vendor, appName)
                else -> throw UnsupportedOperationException("Unknown OS: ${System.getProperty("os.name")}")
            }
        }

        /** [System.getProperty]("user.home"), with a sanity check that verifies we don't have '/'. */
        @JvmStatic
        public val home: Path
            get() {
                // A user.home of '?' or '/', or no user.home at all, falls back to HOME and then
                // USERPROFILE.
                val homePath =
                    System.getProperty("user.home")
                        ?.takeIf { it != "?" && it != "/" }
                        ?: System.getenv("HOME")
                        ?: System.getenv("USERPROFILE")
                        ?: error("Could not read a home directory, neither \$HOME nor %USERPROFILE% are set.")

                val path = fs.getPath(homePath)

                // Any file system root, such as '/', fails with IllegalStateException, including a
                // root that came from HOME or USERPROFILE.
                check(fs.rootDirectories.none { it == path }) { homeMessage() }

                return path
            }

        @JvmStatic
        public fun pathify(name: String): String =
            buildString {
                // Letters and digits are lowercased, and '-', '_' and '.' are kept. A run of other
                // characters becomes one '-', so 'My  App!' gives 'my-app-'.
                for (char in name.trim()) {
                    when {
                        char in acceptablePathChars || char.isLetterOrDigit() -> append(char.lowercaseChar())
                        lastOrNull() != '-' -> append('-')
                    }
                }
            }

        private val acceptablePathChars = setOf('-', '_', '.')

        /**
         * Backs every toString and is headed by the concrete class name, such as 'Linux Paths:'.
         */
        private fun str(paths: OperatingSystemPaths): String =
            """
            ${paths::class.java.simpleName} Paths:
            - Cache: ${paths.localCache}
            - Persistent: ${paths.persistent}
            - Logging: ${paths.logging}
            - User settings: ${paths.configuration}
            """
                .trimIndent()

        /**
         * Shows the raw user.home property even when the root path came from HOME or USERPROFILE.
         */
        private fun homeMessage(): String =
            "Could not establish the user's home directory - got a root path (user.home = ${System.getProperty("user.home")})"
    }
}
