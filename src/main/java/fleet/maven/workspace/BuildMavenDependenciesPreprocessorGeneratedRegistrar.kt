/*
 * Registers the entity schema for BuildMavenDependenciesPreprocessor. It declares the supertypes
 * and links order and type to the attributes already defined for RunTaskPreprocessor. It then
 * returns a schema factory with those attribute ids, which the generated implementation uses on
 * every property access.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskPreprocessor

object BuildMavenDependenciesPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, BuildMavenDependenciesPreprocessor::class)
    RTfindAttribute(this, RunTaskPreprocessor::order)?.let { RTaddPropertyToAttribute(this, it, BuildMavenDependenciesPreprocessor::order) }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.let { RTaddPropertyToAttribute(this, it, BuildMavenDependenciesPreprocessor::type) }
    // The !! lookups throw if either attribute is missing, while the ?.let lines above skip a
    // missing attribute without error.
    return BuildMavenDependenciesPreprocessorGeneratedSchema(
      orderAttr = RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),
      typeAttr = RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong()
    )
  }
}
