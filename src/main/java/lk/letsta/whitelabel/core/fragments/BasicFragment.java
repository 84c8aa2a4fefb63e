package lk.letsta.whitelabel.core.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.support.RoundImageHelper;

/**
 * Base of the app's fragments: the view comes from getLayout(), and the title shown for the
 * fragment from getTitle().
 */
public abstract class BasicFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    protected abstract int getLayout();

    public abstract String getTitle();

    public boolean isFlurryEnabled() {
        return getResources().getBoolean(R.bool.flurry_enabled);
    }

    protected void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    protected void hideAsGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Loads the image asynchronously and shows it cropped to a circle. A url that gives no bitmap
     * leaves the view as it was.
     */
    protected void showRoundedImage(String url, final ImageView imageView) {
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    imageView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
                }
            }
        });
    }

    protected void showImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
