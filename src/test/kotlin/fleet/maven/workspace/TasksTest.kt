/*
 * Runs Maven tasks on the test host against fakeMaven scripts and checks what the scripts
 * received: arguments, working directory, MAVEN_OPTS and, for run tasks, their call log. It covers
 * JSON run configurations, downloading Maven when none is found, adding user-settings flags,
 * running a main class through exec:java and the debug-parameters preprocessor.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.retract
import fleet.common.debug.DebugBackendService
import fleet.common.fs.ConfiguratorId
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.host.runTask
import fleet.host.taskFor
import fleet.java.workspace.DEBUG_PORT_META_KEY
import fleet.kernel.change
import fleet.maven.common.UserSettings
import fleet.maven.common.getMavenVersion
import fleet.maven.protocol.MavenRunTask
import fleet.protocol.run.RunTask
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class TasksTest {
  @Test
  fun `a Maven run configuration runs with the project's Maven, empty arguments dropped`() = hostTest {
    environment("M2_HOME" to fakeMaven().path)
    val root = open(folder("pom.xml" to POM))
    // The empty string in args is dropped, and args come before goals, so the script sees "-B
    // package".
    val task = taskFor(listOf("""{"type": "maven", "args": ["-B", ""], "goals": ["package"]}"""), root, null)!!
    assertEquals("bin/mvn in ${root.fileAddress.path.joinToString()}: -B package", runTask(task).output.lines().first())
  }

  @Test
  fun `with no Maven anywhere, Maven is downloaded from the mirror, then detected there`() = hostTest {
    environment()
    val mirror = folder()
    // The mirror holds apache-maven-3.8.4-bin.zip, whose single entry is a bin/mvn script that
    // prints 3.8.4.
    ZipOutputStream(mirror.resolve("apache-maven-3.8.4-bin.zip").outputStream()).use { zip ->
      zip.putNextEntry(ZipEntry("apache-maven-3.8.4/bin/mvn"))
      zip.write(fakeMaven(version = "3.8.4").resolve("bin/mvn").readBytes())
    }
    // The later folder() call also points the download cache at a fresh directory, so nothing
    // cached from earlier tests is reused.
    System.setProperty("fleet.download.mirror", mirror.path)
    val project = folder("pom.xml" to POM)
    val root = open(project)
    // No Maven is configured or on PATH, so this first run has to download one before running
    // verify in the project folder.
    assertEquals("bin/mvn in $project: verify", runTask(taskFor(listOf("mvn", "verify"), root, null)!!).output.lines().first())
    detectMavenRuntimes(root, ConfiguratorId("Maven"))
    // After detection, the downloaded Maven is the root's default.
    assertEquals("3.8.4", defaultMaven(root)?.properties?.getMavenVersion())
  }

  @Test
  fun `runMaven adds the user settings unless default or given, and keeps the task's MAVEN_OPTS`() = hostTest {
    // The host's MAVEN_OPTS is -Dprocess; the last assertion shows a task's own value taking its
    // place.
    environment("M2_HOME" to fakeMaven().path, "MAVEN_OPTS" to "-Dprocess")
    val root = open(folder("pom.xml" to POM))
    suspend fun run(vararg words: String) = runTask(taskFor(listOf("mvn", *words), root, null)!!).output.lines().first().substringAfter(": ")
    // With default user settings, no settings flag is added.
    assertEquals("-B", run("-B"))
    change { createOrUpdateSharedProjectRootMetaEntity(root, "maven.user.settings.meta.key", Json.encodeToJsonElement(UserSettings("/s.xml")), ConfiguratorId("Maven")) }
    // A non-default user-settings path is appended as -s after the user's arguments.
    assertEquals("-B -s /s.xml", run("-B"))
    // A settings flag the user gives suppresses the added -s.
    assertEquals("--settings /mine.xml", run("--settings", "/mine.xml"))
    val task = taskFor(listOf("mvn"), root, null)!!.copy(environment = mapOf("MAVEN_OPTS" to "-Dtask"))
    // The script's second output line echoes MAVEN_OPTS.
    assertEquals("MAVEN_OPTS=-Dtask", runTask(task).output.lines()[1])
  }

  @Test
  fun `a main class runs through exec-java in its module after the module is compiled`() = hostTest {
    val maven = fakeMaven()
    environment("M2_HOME" to maven.path)
    val root = open(folder("pom.xml" to POM, "app/pom.xml" to POM))
    // These arguments hold spaces, an apostrophe and double quotes, to test quoting.
    val arguments = Json.encodeToString(listOf("a b", "it's me", "say \"hi\" it's", "plain"))
    runTask(taskFor(listOf("""{"type": "maven-run", "mainClass": "demo.App", "module": "app", "arguments": $arguments}"""), root, null)!!)
    // First the module and the modules it needs are installed. Then exec:java runs the main class.
    // A word with spaces is single-quoted, one with an apostrophe is double-quoted with inner
    // double quotes escaped, and plain words stay bare.
    assertEquals(listOf("-am -pl app install", """exec:java -Dexec.mainClass=demo.App -Dexec.args='a b' "it's me" "say \"hi\" it's" plain -pl app"""),
                 maven.resolve("calls").readLines())
  }

  @Test
  fun `a blank module compiles the whole project`() {
    val project = folder().address()
    // A module of only a space counts as none, so the compile step is a plain install of the whole
    // project.
    val compile = constructMavenRunDependenciesRun(project, RunTask("run", MavenRunTask.TYPE, Json.encodeToJsonElement(MavenRunTask("A", " ")), project))
    assertEquals("Compile the project" to """{"args":["install"],"goals":["install"]}""", compile.name to compile.task.toString())
  }

  @Test
  fun `under the debugger the jdwp agent follows the task's MAVEN_OPTS`() = hostTest {
    environment("M2_HOME" to fakeMaven().path)
    val root = open(folder("pom.xml" to POM))
    // Port 5005 asks for debugging; the task's own MAVEN_OPTS is -Xmx1g.
    val task = taskFor(listOf("""{"type": "maven-run", "mainClass": "A", "environment": {"MAVEN_OPTS": "-Xmx1g"}}"""), root, 5005)!!
    // The jdwp agent is appended after the task's options, separated by a space, with suspend=n
    // and the given port.
    assertEquals("MAVEN_OPTS=-Xmx1g -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=5005", runTask(task).output.lines()[1])
  }

  @Test
  fun `the debug preprocessor leaves a task without a port or without a debug backend`() = hostTest {
    val preprocessor = byEntityType(AddDebugParametersPreprocessor::class).single()
    val task = taskFor(listOf("""{"type": "maven-run", "mainClass": "A"}"""), open(folder("pom.xml" to POM)), null)!!
    // Without a debug-port meta entry, the very same task object comes back.
    assertSame(task, preprocessor.preprocess(task))
    // Removes every debug backend so that even a task with a port is left untouched.
    change { byEntityType(DebugBackendService::class).forEach(::retract) }
    val withPort = task.copy(meta = mapOf(DEBUG_PORT_META_KEY to "5005"))
    assertSame(withPort, preprocessor.preprocess(withPort))
  }
}
