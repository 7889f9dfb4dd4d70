/*
 * Declares a download manager whose shown body holds private helpers: a pair of optional header
 * strings, and a linkage cache that runs method-handle bootstraps, checks their results and maps
 * reflective failures to linkage errors. A cell is filled once through keep and read through get,
 * which rethrows any stored error.
 */
package io.github.telsaza.yukitoki.manager

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class DefaultDownloadManager : DownloadManager {

    private data class ServerMetadata(
        val eTag: String?,
        val lastModified: String?
    )

    // Caches the outcome of resolving a linkage cell: either the linked value or the error to rethrow.
    private class CallSiteLinkage(
        private val value: Any?,
        private val error: LinkageError?
    ) {
        fun get(): Any? {
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * Holds twelve slots, so a cell outside 0..11 throws IndexOutOfBoundsException.
             */
            private val cells = AtomicReferenceArray<CallSiteLinkage>(12)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // Only the first store into a cell wins, so every racing caller returns the same
                // entry.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)!!
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): CallSite = try {
                val value = bootstrap.invokeWithArguments(*arguments)
                if (value !is CallSite) throw ClassCastException()
                // arguments[2] is the expected method type, and a site whose target type differs
                // is rejected.
                if (value.target.type() != arguments[2]) throw WrongMethodTypeException()
                value
            } catch (error: Error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
                // The bootstrap must take a Lookup first and at least two parameters, or it fails
                // before being invoked.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) throw BootstrapMethodError()
                // The identity handle over arguments[2] casts the bootstrap result to that class.
                MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }

            fun failure(error: ReflectiveOperationException): LinkageError {
                (error.cause as? LinkageError)?.let { return it }
                // NoSuchFieldException, for example, becomes NoSuchFieldError.
                val linkage = when (error) {
                    is IllegalAccessException -> IllegalAccessError(error.message)
                    is NoSuchMethodException -> NoSuchMethodError(error.message)
                    is NoSuchFieldException -> NoSuchFieldError(error.message)
                    else -> IncompatibleClassChangeError(error.message)
                }
                linkage.initCause(error.cause ?: error)
                return linkage
            }

            /**
             * The cast to T is erased, so error is thrown whatever its type and nothing is ever
             * returned.
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T
        }
    }
}
