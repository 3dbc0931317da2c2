/*
 * Opens an empty folder on the test host, then checks the plugin entities found in the store.
 * These are the run-task preprocessors and launchers, debug support, the project configurator and
 * the run-anything provider, each matched to the task type it serves. The test relies on hostTest
 * and folder from the test helpers.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.fs.ConfiguratorId
import fleet.common.run.api.DebugSupportEntity
import fleet.host.openFolder
import fleet.maven.protocol.MavenRunTask
import fleet.maven.protocol.MavenTask
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PluginLoadTest {
  @Test
  fun `the host loads the plugin and finds its extensions`() = hostTest {
    openFolder(folder())
    val preprocessors = byEntityType(RunTaskPreprocessor::class).sortedBy { it.order }
    // Two preprocessors serve maven-run, at orders 1 and 2; after sorting by order, the build
    // preprocessor comes first and the debug-parameters one last.
    assertEquals(listOf(1, 2), preprocessors.filter { it.type == MavenRunTask.TYPE }.map { it.order })
    assertIs<BuildMavenRunPreprocessor>(preprocessors.first { it.type == MavenRunTask.TYPE })
    assertIs<AddDebugParametersPreprocessor>(preprocessors.last { it.type == MavenRunTask.TYPE })
    // single also fails if a second preprocessor serves the plain maven type.
    assertIs<BuildMavenDependenciesPreprocessor>(preprocessors.single { it.type == MavenTask.TYPE })
    val launchers = byEntityType(RunTaskLauncher::class)
    assertIs<MavenRunLauncher>(launchers.single { it.type == MavenRunTask.TYPE })
    assertIs<MavenLauncher>(launchers.single { it.type == MavenTask.TYPE })
    assertEquals(MavenRunTask.TYPE, byEntityType(DebugSupportEntity::class).single().type)
    val configurator = byEntityType(MavenProjectConfigurator::class).single()
    // Each pattern is compared as its segments joined with "/", in the configurator's declared
    // order.
    assertEquals(listOf("pom.xml", "pom-4.0.0.xml", "*.pom", "pom.*", ".idea/misc.xml"),
                 configurator.projectFilePatterns.map { it.segments.joinToString("/") })
    assertEquals("intellij" to ConfiguratorId("Maven"), configurator.label to configurator.id)
    assertTrue(byEntityType(RunAnythingProvider::class).single() is MavenWorkspaceRunAnythingProvider)
  }
}
