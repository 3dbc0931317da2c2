// Stand-in of the host platform's run workspace: preprocessors, launchers, run-anything providers, processes.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.resolveExecutable
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/** Rewrites a task of [type] before it runs; the host applies them by [order]. */
interface RunTaskPreprocessor : LegacyEntity {
  var order: Int?
  var type: TaskType

  suspend fun preprocess(runTask: RunTask): RunTask
}

interface RunTaskLauncher : LegacyEntity {
  var type: TaskType

  suspend fun launch(runTask: RunTask): RunOutput
}

/** Turns a typed command line into a task, or gives null when the line is not its own. */
interface RunAnythingProvider : LegacyEntity {
  fun provide(commandLine: String, projectDir: FileAddress): RunTask?
}

class RunOutput(val exitCode: Int, val output: String)

/** Runs [executablePath] in the folder [environment] with exactly [envVariables], printing its output as it comes. */
suspend fun runProcess(
  runId: String,
  executablePath: String,
  arguments: List<String>,
  environment: FileAddress,
  envVariables: Map<String, String>,
  coroutineScope: CoroutineScope,
): RunOutput {
  println("[$runId] $executablePath ${arguments.joinToString(" ")}")
  val builder = ProcessBuilder(listOf(resolveExecutable(executablePath, envVariables)) + arguments)
    .directory(File(environment.path.joinToString()))
    .redirectErrorStream(true)
  builder.environment().run { clear(); putAll(envVariables) }
  val process = runInterruptible(Dispatchers.IO) { builder.start() }
  val output = coroutineScope.async(Dispatchers.IO) {
    process.inputStream.bufferedReader().lineSequence().onEach(::println).joinToString("\n")
  }
  return RunOutput(runInterruptible(Dispatchers.IO) { process.waitFor() }, output.await())
}
