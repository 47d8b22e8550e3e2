/*
 * Supplies banner pages to a ViewPager. Each page is inflated from one layout, and the subclass's
 * bindTitle and bindImage fill it from the item at that position. The adapter keeps its own copy
 * of the items; setData and addItem change it and tell the pager to rebuild. A tap on a page
 * reports that page's position and item to the listener passed in at construction.
 */
package banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.widget.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a banner, each an image with a title; the subclass fills them in.
 */
public abstract class BannerAdapter<T> extends PagerAdapter {

    /**
     * Receives the index of the tapped page and the item shown on it.
     */
    public interface BannerListener<T> {
        void onItemClick(int position, T value);
    }

    private final Context context;
    private final BannerListener<T> listener;
    private final List<T> data = new ArrayList<>();

    public BannerAdapter(Context context, BannerListener<T> listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void bindTitle(TextView title, int position, T value);

    public abstract void bindImage(RoundRectImageView image, int position, T value);

    /**
     * Replaces every item; after notifyDataSetChanged the pager asks for its pages again.
     */
    public void setData(List<T> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addItem(T value) {
        data.add(value);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so a view matches a key only
        // when they are the same object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.banner_item, container, false);
        // The position and item are captured when the page is built, so a tap reports what this
        // page was built with. The listener must be non-null by the time a page is tapped.
        final T value = data.get(position);
        bindTitle(page.findViewById(R.id.tv_banner_title), position, value);
        bindImage(page.findViewById(R.id.iv_banner), position, value);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, value);
            }
        });
        // The page has to be added to the container here, because the pager keeps only the
        // returned key.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Undoes instantiateItem by removing the same view that was returned as the key.
        container.removeView((View) object);
    }
}
