// Stand-in of the host platform's entity runtime: entity values stored by (entity id, attribute id).
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

private val values = ConcurrentHashMap<Pair<Int, Long>, Any>()
private val attributeIds = HashMap<String, Int>()

abstract class BaseEntity(override val eid: Int, entityType: KClass<*>, initialized: Boolean) : Entity

fun RTget(entity: BaseEntity, attribute: Long): Any? = values[entity.eid to attribute]

fun RTset(entity: BaseEntity, attribute: Long, value: Any?) {
  if (value == null) values.remove(entity.eid to attribute) else values[entity.eid to attribute] = value
}

@JvmName("get")
@Suppress("UNCHECKED_CAST")
fun <T> BaseEntity.RTget(attribute: Long): T = RTget(this, attribute) as T

@JvmName("set")
fun <T> BaseEntity.RTset(attribute: Long, value: T) = RTset(this, attribute, value)

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder {
  val superclasses = mutableSetOf<KClass<*>>()
}

fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) {
  builder.superclasses += superclass
}

/** The attribute of a property, shared by every property of that name. */
@Synchronized
fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = attributeIds.getOrPut(property.name) { attributeIds.size + 1 }

@Synchronized
fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {
  attributeIds[property.name] = attribute
}
