package hydraulic.example

import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.os.OperatingSystemPaths
import kotlin.io.path.Path

/** Prints the URLs that each argument stands for, as a command-line tool would read them. */
fun main(args: Array<String>) {
    for (arg in args) {
        try {
            // An empty path made absolute is the working directory, so relative input resolves
            // there.
            UserInput.lazyInputToURLs(Path("").toAbsolutePath(), arg).forEach(::println)
        } catch (e: UserError) {
            // A user error prints only its message, and the remaining arguments are still handled.
            println(e.message)
        }
    }
    println(OperatingSystemPaths.current(null, "example"))
}
