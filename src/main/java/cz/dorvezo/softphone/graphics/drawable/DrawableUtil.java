package cz.dorvezo.softphone.graphics.drawable;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;

import java.io.IOException;
import java.io.InputStream;

public final class DrawableUtil {

    private DrawableUtil() {
    }

    /**
     * The photo of the address-book contact, or the fallback when the contact has none or the
     * contacts cannot be read.
     */
    @NonNull
    public static Bitmap getContactPhoto(@NonNull Bitmap fallback, @NonNull Long contactId) {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                AndroidUtil.getApplicationContext().getContentResolver(), contact)) {
            Bitmap photo = in == null ? null : BitmapFactory.decodeStream(in);
            return photo != null ? photo : fallback;
        } catch (IOException | SecurityException e) {
            return fallback;
        }
    }

    /**
     * Dims a button; alpha runs from 0 (invisible) to 255 (opaque).
     */
    public static void setButtonAlpha(@NonNull View button, int alpha) {
        button.setAlpha(alpha / 255f);
    }
}
