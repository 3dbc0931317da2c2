// Stand-in of the host platform's API: paths, file addresses and processes of the local host.
package fleet.api

import fleet.common.FsService
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlin.time.Duration

enum class Os {
  Windows, Linux;

  companion object {
    val current = if (File.separatorChar == '\\') Windows else Linux
  }
}

fun getSeparator(os: Os): Char = if (os == Os.Windows) '\\' else '/'

val Os.separator: Char
  @JvmName("separatorOf") get() = getSeparator(this)

@Serializable
data class ProtocolPath(val root: String, val components: List<String>) {
  /** The whole path as one string. */
  fun joinToString(): String = components.joinToString("/", prefix = root)

  companion object {
    /** Null unless [path] is absolute; this stand-in knows Unix paths only. */
    fun ofOrNull(path: String, os: Os): ProtocolPath? =
      if (path.startsWith("/")) ProtocolPath("/", path.split(getSeparator(os)).filter(String::isNotEmpty)) else null
  }
}

fun ProtocolPath.child(vararg names: String): ProtocolPath = copy(components = components + names)

@Serializable
data class FileAddress(val hostId: String, val path: ProtocolPath)

val FileAddress.name: String get() = path.components.lastOrNull().orEmpty()

fun FileAddress.parent(): FileAddress? =
  if (path.components.isEmpty()) null else copy(path = path.copy(components = path.components.dropLast(1)))

fun FileAddress.child(vararg names: String): FileAddress = copy(path = path.child(*names))

/** True when [other] is this address or lies below it. */
fun FileAddress.holds(other: FileAddress): Boolean =
  hostId == other.hostId && path.root == other.path.root && other.path.components.take(path.components.size) == path.components

fun Set<FileAddress>.rootDirectories(): List<FileAddress> = filter { address -> none { it != address && it.holds(address) } }

suspend fun FsService.exists(path: ProtocolPath): Boolean = File(path.joinToString()).exists()

sealed interface EnvironmentOpts {
  object Inherit : EnvironmentOpts
  data class Merge(val variables: Map<String, String>) : EnvironmentOpts
}

interface ExecApi {
  val processEnvironment: Map<String, String>
}

fun ExecApi.getEnvironment(): Map<String, String> = processEnvironment

class ExecResult(val stdout: String, val stderr: String)

/** [executable] as given when it holds a separator, else the first match on the PATH of [environment]. */
fun resolveExecutable(executable: String, environment: Map<String, String>): String =
  if ('/' in executable) executable
  else environment["PATH"].orEmpty().split(File.pathSeparator).map { File(it, executable) }.firstOrNull { it.canExecute() }?.path
    ?: throw IOException("$executable is not on the PATH")

/** Runs a real process with the service's environment, [environment] merged in, and gives its output. */
suspend fun ExecApi.execute(executable: String, args: List<String>, timeout: Duration, environment: EnvironmentOpts): ExecResult =
  withContext(Dispatchers.IO) {
    val variables = processEnvironment + ((environment as? EnvironmentOpts.Merge)?.variables ?: emptyMap())
    val builder = ProcessBuilder(listOf(resolveExecutable(executable, variables)) + args)
    builder.environment().run { clear(); putAll(variables) }
    val process = builder.start()
    val stdout = async { process.inputStream.bufferedReader().readText() }
    val stderr = async { process.errorStream.bufferedReader().readText() }
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
      process.destroyForcibly()
      throw TimeoutException("$executable took longer than $timeout")
    }
    ExecResult(stdout.await(), stderr.await())
  }
