/*
 * Shared Maven types and helpers for the frontend and the worker. They cover a runtime record, a
 * user-settings file (defaulting to ~/.m2/settings.xml), a configured Maven home and the
 * "maven.homes" settings key that lists such homes. Helpers set or read the mavenVersion and
 * mavenHome entries of a runtime's JSON properties. The request entity carries a Maven home in
 * from the frontend, and the described toolchain comes back through to and done.
 */
package fleet.maven.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.newEid
import fleet.api.FileAddress
import fleet.common.settings.SettingsKey
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive

data class MavenRuntime(val executable: String, val home: String, val version: String)

@Serializable
data class UserSettings(val path: String)

val defaultUserSettings = UserSettings(System.getProperty("user.home") + "/.m2/settings.xml")

fun JsonElement.toUserSettings(): UserSettings = Json.decodeFromJsonElement(UserSettings.serializer(), this)

val mavenRuntimeKind = "maven"

/**
 * Returns a new object and replaces any existing entry; a null version is stored as JsonNull,
 * which getMavenVersion reads back as null.
 */
fun JsonObject.withMavenVersion(version: String?): JsonObject = JsonObject(this + ("mavenVersion" to JsonPrimitive(version)))

fun JsonObject.getMavenVersion(): String? = this["mavenVersion"]?.jsonPrimitive?.contentOrNull

fun JsonObject.withMavenHome(home: FileAddress?): JsonObject = JsonObject(this + ("mavenHome" to Json.encodeToJsonElement(home)))

@Serializable
data class MavenHome(val path: String, val name: String? = null)

val mavenHomeSettingsKey = SettingsKey("maven.homes", emptyList(), ListSerializer(MavenHome.serializer()))

/**
 * Created by the frontend for a Maven home it wants described; the plugin's worker sets [to] and [done].
 */
class MavenHome2RuntimeDescriptionSharedEntity(val projectAddress: FileAddress, val from: MavenHome) : Entity {
  override val eid = newEid()
  var done = false
  // Filled by the worker; a reader should wait for done before trusting this, as ProjectsTest
  // does.
  var to: ToolchainDescription? = null
}
