/*
 * Registers a Maven project configurator that finds Maven project roots and keeps their Java and
 * Maven runtimes current. Project roots come from pom-style files, or from IntelliJ misc.xml files
 * that list attached Maven projects. Serving a root starts four concurrent jobs for Java and Maven
 * runtimes. Maven homes from settings, and from conversion-request entities handled by a worker,
 * go through the same toRuntimeDescriptor, which resolves the executable and probes its info.
 */
package fleet.maven.workspace

import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.common.settings.querySettingsKey
import fleet.common.topology.getServingHostId
import fleet.java.workspace.JpsUtil
import fleet.java.workspace.detectJavaRuntimes
import fleet.java.workspace.updateJavaRuntimesFromSettings
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import fleet.kernel.waitForNotNull
import fleet.maven.common.MavenHome
import fleet.maven.common.MavenHome2RuntimeDescriptionSharedEntity
import fleet.maven.common.mavenHomeSettingsKey
import fleet.maven.common.mavenRuntimeKind
import fleet.maven.common.withMavenHome
import fleet.maven.common.withMavenVersion
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.withFromSettings
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

interface MavenProjectConfigurator : ProjectConfiguratorEntity {

  override val projectFilePatterns: List<Pattern>
    get() = listOfNotNull(
      Pattern("pom.xml"),
      Pattern("pom-4.0.0.xml"),
      Pattern("*.pom"),
      Pattern("pom.*"),

      // IntelliJ project settings; counted only when they list attached Maven projects
      Pattern(".idea", "misc.xml")
    )

  override val label: String get() = "intellij"
  override val id: ConfiguratorId get() = MAVEN_CONFIGURATOR_ID

  /**
   * Maps each match to a candidate directory and drops misc.xml files without attached Maven
   * projects; for example /a/pom.xml and /a/b/pom.xml give /a and /a/b. Duplicates collapse in the
   * set before rootDirectories is applied.
   */
  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    val mavenRoots = matches.mapNotNull { match ->
      when {
        match.name == "misc.xml" -> {
          // .idea/misc.xml: the project root is two levels up
          val fs = waitForNotNull { fsService(match) }
          // A misc.xml too close to the filesystem root has no grandparent, so parent() returns
          // null and mapNotNull drops it.
          if (JpsUtil.hasMavenProjectsAttached(match.path, fs)) match.parent()?.parent() else null
        }
        else -> match.parent()
      }
    }.toSet()
    return mavenRoots.rootDirectories()
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    // coroutineScope suspends until all four jobs finish, and by structured concurrency a failure
    // in one cancels the others.
    coroutineScope {
      launch { updateJavaRuntimesFromSettings(projectRootEntity) }
      launch { detectJavaRuntimes(projectRootEntity, id) }
      launch { updateMavenRuntimesFromSettings(projectRootEntity) }
      launch { detectMavenRuntimes(projectRootEntity, id) }
    }
  }
}

private val MAVEN_CONFIGURATOR_ID = ConfiguratorId("Maven")

public fun ContributionScope.createSingleton() {
  new(MavenProjectConfigurator::class)
  worker(::convertMavenHome2RuntimeDescriptor)
}

/**
 * Converts each request entity's Maven home after its filesystem service appears, then writes the
 * result and the done flag in one change. If conversion returns null, done is still set and to
 * becomes null.
 */
private suspend fun convertMavenHome2RuntimeDescriptor(): Unit =
  launchOnEachEntity<MavenHome2RuntimeDescriptionSharedEntity> { entity ->
    val fsService = waitForNotNull { fsService(entity.projectAddress) }
    val converted = entity.from.toRuntimeDescriptor(fsService, entity.projectAddress)

    change {
      entity.done = true
      entity.to = converted
    }
  }

/**
 * Re-runs whenever the Maven home settings change, and collectLatest cancels a conversion still in
 * progress, so only the newest list is published. Homes without a resolvable executable are
 * dropped before the shared runtime entity is updated.
 */
private suspend fun updateMavenRuntimesFromSettings(sharedProjectRoot: SharedProjectRootEntity) {
  val fileAddress = sharedProjectRoot.fileAddress
  val fsService = waitForNotNull { fsService(fileAddress) }

  return queryAsFlow { querySettingsKey(mavenHomeSettingsKey, fileAddress) }.collectLatest { mavenHomes ->
    val descriptions = mavenHomes.mapNotNull { mavenHome -> mavenHome.toRuntimeDescriptor(fsService, fileAddress) }

    change {
      createOrUpdateSharedRuntimeEntity(
        sharedProjectRoot = sharedProjectRoot,
        toolchain = descriptions,
        providerId = ToolchainProviderId(mavenHomeSettingsKey.key),
        toolchainProtocolKind = mavenRuntimeKind
      )
    }
  }
}

/**
 * Returns null when no existing executable is found under path. The home prefers what
 * findMavenInfo reports and falls back to the configured path. The version stays null when no info
 * is found, and the home is null if its path cannot be turned into a file address.
 */
private suspend fun MavenHome.toRuntimeDescriptor(fsService: FsService, projectDirectory: FileAddress): ToolchainDescription? {
  val mavenExecutablePath = resolveExistingMavenExecutablePath(fsService, path) ?: return null
  val mavenExecutableFileAddress = FileAddress(fsService.getServingHostId(), mavenExecutablePath)
  val mavenInfo = findMavenInfo(mavenExecutableFileAddress, projectDirectory)
  val normalizedMavenHome = mavenInfo?.home ?: path

  return ToolchainDescription(
    address = mavenExecutableFileAddress,
    name = name ?: "Maven",
    properties = withFromSettings(
      ToolchainDescription.emptyProperties.withMavenVersion(
          version = mavenInfo?.version
        ).withMavenHome(
        home = fsService.fileAddress(normalizedMavenHome).getOrNull()
      ),
      isFromSettings = true
    )
  )
}
