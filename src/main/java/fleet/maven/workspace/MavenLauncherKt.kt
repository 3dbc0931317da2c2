package fleet.maven.workspace

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.getEnvironment
import fleet.api.separator
import fleet.common.FsService
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.project.queryProjectRootMetaValues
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
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.runProcess

private const val MAVEN_NAME = "apache-maven"

private const val MAVEN_VERSION = "3.8.4"

private const val MAVEN_URI =
  "https://cache-redirector.jetbrains.com/archive.apache.org/dist/maven/maven-3/$MAVEN_VERSION/binaries/$MAVEN_NAME-$MAVEN_VERSION-bin.zip"

private fun List<String>.dequote(): List<String> = map { it.removeSurrounding("\"") }

suspend fun runMaven(runTask: RunTask, args: List<String>): RunOutput {
  val workingDir = runTask.workingDir
  val projectDir = runTask.projectDir()
  val fsService = workingDir.fsService()
                  ?: throw IllegalArgumentException("Cannot find FsService for $workingDir ")
  val execService = workingDir.execService()
                    ?: throw IllegalArgumentException("Cannot find FsService for $workingDir ")

  val environment = runTask.environment.toMutableMap()
  // Variables from the exec service are added after the task's own, so on a duplicate key the exec
  // service's value replaces the task's.
  environment += (execService as ExecApi).getEnvironment()

  // JAVA_HOME is set only when a Java home is found; otherwise any inherited value stays.
  workingDir.findJavaHome(projectDir)?.let {
    environment["JAVA_HOME"] = it
  }

  // Falls back to the downloaded distribution; this throws if the task meta has no entry under the
  // Maven name or it is not a String.
  val mavenExecutable = findMavenExecutable(projectDir ?: workingDir) ?: fsService.findMavenExecutableInDownloads(
    runTask.meta[MAVEN_NAME]!! as String)

  // An explicit settings flag from the caller wins, so no second settings file is appended.
  val userSettingsArgumentsSpecified = args.any {
    it == "-s" || it == "--settings"
  }

  // Empty arguments are dropped before they reach the process.
  val finalArgs = args.filter { it.isNotEmpty() }.toMutableList()
  if (!userSettingsArgumentsSpecified) {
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
private fun findMavenExecutable(projectDir: FileAddress): String? = projectDir.queryProjectRootRuntimeDescriptor(
  providerClass = "intellij", syncer = "maven.runtime.meta.key")?.fileAddress?.path?.let {
  // A single component is used as is; with several, the components are joined with the default
  // comma separator.
  it.components.singleOrNull() ?: it.joinToString()
}

fun FsService.findMavenExecutableInDownloads(downloadedPath: String): String =
  listOf(downloadedPath, "$MAVEN_NAME-$MAVEN_VERSION", mavenBinPath(os)).joinToString(os.separator.toString())

fun findUserSettings(projectDir: FileAddress): UserSettings? {
  val userSettings =
    projectDir.queryProjectRootMetaValues(providerClass = "intellij", metaKey = "maven.user.settings.meta.key")
      ?.actualValue?.toUserSettings()
  // Settings that point at the default path yield null, so no "-s" is passed for them.
  return if (userSettings?.path == defaultUserSettings.path) null else userSettings
}

fun ContributionScope.createMavenBuildExtensions() {
  new(BuildMavenDependenciesPreprocessor::class) {
    type = MavenTask.TYPE
  }
  new(MavenLauncher::class) {
    type = MavenTask.TYPE
  }
}

/**
 * Download task for the Maven distribution, with "bin/mvn" as its meta path.
 */
val mavenDependency = DownloadRunTask(title = MAVEN_NAME,
                                      version = MAVEN_VERSION,
                                      urlAddress = MAVEN_URI,
                                      resolveWithInstaller = true,
                                      metaPath = listOf("bin/mvn"))
