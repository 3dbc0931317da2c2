/*
 * Factory making MavenProjectConfiguratorGeneratedImpl entities that share this schema's
 * sharedConfiguration attribute id.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MavenProjectConfiguratorGeneratedSchema(val sharedConfigurationAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = MavenProjectConfiguratorGeneratedImpl(eid, initialized, this)
}
