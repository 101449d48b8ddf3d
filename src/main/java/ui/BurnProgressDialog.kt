package ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.work.WorkManager
import com.torbera.commons.MyApplication
import com.torbera.iso2usb.R

/**
 * The progress of a long operation: a title, a text, a bar and a Stop button that cancels the
 * running burn. Shown as a dialog, or inline when added into a container. Every member may be
 * called from any thread.
 */
class BurnProgressDialog : DialogFragment() {
    private val main = Handler(Looper.getMainLooper())
    private var title = ""
    private var text = ""
    private var progress = -1

    init {
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_burn_progress, container, false)
        view.findViewById<Button>(R.id.btnStop).setOnClickListener {
            WorkManager.getInstance(requireContext()).cancelUniqueWork("burning_iso")
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        render()
    }

    fun setTexts(title: String, text: String) {
        this.title = title
        this.text = text
        main.post { render() }
    }

    /** percent from 0 to 100, or -1 while unknown; text names the current step or file. */
    fun setProgress(percent: Int, text: String) {
        this.progress = percent
        this.text = text
        main.post { render() }
    }

    private fun render() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.tvProgressTitle).text = title
        view.findViewById<TextView>(R.id.tvProgressText).text = text
        val bar = view.findViewById<ProgressBar>(R.id.progressBar)
        bar.isIndeterminate = progress < 0
        bar.progress = progress.coerceAtLeast(0)
        // Stop is offered only while a burn runs, not while an image is read.
        view.findViewById<Button>(R.id.btnStop).visibility =
            if (MyApplication.AppState.getInstance().processing.value == true) View.VISIBLE else View.GONE
    }

    override fun show(manager: FragmentManager, tag: String?) {
        main.post { if (!isAdded) super.show(manager, tag) }
    }

    override fun dismiss() {
        main.post { if (isAdded) dismissAllowingStateLoss() }
    }

    /** Back to an empty, unknown progress once the operation has ended. */
    fun stop() {
        title = ""
        text = ""
        progress = -1
        main.post { render() }
    }

    companion object {
        /** The dialog the burn and the image loading share. */
        val instance: BurnProgressDialog
            get() = MyApplication.AppState.getInstance().progressDialog
    }
}
