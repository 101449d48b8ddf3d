package com.torbera.iso2usb

import androidx.lifecycle.Observer

class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Two wrappers of the same function compare equal and hash alike.
     */
    override fun equals(other: Any?) = (other is FunctionObserver &&
            function == other.function)

    override fun hashCode() = function.hashCode()
}
