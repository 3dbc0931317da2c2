/*
 * Registers MavenProjectConfigurator's schema with its supertypes. It maps no property onto an
 * inherited attribute. It looks up only the sharedConfiguration attribute of
 * MavenProjectConfiguratorGeneratedImpl and throws if that lookup gives null.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

object MavenProjectConfiguratorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, ProjectConfiguratorEntity::class)
    RTsuperclass(this, MavenProjectConfigurator::class)
    return MavenProjectConfiguratorGeneratedSchema(
      sharedConfigurationAttr = RTfindAttribute(this, MavenProjectConfiguratorGeneratedImpl::sharedConfiguration)!!.toLong()
    )
  }
}
