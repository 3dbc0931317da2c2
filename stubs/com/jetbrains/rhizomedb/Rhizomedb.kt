// Stand-in of the host platform's entity database: an in-memory store of entities.
package com.jetbrains.rhizomedb

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass

interface Entity {
  val eid: Int
}

interface LegacyEntity : Entity

/** A value read off an entity; an index attribute is one that [entities] looks up by. */
class Attribute<in E : Entity, V>(val read: (E) -> V)

private val stored = CopyOnWriteArrayList<Entity>()
private val eids = AtomicInteger()

val storeVersion = MutableStateFlow(0L)

fun newEid(): Int = eids.incrementAndGet()

fun add(entity: Entity) {
  stored += entity
}

fun retract(entity: Entity) {
  stored -= entity
}

fun <T : Any> byEntityType(type: KClass<T>): List<T> = stored.filterIsInstance(type.java)

inline fun <reified E : Entity, V> entities(attribute: Attribute<E, V>, value: V): List<E> =
  byEntityType(E::class).filter { attribute.read(it) == value }

fun <E : Entity, V> E.getRequired(attribute: Attribute<E, V>): V = attribute.read(this)
