// Stand-in of the host platform's logging, on java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  fun debug(error: Throwable? = null, message: () -> String) = logger.log(Level.FINE, error, message)
}

object KLoggers {
  fun logger(owner: () -> Unit): KLogger = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}
