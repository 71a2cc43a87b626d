/*
 * Keeps the signed-in user as an account of this app's account type in the Android AccountManager.
 * The password is stored encrypted by EncryptionUtil, with a key derived from the account name.
 * The framework-facing authenticator callbacks return empty, null or negative results, so the
 * public methods do the real work. Credentials move both ways through an ICredentialsHandler. The
 * handler's email and password seed a new account when none exists, and a stored password that can
 * be decrypted is handed back to it. createAccount first removes every account of the type, and
 * shouldLogout and loadCredentialsFromAccount read only the first account returned.
 */
package com.torvotro.authentication

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.belvinix.bookshelf.R

/**
 * The [AuthenticationManager] Is a class that's responsible for interacting with the Android Account Manager
 * and storing the user's account information within there
 */
class AuthenticationManager(context: Context) : AbstractAccountAuthenticator(context) {

    private var accountManager: AccountManager = AccountManager.get(context.applicationContext)
    /**
     * Every lookup filters by this type, and new accounts are created with it.
     */
    private val accountType = context.getString(R.string.authentication_name)

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<String>?,
        options: Bundle?
    ): Bundle {
        // Adding an account from system settings yields an empty result, so accounts are created
        // through createAccount instead.
        return Bundle()
    }

    override fun confirmCredentials(
        accountAuthenticatorResponse: AccountAuthenticatorResponse?,
        account: Account?,
        bundle: Bundle?
    ): Bundle? {
        return null
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun getAuthTokenLabel(authTokenType: String?): String? {
        return null
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle?
    ): Bundle? {
        val result = Bundle()
        // No token type is supported, so every request gets an error message naming the requested
        // type.
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid token type: $authTokenType")
        return result
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<String>?
    ): Bundle? {
        val result = Bundle()
        // Reports false for any feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    override fun getAccountRemovalAllowed(response: AccountAuthenticatorResponse?, account: Account?): Bundle? {
        val result = Bundle()
        // Refuses removal requested through the framework. removeAccount below uses
        // removeAccountExplicitly, which does not go through this callback.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    fun createAccount(userName: String?, password: String?) {
        // A null or empty user name is ignored and the existing account is kept.
        if (!TextUtils.isEmpty(userName)) {
            // Clears every account of the type, so the new user replaces the previous one.
            removeAccount()
            val userAccount = Account(userName, accountType)
            // Decryption must use the same userName, and getPasswordForUserWithName does this by
            // passing the account name.
            accountManager.addAccountExplicitly(userAccount, EncryptionUtil.encryptPassword(userName!!, password), null)
        }
    }

    fun logoutAccount(userName: String) {
        val userAccount: Account? = getUserAccountFor(userName)
        // Clears the password but keeps the account, so shouldLogout then returns true for this
        // user. An unknown name does nothing.
        userAccount?.let { accountManager.setPassword(it, null) }
    }

    fun removeAccount() {
        val userAccounts: Array<Account> = accountManager.getAccountsByType(accountType)
        for (account in userAccounts) {
            accountManager.removeAccountExplicitly(account)
        }
    }

    private fun getPasswordForUserWithName(username: String): String? {
        val user: Account = getUserAccountFor(username) ?: return null
        val encryptedPass = accountManager.getPassword(user)
        // A missing or empty stored password yields null without attempting decryption.
        return if (!TextUtils.isEmpty(encryptedPass)) EncryptionUtil.decryptPassword(username, encryptedPass) else null
    }

    private fun getUserAccountFor(username: String?): Account? {
        username ?: return null
        val userAccounts: Array<Account> = accountManager.getAccountsByType(accountType)

        // Matching is exact and case-sensitive, and the first match wins.
        return if (userAccounts.isNotEmpty()) findAccountsByName(userAccounts, username) else null
    }

    private fun findAccountsByName(accounts: Array<Account>, name: String?): Account? {
        for (account in accounts) {
            if (name == account.name) {
                return account
            }
        }
        return null
    }

    fun shouldLogout(credentialsHandler: ICredentialsHandler): Boolean {
        val email: String? = credentialsHandler.getUserEmail()
        val pass: String? = credentialsHandler.getUserPassword()
        val accounts = accountManager.getAccountsByType(accountType)

        return if (accounts.isNotEmpty() && accounts[0].name != null) {
            when (accounts[0].name.equals(email, true)) {
                true -> TextUtils.isEmpty(getPasswordForUserWithName(accounts[0].name))
                false -> true
            }
        } else {
            if (!TextUtils.isEmpty(pass)) createAccount(email, pass)
            false
        }
    }

    private fun getAccount(): Account? {
        val userAccounts: Array<Account> = accountManager.getAccountsByType(accountType)

        return if (userAccounts.isNotEmpty()) {
            // Takes the first account in the order AccountManager returns them.
            userAccounts[0]
        } else {
            null
        }
    }

    fun loadCredentialsFromAccount(credentialsHandler: ICredentialsHandler) {
        val account: Account? = getAccount()
        val email = credentialsHandler.getUserEmail()
        val pass = credentialsHandler.getUserPassword()
        // With no account, the handler's values create one only when both are non-empty. Otherwise
        // the code falls through and the handler is cleared.
        if (account == null) {
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pass)) {
                createAccount(email, pass)
                return
            }
        } else if (account.name != null) {
            // A cleared or missing password also falls through to clearing the handler.
            val password = getPasswordForUserWithName(account.name)
            if (password != null) {
                credentialsHandler.setCredentials(account.name, password)
                return
            }
        }
        // No stored credentials could be restored
        credentialsHandler.setCredentials(null, null)
    }
}
