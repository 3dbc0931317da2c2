/*
 * Store-backed BuildMavenRunPreprocessor: RTget and RTset read and write order and type under this
 * entity's eid and the attribute ids held by its schema, which the registrar builds.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

internal class BuildMavenRunPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BuildMavenRunPreprocessorGeneratedSchema) : BaseEntity(eid, BuildMavenRunPreprocessor::class, initialized), BuildMavenRunPreprocessor {
  @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) = RTset(this, entitySchema.orderAttr, value)
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
