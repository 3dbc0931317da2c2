/*
 * Registers the entity schema for AddDebugParametersPreprocessor. It declares the supertypes and
 * links the order and type properties to the attributes already defined for RunTaskPreprocessor.
 * It returns a schema factory holding those attribute ids, which the generated implementation uses
 * for every property access.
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

object AddDebugParametersPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, AddDebugParametersPreprocessor::class)
    RTfindAttribute(this, RunTaskPreprocessor::order)?.let { RTaddPropertyToAttribute(this, it, AddDebugParametersPreprocessor::order) }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.let { RTaddPropertyToAttribute(this, it, AddDebugParametersPreprocessor::type) }
    // The !! lookups throw if either attribute is missing, whereas the ?.let lines above skip a
    // missing attribute silently.
    return AddDebugParametersPreprocessorGeneratedSchema(
      orderAttr = RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),
      typeAttr = RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong()
    )
  }
}
