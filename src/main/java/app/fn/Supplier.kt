/*
 * Declares a supplier: a holder that is a no-argument function with get.
 */
package app.fn

interface Supplier<V> : Holder<V>, () -> V {
    fun get(): V
}
