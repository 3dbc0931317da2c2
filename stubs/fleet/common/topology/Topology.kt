// Stand-in of the host platform's topology: every service here is served by the local host.
package fleet.common.topology

import fleet.common.FsService
import fleet.common.LOCAL_HOST

fun FsService.getServingHostId(): String = LOCAL_HOST
