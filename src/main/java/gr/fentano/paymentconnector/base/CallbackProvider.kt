/*
 * Supplies default add and remove over a list of listeners that the implementer owns; duplicates
 * are kept, and remove drops only the first match.
 */
package gr.fentano.paymentconnector.base

import java.util.ArrayList

interface CallbackProvider<T> {

    val callbacks: ArrayList<T>

    fun addCallback(cb: T) {
        callbacks.add(cb)
    }

    fun removeCallback(cb: T) {
        callbacks.remove(cb)
    }
}
