package app.fn

/**
 * The common base of Cell and Holder; it declares no members.
 */
interface Slot<V>
