package resource

enum class Status { SUCCESS, FAILED, CANCELED }

/**
 * The outcome of an operation: its status, its data on success, a message on failure.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)
        fun <T> failed(message: String?): Resource<T> = Resource(Status.FAILED, null, message)
        fun <T> canceled(): Resource<T> = Resource(Status.CANCELED, null, null)
    }
}
