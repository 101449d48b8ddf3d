package model

import androidx.work.Worker
import kotlin.jvm.internal.Ref

/**
 * Carries a burn's progress to the worker's notification and the progress views; stopped is the
 * worker's shared stop flag.
 */
class ProgressCallback(val worker: Worker, val stopped: Ref.BooleanRef) {
    fun onProgress(percent: Int, currentFile: String) {
        TODO("issue 6")
    }
}
