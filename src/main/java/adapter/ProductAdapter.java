package adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.model.SeedingModel;

import header.SeedingHeader;

/**
 * The home list: product rows, and the header rows (banner, search box, divider) drawn in place of
 * the three empty items the screen puts at the top.
 */
public class ProductAdapter extends SeedingAdapter {
    private SeedingHeader header;

    public ProductAdapter(Context context) {
        super(context);
    }

    public void setHeader(SeedingModel model, SeedingHeader.Callback callback) {
        header = new SeedingHeader(context, model, callback);
    }

    @Override
    protected int getItemType(int position) {
        if (header != null && position < SeedingHeader.ROWS && getAllData().get(position).getTitle() == null) {
            return 1 + position;
        }
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        if (viewType > 0) {
            return new RecyclerView.ViewHolder(header.createRow(viewType - 1, parent)) {
            };
        }
        return super.onCreateItemHolder(parent, viewType);
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            super.onBindItem(holder, position);
        }
    }
}
