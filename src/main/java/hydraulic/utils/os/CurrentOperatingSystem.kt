/*
 * Exposes three Boolean properties that compare the operating system from Machine.current() with
 * Windows, macOS and Linux. Each getter runs again on every access, and JvmName gives Java callers
 * fixed getter names.
 */
@file:JvmName("CurrentOperatingSystem")

package hydraulic.utils.os

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

@get:JvmName("isRunningOnWindows")
public val isRunningOnWindows: Boolean get() = Machine.current().os == OperatingSystems.Windows

@get:JvmName("isRunningOnMac")
public val isRunningOnMac: Boolean get() = Machine.current().os == OperatingSystems.macOS

@get:JvmName("isRunningOnLinux")
public val isRunningOnLinux: Boolean get() = Machine.current().os == OperatingSystems.Linux
