/*
 * Entity factory that stores the two attribute ids and creates implementation instances sharing
 * this schema.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class BuildMavenDependenciesPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = BuildMavenDependenciesPreprocessorGeneratedImpl(eid, initialized, this)
}
