/*
 * Registers MavenWorkspaceRunAnythingProvider's schema by recording its three supertypes, then
 * returns a schema with no attribute ids, since no property is mapped.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunAnythingProvider

object MavenWorkspaceRunAnythingProviderGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunAnythingProvider::class)
    RTsuperclass(this, MavenWorkspaceRunAnythingProvider::class)
    return MavenWorkspaceRunAnythingProviderGeneratedSchema()
  }
}
