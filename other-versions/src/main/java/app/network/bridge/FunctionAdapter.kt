/*
 * A one-argument function object that chooses its behaviour from the kind fixed at construction.
 * Each invoke casts the stored target and the incoming argument to the types of that kind's
 * branch. Most branches pass both values to a library helper and return its result. A few branches
 * compute the result inline: releasing a mutex, rendering a type projection, and rendering a
 * collection element. The only state is the two constructor values, so one instance can be invoked
 * any number of times, and a wrong target type surfaces as ClassCastException only when invoked.
 */
package app.network.bridge

import io.github.jan.supabase.postgrest.executor.RestRequestExecutor
import io.github.jan.supabase.postgrest.request.PostgrestRequest
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.HttpClientKt
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.observer.ResponseObserverConfig
import io.ktor.client.plugins.observer.ResponseObserverKt
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.CodecsKt
import io.ktor.websocket.PingPongKt

import jobs.ActiveJob

import kotlin.collections.AbstractCollection
import kotlin.jvm.internal.v0_2
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.`DeserializedMemberScope$OptimizedImplementation$computeDescriptors$1$1`

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.modules.SerializersModuleCollector

import lookup.IndexedSource

/**
 * One function object whose kind selects the call. target is the captured value and argument is
 * the call's argument, each cast to the types that kind needs.
 */
class FunctionAdapter(
    val target: Any?,
    val kind: Int
) : (Any?) -> Any? {
    /**
     * waiter is not kept; this constructor always selects kind 0.
     */
    constructor(lock: MutexLock, waiter: MutexWaiter) : this(lock, 0)

    override fun invoke(argument: Any?): Any? {
        // Branches casting the argument to a nullable type such as Throwable?, Int? or Byte?
        // accept null. A branch casting it to a non-null type throws NullPointerException on null,
        // and ClassCastException on a value of another type.
        when (kind) {
            0 -> {
                // Releases the lock whatever throwable arrives, then returns Unit.
                val mutex = target as MutexLock
                val throwable = argument as Throwable?

                mutex.unlock(null)
                // The result is always Unit, so the caller still gets a value through the (Any?)
                // -> Any? signature.
                return Unit
            }

            1 -> {
                return RestRequestExecutor.a(target as PostgrestRequest, argument as HttpRequestBuilder)
            }

            2 -> {
                return HttpClient.d(target as HttpClient, argument as Throwable?)
            }

            3 -> {
                return HttpClientConfig.b(target as HttpClientPlugin<*, *>, argument as HttpClient)
            }

            4 -> {
                return HttpClientKt.a(target as HttpClientEngine, argument as Throwable?)
            }

            5 -> {
                return ResponseObserverKt.b(target as (Any?, Any?) -> Any?, argument as ResponseObserverConfig)
            }

            6 -> {
                return CodecsKt.d(target as StringBuilder, argument as Byte?)
            }

            7 -> {
                return PingPongKt.a(target as ActiveJob, argument as Throwable?)
            }

            8 -> {
                // The cast result is not kept. Its effect is that a target of another type throws
                // before any rendering happens.
                target as v0_2
                // Renders a type projection. A null variance is the star projection and prints
                // "*". Otherwise the variance prefix precedes the type, e.g. IN gives "in " before
                // the type text.
                val projection = argument as KTypeProjection
                val variance = projection.variance
                // Null is handled before the when, so the when needs exactly the three KVariance
                // cases and no else. For example, OUT with a type whose text is "String" gives
                // "out String".
                return if (variance == null) "*" else {
                    val prefix = when (variance) {
                        KVariance.INVARIANT -> ""
                        KVariance.IN -> "in "
                        KVariance.OUT -> "out "
                    }

                    "$prefix${(projection.type as? v0_2)?.a(
                        true
                    ) ?: projection.type}"
                }
            }

            9 -> {
                return SerialDescriptorImpl.b(
                    target as SerialDescriptorImpl, argument as Int?
                )
            }

            10 -> {
                return ObjectSerializer.a(target as ObjectSerializer<*>, argument as ClassSerialDescriptorBuilder
                )
            }

            11 -> {
                return PluginGeneratedSerialDescriptor.a(
                    target as PluginGeneratedSerialDescriptor, argument as Int?
                )
            }

            12 -> {
                return TripleSerializer.a(target as TripleSerializer<*, *, *>, argument as ClassSerialDescriptorBuilder
                )
            }

            13 -> {
                return SerializersModuleCollector.DefaultImpls.a(target as KSerializer<*>, argument as List<*>)
            }

            14 -> {
                // The argument is ignored here; the result comes from the target's own no-argument
                // invoke.
                return (target as `DeserializedMemberScope$OptimizedImplementation$computeDescriptors$1$1`).invoke()
            }

            15 -> {
                // A null argument passes the Int? cast and reaches resolve unchanged.
                return (target as IndexedSource).resolve(argument as Int?)
            }

            else -> {
                // An element identical to the collection prints "(this Collection)", so a
                // collection containing itself does not recurse. A null element prints "null".
                return if (argument === (target as AbstractCollection<*>)) "(this Collection)" else argument.toString(
                )
            }
        }
    }
}
