package adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.AdapterListeners;

/**
 * Base of the coupon app's lists: header rows, the items, and one footer that is either the
 * load-more view (which asks for the next page when it comes into view) or the no-more view.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MORE = -1;
    private static final int TYPE_NO_MORE = -2;
    private static final int TYPE_HEADER = -1000;

    protected final Context context;
    private final List<T> items = new ArrayList<>();
    private final List<AdapterListeners.ViewCreator> headers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int moreLayout;
    private AdapterListeners.OnLoadMoreListener moreListener;
    private int noMoreLayout;
    private View noMoreView;
    private AdapterListeners.OnItemClickListener clickListener;
    /** The footer asks for more while true; it asked already while loading. */
    private boolean more;
    private boolean loading;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    protected abstract RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType);

    protected abstract void onBindItem(RecyclerView.ViewHolder holder, int position);

    protected int getItemType(int position) {
        return 0;
    }

    public void addHeader(AdapterListeners.ViewCreator header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void setMore(@LayoutRes int layout, AdapterListeners.OnLoadMoreListener listener) {
        moreLayout = layout;
        moreListener = listener;
        more = true;
        loading = false;
        notifyDataSetChanged();
    }

    public void setNoMore(@LayoutRes int layout) {
        noMoreLayout = layout;
        notifyDataSetChanged();
    }

    public void setNoMore(View view) {
        noMoreView = view;
        notifyDataSetChanged();
    }

    /** Loading halts and the no-more view shows, until items are added again. */
    public void pauseMore() {
        more = false;
        loading = false;
        notifyDataSetChanged();
    }

    /** The list has ended: the no-more view shows until items are added again (a reload). */
    public void stopMore() {
        pauseMore();
    }

    public void setOnItemClickListener(AdapterListeners.OnItemClickListener listener) {
        clickListener = listener;
    }

    public List<T> getAllData() {
        return items;
    }

    /** Appends the items; when there are some, the load-more footer asks again. */
    public void addAll(List<T> list) {
        items.addAll(list);
        if (!list.isEmpty()) {
            more = true;
            loading = false;
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private int footerType() {
        // Until the first items arrive there is nothing to continue, so the footer asks for no
        // page that the screen's own first request is already fetching.
        if (moreListener != null && more && !items.isEmpty()) {
            return TYPE_MORE;
        }
        if (!more && (noMoreView != null || noMoreLayout != 0)) {
            return TYPE_NO_MORE;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + (footerType() != 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return TYPE_HEADER - position;
        }
        if (position >= headers.size() + items.size()) {
            return footerType();
        }
        return getItemType(position - headers.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_MORE) {
            view = LayoutInflater.from(context).inflate(moreLayout, parent, false);
        } else if (viewType == TYPE_NO_MORE) {
            view = noMoreView != null ? noMoreView : LayoutInflater.from(context).inflate(noMoreLayout, parent, false);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else if (viewType <= TYPE_HEADER) {
            view = headers.get(TYPE_HEADER - viewType).onCreateView(parent);
        } else {
            return onCreateItemHolder(parent, viewType);
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_MORE) {
            if (!loading) {
                loading = true;
                // Asked after this layout pass, so the listener may change the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        moreListener.onLoadMore();
                    }
                });
            }
        } else if (type <= TYPE_HEADER) {
            headers.get(TYPE_HEADER - type).onBindView(holder.itemView);
        } else if (type != TYPE_NO_MORE) {
            onBindItem(holder, position - headers.size());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(holder.getAdapterPosition() - headers.size());
                    }
                }
            });
        }
    }
}
