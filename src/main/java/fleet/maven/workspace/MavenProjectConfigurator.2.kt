package fleet.maven.workspace

import fleet.api.FileAddress
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.fsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.querySettingsKey
import fleet.common.topology.getServingHostId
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
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.withFromSettings
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import kotlinx.coroutines.flow.collectLatest

private val MAVEN_CONFIGURATOR_ID = ConfiguratorId("Maven")

public fun ContributionScope.createSingleton() {
  new(MavenProjectConfigurator::class)
  worker(::convertMavenHome2RuntimeDescriptor)
}

private suspend fun convertMavenHome2RuntimeDescriptor(): Unit =
  launchOnEachEntity<MavenHome2RuntimeDescriptionSharedEntity> { entity ->
    val fsService = waitForNotNull { fsService(entity.projectAddress) }
    val converted = entity.from.toRuntimeDescriptor(fsService, entity.projectAddress)

    // done and to are set in one change, so readers never see the entity marked done without its
    // result.
    change {
      entity.done = true
      entity.to = converted
    }
  }

private suspend fun updateMavenRuntimesFromSettings(sharedProjectRoot: SharedProjectRootEntity) {
  val fileAddress = sharedProjectRoot.fileAddress
  val fsService = waitForNotNull { fsService(fileAddress) }

  // collectLatest cancels work for an older settings value when a newer one arrives, so only the
  // latest list of homes gets written.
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

private suspend fun MavenHome.toRuntimeDescriptor(fsService: FsService, projectDirectory: FileAddress): ToolchainDescription? {
  val mavenExecutablePath = resolveExistingMavenExecutablePath(fsService, path) ?: return null
  // The executable address is tied to the host serving this file system.
  val mavenExecutableFileAddress = FileAddress(fsService.getServingHostId(), mavenExecutablePath)
  val mavenInfo = findMavenInfo(mavenExecutableFileAddress, projectDirectory)
  // findMavenInfo may return null; the configured path is then kept as the home and the version is
  // left unset.
  val normalizedMavenHome = mavenInfo?.home ?: path

  return ToolchainDescription(
    address = mavenExecutableFileAddress,
    name = name ?: "Maven",
    properties = withFromSettings(
      withMavenHome(
        withMavenVersion(
          toolchainProperties = ToolchainDescription.emptyProperties,
          version = mavenInfo?.version
        ),
        home = fsService.fileAddress(normalizedMavenHome).getOrNull()
      ),
      isFromSettings = true
    )
  )
}
