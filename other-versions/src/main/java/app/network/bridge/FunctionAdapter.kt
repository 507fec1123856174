package app.network.bridge

import collections.BaseCollection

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

import kotlin.jvm.internal.v0_2
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.`DeserializedMemberScope$OptimizedImplementation$computeDescriptors$1$1`

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.modules.SerializersModuleCollector

import lookup.IndexedSource

import reflection.TypeArgument
import reflection.Variance

/**
 * One function object whose kind selects the call. target is the captured value and p1 the
 * argument, each cast to the types that kind needs.
 */
class FunctionAdapter(
    val target: Any?,
    val kind: Int
) : (Any?) -> Any? {
    /**
     * waiter is not kept; this constructor always selects kind 0.
     */
    constructor(lock: MutexLock, waiter: MutexWaiter) : this(lock, 0)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // Releases the lock whatever throwable arrives, then returns Unit.
                val locator = target as MutexLock
                val throwable = p1 as Throwable?

                locator.unlock(null)
                return Unit
            }

            1 -> {
                return RestRequestExecutor.a(target as PostgrestRequest, p1 as HttpRequestBuilder)
            }

            2 -> {
                return HttpClient.d(target as HttpClient, p1 as Throwable?)
            }

            3 -> {
                return HttpClientConfig.b(target as HttpClientPlugin<*, *>, p1 as HttpClient)
            }

            4 -> {
                return HttpClientKt.a(target as HttpClientEngine, p1 as Throwable?)
            }

            5 -> {
                return ResponseObserverKt.b(target as (Any?, Any?) -> Any?, p1 as ResponseObserverConfig)
            }

            6 -> {
                return CodecsKt.d(target as StringBuilder, p1 as Byte?)
            }

            7 -> {
                return PingPongKt.a(target as ActiveJob, p1 as Throwable?)
            }

            8 -> {
                target as v0_2
                // Renders a type projection. A null variance is the star projection and prints
                // "*". Otherwise the variance prefix precedes the type, e.g. IN gives "in " before
                // the type text.
                val projection = p1 as TypeArgument
                val variance = projection.variance
                return if (variance == null) "*" else {
                    val prefix = when (variance) {
                        Variance.INVARIANT -> ""
                        Variance.IN -> "in "
                        Variance.OUT -> "out "
                    }

                    "$prefix${(projection.type as? v0_2)?.a(
                        true
                    ) ?: projection.type}"
                }
            }

            9 -> {
                return SerialDescriptorImpl.b(
                    target as SerialDescriptorImpl, p1 as Int?
                )
            }

            10 -> {
                return ObjectSerializer.a(target as ObjectSerializer<*>, p1 as ClassSerialDescriptorBuilder
                )
            }

            11 -> {
                return PluginGeneratedSerialDescriptor.a(
                    target as PluginGeneratedSerialDescriptor, p1 as Int?
                )
            }

            12 -> {
                return TripleSerializer.a(target as TripleSerializer<*, *, *>, p1 as ClassSerialDescriptorBuilder
                )
            }

            13 -> {
                return SerializersModuleCollector.DefaultImpls.a(target as KSerializer<*>, p1 as List<*>)
            }

            14 -> {
                return (target as `DeserializedMemberScope$OptimizedImplementation$computeDescriptors$1$1`).invoke()
            }

            15 -> {
                return (target as IndexedSource).resolve(p1 as Int?)
            }

            else -> {
                // An element identical to the collection prints "(this Collection)", so a
                // collection containing itself does not recurse. A null element prints "null".
                return if (p1 === (target as BaseCollection)) "(this Collection)" else p1.toString(
                )
            }
        }
    }
}
