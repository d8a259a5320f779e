/*
 * Wraps a nullable value, where null means empty, so of(null) equals empty() and both hash to 0.
 */
package com.galraro.common

/**
 * A value that may be absent; RxJava streams cannot carry null.
 */
class Optional<T> private constructor(private val value: T?) {

    fun isPresent() = value != null

    /**
     * Throws rather than return null when empty.
     */
    fun get(): T = value ?: throw NoSuchElementException("No value present")

    fun orNull(): T? = value

    override fun equals(other: Any?) = other is Optional<*> && other.value == value

    override fun hashCode() = value?.hashCode() ?: 0

    companion object {
        @JvmStatic fun <T> of(value: T?): Optional<T> = Optional(value)
        @JvmStatic fun <T> empty(): Optional<T> = Optional(null)
    }
}
