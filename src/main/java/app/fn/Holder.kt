/*
 * Declares a holder as a Slot with no added members.
 */
package app.fn

interface Holder<V> : Slot<V>
