/*
 * Finds Maven installations for a shared project root and records them, with a chosen default, in
 * the kernel database. Candidates come from four sources in a fixed order: the project's Maven
 * wrapper, M2_HOME or MAVEN_HOME, the PATH, and a downloaded distribution. Every source except the
 * wrapper is confirmed by running the executable with -v and parsing its output. The candidates
 * are stored as a shared runtime entity first; the default is then picked by reading those stored
 * entities back, so the two change blocks must run in this order.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.getRequired

import fleet.api.EnvironmentOpts
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.exists
import fleet.api.execute
import fleet.api.getEnvironment
import fleet.api.getSeparator
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.fs.service
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.java.workspace.findJavaHome
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.maven.common.MavenRuntime
import fleet.maven.common.UserSettings
import fleet.maven.common.defaultUserSettings
import fleet.maven.common.mavenRuntimeKind
import fleet.maven.common.withMavenHome
import fleet.maven.common.withMavenVersion
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.serialization.json.Json

private val logger: KLogger by lazy { KLoggers.logger {} }

const val MAVEN_BIN_PATH = "bin/mvn"

/**
 * Suspends until both the file-system and exec services for the project directory are available,
 * then gathers runtimes; a source that finds nothing is simply dropped from the list.
 */
suspend fun detectMavenRuntimes(sharedProjectRoot: SharedProjectRootEntity, configuratorId: ConfiguratorId) {
  val projectDirectory = sharedProjectRoot.fileAddress
  val fsService = waitForNotNull { fsService(projectDirectory) }
  val execService = waitForNotNull { execService(projectDirectory) }

  val runtimes = listOfNotNull(
    findMavenWrapperRuntime(projectDirectory, fsService),
    findMavenRuntimeFromEnv(projectDirectory, fsService, execService),
    findMavenRuntimeFromPath(projectDirectory, fsService, execService),
    findMavenRuntimeInDownloads(projectDirectory, fsService, execService),
  )
  
  // Stores the candidates before the default is chosen, because chooseDefaultMavenForProject reads
  // them back from the database.
  change {
    createOrUpdateSharedRuntimeEntity(
      sharedProjectRoot,
      runtimes,
      ToolchainProviderId("Maven detector"),
      mavenRuntimeKind
    )
  }

  // The list order sets precedence, so a present wrapper always becomes the detected runtime even
  // when other sources also succeed.
  val detectedMaven = runtimes.firstOrNull()
  val defaultMavenForProject = chooseDefaultMavenForProject(sharedProjectRoot, detectedMaven)
  // Writes the chosen runtime, or null when nothing is stored, together with default user settings
  // under the configurator's id.
  change {
    createOrUpdateSharedProjectRootMetaEntity(
      sharedProjectRoot,
      "maven.runtime.meta.key",
      defaultMavenForProject?.toJsonElement(),
      configuratorId
    )
    createOrUpdateSharedProjectRootMetaEntity(
      sharedProjectRoot,
      "maven.user.settings.meta.key",
      Json.encodeToJsonElement(UserSettings.serializer(), defaultUserSettings),
      configuratorId
    )
  }
}

/**
 * Returns the stored runtime whose file address matches the detected one. With no detected runtime
 * or no match, it returns the greatest stored runtime by MavenRuntimeComparator, or null if none
 * is stored.
 */
private fun chooseDefaultMavenForProject(projectRootEntity: SharedProjectRootEntity, detectedMaven: ToolchainDescription?): ToolchainDescription? {
  val runtimes = entities(SharedRuntimeEntity.kindIndexAttr, projectRootEntity.getRequired(Durable.id) to mavenRuntimeKind)
    .flatMap { it.runtimes }
  val mavenHomeRuntime = detectedMaven?.let {
    runtimes.find { it.fileAddress == detectedMaven.fileAddress }
  }

  return mavenHomeRuntime ?: runtimes.maxWithOrNull(MavenRuntimeComparator())
}

private suspend fun findMavenRuntimeFromEnv(
  projectDirectory: FileAddress,
  fsService: FsService,
  execService: ExecService,
): ToolchainDescription? {
  val environment = execService.getEnvironment()
  // M2_HOME takes precedence over MAVEN_HOME
  val mavenHome = environment["M2_HOME"]
                  ?: environment["MAVEN_HOME"]
                  ?: return null
  // Returns null when the variable's value is not a valid path or its bin directory has no Maven
  // script.
  val mavenExecutablePath = resolveExistingMavenExecutablePath(fsService, mavenHome)
                            ?: return null

  // The bare return inside the let exits the whole function, so an executable path that cannot
  // become a file address yields null.
  return findMavenInfo(execService, projectDirectory, mavenExecutablePath.joinToString())
    ?.let { mavenInfo ->
      val executable = fsService.fileAddress(mavenInfo.executable).getOrNull() ?: return null
      val properties = ToolchainDescription.emptyProperties.withMavenVersion(mavenInfo.version)
      val home = mavenInfo.home?.let { fsService.fileAddress(it).getOrNull() }
      ToolchainDescription(executable, "Maven", properties.withMavenHome(home))
    }
}

private suspend fun findMavenRuntimeFromPath(
  projectDirectory: FileAddress,
  fsService: FsService,
  execService: ExecService,
): ToolchainDescription? {
  return when (fsService.os) {
    // Passes only a command name, so the exec service must resolve it; on Windows mvn.cmd is tried
    // before mvn.bat.
    Os.Windows -> {
      listOf("mvn.cmd", "mvn.bat")
        .firstNotNullOfOrNull { findMavenInfo(execService, projectDirectory, it) }
    }
    else -> findMavenInfo(execService, projectDirectory, "mvn")
  }?.let { mavenInfo ->
    FileAddress(
      projectDirectory.hostId,
      ProtocolPath(projectDirectory.path.root, listOf(mavenInfo.executable))
    ) to mavenInfo
  }?.let { (executable, mavenInfo) ->
    val properties = ToolchainDescription.emptyProperties.withMavenVersion(mavenInfo.version)
    val home = mavenInfo.home?.let { fsService.fileAddress(it).getOrNull() }
    ToolchainDescription(executable, "Use Maven from PATH", properties.withMavenHome(home))
  }
}

private suspend fun findMavenRuntimeInDownloads(
  projectDirectory: FileAddress,
  fsService: FsService,
  execService: ExecService,
): ToolchainDescription? {
  // Throws IllegalArgumentException rather than returning null when the host has no
  // DownloadService, which aborts the whole detection.
  val downloadService = requireNotNull(service<DownloadService>(projectDirectory.hostId)) {
    "Cannot find DownloadService for $projectDirectory "
  }
  // Only the first component of the cache info, the cached path, is used.
  val (protocolPath) = downloadService.fetchCacheInfo(mavenDependency.uri)
  // The last extension is cut from the joined path, e.g. ".../maven.zip" becomes ".../maven"; a
  // path with no dot is kept whole.
  return protocolPath
                .joinToString()
                .substringBeforeLast(".")
                .let { fsService.findMavenExecutableInDownloads(it) }
                .let { mavenExecutablePath -> findMavenInfo(execService, projectDirectory, mavenExecutablePath) }
                ?.let { mavenInfo ->
                  val executable = fsService.fileAddress(mavenInfo.executable).getOrNull() ?: return@let null
                  val properties = ToolchainDescription.emptyProperties.withMavenVersion(mavenInfo.version)
                  val home = mavenInfo.home?.let { fsService.fileAddress(it).getOrNull() }
                  ToolchainDescription(executable, "Maven", properties.withMavenHome(home))
                }
}

/**
 * Only checks that the wrapper script exists in the project directory; it is not run, so its
 * description has no version or home properties.
 */
private suspend fun findMavenWrapperRuntime(projectDirectory: FileAddress, fsService: FsService): ToolchainDescription? {
  val mvnwScript = projectDirectory.child(mvnwFileName(fsService.os))

  if (!fsService.exists(mvnwScript.path)) {
    return null
  }

  return ToolchainDescription(mvnwScript, "Use Maven wrapper")
}

private fun mvnwFileName(os: Os) = if (os == Os.Windows) "mvnw.cmd" else "mvnw"

private fun mvnFileName(os: Os) = if (os == Os.Windows) "mvn.cmd" else "mvn"

/**
 * Joins "bin" and the script name with getSeparator(os), giving "bin" plus "mvn.cmd" on Windows
 * and "bin" plus "mvn" elsewhere.
 */
public fun mavenBinPath(os: Os): String = listOf("bin", mvnFileName(os)).joinToString(getSeparator(os).toString())

/**
 * Resolves mavenHome/bin/<script> for the service's OS and returns it only if it exists. It
 * returns null if mavenHome is not a valid path for that OS or no script is found.
 */
public suspend fun resolveExistingMavenExecutablePath(fsService: FsService, mavenHome: String): ProtocolPath? {
  val resolveExecutablePath: suspend (name: String) -> ProtocolPath? = { scriptName ->
    ProtocolPath.ofOrNull(mavenHome, fsService.os)?.child("bin", scriptName)?.takeIf { fsService.exists(it) }
  }
  return when (fsService.os) {
      Os.Windows -> resolveExecutablePath("mvn.cmd") ?: resolveExecutablePath("mvn.bat")
      else -> resolveExecutablePath("mvn")
  }
}

/**
 * Suspends until an exec service for the executable's own host is available, then runs the shared
 * version probe.
 */
suspend fun findMavenInfo(executable: FileAddress, projectDirectory: FileAddress): MavenRuntime? {
  val execService = waitForNotNull { execService(executable) }
  val executablePath = executable.path.joinToString()

  return findMavenInfo(execService, projectDirectory, executablePath)
}

private suspend fun findMavenInfo(
  execService: ExecService,
  projectDirectory: FileAddress,
  executablePath: String,
): MavenRuntime? {
  // When a Java home is found, JAVA_HOME is merged into the inherited environment so that mvn
  // starts with that JDK; otherwise the environment is inherited unchanged.
  val javaHome = findJavaHome(projectDirectory, projectDirectory)
  val environmentOpts = if (javaHome != null) {
    EnvironmentOpts.Merge(mapOf("JAVA_HOME" to javaHome))
  }
  else {
    EnvironmentOpts.Inherit
  }

  // Runs "<executable> -v" with a ten-second limit; any thrown failure, such as a timeout or a
  // missing command, is logged at debug level and yields null.
  val execution = catching {
    execService.execute(
      executablePath,
      listOf("-v"),
      timeout = 10_000.milliseconds,
      environment = environmentOpts
    )
  }.onFailure { error ->
    logger.debug(error) { "Can't detect Maven version of '$executablePath' due to the error" }
  }.getOrElse { return null }

  // Any non-blank stderr counts as failure, even when stdout holds a usable version.
  if (execution.stderr.isNotBlank()) {
    logger.debug { "Can't detect Maven version of '$executablePath' due to the error: ${execution.stderr}" }
    return null
  }

  var version: String? = null
  var mavenHome: String? = null
  // Only the first "Apache Maven " and "Maven home: " lines count. For "Apache Maven 3.9.6 (abc)"
  // the version is everything before '(', trimmed, giving "3.9.6".
  val lines = execution.stdout.lines()
  for (line in lines) {
    if (version == null && line.startsWith("Apache Maven ")) {
      version = line.substringAfter("Apache Maven ")
        .substringBefore('(').trim()
    }
    if (mavenHome == null && line.startsWith("Maven home: ")) {
      mavenHome = line.substringAfter("Maven home: ")
    }
  }

  // Both lines must be present; for example, output with a version but no "Maven home: " line
  // gives null.
  return if (version != null && mavenHome != null) {
    MavenRuntime(executablePath, mavenHome, version)
  }
  else {
    null
  }
}
