/*
 * Factory giving each new entity a MavenLauncherGeneratedImpl that reads through this schema's
 * type attribute id.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MavenLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = MavenLauncherGeneratedImpl(eid, initialized, this)
}
