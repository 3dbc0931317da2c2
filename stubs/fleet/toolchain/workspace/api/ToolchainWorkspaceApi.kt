// Stand-in of the host platform's toolchain workspace: records the runtimes a provider found.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.getRequired
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.Durable
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

fun createOrUpdateSharedRuntimeEntity(
  sharedProjectRoot: SharedProjectRootEntity,
  toolchain: List<ToolchainDescription>,
  providerId: ToolchainProviderId,
  toolchainProtocolKind: String,
) {
  val rootId = sharedProjectRoot.getRequired(Durable.id)
  byEntityType(SharedRuntimeEntity::class).find { it.rootId == rootId && it.providerId == providerId && it.kind == toolchainProtocolKind }
    ?.let { it.runtimes = toolchain }
  ?: add(SharedRuntimeEntity(rootId, providerId, toolchainProtocolKind, toolchain))
}
