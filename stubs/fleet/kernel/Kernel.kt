// Stand-in of the host platform's kernel: changes of the entity store and queries that follow them.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.storeVersion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object Durable {
  val id = Attribute<Entity, Int> { it.eid }
}

/** One change of the store: [block] runs alone, then every query is read again. */
fun <T> change(block: () -> T): T = synchronized(storeVersion) { block().also { storeVersion.value++ } }

fun <T> queryAsFlow(query: () -> T): Flow<T> = storeVersion.map { query() }.distinctUntilChanged()

suspend fun <T : Any> waitForNotNull(query: () -> T?): T = queryAsFlow(query).filterNotNull().first()

/** Runs [block] for each entity of type [T], present or added later; never returns. */
suspend inline fun <reified T : Entity> launchOnEachEntity(noinline block: suspend (T) -> Unit): Nothing = coroutineScope {
  val seen = HashSet<T>()
  storeVersion.collect { byEntityType(T::class).filter(seen::add).forEach { launch { block(it) } } }
}
