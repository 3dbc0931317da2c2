/*
 * Entity class for MavenWorkspaceRunAnythingProvider; it adds no stored properties and carries
 * only its eid and schema.
 */
package fleet.maven.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity

internal class MavenWorkspaceRunAnythingProviderGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: MavenWorkspaceRunAnythingProviderGeneratedSchema) : BaseEntity(eid, MavenWorkspaceRunAnythingProvider::class, initialized), MavenWorkspaceRunAnythingProvider
