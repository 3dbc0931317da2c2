/*
 * Factory that makes each new entity a MavenWorkspaceRunAnythingProviderGeneratedImpl holding this
 * schema.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MavenWorkspaceRunAnythingProviderGeneratedSchema : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = MavenWorkspaceRunAnythingProviderGeneratedImpl(eid, initialized, this)
}
