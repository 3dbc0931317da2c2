// Stand-in of the host platform's run protocol: run tasks and download tasks.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String)

data class RunTask(
  val name: String,
  val type: TaskType,
  val taskDefinition: JsonElement,
  val projectId: FileAddress,
  val workingDir: FileAddress = projectId,
  val environment: Map<String, String> = emptyMap(),
  val dependencies: List<RunTask> = emptyList(),
  val meta: Map<String, String> = emptyMap(),
) {
  val title: String get() = name
  val task: JsonElement get() = taskDefinition
}

class DownloadRunTask(val title: String, val version: String, urlAddress: String, resolveWithInstaller: Boolean, metaPath: List<String>) {
  val uri = urlAddress
}
