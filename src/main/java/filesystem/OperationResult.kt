/*
 * A status code, OK or ERROR, with an optional message.
 */
package filesystem

class OperationResult(val status: Int, val message: String? = null) {
    companion object {
        const val OK = 0
        const val ERROR = 1
    }
}
