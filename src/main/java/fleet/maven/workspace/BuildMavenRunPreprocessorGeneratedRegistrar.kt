/*
 * Registers BuildMavenRunPreprocessor's schema. It records the type's supertypes and ties its
 * order and type properties to the attributes RunTaskPreprocessor declares. It then returns a
 * schema holding those attribute ids, which serves as the factory for new entities.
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

object BuildMavenRunPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, BuildMavenRunPreprocessor::class)
    RTfindAttribute(this, RunTaskPreprocessor::order)?.let { RTaddPropertyToAttribute(this, it, BuildMavenRunPreprocessor::order) }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.let { RTaddPropertyToAttribute(this, it, BuildMavenRunPreprocessor::type) }
    // The !! throws if either RunTaskPreprocessor attribute cannot be found; each Int id is
    // widened to the Long the getters pass to RTget.
    return BuildMavenRunPreprocessorGeneratedSchema(
      orderAttr = RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),
      typeAttr = RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong()
    )
  }
}
