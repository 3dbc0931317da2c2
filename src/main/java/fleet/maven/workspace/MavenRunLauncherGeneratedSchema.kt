/*
 * Factory giving each new entity a MavenRunLauncherGeneratedImpl bound to this schema's type
 * attribute id.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MavenRunLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = MavenRunLauncherGeneratedImpl(eid, initialized, this)
}
