/*
 * Adds the JVM debug agent argument to the task's MAVEN_OPTS and applies JVM auto-attach, but only
 * when the task has a debug port and at least one DebugBackendService entity exists; otherwise the
 * task is returned unchanged.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.debug.DebugBackendService
import fleet.java.workspace.buildJavaAgentDebugArgument
import fleet.java.workspace.getDebugPort
import fleet.java.workspace.withJvmAutoAttach
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

internal interface AddDebugParametersPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    // override maven options
    val debugPort = runTask.getDebugPort() ?: return runTask

    // If no DebugBackendService entity exists, the task is returned as is.
    if (!byEntityType(DebugBackendService::class).any()) return runTask
    val debugEnvParameter = buildJavaAgentDebugArgument(debugPort)

    val newEnv = HashMap(runTask.environment).apply {
      if (this.containsKey("MAVEN_OPTS")) {
        // Appends after a space, so existing options are kept: "-Xmx1g" becomes "-Xmx1g <debug
        // argument>".
        this["MAVEN_OPTS"] = this["MAVEN_OPTS"] + " " + debugEnvParameter
      }
      else {
        this["MAVEN_OPTS"] = debugEnvParameter
      }
    }
    // withJvmAutoAttach is applied to the copy that already holds the new environment.
    return runTask.copy(environment = newEnv)
      .withJvmAutoAttach()
  }
}
