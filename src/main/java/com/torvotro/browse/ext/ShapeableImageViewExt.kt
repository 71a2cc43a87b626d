/*
 * Sets the corner shape of a ShapeableImageView by rebuilding its current shape appearance model
 * with new corner sizes, so the model's other settings carry over through toBuilder.
 */
package com.torvotro.browse.ext

import com.torvotro.browse.data.ImageShape
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.RelativeCornerSize

/**
 * radius is used only for shapes other than CIRCLE and SQUARE, and is applied as pixels. CIRCLE
 * uses half of the shorter side, so a 100 by 60 px view gets 30 px corners.
 */
internal fun ShapeableImageView.applyShape(shape: ImageShape, radius: Int) {
    when (shape) {
        ImageShape.CIRCLE -> {
            shapeAppearanceModel = shapeAppearanceModel
                .toBuilder()
                .setAllCornerSizes(RelativeCornerSize(0.5f))
                .build()
        }

        ImageShape.SQUARE -> {
            shapeAppearanceModel = shapeAppearanceModel
                .toBuilder()
                .setAllCornerSizes(0f)
                .build()
        }

        else -> {
            shapeAppearanceModel = shapeAppearanceModel
                .toBuilder()
                .setAllCornerSizes(radius.toFloat())
                .build()
        }
    }
}
