/*
 * Receives the one result pair from an account removal flow, dismisses the dialog it was given if
 * there is one, then passes the pair to the data's removal-notification callback.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount

import android.app.Dialog
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class RemoveAccountCollector(
    private val dialogToBeDismissed: Dialog?,
    private val data: RemoveAccountData
): FlowCollector<Pair<JSONObject, Boolean>> {
    override suspend fun emit(value: Pair<JSONObject, Boolean>) {
        if ( dialogToBeDismissed != null ) {
            dialogToBeDismissed.dismiss()
        }

        data.notifyAccountRemoved!!.invoke(value)
    }
}
