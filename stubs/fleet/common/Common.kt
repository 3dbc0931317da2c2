// Stand-in of the host platform's services of the local host: files, processes and downloads.
package fleet.common

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import java.io.File

const val LOCAL_HOST = "local"

class FsService {
  val os = Os.current
}

fun FsService.fileAddress(path: String): Result<FileAddress> = runCatching {
  FileAddress(LOCAL_HOST, requireNotNull(ProtocolPath.ofOrNull(path, os)) { "$path is not absolute" })
}

class ExecService(override val processEnvironment: Map<String, String> = System.getenv()) : ExecApi

data class CacheInfo(val path: ProtocolPath)

/** Downloads are cached in the folder named by the `fleet.download.cache` property. */
object DownloadService {
  fun fetchCacheInfo(uri: String): CacheInfo {
    val cache = System.getProperty("fleet.download.cache") ?: (System.getProperty("user.home") + "/.cache/fleet-downloads")
    return CacheInfo(ProtocolPath.ofOrNull(File(cache, uri.substringAfterLast('/')).absolutePath, Os.current)!!)
  }
}
