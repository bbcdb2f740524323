package com.weldemex.v3.eslive

import android.support.v4.app.DialogFragment
import com.weldemex.eslive.athena.util.ESAlertDialog

/**
 * Going on over the mobile network only closes the question.
 */
object InvokeMobileNetworkConfirmListener : ESAlertDialog.DialogButtonClickListener {
    override fun onClick(dialog: DialogFragment?) {
        dialog?.dismiss()
    }
}
