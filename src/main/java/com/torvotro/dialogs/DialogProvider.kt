/*
 * Declares the dialog operations a screen can call through a FragmentManager: showing and hiding a
 * progress message, and showing and hiding alerts in message, list, single-choice, custom-view and
 * input forms. Button clicks come back through Callback, or through ThreeOptionsCallback when
 * there is a neutral button, and list clicks come back through DialogInterface.OnClickListener.
 */
package com.torvotro.dialogs

import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager

interface DialogProvider {

    /**
     * Takes a layout id and the id of a TextView inside that layout, the same pair that
     * ProgressFragmentDialog inflates and fills with the message.
     */
    fun init(progressLayoutId: Int, progressTextViewId: Int)
    fun showProgress(fragmentManager: FragmentManager, message: String)
    fun showProgress(fragmentManager: FragmentManager, @StringRes messageId: Int)
    fun hideProgress()
    fun showAlert(fragmentManager: FragmentManager, title: String, message: String, buttonText: String)
    fun showAlert(
        fragmentManager: FragmentManager,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String,
        clickCallback: Callback
    )

    /**
     * In this list alert the adapter supplies the rows and listener gets row clicks, while the two
     * buttons report through clickCallback.
     */
    fun showAlert(
        fragmentManager: FragmentManager,
        title: String,
        positiveButtonText: String,
        negativeButtonText: String,
        adapter: ArrayAdapter<String>,
        listener: DialogInterface.OnClickListener,
        clickCallback: Callback
    )

    /**
     * The same list alert with no buttons and no Callback.
     */
    fun showAlert(
        fragmentManager: FragmentManager,
        title: String,
        adapter: ArrayAdapter<String>,
        listener: DialogInterface.OnClickListener
    )

    /**
     * The three-button form requires a ThreeOptionsCallback, so every button has a handler.
     */
    fun showAlert(
        fragmentManager: FragmentManager,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String,
        neutralButtonText: String,
        clickCallback: ThreeOptionsCallback
    )

    /**
     * selectedPosition is an index into items.
     */
    fun showSingleChoiceAlert(
        fragmentManager: FragmentManager,
        title: String,
        positiveButtonText: String,
        negativeButtonText: String,
        items: Array<String>,
        selectedPosition: Int,
        listener: DialogInterface.OnClickListener
    )

    fun showAlert(fragmentManager: FragmentManager, view: View)

    fun showAlertListWithDivider(fragmentManager: FragmentManager, title: String, items: Array<String>)

    /**
     * Unlike the other overloads, every parameter except fragmentManager may be null here.
     */
    fun showInputDialog(
        fragmentManager: FragmentManager, title: String?,
        dialogView: View?, positiveButtonText: String?,
        clickListener: DialogInterface.OnClickListener?
    )

    fun hideAlert()

    interface Callback {
        fun onPositiveButtonClicked()
        fun onNegativeButtonClicked()
    }

    /**
     * Extends Callback, so an implementer must handle positive, negative and neutral clicks.
     */
    interface ThreeOptionsCallback : Callback {
        fun onNeutralButtonClicked()

    }
}
