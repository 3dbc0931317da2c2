/*
 * Entity factory that holds the two attribute ids and builds implementation instances that share
 * this schema.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class AddDebugParametersPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = AddDebugParametersPreprocessorGeneratedImpl(eid, initialized, this)
}
