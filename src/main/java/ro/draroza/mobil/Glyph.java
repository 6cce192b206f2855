/*
 * Placeholder icons: each name draws one plain solid shape in the given colour inside the view's
 * padding. The top bar's icon buttons (back, bell, person) have no word of their own, so they show
 * a short word instead of a shape.
 */
package ro.draroza.mobil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Pictogramă simplă: o formă plină sau, pe butoanele barei de sus, un cuvânt. */
final class Glyph extends View {
    final String name;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(Context context, String name, int color) {
        super(context);
        this.name = name;
        ink.setColor(color);
        ink.setTextAlign(Paint.Align.CENTER);
    }

    /** The word a top-bar button shows, or null for an icon drawn as a shape. */
    static String word(String name) {
        switch (name) { case "back": return "Înapoi"; case "bell": return "Alerte"; case "person": return "Cont"; default: return null; }
    }

    @Override protected void onDraw(Canvas canvas) {
        String word = word(name);
        if (word != null) {
            // The word fills the whole width of the button, so it stays readable.
            ink.setTextSize(Math.min(getHeight() / 3f, getWidth() / (word.length() * 0.6f)));
            canvas.drawText(word, getWidth() / 2f, (getHeight() - ink.ascent() - ink.descent()) / 2, ink);
            return;
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight(), height = getHeight() - top - getPaddingBottom();
        canvas.drawCircle(left + width / 2, top + height / 2, Math.max(0, Math.min(width, height) / 2), ink);
    }
}
