// Stand-in of the host platform's plugin loader: a plugin's contributions and its coroutine scope.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.newEid
import fleet.kernel.change
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

class ContributionScope(val pluginScope: PluginScope) {
  /** Creates the entity through its generated registrar, runs [init] on it and stores it. */
  fun <T : Entity> new(type: KClass<T>, init: T.() -> Unit = {}): T {
    val registrar = Class.forName(type.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
    val builder = SchemaBuilder()
    val factory = with(registrar) { builder.registerSchema() }
    check(type in builder.superclasses) { "$registrar does not register $type" }
    @Suppress("UNCHECKED_CAST")
    val entity = factory.create(newEid(), true) as T
    return change { entity.apply(init).also(::add) }
  }
}

fun ContributionScope.worker(block: suspend () -> Unit) {
  pluginScope.launch { block() }
}

private val pluginScopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

fun Plugin.Key<*>.findPluginScope(): PluginScope = pluginScopes.getValue(this)

fun <T> loadPlugin(plugin: Plugin<T>, scope: CoroutineScope): PluginScope {
  val pluginScope = PluginScope(scope)
  pluginScopes[plugin.key] = pluginScope
  with(plugin) { ContributionScope(pluginScope).load(pluginScope) }
  return pluginScope
}
