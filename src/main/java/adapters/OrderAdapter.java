/*
 * Lists the user's orders through RecyclerArrayAdapter with the shared record row. The title line
 * joins the product title and its price; the time and points fields come straight from the order
 * at the given item position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.OrderModel;

import adapter.RecyclerArrayAdapter;

/**
 * Order rows: what was bought and its price, when, and the points it earned.
 */
public class OrderAdapter extends RecyclerArrayAdapter<OrderModel.OrderBean> {

    public OrderAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.seeding_record_item, parent, false)) {
        };
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        // An order titled "Mug" priced 12 shows "Mug  ¥12", with two spaces before the currency
        // sign.
        OrderModel.OrderBean order = getAllData().get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(order.getTitle() + "  ¥" + order.getPrice());
        ((TextView) holder.itemView.findViewById(R.id.tv_time)).setText(order.getTime());
        ((TextView) holder.itemView.findViewById(R.id.tv_points)).setText(order.getPoints());
    }
}
