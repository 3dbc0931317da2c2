/*
 * Entity implementation that keeps no local state: each read and write of order and type goes
 * through RTget and RTset. These calls are keyed by attribute ids from the shared schema object.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

internal class AddDebugParametersPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: AddDebugParametersPreprocessorGeneratedSchema) : BaseEntity(eid, AddDebugParametersPreprocessor::class, initialized), AddDebugParametersPreprocessor {
  @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) = RTset(this, entitySchema.orderAttr, value)
  /**
   * Unlike order, type is non-nullable, so a null stored value makes this cast throw.
   */
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
