// Stand-in of the host platform's toolchain registry: the runtimes found for each project root.
package fleet.toolchain.common.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.newEid
import fleet.api.FileAddress
import fleet.common.project.queryProjectRootMetaValues
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.serialization.json.Json

data class ToolchainProviderId(val id: String)

class SharedRuntimeEntity(val rootId: Int, val providerId: ToolchainProviderId, val kind: String, var runtimes: List<ToolchainDescription>) : Entity {
  override val eid = newEid()

  companion object {
    /** The project root's id and the kind of runtime. */
    val kindIndexAttr = Attribute<SharedRuntimeEntity, Pair<Int, String>> { it.rootId to it.kind }
  }
}

/** The toolchain that the configurator labelled [providerClass] wrote under the meta key [syncer]. */
fun FileAddress.queryProjectRootRuntimeDescriptor(providerClass: String, syncer: String): ToolchainDescription? =
  queryProjectRootMetaValues(providerClass, syncer)?.actualValue?.let { Json.decodeFromJsonElement(ToolchainDescription.serializer(), it) }
