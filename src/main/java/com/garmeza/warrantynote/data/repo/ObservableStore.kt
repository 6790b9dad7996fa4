package com.garmeza.warrantynote.data.repo

/** The change callbacks that every store offers; a store calls [notifyObservers] after each change. */
open class ObservableStore {

    private val observers = LinkedHashSet<() -> Unit>()

    fun observe(callback: () -> Unit) {
        observers.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        observers.remove(callback)
    }

    protected fun notifyObservers() {
        observers.toList().forEach { it() }
    }
}
