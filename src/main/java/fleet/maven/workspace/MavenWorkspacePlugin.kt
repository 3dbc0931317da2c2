/*
 * Plugin entry point whose load step registers the Maven build extensions, a singleton, the run
 * extensions and the run-anything provider, in that order; its companion object serves as its key.
 */
package fleet.maven.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class MavenWorkspacePlugin : Plugin<Unit> {

  override val key: Plugin.Key<Unit> = MavenWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createMavenBuildExtensions()
    createSingleton()
    createMavenRunExtensions()
    createMavenWorkspaceRunAnythingProvider()
  }

  companion object : Plugin.Key<Unit>
}
