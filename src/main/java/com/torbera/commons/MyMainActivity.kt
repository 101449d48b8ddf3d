package com.torbera.commons

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's activities: remembers the one in front and owns the document picker.
 */
abstract class MyMainActivity : AppCompatActivity() {
    private var onDocumentPicked: ((Uri?) -> Unit)? = null
    private val documentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onDocumentPicked?.invoke(uri)
        onDocumentPicked = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
    }

    override fun onResume() {
        super.onResume()
        current = this
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    /** Opens the system document picker for any file; onPicked gets its Uri, or null. */
    fun pickDocument(onPicked: (Uri?) -> Unit) {
        onDocumentPicked = onPicked
        documentPicker.launch(arrayOf("*/*"))
    }

    companion object {
        @Volatile
        private var current: MyMainActivity? = null

        fun getInstance(): MyMainActivity? = current
    }
}
