/*
 * Orders Maven toolchains by comparing, as version numbers, the Maven version read from each
 * toolchain's properties.
 */
package fleet.maven.workspace

import fleet.maven.common.getMavenVersion
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.compareVersionNumbers

internal class MavenRuntimeComparator : Comparator<ToolchainDescription> {

  override fun compare(r1: ToolchainDescription, r2: ToolchainDescription): Int {
    return compareVersionNumbers(r1.properties.getMavenVersion(), r2.properties.getMavenVersion())
  }
}
