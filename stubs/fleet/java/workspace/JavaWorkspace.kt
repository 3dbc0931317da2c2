// Stand-in of the Java plugin: the Java home, Java runtimes, IntelliJ project files and JVM debugging.
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.localFsService
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingsKey
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.protocol.run.RunTask
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

const val DEBUG_PORT_META_KEY = "java.debug.port"
const val JVM_AUTO_ATTACH_META_KEY = "java.debug.auto.attach"

/** JAVA_HOME of the environment, else the home of the running JVM. */
@JvmName("findJavaHomeOf")
fun findJavaHome(address: FileAddress, projectDir: FileAddress?): String? = System.getenv("JAVA_HOME") ?: System.getProperty("java.home")

fun FileAddress.findJavaHome(projectDir: FileAddress?): String? = findJavaHome(this, projectDir)

object JpsUtil {
  /** True when the IntelliJ misc.xml at [path] lists at least one Maven pom. */
  fun hasMavenProjectsAttached(path: ProtocolPath, fs: FsService): Boolean =
    File(path.joinToString()).readText().substringAfter("\"originalFiles\"", "").substringBefore("</list>").contains("<option value=")
}

/** The Java plugin's detection, reduced to the one Java home that [findJavaHome] gives. */
suspend fun detectJavaRuntimes(root: SharedProjectRootEntity, configuratorId: ConfiguratorId) = change {
  val runtimes = listOfNotNull(findJavaHome(root.fileAddress, null)?.let { localFsService.fileAddress(it).getOrNull() })
  createOrUpdateSharedRuntimeEntity(root, runtimes.map { ToolchainDescription(it, "Java") }, ToolchainProviderId("Java detector"), "java")
}

/** The Java plugin's settings watch, reduced to the Java homes named under `java.homes`. */
suspend fun updateJavaRuntimesFromSettings(root: SharedProjectRootEntity) =
  queryAsFlow { querySettingsKey(SettingsKey("java.homes", emptyList(), ListSerializer(String.serializer())), root.fileAddress) }.collect { homes ->
    val runtimes = homes.mapNotNull { localFsService.fileAddress(it).getOrNull() }.map { ToolchainDescription(it, "Java") }
    change { createOrUpdateSharedRuntimeEntity(root, runtimes, ToolchainProviderId("java.homes"), "java") }
  }

fun RunTask.getDebugPort(): Int? = meta[DEBUG_PORT_META_KEY]?.toInt()

fun RunTask.withJvmAutoAttach(): RunTask = copy(meta = meta + (JVM_AUTO_ATTACH_META_KEY to "true"))

/** The JDWP agent option that listens on [port] without suspending the JVM. */
fun buildJavaAgentDebugArgument(port: Int): String = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=$port"
