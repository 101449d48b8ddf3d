/*
 * Switches the fragment between its main view and a progress view. The mutex keeps overlapping
 * calls from interleaving their fragment transactions. Starting hides the main view and attaches
 * the shared progress fragment, tagged with its class name. Stopping shows the main view, stops
 * the progress fragment and detaches it.
 */
package com.torbera.iso2usb

import android.view.View
import kotlinx.coroutines.sync.withLock

internal suspend fun IsoBurnerFragment.switchRunningState(running: Boolean) {
    mutex.withLock {
        if (running) {
            mainView.visibility = View.GONE
            progressView.visibility = View.VISIBLE

            // The lookup by tag keeps a repeated start from adding a second copy under the same
            // tag.
            val existing = currentFragmentManager()?.findFragmentByTag(appState.progressFragment::class.java.name)
            if (existing == null) {
                currentFragmentManager()?.beginTransaction()?.apply {
                    add(progressView.id, appState.progressFragment, appState.progressFragment::class.java.name)
                    // The commit runs now, and still runs after state is saved, so the next tag
                    // lookup already sees the added fragment.
                    commitNowAllowingStateLoss()
                }
            } else {
                // Replace the stale progress fragment with a fresh attachment
                currentFragmentManager()?.beginTransaction()?.apply {
                    remove(existing)
                    add(progressView.id, appState.progressFragment, appState.progressFragment::class.java.name)
                    commitNowAllowingStateLoss()
                }
            }
        } else {
            mainView.visibility = View.VISIBLE
            progressView.visibility = View.GONE

            // The fragment is stopped before removal, whether or not it is still attached.
            appState.progressFragment.stop()

            val existing = currentFragmentManager()?.findFragmentByTag(appState.progressFragment::class.java.name)
            if (existing != null) {
                currentFragmentManager()?.beginTransaction()?.apply {
                    remove(existing)
                    commitNowAllowingStateLoss()
                }
            }
        }
    }
}
