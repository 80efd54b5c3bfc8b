/*
 * Supplies the lifecycle, saved-state and ViewModel owners for Compose content shown in a window
 * added straight to WindowManager. Construction moves the lifecycle to CREATED. attachTo must put
 * the owners on the root view before the content composes. resume() then lifts the lifecycle to
 * RESUMED, and destroy() walks it back down and clears the ViewModels.
 */
package com.galtara.vanta.arena

import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Owns the Lifecycle / SavedState / ViewModelStore owners a Compose hierarchy
 * drawn into its own WindowManager window requires — ViewTree ownership is NOT
 * inherited across independently added WindowManager roots.
 */
class WindowOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {

    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    private val store = ViewModelStore()

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
    override val viewModelStore: ViewModelStore get() = store

    init {
        // Attach and restore run while the lifecycle is still INITIALIZED, which attaching
        // requires; null means there is no earlier state to restore.
        saved.performAttach()
        saved.performRestore(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    /** Give a view its owners. */
    fun attachTo(view: View) {
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        view.setViewTreeViewModelStoreOwner(this)
    }

    /** Bring the Lifecycle to RESUMED. */
    fun resume() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    /** Drive the Lifecycle down to DESTROYED and release the store. */
    fun destroy() {
        // Repeat calls do nothing once destroyed.
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        // Pause and stop are sent only from states that reached them, so an owner that was never
        // resumed goes straight from CREATED to DESTROYED.
        if (registry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (registry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // The store is cleared only after DESTROYED, so ViewModels are released once nothing can
        // observe the lifecycle.
        store.clear()
    }
}
