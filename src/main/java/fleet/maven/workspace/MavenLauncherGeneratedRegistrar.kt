/*
 * Registers MavenLauncher's schema: records its supertypes, maps its type property onto
 * RunTaskLauncher's type attribute and returns a schema holding that id.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

object MavenLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, MavenLauncher::class)
    RTfindAttribute(this, RunTaskLauncher::type)?.let { RTaddPropertyToAttribute(this, it, MavenLauncher::type) }
    // Throws if RunTaskLauncher's type attribute is absent; the Int id is widened to Long for
    // RTget and RTset.
    return MavenLauncherGeneratedSchema(
      typeAttr = RTfindAttribute(this, RunTaskLauncher::type)!!.toLong()
    )
  }
}
