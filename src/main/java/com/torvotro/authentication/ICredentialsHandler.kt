/*
 * Lets AuthenticationManager read entered credentials and write restored ones.
 */
package com.torvotro.authentication

interface ICredentialsHandler {

    fun getUserEmail(): String?
    fun getUserPassword(): String?
    fun setCredentials (email: String?, password: String?)
}
