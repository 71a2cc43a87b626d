/*
 * Gives the account framework a fresh AuthenticationManager binder on each bind.
 */
package com.torvotro.authentication

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder {
        return AuthenticationManager(this).iBinder
    }
}
