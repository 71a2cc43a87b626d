/*
 * Builds one of nine kinds of Material alert dialog inside a DialogFragment. Each companion
 * factory sets a Type and only the fields that type reads. onCreateDialog then switches on that
 * Type to one builder method. Those fields live only in memory, so a system-recreated instance has
 * none of them, which is what onCreate checks. Button handlers pass clicks on to DialogProvider
 * callbacks or to a plain OnClickListener, and most also call dismiss() on the fragment.
 */
package com.torvotro.dialogs.alert

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torvotro.dialogs.DialogProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DBAlertDialog : DialogFragment() {
  /**
   * Picks the builder method onCreateDialog runs, and each factory sets exactly one value.
   */
  private enum class Type {
    SINGLE_BUTTON, TWO_BUTTONS, THREE_BUTTONS, SINGLE_CHOICE, SINGLE_CHOICE_ADAPTER, CUSTOM_VIEW,
    LIST_WITH_BUTTONS, LIST_WITH_DIVIDERS, INPUT_DIALOG
  }

  private lateinit var dialogType: Type
  private lateinit var title: String
  private lateinit var message: String
  private lateinit var positiveButtonText: String
  /**
   * Left null by the factories whose dialogs show no negative button; every factory that does show
   * one sets it.
   */
  private var negativeButtonText: String? = null
  private lateinit var neutralButtonText: String
  private lateinit var singleChoiceCallback: DialogInterface.OnClickListener
  private lateinit var threeClickCallback: DialogProvider.ThreeOptionsCallback
  private lateinit var choices: Array<String>
  private lateinit var customView: View
  private lateinit var adapter: ArrayAdapter<String>
  /**
   * The handlers call this with safe calls, so they still dismiss if it is null.
   */
  private var clickCallback: DialogProvider.Callback? = null
  /**
   * Only the SINGLE_CHOICE factory sets this. It is the row shown as checked, so 2 checks the
   * third item.
   */
  private var selectedPosition: Int = 0

  /**
   * Recreated by the system, it has none of the fields or callbacks its factory set, so it closes
   * before onCreateDialog reads them.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!::dialogType.isInitialized) dismissAllowingStateLoss()
  }

  /**
   * Each builder reads lateinit fields that only its own factory sets. Pairing a Type with another
   * factory's fields would throw on first access.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return when (dialogType) {
      Type.SINGLE_BUTTON -> getSingleButtonDialog()
      Type.TWO_BUTTONS -> getTwoButtonsDialog()
      Type.SINGLE_CHOICE -> getSingleChoiceDialog()
      Type.SINGLE_CHOICE_ADAPTER -> getSingleChoiceAdapterDialog()
      Type.CUSTOM_VIEW -> getCustomViewDialog()
      Type.LIST_WITH_BUTTONS -> getListWithButtonsDialog()
      Type.LIST_WITH_DIVIDERS -> getListWithDividersDialog()
      Type.INPUT_DIALOG -> getInputDialog()
      Type.THREE_BUTTONS -> getThreeButtonDialog()
    }
  }

  /**
   * The factory made this dialog non-cancelable. Only these three buttons close it, and each one
   * reports to threeClickCallback before dismissing.
   */
  private fun getThreeButtonDialog(): AlertDialog {
    val alertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
    alertDialogBuilder.setTitle(title)
    alertDialogBuilder.setMessage(message)
    alertDialogBuilder.setPositiveButton(positiveButtonText) { _, _ ->
      threeClickCallback.onPositiveButtonClicked()
      dismiss()
    }
    alertDialogBuilder.setNegativeButton(negativeButtonText) { _, _ ->
      threeClickCallback.onNegativeButtonClicked()
      dismiss()
    }
    alertDialogBuilder.setNeutralButton(neutralButtonText) { _, _ ->
      threeClickCallback.onNeutralButtonClicked()
      dismiss()
    }

    return alertDialogBuilder.create()
  }

  /**
   * The listener gets the positive click with no dismiss() call here, unlike the lambda buttons
   * elsewhere. Reading whatever the custom view holds is left to that listener.
   */
  private fun getInputDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setView(customView)
    builder.setPositiveButton(positiveButtonText, singleChoiceCallback)
    return builder.create()
  }

  /**
   * The items have a null listener, so tapping a row calls nothing back.
   */
  private fun getListWithDividersDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setItems(choices, null)
    // The divider is styled on the ListView of the created dialog, which is why create() must come
    // first.
    val dialog = builder.create()
    with(dialog.listView) {
      divider = ColorDrawable(Color.GRAY)
      // A 3-pixel gray line goes between rows.
      dividerHeight = 3
    }
    return dialog
  }

  /**
   * Row taps go to singleChoiceCallback with the row index as which. The two buttons go to
   * clickCallback, so one dialog reports through two channels.
   */
  private fun getListWithButtonsDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setAdapter(adapter, singleChoiceCallback)
    builder.setPositiveButton(positiveButtonText) { _, _ ->
      clickCallback?.onPositiveButtonClicked()
      dismiss()
    }
    builder.setNegativeButton(negativeButtonText) { _, _ ->
      clickCallback?.onNegativeButtonClicked()
      dismiss()
    }
    return builder.create()
  }

  /**
   * Has no title or buttons. The factory never sets isCancelable, so the fragment default applies
   * and the view's own controls must close it.
   */
  private fun getCustomViewDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setView(customView)
    return builder.create()
  }

  /**
   * A tap on adapter row n calls singleChoiceCallback with which = n.
   */
  private fun getSingleChoiceAdapterDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setAdapter(adapter, singleChoiceCallback)
    return builder.create()
  }

  /**
   * The rows and both buttons share one listener. Rows arrive with their index, for example 0 for
   * the first. The buttons arrive with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, which
   * are negative numbers, so the listener must branch on which.
   */
  private fun getSingleChoiceDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setSingleChoiceItems(choices, selectedPosition, singleChoiceCallback)
    builder.setPositiveButton(positiveButtonText, singleChoiceCallback)
    builder.setNegativeButton(negativeButtonText, singleChoiceCallback)
    return builder.create()
  }

  /**
   * The factory made this dialog non-cancelable. Each button reports to clickCallback, which may
   * be null, then dismisses.
   */
  private fun getTwoButtonsDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton(positiveButtonText) { _, _ ->
      clickCallback?.onPositiveButtonClicked()
      dismiss()
    }
    builder.setNegativeButton(negativeButtonText) { _, _ ->
      clickCallback?.onNegativeButtonClicked()
      dismiss()
    }
    return builder.create()
  }

  /**
   * The only button just closes the dialog and reports nothing.
   */
  private fun getSingleButtonDialog(): AlertDialog {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton(positiveButtonText) { _, _ ->
      dismiss()
    }
    return builder.create()
  }

  /**
   * Overloads are told apart by their parameter lists. Each one returns a fresh instance with
   * dialogType and the matching fields set before the fragment is shown.
   */
  companion object {
    /**
     * This is a message dialog with one button that the user may also cancel.
     */
    fun newInstance(title: String, message: String, buttonText: String): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.SINGLE_BUTTON
        this.message = message
        positiveButtonText = buttonText
        isCancelable = true
        this.title = title
      }
    }

    /**
     * isCancelable is false, so the outcome is always one of the two button callbacks.
     */
    fun newInstance(
      title: String, message: String, positiveButtonText: String, negativeButtonText: String,
      clickCallback: DialogProvider.Callback
    ): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.TWO_BUTTONS
        this.message = message
        this.positiveButtonText = positiveButtonText
        this.negativeButtonText = negativeButtonText
        this.clickCallback = clickCallback
        isCancelable = false
        this.title = title
      }
    }

    /**
     * selectedPosition must be a valid index into items for a row to show as checked.
     */
    fun newInstance(
      title: String, positiveButtonText: String, negativeButtonText: String,
      items: Array<String>, selectedPosition: Int, listener: DialogInterface.OnClickListener
    ): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.SINGLE_CHOICE
        this.positiveButtonText = positiveButtonText
        this.negativeButtonText = negativeButtonText
        singleChoiceCallback = listener
        choices = items
        this.selectedPosition = selectedPosition
        isCancelable = true
        this.title = title
      }
    }

    /**
     * The title plus the adapter rows make up the whole dialog, and there are no buttons.
     */
    fun newInstance(
      title: String, adapter: ArrayAdapter<String>, listener: DialogInterface.OnClickListener
    ): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.SINGLE_CHOICE_ADAPTER
        singleChoiceCallback = listener
        this.adapter = adapter
        isCancelable = true
        this.title = title
      }
    }

    /**
     * Only the view is stored, with no title, message or callbacks.
     */
    fun newInstance(view: View): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.CUSTOM_VIEW
        customView = view
      }
    }

    /**
     * listCallback takes row taps and listener takes the two buttons. Both must be supplied.
     */
    fun newInstance(
      title: String, positiveButtonText: String, negativeButtonText: String,
      adapter: ArrayAdapter<String>, listCallback: DialogInterface.OnClickListener,
      listener: DialogProvider.Callback
    ): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.LIST_WITH_BUTTONS
        this.positiveButtonText = positiveButtonText
        this.negativeButtonText = negativeButtonText
        clickCallback = listener
        singleChoiceCallback = listCallback
        this.adapter = adapter
        isCancelable = true
        this.title = title
      }
    }

    /**
     * The list has no callback or buttons, so it only shows the items until it is cancelled.
     */
    fun newListWithDividersInstance(title: String, items: Array<String>): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.LIST_WITH_DIVIDERS
        choices = items
        isCancelable = true
        this.title = title
      }
    }

    /**
     * clickListener is stored in singleChoiceCallback, the same field the list-based dialogs use.
     */
    fun newInputInstance(
      title: String,
      dialogView: View,
      positiveButtonText: String,
      clickListener: DialogInterface.OnClickListener
    ): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.INPUT_DIALOG
        customView = dialogView
        this.positiveButtonText = positiveButtonText
        singleChoiceCallback = clickListener
        isCancelable = true
        this.title = title
      }
    }

    /**
     * Non-cancelable, so the dialog closes only through one of the three ThreeOptionsCallback
     * methods.
     */
    fun newInstance(
      title: String, message: String, positiveButtonText: String, negativeButtonText: String,
      neutralButtonText: String, clickCallback: DialogProvider.ThreeOptionsCallback
    ): DBAlertDialog {
      return DBAlertDialog().apply {
        dialogType = Type.THREE_BUTTONS
        this.message = message
        this.positiveButtonText = positiveButtonText
        this.negativeButtonText = negativeButtonText
        this.neutralButtonText = neutralButtonText
        threeClickCallback = clickCallback
        isCancelable = false
        this.title = title
      }
    }
  }
}
