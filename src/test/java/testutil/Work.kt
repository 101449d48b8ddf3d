package testutil

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** WorkManager under Robolectric (BUILD.md): its work runs while the main looper is idled. */
object Work {
    /** Idles the main looper, then again until done() holds; fails after a minute. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        do {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!done())
    }

    /** Lets running work end, closes WorkManager's database and forgets the instance. */
    fun reset() {
        val manager = WorkManagerImpl.getInstance() ?: return
        (manager.configuration.executor as ExecutorService).apply { shutdown() }.awaitTermination(1, TimeUnit.MINUTES)
        manager.workDatabase.close()
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
