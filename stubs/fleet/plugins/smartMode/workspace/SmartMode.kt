// Stand-in of the host platform's project configurators: they find project roots and serve them.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity

interface ProjectConfiguratorEntity : LegacyEntity {
  val projectFilePatterns: List<Pattern>
  val label: String
  val id: ConfiguratorId

  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>

  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}
