/*
 * Checks how the plugin finds Maven projects and runtimes on the host and how it runs mvn. Each
 * host test builds temporary folders and fakeMaven homes and sets the host environment. It then
 * opens a folder as a project root and reads runtimes, the default runtime or root metadata from
 * the entity store, polling where the work finishes later. The last checks cover parsing mvn -v
 * output, resolving a home to bin/mvn and ordering runtimes by version.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.add
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.localFsService
import fleet.common.project.queryProjectRootMetaValues
import fleet.host.openFolder
import fleet.host.runTask
import fleet.host.taskFor
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.maven.common.MavenHome
import fleet.maven.common.MavenHome2RuntimeDescriptionSharedEntity
import fleet.maven.common.defaultUserSettings
import fleet.maven.common.getMavenVersion
import fleet.maven.common.toUserSettings
import fleet.maven.common.withMavenVersion
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProjectsTest {
  @Test
  fun `a folder's Maven projects are found, nested ones dropped`() = hostTest {
    environment()
    val folder = folder("demo/pom.xml" to POM, "demo/app/pom.xml" to POM, "ij/.idea/misc.xml" to """<option name="originalFiles"><list><option value="pom.xml" /></list>""", "plain/.idea/misc.xml" to "<project/>")
    // demo/app lies under demo and is dropped. ij counts because its misc.xml lists pom.xml among
    // originalFiles. plain's misc.xml lists nothing, so plain is not a project.
    assertEquals(setOf("demo", "ij").map { folder.resolve(it).path }.toSet(), openFolder(folder).map { it.fileAddress.path.joinToString() }.toSet())
  }

  @Test
  fun `serving a root detects the wrapper, M2_HOME and PATH Maven in that order`() = hostTest {
    val onPath = fakeMaven(version = "3.8.1")
    // M2_HOME points at a 3.9.9 home; PATH holds only the 3.8.1 home's bin, overriding the empty
    // PATH that environment() sets.
    environment("M2_HOME" to fakeMaven().path, "PATH" to onPath.resolve("bin").path)
    // The project folder is itself a fakeMaven home whose script is mvnw at its top, so the root
    // has a wrapper.
    val root = open(fakeMaven(folder("pom.xml" to POM), script = "mvnw"))
    assertEquals(listOf("Use Maven wrapper", "Maven", "Use Maven from PATH"), runtimes(root).map { it.name })
    // The wrapper carries no mavenVersion, so the reading is null; the other two report what their
    // script prints for -v.
    assertEquals(listOf(null, "3.9.9", "3.8.1"), runtimes(root).map { it.properties.getMavenVersion() })
    assertEquals("Use Maven wrapper", defaultMaven(root)?.name)
    // With nothing configured, the root's user-settings meta value equals defaultUserSettings.
    val settings = root.fileAddress.queryProjectRootMetaValues("intellij", "maven.user.settings.meta.key")
    assertEquals(defaultUserSettings, settings?.actualValue?.toUserSettings())
  }

  @Test
  fun `the default is the first detected Maven, else the newest from settings`() = hostTest {
    environment("MAVEN_HOME" to fakeMaven().path)
    // MAVEN_HOME alone is enough for detection; fakeMaven prints 3.9.9 unless told otherwise.
    assertEquals("3.9.9", defaultMaven(open(folder("pom.xml" to POM)))?.properties?.getMavenVersion())
    environment()
    // Settings list 3.10.1 before 3.9.2, so the expected default shows the choice is by version,
    // not list order.
    val settings = """{"maven.homes": [{"path": "${fakeMaven(version = "3.10.1")}"}, {"path": "${fakeMaven(version = "3.9.2")}"}]}"""
    val root = open(folder("pom.xml" to POM, ".fleet/settings.json" to settings))
    // Runtimes from settings appear later, so the test polls until both exist before running
    // detection again.
    waitForNotNull { runtimes(root).takeIf { it.size == 2 } }
    detectMavenRuntimes(root, ConfiguratorId("Maven"))
    // 3.10.1 beats 3.9.2 because the parts compare as numbers (10 > 9); compared as text, 3.9.2
    // would be higher.
    assertEquals("3.10.1", defaultMaven(root)?.properties?.getMavenVersion())
  }

  @Test
  fun `Maven homes from settings become runtimes, homes without bin-mvn are skipped`() = hostTest {
    environment()
    val home = fakeMaven()
    // The second home is an empty folder with no bin/mvn, so only the named home becomes a
    // runtime.
    val root = open(folder("pom.xml" to POM, ".fleet/settings.json" to """{"maven.homes": [{"path": "$home", "name": "Mine"}, {"path": "${folder()}"}]}"""))
    val runtime = waitForNotNull { runtimes(root).singleOrNull() }
    assertEquals("Mine" to home.resolve("bin/mvn").path, runtime.name to runtime.fileAddress.path.joinToString())
    // Runtimes built from settings are marked with fromSettings "true" in their properties.
    assertEquals("true", runtime.properties["fromSettings"]?.jsonPrimitive?.content)
  }

  @Test
  fun `a typed mvn line runs with the project's Maven and gives its exit code`() = hostTest {
    environment("M2_HOME" to fakeMaven().path)
    val root = open(folder("pom.xml" to POM))
    // The script's first output line shows its path, its working directory (the project root) and
    // the arguments it got.
    val output = runTask(taskFor(listOf("mvn", "-B", "package"), root, null)!!)
    assertEquals("bin/mvn in ${root.fileAddress.path.joinToString()}: -B package", output.output.lines().first())
    // The script exits 3 on "fail", and runTask reports that code unchanged.
    assertEquals(3, runTask(taskFor(listOf("mvn", "fail"), root, null)!!).exitCode)
    // A line that does not start with mvn gives no task.
    assertNull(taskFor(listOf("gradle", "build"), root, null))
  }

  @Test
  fun `the worker describes a Maven home that the frontend asks for`() = hostTest {
    val home = fakeMaven()
    // The test plays the frontend: it adds the request entity, then polls until the worker has set
    // both to and done.
    val entity = MavenHome2RuntimeDescriptionSharedEntity(folder().address(), MavenHome(home.path))
    change { add(entity) }
    val described = waitForNotNull { entity.to?.takeIf { entity.done } }
    // The described runtime points at the home's bin/mvn and carries the version the script
    // prints.
    assertEquals(home.resolve("bin/mvn").path to "3.9.9", described.fileAddress.path.joinToString() to described.properties.getMavenVersion())
  }

  @Test
  fun `findMavenInfo takes a clean -v with version and home, trimmed`() = hostTest {
    environment()
    // Writes a one-off executable mvn script and asks findMavenInfo about it.
    suspend fun info(script: String) =
      findMavenInfo(folder("mvn" to "#!/bin/sh\n$script\n").resolve("mvn").apply { setExecutable(true) }.address(), folder().address())
    // "Apache Maven 3.8.4 (x)" gives version 3.8.4, and "Maven home: /m" gives home /m.
    assertEquals("3.8.4" to "/m", info("echo 'Apache Maven 3.8.4 (x)'; echo 'Maven home: /m'")?.let { it.version to it.home })
    // Any stderr output makes the result null, even when stdout has both lines.
    assertNull(info("echo 'Apache Maven 3.8.4 (x)'; echo 'Maven home: /m'; echo warn >&2"))
    // A missing version line, or below a missing home line, also gives null.
    assertNull(info("echo 'Maven home: /m'"))
    assertNull(info("echo 'Apache Maven 3.8.4 (x)'"))
  }

  @Test
  fun `a Maven home resolves to its existing bin-mvn only`() = hostTest {
    val home = fakeMaven()
    assertEquals(home.resolve("bin/mvn").path, resolveExistingMavenExecutablePath(localFsService, home.path)?.joinToString())
    assertNull(resolveExistingMavenExecutablePath(localFsService, folder().path))
    // A relative home gives null, like a home folder without bin/mvn.
    assertNull(resolveExistingMavenExecutablePath(localFsService, "relative/home"))
  }

  @Test
  fun `runtimes compare by their numeric version parts, a missing version lowest`() {
    // Runs without the host; each description carries only a mavenVersion, where null is stored as
    // JsonNull.
    fun runtime(version: String?) = ToolchainDescription(folder().address(), "Maven", ToolchainDescription.emptyProperties.withMavenVersion(version))
    val sorted = listOf("3.10.0", null, "3.9.9", "3.9").map(::runtime).sortedWith(MavenRuntimeComparator())
    // Parts compare as numbers left to right: 3.9 sorts before 3.9.9, 3.9.9 before 3.10.0, and a
    // missing version first.
    assertEquals(listOf(null, "3.9", "3.9.9", "3.10.0"), sorted.map { it.properties.getMavenVersion() })
  }
}
