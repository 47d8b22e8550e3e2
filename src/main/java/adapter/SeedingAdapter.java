/*
 * Lists products through RecyclerArrayAdapter: it inflates the product row and fills the title,
 * price, coupon value and sales count of the item at the given position. ProductAdapter extends
 * it, drawing its own header rows first and calling back here only for product rows.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.SeedingModel;

/**
 * Product rows: title, price, coupon and sales.
 */
public class SeedingAdapter extends RecyclerArrayAdapter<SeedingModel.ProductsBean> {

    public SeedingAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.seeding_product_item, parent, false)) {
        };
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        // Values are joined into strings with a currency sign or a short label, so a price of 9.9
        // shows as "¥9.9" and a coupon of 5 as "5元券".
        SeedingModel.ProductsBean product = getAllData().get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(product.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.tv_price)).setText("¥" + product.getPrice());
        ((TextView) holder.itemView.findViewById(R.id.tv_coupon)).setText(product.getCoupon_price() + "元券");
        ((TextView) holder.itemView.findViewById(R.id.tv_volume)).setText("已售" + product.getVolume());
    }
}
