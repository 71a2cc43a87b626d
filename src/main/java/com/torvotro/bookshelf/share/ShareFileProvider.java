package com.torvotro.bookshelf.share;

import androidx.core.content.FileProvider;

/**
 * Custom FileProvider class for 'Share' features.
 */
public class ShareFileProvider extends FileProvider {
}
