/*
 * Factory that makes each new entity a BuildMavenRunPreprocessorGeneratedImpl sharing this
 * schema's attribute ids.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class BuildMavenRunPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = BuildMavenRunPreprocessorGeneratedImpl(eid, initialized, this)
}
