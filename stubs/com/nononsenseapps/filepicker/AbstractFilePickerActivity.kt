// Stand-in for the nononsenseapps file picker (4.2.1 is built on the Android support library,
// which is not served): the members the app calls, written for AndroidX. The activity reads its
// start options from the intent and shows the picker fragment the subclass supplies.
package com.nononsenseapps.filepicker

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

abstract class AbstractFilePickerActivity<T> : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.R.id.content + 1 }
        setContentView(container)
        if (savedInstanceState == null) {
            val fragment = getFragment(
                intent.getStringExtra(EXTRA_START_PATH),
                intent.getIntExtra(EXTRA_MODE, MODE_FILE),
                intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false),
                intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false),
                intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, true),
                intent.getBooleanExtra(EXTRA_SINGLE_CLICK, true),
            )
            supportFragmentManager.beginTransaction().add(container.id, fragment).commit()
        }
    }

    protected abstract fun getFragment(
        startPath: String?,
        mode: Int,
        allowMultiple: Boolean,
        allowCreateDir: Boolean,
        allowExistingFile: Boolean,
        singleClick: Boolean,
    ): AbstractFilePickerFragment<T>

    companion object {
        const val EXTRA_START_PATH = "nononsense.intent.START_PATH"
        const val EXTRA_MODE = "nononsense.intent.MODE"
        const val EXTRA_ALLOW_MULTIPLE = "nononsense.intent.ALLOW_MULTIPLE"
        const val EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR"
        const val EXTRA_ALLOW_EXISTING_FILE = "android.intent.extra.ALLOW_EXISTING_FILE"
        const val EXTRA_SINGLE_CLICK = "nononsense.intent.SINGLE_CLICK"
        const val MODE_FILE = 0
    }
}
