/*
 * Turns a Java Optional into a Kotlin nullable, returning null when empty.
 */
package com.renrilin.kotlin

import java.util.Optional

fun <T> Optional<T>.getOrNull(): T? = orElse(null)
