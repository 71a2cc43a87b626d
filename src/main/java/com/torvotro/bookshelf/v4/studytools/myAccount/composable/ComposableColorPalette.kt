/*
 * Declares two fixed Compose colour constants shared as a palette.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.composable

import androidx.compose.ui.graphics.Color

val DB_BACKGROUND = Color(0xFF333333)
val DB_GREEN = Color(0xFF5DDDC5)
