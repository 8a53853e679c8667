/*
 * Shows a horizontal row of tabs, each with an icon and a header text, and draws a blue border
 * around the tab at selectedIndex and a black border around the rest. A click stores the new
 * index, reports it to the ClickInterface listener and rebinds every tab so the old highlight is
 * redrawn. A starting index outside 0 to size minus 1 leaves no tab highlighted until the first
 * click.
 */
package lanrito.hypnosis.crystaltunnel.radio.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lanrito.hypnosis.crystaltunnel.R;

public class HorizontalTabAdapter extends RecyclerView.Adapter<HorizontalTabAdapter.ViewHolder> {

    ArrayList<String> headersArray;
    FragmentActivity requireActivity;
    int[] icon;
    private ClickInterface listner;
    /**
     * The only selection state; it changes only through clicks, so a later selection made
     * elsewhere is not shown unless a new adapter is built.
     */
    private int selectedIndex;


    public HorizontalTabAdapter(FragmentActivity requireActivity, ClickInterface listner, ArrayList<String> headersArray, int[] icon, int selectedIndex) {
        this.requireActivity = requireActivity;
        this.listner = listner;
        this.headersArray = headersArray;
        this.icon = icon;
        this.selectedIndex = selectedIndex;
    }

    @NonNull
    @Override
    public HorizontalTabAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HorizontalTabAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.items_horizontal, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        if (position == selectedIndex) {
            holder.itemPlay.setBackground(requireActivity.getResources().getDrawable(R.drawable.blue_highlight_border));
        } else {
            holder.itemPlay.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_black_border));
        }

        // Indexed by position while getItemCount uses headersArray, so icon needs at least as many
        // entries as there are headers.
        holder.img.setImageResource(icon[position]);
        holder.tvAlbumName.setText(headersArray.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the listener call and the rebind, so the full refresh already draws
                // the new tab in blue.
                selectedIndex = position;
                listner.recyclerviewOnClick(position);
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return headersArray.size();
    }

    /**
     * Receives the clicked position after selectedIndex has been updated.
     */
    public interface ClickInterface {
        void recyclerviewOnClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView tvAlbumName;
        RelativeLayout itemPlay;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvAlbumName = itemView.findViewById(R.id.tvAlbumName);
            img = itemView.findViewById(R.id.img);
            itemPlay = itemView.findViewById(R.id.itemPlay);
        }
    }
}
