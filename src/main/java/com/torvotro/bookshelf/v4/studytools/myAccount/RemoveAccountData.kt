/*
 * Bundles everything a remove-account flow is handed: the app context, the entered email and
 * password, integer layout, view, string, attribute, color and other resource references, a debug
 * flag, and four optional callbacks. The class only holds these values; the code that reads them
 * decides when each is used.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount

import android.content.Context
import org.json.JSONObject

/**
 * As a data class it gets equals, hashCode and copy, where function-typed fields compare by
 * reference. All four callbacks default to null, so readers must null-check them. The Pair
 * returned by removeAccountImplementation has exactly the type notifyAccountRemoved accepts.
 */
data class RemoveAccountData(
        // Context
        val appContext: Context,
        val userEmail: String,
        val userPassword: String,
        // Resource ids
        val rLayoutMaterialDialogRemoveAccountError: Int,
        val rIdMdBtnOk: Int,
        val rLayoutMaterialDialogRemoveAccountSuccess: Int,
        val rLayoutMaterialDialogRemoveNetworkNotAvailableError: Int,
        val rIdMdTvTitle: Int,
        val rStringMsgRemoveAccountAreYouSure: Int,
        val rIdMdTEmail: Int,
        val rIdMdTPassword: Int,
        val rIdMdTvMessage: Int,
        val rStringMsgRemoveAccountLastConfirm: Int,
        val rIdMdBtnCancel: Int,
        val rStringNo: Int,
        val rStringYes: Int,
        val rLayoutMaterialDialogRemoveAccountConfirm: Int,
        val rAttrColorButtonNormal: Int,
        val rColorDbGreen: Int,
        val rStringMsgRequestAccountRemovalAction: Int,
        val rStringEnterPasswordToConfirmAccountRemove: Int,
        val rCloseBtn: Int,
        val rWarningSign: Int,
        val isDebugBuild: Boolean,
        // Return true if network connection is available
        val isNetworkAvailable : (() -> Boolean)? = null,
        val authenticationManagerRemoveAccount : (() -> Unit)? = null,
        // Removes the user account; returns the response and whether it succeeded
        val removeAccountImplementation : ( (String) -> Pair<JSONObject, Boolean>)? = null,
        val notifyAccountRemoved : ( (Pair<JSONObject, Boolean>) -> Unit)? = null
)
