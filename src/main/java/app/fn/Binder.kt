/*
 * Declares a binder that takes two arguments, holds a value and offers a view.
 */
package app.fn

interface Binder<D, E, V> : Holder<V>, (D, E) -> V {
    interface BinderView<D, E, V> : Cell<V>, (D, E) -> V
    fun view(): BinderView<D, E, V>
    fun bind(first: D, second: E): V
}
