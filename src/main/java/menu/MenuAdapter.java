/*
 * Adapts a list of MenuItem objects into RecyclerView rows, inflating the row layout once per view
 * holder. Each bind shows the item's current text and icon, which MenuItem picks from its first or
 * alternate pair. A click hands the bound item to the MenuItemListener.
 */
package menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;

/**
 * Rows of the settings menu (icon and text); a tapped row goes to the listener.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuItemHolder> {
    /**
     * Not final, because setItems replaces the whole list.
     */
    private ArrayList<MenuItem> items;
    private final LayoutInflater inflater;
    private final MenuItemListener listener;

    public MenuAdapter(ArrayList<MenuItem> items, Context context, MenuItemListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        // A full refresh that rebinds every row with no per-item change information, so a swapped
        // MenuItem shows its new text and icon.
        notifyDataSetChanged();
    }

    @Override
    public MenuItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new MenuItemHolder(inflater.inflate(R.layout.settings_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuItemHolder holder, int position) {
        final MenuItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.text.setText(item.getTextRes());
        // The click listener is reset on every bind because holders are recycled; the item
        // captured is the one bound at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the two child views so binding does not search the row for them each time.
     */
    static class MenuItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;

        MenuItemHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.menuItemIcon);
            text = view.findViewById(R.id.menuItemText);
        }
    }
}
