package recycler;

import android.view.View;
import android.view.ViewGroup;

/**
 * The listeners of the list adapters (adapter.RecyclerArrayAdapter).
 */
public class AdapterListeners {

    /** Makes and binds a header row. */
    public interface ViewCreator {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    /** Called when the load-more footer comes into view. */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** Called with the tapped item's position among the items (headers not counted). */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
