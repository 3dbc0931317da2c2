package fleet.maven.workspace

import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.java.workspace.JpsUtil
import fleet.java.workspace.detectJavaRuntimes
import fleet.java.workspace.updateJavaRuntimesFromSettings
import fleet.kernel.waitForNotNull
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import kotlinx.coroutines.coroutineScope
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

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // Duplicates collapse in the set, since several pom files in one directory all map to the same
    // parent.
    val mavenRoots = matches.mapNotNull { match ->
      when {
        match.name == "misc.xml" -> {
          // .idea/misc.xml: the project root is two levels up
          val fs = waitForNotNull { fsService(match) }
          // A misc.xml without attached Maven projects contributes no root.
          if (JpsUtil.hasMavenProjectsAttached(match.path, fs)) match.parent()?.parent() else null
        }
        else -> match.parent()
      }
    }.toSet()
    // A Maven root nested inside another matched root is dropped here, so each tree is served once
    // from its topmost pom directory.
    return mavenRoots.rootDirectories()
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    // The four tasks run concurrently; coroutineScope returns only after all finish, and one
    // failing cancels the others.
    coroutineScope {
      launch { updateJavaRuntimesFromSettings(projectRootEntity) }
      launch { detectJavaRuntimes(projectRootEntity, id) }
      launch { updateMavenRuntimesFromSettings(projectRootEntity) }
      launch { detectMavenRuntimes(projectRootEntity, id) }
    }
  }
}
