/*
 * Shapes an image can take, passed to ImageLoader.loadImage.
 */
package com.torvotro.browse.data

enum class ImageShape { CIRCLE, SQUARE, ROUNDED_CORNERS }
