/*
 * Declares a cell: a Slot that is also a Kotlin Function.
 */
package app.fn

interface Cell<R> : Slot<R>, Function<R>
