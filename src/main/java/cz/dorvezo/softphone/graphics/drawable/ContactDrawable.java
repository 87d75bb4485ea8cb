/*
 * Builds round contact pictures for notification large icons: getNotificationBitmap chooses the
 * look from contactId and name, creates a drawable and renders it once onto a fresh square bitmap.
 * The constructor fixes the fill colour from a key. Then draw picks among three looks in a fixed
 * order: a letter on a coloured circle when a letter is set, else the image cut to a circle when
 * round, else the image stretched over the bounds. setAlpha and setColorFilter change the one
 * shared paint, so they affect whichever look is drawn.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * A contact's picture: the photo cut to a circle when the contact is known, else the first
 * letter of the name on a circle whose colour follows the party's address, else the plain
 * fallback image.
 */
public class ContactDrawable extends Drawable {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFF8E24AA, 0xFFF4511E, 0xFF00897B, 0xFF6D4C41};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap mImage;
    private final boolean mRound;
    @Nullable
    private final String mLetter;

    private ContactDrawable(@NonNull Bitmap image, boolean round, @Nullable String letter, @Nullable String colorKey) {
        mImage = image;
        mRound = round;
        mLetter = letter;
        // The remainder lies between -5 and 5, so abs keeps the index in range; a hash of -7 gives
        // -1, hence COLORS[1]. A null key is hashed as an empty string.
        mPaint.setColor(COLORS[Math.abs((colorKey == null ? "" : colorKey).hashCode() % COLORS.length)]);
    }

    /**
     * Draws the picture for a notification's large icon, sizePx square.
     *
     * @param base the contact's photo when contactId is set, else the generic image
     */
    public static Bitmap getNotificationBitmap(@NonNull Bitmap base, @NonNull Resources res, @Nullable Long contactId,
                                               @Nullable String name, @Nullable String genericUri, int sizePx) {
        // Only a party without a contact id gets a letter; when the name yields none, draw falls
        // through to the plain image, since round is false too.
        String letter = contactId == null ? getInitial(name) : null;
        ContactDrawable drawable = new ContactDrawable(base, contactId != null, letter,
                TextUtils.isEmpty(genericUri) ? name : genericUri);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        // Marks the bitmap as drawn at the display's density.
        bitmap.setDensity(res.getDisplayMetrics().densityDpi);
        drawable.setBounds(0, 0, sizePx, sizePx);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The first letter or digit of a name or of an address without its scheme, upper-cased.
     */
    @Nullable
    private static String getInitial(@Nullable String name) {
        if (name == null) {
            return null;
        }
        // Drops a leading scheme, so "tel:+12" becomes "+12"; the loop then skips the "+" and
        // returns "1".
        String text = name.replaceFirst("^[a-zA-Z]+:", "");
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return text.substring(i, i + 1).toUpperCase();
            }
        }
        return null;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        RectF oval = new RectF(bounds);
        if (mLetter != null) {
            canvas.drawOval(oval, mPaint);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setAlpha(mPaint.getAlpha());
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(bounds.height() * 0.5f);
            // Ascent is negative, so this puts the baseline below the centre by half the glyph
            // height; with ascent -40 and descent 10 it lands 15 px below, centring the letter
            // vertically.
            canvas.drawText(mLetter, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
        } else if (mRound) {
            // Copying the shared paint carries its alpha and colour filter over to the photo; the
            // shader then supplies the pixels.
            Paint photo = new Paint(mPaint);
            BitmapShader shader = new BitmapShader(mImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // FILL scales the image to the oval's box on each axis, so a photo that is not square
            // is stretched to fill the circle.
            matrix.setRectToRect(new RectF(0, 0, mImage.getWidth(), mImage.getHeight()), oval, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
            photo.setShader(shader);
            canvas.drawOval(oval, photo);
        } else {
            canvas.drawBitmap(mImage, null, bounds, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The circle looks leave the corners outside the circle transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
