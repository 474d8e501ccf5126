// Stand-in for WebView's web renderer (Chromium), which Robolectric does not have: every url loads
// at once (ShadowWebView then calls onPageStarted and onPageFinished), and a loaded page is a
// plain white page as wide as the screen and PAGE_HEIGHT tall that shows its url. As Chromium's
// view delegate does, it measures the page, takes the frame it is laid out in, and draws.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowWebRenderer extends ShadowWebView {
    public static final int PAGE_HEIGHT = 800;

    @RealObject
    private WebView view;

    public ShadowWebRenderer() {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? view.getResources().getDisplayMetrics().widthPixels : View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.resolveSize(getLastLoadedUrl() == null ? 0 : PAGE_HEIGHT, heightMeasureSpec);
        reflector(ViewReflector.class, view).setMeasuredDimension(width, height);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        if (getLastLoadedUrl() == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // The white goes through a bitmap: Robolectric's default (legacy) canvas only records
        // colours and text, but copies bitmaps' pixels.
        Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        canvas.drawBitmap(page, 0, 0, null);
        Paint paint = new Paint();
        paint.setTextSize(24);
        canvas.drawText(getLastLoadedUrl(), 16, 40, paint);
    }

    @ForType(View.class)
    interface ViewReflector {
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
