// Stand-in of the host platform's workspace model: project roots, configurators and local services.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.newEid
import fleet.api.FileAddress
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.LOCAL_HOST
import java.nio.file.FileSystems
import java.nio.file.Path

data class ConfiguratorId(val id: String)

/** Matches a file whose last path segments match [segments], globs allowed. */
class Pattern(vararg val segments: String) {
  fun matches(path: List<String>): Boolean = path.size >= segments.size &&
    segments.zip(path.takeLast(segments.size)).all { (glob, name) -> FileSystems.getDefault().getPathMatcher("glob:$glob").matches(Path.of(name)) }
}

class SharedWorkspaceRootEntity(val fileAddress: FileAddress) : Entity {
  override val eid = newEid()
}

class SharedProjectRootEntity(val fileAddress: FileAddress) : Entity {
  override val eid = newEid()
}

interface SharedConfiguratorEntity : Entity

val localFsService = FsService()

var localExecService = ExecService()

inline fun <reified T> service(hostId: String): T? =
  if (hostId == LOCAL_HOST) listOf(localFsService, localExecService, DownloadService).filterIsInstance<T>().firstOrNull() else null

@JvmName("fsServiceOf")
fun fsService(address: FileAddress): FsService? = service(address.hostId)

fun FileAddress.fsService(): FsService? = service(hostId)

@JvmName("execServiceOf")
fun execService(address: FileAddress): ExecService? = service(address.hostId)

fun FileAddress.execService(): ExecService? = service(hostId)
