// Stand-in of the host platform's settings: values read from the project's .fleet/settings.json.
package fleet.common.settings

import fleet.api.FileAddress
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class SettingsKey<T>(val key: String, val default: T, val serializer: KSerializer<T>)

fun <T> querySettingsKey(key: SettingsKey<T>, address: FileAddress): T {
  val file = File(address.path.joinToString(), ".fleet/settings.json").takeIf { it.isFile } ?: return key.default
  val value = Json.parseToJsonElement(file.readText()).jsonObject[key.key] ?: return key.default
  return Json.decodeFromJsonElement(key.serializer, value)
}
