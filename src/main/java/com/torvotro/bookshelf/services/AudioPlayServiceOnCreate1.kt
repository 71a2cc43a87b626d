package com.torvotro.bookshelf.services

import com.torvotro.bookshelf.server.Server
import com.torvotro.bookshelf.settings.AppSettings

fun AudioPlayService.refreshUserInfoOnCreate() {
    // Exceptions are printed and swallowed rather than passed to the caller.
    try {
        Server.getInstance().refreshUserInfo(AppSettings.getInstance().email, AppSettings.getInstance().password)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
