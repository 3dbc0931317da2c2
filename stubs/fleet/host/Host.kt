// The host driver: does the host platform's part for the stand-in (loads the plugin, opens a folder, runs a task).
package fleet.host

import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entities
import fleet.api.child
import fleet.common.debug.DebugBackendService
import fleet.common.fileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.localFsService
import fleet.common.project.queryProjectRootMetaValues
import fleet.java.workspace.DEBUG_PORT_META_KEY
import fleet.java.workspace.JVM_AUTO_ATTACH_META_KEY
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitForNotNull
import fleet.maven.common.mavenRuntimeKind
import fleet.maven.workspace.MavenWorkspacePlugin
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.download.DOWNLOAD_TASK_TYPE
import fleet.workspace.run.api.download.runDownload
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val hostScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

private val pluginScope by lazy { loadPlugin(MavenWorkspacePlugin(), hostScope) }

/** Finds the folder's project roots, serves each one and waits until its Maven runtime is chosen. */
suspend fun openFolder(folder: File): List<SharedProjectRootEntity> {
  pluginScope
  val workspace = change { SharedWorkspaceRootEntity(localFsService.fileAddress(folder.absolutePath).getOrThrow()).also(::add) }
  val files = folder.walk().filter { it.isFile }.map { it.relativeTo(folder).path.split(File.separatorChar) }.toList()
  return byEntityType(ProjectConfiguratorEntity::class).flatMap { configurator ->
    val matches = files.filter { file -> configurator.projectFilePatterns.any { it.matches(file) } }
      .map { workspace.fileAddress.child(*it.toTypedArray()) }.toSet()
    configurator.discoverProjectDirectories(matches, workspace).map { directory ->
      println("Project root: ${directory.path.joinToString()}")
      val root = change { SharedProjectRootEntity(directory).also(::add) }
      hostScope.launch { configurator.serveProjectRoot(root) }
      waitForNotNull { directory.queryProjectRootMetaValues(configurator.label, "maven.runtime.meta.key") }
      entities(SharedRuntimeEntity.kindIndexAttr, root.eid to mavenRuntimeKind).flatMap { it.runtimes }
        .forEach { println("  Maven runtime: ${it.name} at ${it.fileAddress.path.joinToString()} ${it.properties}") }
      val default = directory.queryProjectRootRuntimeDescriptor(configurator.label, "maven.runtime.meta.key")
      println("  Default Maven: ${default?.let { "${it.name} at ${it.fileAddress.path.joinToString()}" }}")
      root
    }
  }
}

/** A run configuration JSON with a `type`, else a typed command line for the run-anything providers. */
fun taskFor(words: List<String>, root: SharedProjectRootEntity, debugPort: Int?): RunTask? {
  val line = words.joinToString(" ")
  val task = if (line.trimStart().startsWith("{")) {
    val json = Json.parseToJsonElement(line).jsonObject
    val environment = json["environment"]?.let { Json.decodeFromJsonElement<Map<String, String>>(it) }.orEmpty()
    val type = json.getValue("type").jsonPrimitive.content
    RunTask(name = type, type = TaskType(type), taskDefinition = json, projectId = root.fileAddress, environment = environment)
  }
  else byEntityType(RunAnythingProvider::class).firstNotNullOfOrNull { it.provide(line, root.fileAddress) }
  // The host's Debug action: a debug backend is registered and the task carries the port.
  if (task == null || debugPort == null) return task
  change { add(DebugBackendService()) }
  return task.copy(meta = task.meta + (DEBUG_PORT_META_KEY to "$debugPort"))
}

/** Runs the task's preprocessors by order, then its dependencies the same way, then its launcher. */
suspend fun runTask(task: RunTask): RunOutput {
  val prepared = byEntityType(RunTaskPreprocessor::class).filter { it.type == task.type }.sortedBy { it.order }
    .fold(task) { current, preprocessor -> preprocessor.preprocess(current) }
  for (dependency in prepared.dependencies) {
    runTask(dependency).takeIf { it.exitCode != 0 }?.let { return it }
  }
  if (prepared.meta[JVM_AUTO_ATTACH_META_KEY] != null) println("Auto-attach asked for port ${prepared.meta[DEBUG_PORT_META_KEY]} (no debugger here)")
  if (prepared.type == DOWNLOAD_TASK_TYPE) return runDownload(prepared)
  return byEntityType(RunTaskLauncher::class).single { it.type == prepared.type }.launch(prepared)
}

fun main(args: Array<String>): Unit = runBlocking {
  val words = args.drop(1).toMutableList()
  val debugPort = words.indexOf("--debug").takeIf { it >= 0 }?.let { words.removeAt(it); words.removeAt(it).toInt() }
  val roots = openFolder(File(args[0]).absoluteFile)
  if (words.isEmpty()) exitProcess(0)
  val root = roots.firstOrNull() ?: run { println("No Maven project in ${args[0]}"); exitProcess(2) }
  val task = taskFor(words, root, debugPort) ?: run { println("No task for: ${words.joinToString(" ")}"); exitProcess(2) }
  exitProcess(runTask(task).exitCode)
}
