/*
 * Turns a Maven run task into Maven invocations: a preparatory install build, of either the whole
 * project or one module with the modules it needs, and an exec:java launch with quoted program
 * arguments. It also registers the run extensions for the Maven run type, with the build
 * preprocessor ordered before the debug-parameters one.
 */
package fleet.maven.workspace

import fleet.api.FileAddress
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.common.run.api.withLocation
import fleet.kernel.plugins.ContributionScope
import fleet.maven.protocol.MavenRunTask
import fleet.maven.protocol.MavenTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal fun constructMavenRunDependenciesRun(projectRoot: FileAddress, runTask: RunTask): RunTask {
  val mavenRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<MavenRunTask>(runTask.task)
  // A missing or blank module falls back to building the whole project; module "core" gives the
  // name "Compile module core" and the args -am -pl core.
  val (name, args) = mavenRunTask.module?.takeIf { it.isNotBlank() }?.let {
    "Compile module $it" to listOf("-am", "-pl", it)
  } ?: ("Compile the project" to listOf("install"))
  val task = MavenTask(args = args, goals = listOf("install"))

  return RunTask(
    name = name,
    type = MavenTask.TYPE,
    taskDefinition = Json.encodeToJsonElement(task),
    projectId = projectRoot
  ).withLocation(runTask.location)
}

internal interface MavenRunLauncher : RunTaskLauncher {
  // Runs the main class through Maven's exec plugin, in the module when one is given.
  override suspend fun launch(runTask: RunTask): RunOutput {
    val mavenRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<MavenRunTask>(runTask.task)
    // A missing or blank module adds no -pl flag, so the goal runs against the project root.
    val module = mavenRunTask.module?.takeIf { it.isNotBlank() }?.let { listOf("-pl", it) } ?: emptyList()
    // All arguments go into one property value, e.g. [a, b c] gives -Dexec.args=a 'b c'.
    val execArgs = "-Dexec.args=" + mavenRunTask.arguments.toMavenExecArgs()
    return runMaven(runTask, listOf("exec:java", "-Dexec.mainClass=${mavenRunTask.mainClass}", execArgs) + module)
  }
}

// Quotes arguments containing spaces, choosing single or double quotes depending on what the argument already contains.
private fun List<String>.toMavenExecArgs(): String {
  return joinToString(separator = " ") { arg ->
    if (arg.contains(" ")) {
      when {
        !arg.contains('\'') -> "'$arg'"
        // For example, it's on becomes "it's on"; only an argument with both quote kinds has its
        // double quotes backslash-escaped.
        arg.contains('\'') && !arg.contains('"') -> "\"$arg\""
        else -> "\"${arg.replace("\"", "\\\"")}\""
      }
    }
    else arg
  }
}

fun ContributionScope.createMavenRunExtensions() {
  new(BuildMavenRunPreprocessor::class) {
    type = MavenRunTask.TYPE
    order = 1
  }
  new(AddDebugParametersPreprocessor::class) {
    type = MavenRunTask.TYPE
    order = 2
  }

  new(DebugSupportEntity::class) {
    type = MavenRunTask.TYPE
  }

  new(MavenRunLauncher::class) {
    type = MavenRunTask.TYPE
  }
}
