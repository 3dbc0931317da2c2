/*
 * Wraps a rhizomedb entity as a MavenProjectConfigurator, whose nullable sharedConfiguration
 * property reads and writes the schema's sharedConfigurationAttr through RTget and RTset.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.fs.SharedConfiguratorEntity

class MavenProjectConfiguratorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: MavenProjectConfiguratorGeneratedSchema)
  : BaseEntity(eid, MavenProjectConfigurator::class, initialized), MavenProjectConfigurator{

  var sharedConfiguration: SharedConfiguratorEntity?
    get() = this.RTget(entitySchema.sharedConfigurationAttr)
    set(value) = this.RTset(entitySchema.sharedConfigurationAttr, value)
}
