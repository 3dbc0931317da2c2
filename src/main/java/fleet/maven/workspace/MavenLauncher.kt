/*
 * Turns Maven run requests into processes. A Maven run task is decoded by MavenLauncher, and a
 * typed command line is turned into a task by the run-anything provider. Both paths end in
 * runMaven. runMaven merges the environment, sets JAVA_HOME and picks an executable, which is the
 * project's configured runtime or else the downloaded distribution. It then appends project user
 * settings and starts the process. The registration functions bind these pieces to the Maven task
 * type, and mavenDependency describes the download whose location later arrives in the task meta
 * under MAVEN_NAME.
 */
package fleet.maven.workspace

import fleet.api.FileAddress
import fleet.api.getEnvironment
import fleet.api.separator
import fleet.common.FsService
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.project.queryProjectRootMetaValues
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.java.workspace.findJavaHome
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.maven.common.UserSettings
import fleet.maven.common.defaultUserSettings
import fleet.maven.common.toUserSettings
import fleet.maven.protocol.MavenTask
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Serves as the download title, as the key into the task meta, and as the prefix of the unpacked
 * distribution folder.
 */
internal const val MAVEN_NAME = "apache-maven"

private const val MAVEN_VERSION = "3.8.4"

private const val MAVEN_URI =
  "https://cache-redirector.jetbrains.com/archive.apache.org/dist/maven/maven-3/$MAVEN_VERSION/binaries/$MAVEN_NAME-$MAVEN_VERSION-bin.zip"

/**
 * Strips one matching pair of double quotes from each word, so "\"-Dx=1\"" becomes -Dx=1. A word
 * quoted on one side only is left unchanged.
 */
private fun List<String>.dequote(): List<String> = map { it.removeSurrounding("\"") }

internal interface MavenLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    // Unknown keys in the task JSON are ignored rather than failing the decode.
    val mavenTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<MavenTask>(runTask.task)
    // Args come before goals, so args ["-q"] with goals ["clean", "install"] run as -q clean
    // install.
    return runMaven(runTask, mavenTask.args + mavenTask.goals)
  }
}

internal interface MavenWorkspaceRunAnythingProvider : RunAnythingProvider {
  // A typed "mvn ..." line becomes a Maven task of its words; any other line is not Maven's.
  override fun provide(commandLine: String, projectDir: FileAddress): RunTask? {
    // An empty or blank line splits to [""], so first() does not throw and the line is rejected
    // below.
    val words = commandLine.trim().split(Regex("\\s+"))
    // Only the exact word mvn matches, so mvnw or MVN return null.
    if (words.first() != "mvn") return null
    return RunTask(
      name = commandLine.trim(),
      type = MavenTask.TYPE,
      taskDefinition = Json.encodeToJsonElement(MavenTask(args = words.drop(1).dequote())),
      projectId = projectDir
    )
  }
}

fun ContributionScope.createMavenWorkspaceRunAnythingProvider() {
  new(MavenWorkspaceRunAnythingProvider::class)
}

suspend fun runMaven(runTask: RunTask, args: List<String>): RunOutput {
  val workingDir = runTask.workingDir
  val projectDir = runTask.projectDir()
  // Both services are required, and a missing one throws before the environment or executable is
  // resolved.
  val fsService = workingDir.fsService()
                  ?: throw IllegalArgumentException("Cannot find FsService for $workingDir ")
  val execService = workingDir.execService()
                    ?: throw IllegalArgumentException("Cannot find ExecService for $workingDir ")

  val environment = execService.getEnvironment().toMutableMap()
  // The task's own variables are added after the exec service's, so on a duplicate key the task's
  // value replaces the exec service's.
  environment += runTask.environment

  // This runs after the task variables are merged, so a found Java home overrides any JAVA_HOME
  // the task supplied. If none is found, the earlier value stays.
  workingDir.findJavaHome(projectDir)?.let {
    environment["JAVA_HOME"] = it
  }

  // Falls back to the downloaded distribution; this throws if the task meta has no entry under the
  // Maven name.
  val mavenExecutable = findMavenExecutable(projectDir ?: workingDir) ?: fsService.findMavenExecutableInDownloads(
    runTask.meta[MAVEN_NAME]!!)

  // Only the separate words -s and --settings count here.
  val userSettingsArgumentsSpecified = args.any {
    it == "-s" || it == "--settings"
  }

  // Empty words are dropped, for example a quoted empty word that dequote turned into "".
  val finalArgs = args.filter { it.isNotEmpty() }.toMutableList()
  if (!userSettingsArgumentsSpecified) {
    // Settings go last, so ["clean"] becomes ["clean", "-s", path].
    findUserSettings(projectDir ?: workingDir)?.let {
      finalArgs.addAll(listOf("-s", it.path))
    }
  }

  return runProcess(
    runId = runTask.title,
    executablePath = mavenExecutable,
    arguments = finalArgs,
    environment = workingDir,
    envVariables = environment,
    coroutineScope = MavenWorkspacePlugin.findPluginScope())
}

// Uses the single path component as is, otherwise joins the whole path
internal fun findMavenExecutable(projectDir: FileAddress): String? = projectDir.queryProjectRootRuntimeDescriptor(
  providerClass = "intellij", syncer = "maven.runtime.meta.key")?.fileAddress?.path?.let {
  // A single component is used as is; with several, the whole path is joined into one string.
  it.components.singleOrNull() ?: it.joinToString()
}

/**
 * Joins the downloaded location, the versioned distribution folder and mavenBinPath(os) with the
 * OS separator, for example d/apache-maven-<version>/<bin path> where the separator is '/'.
 */
fun FsService.findMavenExecutableInDownloads(downloadedPath: String): String =
  listOf(downloadedPath, "$MAVEN_NAME-$MAVEN_VERSION", mavenBinPath(os)).joinToString(os.separator.toString())

fun findUserSettings(projectDir: FileAddress): UserSettings? {
  val userSettings =
    projectDir.queryProjectRootMetaValues(providerClass = "intellij", metaKey = "maven.user.settings.meta.key")
      ?.actualValue?.toUserSettings()
  // A missing meta value or one at the default settings path yields null, so runMaven adds no -s
  // for them.
  return if (userSettings?.path == defaultUserSettings.path) null else userSettings
}

/**
 * The preprocessor and the launcher are both registered under MavenTask.TYPE.
 */
fun ContributionScope.createMavenBuildExtensions() {
  new(BuildMavenDependenciesPreprocessor::class) {
    type = MavenTask.TYPE
  }
  new(MavenLauncher::class) {
    type = MavenTask.TYPE
  }
}

/**
 * The download task for the distribution; metaPath points the result at MAVEN_BIN_PATH.
 */
val mavenDependency = DownloadRunTask(title = MAVEN_NAME,
                                      version = MAVEN_VERSION,
                                      urlAddress = MAVEN_URI,
                                      resolveWithInstaller = true,
                                      metaPath = listOf(MAVEN_BIN_PATH))
