// Stand-in of the host platform's debugger: an entity that stands for a registered debug backend.
package fleet.common.debug

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.newEid

class DebugBackendService : Entity {
  override val eid = newEid()
}
