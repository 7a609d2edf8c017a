package com.example.pantrygo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows, shrinks and uploads the user's profile photo.
 */
public final class ProfilePhotoHelper {

    /** Side of the square the picked photo is cropped and scaled to. */
    private static final int PHOTO_SIZE = 256;

    private ProfilePhotoHelper() {}

    public static void showCircular(ImageView imageView, Bitmap bitmap) {
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
        round.setCircular(true);
        imageView.setImageDrawable(round);
    }

    /** Decodes the image at uri, centre-cropped to a small square; null when it can't be read. */
    public static Bitmap readAndShrink(Context context, Uri uri) {
        try {
            // First pass reads only the size, so a large camera photo is decoded at a fraction.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PHOTO_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap decoded;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            return decoded != null ? ThumbnailUtils.extractThumbnail(decoded, PHOTO_SIZE, PHOTO_SIZE) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void upload(Bitmap bitmap, PantryGoApiClient.Callback callback) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        PantryGoApiClient.uploadProfilePhoto(
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "image/jpeg", callback);
    }
}
