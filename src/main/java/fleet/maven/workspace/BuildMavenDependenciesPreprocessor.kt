/*
 * Returns the run task unchanged when a Maven executable is found from its project directory.
 * Otherwise it adds downloadable Maven dependencies plus meta entries flagging download expansion
 * and recording the Maven path.
 */
package fleet.maven.workspace

import fleet.common.run.api.projectDir
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.download.constructDownloadDependencies

internal interface BuildMavenDependenciesPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val workingDir = runTask.workingDir

    // Falls back to the working directory when no project directory is known.
    val projectDir = projectDir(runTask) ?: workingDir
    val mavenExecutable = findMavenExecutable(projectDir)
    if (mavenExecutable != null) {
      return runTask
    }

    val (mavenDependencies, mavenPaths) = constructDownloadDependencies(
      runTask.workingDir,
      mavenDependency
    )

    // single() throws unless exactly one Maven path was produced.
    return runTask.copy(
      dependencies = runTask.dependencies + mavenDependencies,
      meta = runTask.meta + ("JAVA_EXPAND_DOWNLOADS_META_KEY" to "yes") + (MAVEN_NAME to mavenPaths.single()),
    )
  }
}
