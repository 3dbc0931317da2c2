/*
 * Entity implementation for BuildMavenDependenciesPreprocessor that keeps no local state. Both
 * order and type are read and written through RTget and RTset, using attribute ids from the shared
 * schema.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

internal class BuildMavenDependenciesPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BuildMavenDependenciesPreprocessorGeneratedSchema) : BaseEntity(eid, BuildMavenDependenciesPreprocessor::class, initialized), BuildMavenDependenciesPreprocessor {
  @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) = RTset(this, entitySchema.orderAttr, value)
  /**
   * type is non-nullable, so a null stored value makes this cast throw, unlike the nullable order.
   */
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
