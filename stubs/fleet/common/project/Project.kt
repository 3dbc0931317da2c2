// Stand-in of the host platform's project metadata: values that configurators write for a project root.
package fleet.common.project

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.newEid
import fleet.api.FileAddress
import fleet.api.holds
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import kotlinx.serialization.json.JsonElement

class SharedProjectRootMetaEntity(val root: SharedProjectRootEntity, val key: String, var actualValue: JsonElement?, val configuratorId: ConfiguratorId) : Entity {
  override val eid = newEid()
}

fun createOrUpdateSharedProjectRootMetaEntity(root: SharedProjectRootEntity, key: String, value: JsonElement?, configuratorId: ConfiguratorId) {
  byEntityType(SharedProjectRootMetaEntity::class).find { it.root == root && it.key == key && it.configuratorId == configuratorId }
    ?.let { it.actualValue = value }
  ?: add(SharedProjectRootMetaEntity(root, key, value, configuratorId))
}

/** The [metaKey] entry of the project root holding this address, written by the configurator labelled [providerClass]. */
fun FileAddress.queryProjectRootMetaValues(providerClass: String, metaKey: String): SharedProjectRootMetaEntity? {
  val configurators = byEntityType(ProjectConfiguratorEntity::class).filter { it.label == providerClass }.map { it.id }
  return byEntityType(SharedProjectRootMetaEntity::class)
    .find { it.key == metaKey && it.configuratorId in configurators && it.root.fileAddress.holds(this) }
}
