package testutil

import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** WorkManager under Robolectric (BUILD.md): its work runs while the main looper is idled. */
object Work {
    /** Lets the app's coroutines run, again until done() holds and they have run after it; fails after a minute. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        TestApp.idle()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            TestApp.idle()
        }
        TestApp.idle()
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
