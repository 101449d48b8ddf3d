package com.torbera.commons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A screen of the app that may refuse Back while it is busy.
 */
abstract class BaseFragment : Fragment() {
    /** True when the screen is idle and may be left; clears what it held. */
    abstract suspend fun consumePendingFlag(): Boolean

    suspend fun canGoBack(): Boolean = consumePendingFlag()

    /** The manager for this screen's own child fragments and dialogs, null once detached. */
    fun currentFragmentManager(): FragmentManager? = if (isAdded) childFragmentManager else null
}
