package com.torbera.iso2usb

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: (Any?) -> Unit) :
        Observer<Any?>,
        FunctionAdapter {

    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Two wrappers of the same function compare equal and hash alike, so either may be used as a
     * key. Any other Observer that is a FunctionAdapter of the same function compares equal too.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return this.functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int = functionDelegate.hashCode()
}
