/*
 * Lists the user's prize records through RecyclerArrayAdapter. It reuses the record row of the
 * points and order lists but fills only its title and time fields.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.WinRecordModel;

/**
 * Prize rows: the prize and when it was won.
 */
public class WinRecordAdapter extends RecyclerArrayAdapter<WinRecordModel.RecordBean> {

    public WinRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.seeding_record_item, parent, false)) {
        };
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        // Only title and time are bound, so the row's points field keeps whatever the inflated
        // layout holds.
        WinRecordModel.RecordBean record = getAllData().get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(record.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.tv_time)).setText(record.getTime());
    }
}
