/*
 * Shows one image file full screen on black and lets the user pinch, drag and tap it. newInstance
 * puts the path in the arguments, and onCreateDialog decodes it into an ImageView. The view's
 * touch listener feeds a ScaleGestureDetector and tracks drags, and both work on the shared matrix
 * and scale fields. Dismissal goes through onDismiss, which clears the popup flag in AppSettings.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.torvotro.bookshelf.settings.AppSettings;

/**
 * Full-screen dialog showing an image tapped in a book; pinch to zoom (1x to 5x), drag to move, tap
 * to close. Clears the shared "popup showing" flag when it goes away.
 */
public class ZoomableImageDialog extends DialogFragment {

    private static final String ARG_IMAGE_PATH = "image_path";
    private static final float MAX_SCALE = 5f;

    /**
     * Transform used once zoomed in; scaling and dragging both post their changes onto it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Product of all applied pinch factors, kept between 1 and MAX_SCALE by onScale.
     */
    private float scale = 1f;
    /**
     * Previous touch point, so each move translates by the distance since the last event.
     */
    private float lastX;
    private float lastY;

    public static ZoomableImageDialog newInstance(Activity activity, String imagePath, EBookFragment host) {
        ZoomableImageDialog dialog = new ZoomableImageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ImageView imageView = new ImageView(requireActivity());
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // decodeFile gives null for an unreadable file, which leaves the view empty but still
        // closable by a tap.
        Bitmap bitmap = BitmapFactory.decodeFile(getArguments().getString(ARG_IMAGE_PATH));
        imageView.setImageBitmap(bitmap);

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(requireActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the total stays within 1 to 5: at scale 4 a factor of 1.5
                // becomes 1.25, giving 5; at scale 1.2 a factor of 0.5 becomes 1/1.2, giving 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // On the first pinch the FIT_CENTER matrix is copied before switching to MATRIX,
                // so zooming starts from the fitted image instead of jumping to a different
                // placement.
                if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                    matrix.set(imageView.getImageMatrix());
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Drags move the image only when zoomed in and not during a pinch, leaving
                        // two-finger movement to the scale detector.
                        if (scale > 1f && !scaleDetector.isInProgress()) {
                            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                            imageView.setImageMatrix(matrix);
                        }
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // At 1x, a tap or a drag that ends in ACTION_UP closes the dialog; when
                        // zoomed in, ending a gesture keeps it open.
                        if (scale == 1f) {
                            dismiss();
                        }
                        break;
                }
                return true;
            }
        });

        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        AppSettings.getInstance().setShowingPopup(false);
    }
}
