package fleet.maven.workspace

import com.jetbrains.rhizomedb.entities
import fleet.common.ExecService
import fleet.common.fileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.localExecService
import fleet.common.fs.localFsService
import fleet.host.openFolder
import fleet.maven.common.mavenRuntimeKind
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Each test is capped at 60 seconds.
 */
fun hostTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(60_000, block) }

/** A folder holding [files] (path to text); the download cache is a fresh folder too. */
fun folder(vararg files: Pair<String, String>): File = createTempDirectory().toFile().apply {
  files.forEach { (path, text) -> resolve(path).apply { parentFile.mkdirs() }.writeText(text) }
  // Each call resets the download cache property. Because fakeMaven calls this too, downloads go
  // to the newest folder's cache.
  System.setProperty("fleet.download.cache", createTempDirectory().toString())
}

/** A Maven home whose `bin/mvn` answers `-v`, else logs its arguments to `calls` and prints them; `fail` makes it exit 3. */
fun fakeMaven(home: File = folder(), version: String = "3.9.9", script: String = "bin/mvn"): File = home.apply {
  resolve(script).apply { parentFile.mkdirs() }.writeText(
    """
    #!/bin/sh
    if [ "${'$'}1" = -v ]; then echo "Apache Maven $version (fake)"; echo "Maven home: $this"; exit 0; fi
    echo "${'$'}*" >> $this/calls
    echo "$script in ${'$'}(pwd): ${'$'}*"
    echo "MAVEN_OPTS=${'$'}MAVEN_OPTS"
    [ "${'$'}1" = fail ] && exit 3
    exit 0
    """.trimIndent() + "\n"
  )
  resolve(script).setExecutable(true)
}

/** The host process's environment, as the exec service gives it. */
fun environment(vararg variables: Pair<String, String>) {
  // PATH starts empty, so only Maven on a PATH the test supplies is found. A "PATH" in variables
  // replaces the empty one.
  localExecService = ExecService(mapOf("PATH" to "") + variables)
}

/**
 * single() throws unless the folder opens as exactly one root.
 */
suspend fun open(folder: File): SharedProjectRootEntity = openFolder(folder).single()

fun runtimes(root: SharedProjectRootEntity) = entities(SharedRuntimeEntity.kindIndexAttr, root.eid to mavenRuntimeKind).flatMap { it.runtimes }

fun File.address() = localFsService.fileAddress(path).getOrThrow()

fun defaultMaven(root: SharedProjectRootEntity) = root.fileAddress.queryProjectRootRuntimeDescriptor("intellij", "maven.runtime.meta.key")

const val POM = "<project/>"
