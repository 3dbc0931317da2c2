package fleet.maven.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

/**
 * A Maven build: the arguments and goals handed to `mvn`.
 */
@Serializable
data class MavenTask(val args: List<String> = emptyList(), val goals: List<String> = emptyList()) {
  companion object {
    /**
     * The key that createMavenBuildExtensions uses to pair the launcher and preprocessor with
     * these tasks.
     */
    val TYPE = TaskType("maven")
  }
}

/**
 * A main class run through Maven's exec plugin, in [module] when one is given.
 */
@Serializable
data class MavenRunTask(val mainClass: String, val module: String? = null, val arguments: List<String> = emptyList()) {
  companion object {
    /**
     * A separate type, so "maven-run" tasks get their own launcher and preprocessors.
     */
    val TYPE = TaskType("maven-run")
  }
}
