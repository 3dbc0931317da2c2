/*
 * Unconditionally adds the run dependencies from constructMavenRunDependenciesRun, built from the
 * working directory and task, and sets the download expansion meta flag.
 */
package fleet.maven.workspace

import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

internal interface BuildMavenRunPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val mavenRunDependenciesRun = constructMavenRunDependenciesRun(runTask.workingDir, runTask)
    return runTask.copy(
      dependencies = runTask.dependencies + mavenRunDependenciesRun,
      meta = runTask.meta + ("JAVA_EXPAND_DOWNLOADS_META_KEY" to "yes")
    )
  }
}
