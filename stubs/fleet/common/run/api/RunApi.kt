// Stand-in of the host platform's run API: what a run task carries besides its definition.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.api.FileAddress
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.json.Json

@JvmName("projectDirOf")
fun projectDir(runTask: RunTask): FileAddress? = runTask.projectId

fun RunTask.projectDir(): FileAddress? = projectId

val RunTask.location: String? get() = meta["location"]

fun RunTask.withLocation(location: String?): RunTask = if (location == null) this else copy(meta = meta + ("location" to location))

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }

/** Marks the tasks of [type] as ones the debugger can attach to. */
interface DebugSupportEntity : Entity {
  var type: TaskType
}

object DebugSupportEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, DebugSupportEntity::class)
    val typeAttr = RTfindAttribute(this, DebugSupportEntity::type)!!.toLong()
    return EntityFactory { eid, initialized ->
      object : BaseEntity(eid, DebugSupportEntity::class, initialized), DebugSupportEntity {
        override var type: TaskType
          get() = RTget(this, typeAttr) as TaskType
          set(value) = RTset(this, typeAttr, value)
      }
    }
  }
}
