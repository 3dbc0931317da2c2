// Stand-in of the host platform's toolchain protocol: a described toolchain and its properties.
package fleet.toolchain.protocol

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class ToolchainDescription(val address: FileAddress, val name: String, val properties: JsonObject = emptyProperties) {
  val fileAddress: FileAddress get() = address

  companion object {
    val emptyProperties = JsonObject(emptyMap())
  }
}

fun ToolchainDescription.toJsonElement(): JsonElement = Json.encodeToJsonElement(this)

fun withFromSettings(properties: JsonObject, isFromSettings: Boolean): JsonObject =
  JsonObject(properties + ("fromSettings" to JsonPrimitive(isFromSettings)))
