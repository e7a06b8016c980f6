// Stand-in for the machine types that OS detection (hydraulic.utils.os) calls: only the members it
// uses, working out the running operating system from the os.name system property.
package dev.hydraulic.types.machines

enum class OperatingSystems { Windows, macOS, Linux }

class Machine(val os: OperatingSystems?) {
    companion object {
        /** The machine this JVM runs on; [os] is null for an operating system not listed. */
        fun current(): Machine {
            val name = System.getProperty("os.name").lowercase()
            return Machine(
                when {
                    name.startsWith("windows") -> OperatingSystems.Windows
                    name.startsWith("mac") -> OperatingSystems.macOS
                    name.startsWith("linux") -> OperatingSystems.Linux
                    else -> null
                }
            )
        }
    }
}
