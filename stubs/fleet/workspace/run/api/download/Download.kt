// Stand-in of the host platform's downloads: the local mirror named by `fleet.download.mirror` stands for the network.
package fleet.workspace.run.api.download

import fleet.api.FileAddress
import fleet.common.DownloadService
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunOutput
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

val DOWNLOAD_TASK_TYPE = TaskType("download")

/** The download tasks of [downloads], and the folders they unpack to. */
fun constructDownloadDependencies(workingDir: FileAddress, vararg downloads: DownloadRunTask): Pair<List<RunTask>, List<String>> =
  downloads.map { download ->
    RunTask(name = "Download ${download.title} ${download.version}", type = DOWNLOAD_TASK_TYPE, taskDefinition = JsonPrimitive(download.uri), projectId = workingDir) to
      DownloadService.fetchCacheInfo(download.uri).path.joinToString().substringBeforeLast('.')
  }.unzip()

/** Takes the file from the mirror, stores it at its cache path and unzips it beside it. */
suspend fun runDownload(runTask: RunTask): RunOutput = withContext(Dispatchers.IO) {
  val uri = runTask.task.jsonPrimitive.content
  val cached = File(DownloadService.fetchCacheInfo(uri).path.joinToString())
  val mirrored = File(System.getProperty("fleet.download.mirror", "."), uri.substringAfterLast('/'))
  if (!mirrored.isFile) return@withContext RunOutput(1, "$mirrored is not in the download mirror").also { println(it.output) }
  mirrored.copyTo(cached, overwrite = true)
  val folder = File(cached.path.substringBeforeLast('.'))
  ZipFile(cached).use { zip ->
    zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
      val file = File(folder, entry.name).apply { parentFile.mkdirs() }
      zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
      if (file.parentFile.name == "bin") file.setExecutable(true)
    }
  }
  RunOutput(0, "${runTask.name}: unpacked into $folder").also { println(it.output) }
}
