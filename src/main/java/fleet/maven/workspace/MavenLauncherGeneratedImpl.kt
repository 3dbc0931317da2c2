/*
 * Store-backed MavenLauncher: RTget and RTset read and write its type under this entity's eid and
 * the type attribute id held by its schema.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

internal class MavenLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: MavenLauncherGeneratedSchema) : BaseEntity(eid, MavenLauncher::class, initialized), MavenLauncher {
  @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
