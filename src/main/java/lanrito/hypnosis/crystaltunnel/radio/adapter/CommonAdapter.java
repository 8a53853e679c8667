/*
 * Shows a list of radio channels, each row a picture, a title and a play button, and paints each
 * row's button and border from static state kept in RadioFragmentActivity. That state holds the
 * fragment and channel last chosen, the player state, and three refresh flags (stateChanged,
 * resumed, newAdapter). onBindViewHolder repaints rows only while one of those flags is set, and
 * clears all three once the last row is bound. A press on a row either stops the service's player
 * and clears the selection, or hands the row to the AddButtonInterface listener and records it as
 * selected, then rebinds every row.
 */
package lanrito.hypnosis.crystaltunnel.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

public class CommonAdapter extends RecyclerView.Adapter<CommonAdapter.ViewHolder> {
     /**
      * Compared with RadioFragmentActivity.currentPlayingFragment, so a row is shown as selected
      * only when both this number and the row position match the stored selection.
      */
     int viewedFragment;
    /**
     * Read only in stateChanged, and only when exoplayerState is 3: true gives the pause icon and
     * blue border, false gives the play icon and black border.
     */
    public boolean playWhenReady;
    Context context;
    /**
     * Indexed by adapter position, like strTitle, so both arrays need at least getItemCount()
     * entries.
     */
    int[] icon;
    String[] strTitle;
    FragmentActivity requireActivity;
    private AddButtonInterface listner;

    public CommonAdapter(FragmentActivity requireActivity, AddButtonInterface listner, String[] items, int[] icon, Context context, int viewedFragment) {
        this.requireActivity = requireActivity;
        this.listner = listner;
        this.strTitle = items;
        this.icon = icon;
        this.context = context;
        this.viewedFragment = viewedFragment;
        // Makes the first bind pass repaint every row from the live player in
        // handleCurrentlyPlayingChannel; the flag stays set until the last row has been bound.
        RadioFragmentActivity.newAdapter = true;
    }

    @NonNull
    @Override
    public CommonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommonAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.items_common_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // If resumed or newAdapter is also set, the block below repaints the same row again
        // afterwards, so its result is the one shown.
        if (RadioFragmentActivity.stateChanged) {  // The state of the exoplayer has changed
            if (RadioFragmentActivity.currentPlayingFragment == viewedFragment
                    && RadioFragmentActivity.currentlyPlayingChannel == position) {

                stateChanged(holder);

            } else { // This button is not the one last pressed. Turn it back to "play"

                if (holder.ivPlay != null) {
                    holder.ivPlay.setImageResource(R.drawable.ic_play_radio_new);
                }
                if (holder.clParent != null) {
                    holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_black_round_border2));
                }
            }
        }

        // This path asks ExoPlayerHandler directly instead of reading exoplayerState and
        // playWhenReady.
        if (RadioFragmentActivity.resumed || RadioFragmentActivity.newAdapter) {

            if (RadioFragmentActivity.currentPlayingFragment == viewedFragment
                    && RadioFragmentActivity.currentlyPlayingChannel == position) {  // this icon is the application's last pressed

                handleCurrentlyPlayingChannel(holder);

            } else {  // This button is not the one last pressed. Turn it back to "play"

                if (holder.ivPlay != null) {
                    holder.ivPlay.setImageResource(R.drawable.ic_play_radio_new);
                }
                if (holder.clParent != null) {
                    holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_black_round_border2));
                }
            }
        }


        // The null checks let the same code run when the inflated layout lacks one of the
        // looked-up views.
        if (holder.ivSongPic != null) {
            holder.ivSongPic.setImageResource(icon[position]);
        }

        if (holder.tvSongTitle != null) {
            holder.tvSongTitle.setText(strTitle[position]);
        }

        if (holder.itemView != null) {
            // Each click passes this row's bound position to handleChannelIconButtonPress.
            holder.itemView.setOnClickListener(view -> handleChannelIconButtonPress(position, holder));
        }

        // The last element has been bound, so reset the refresh flags
        if (position == strTitle.length - 1) {
            // The flags are static, so clearing them ends the repaint for every CommonAdapter;
            // later binds set only the picture, title and click listener.
            RadioFragmentActivity.stateChanged = false;
            RadioFragmentActivity.resumed = false;
            RadioFragmentActivity.newAdapter = false;
        }
    }

    /**
     * Maps the stored player state to the row's look: 2 gives the progress icon with a blue
     * border, 3 depends on playWhenReady, and any other value gives the play icon with a black
     * border.
     */
    private void stateChanged(@NonNull ViewHolder holder) {
        switch (RadioFragmentActivity.exoplayerState) {

            case 2: // buffering

                if (holder.ivPlay != null) {
                    holder.ivPlay.setImageResource(R.drawable.progressbaricon);
                }
                if (holder.clParent != null) {
                    holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_blue_round_border2));
                }
                break;

            case 1: // idle
            case 4: // ended
            default:
                if (holder.ivPlay != null) {
                    holder.ivPlay.setImageResource(R.drawable.ic_play_radio_new);
                }
                if (holder.clParent != null) {
                    holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_black_round_border2));
                }

                break;
            case 3: // ready

                if (playWhenReady) {  // Playing

                    if (holder.ivPlay != null) {
                        holder.ivPlay.setImageResource(R.drawable.ic_pause_radio_new);
                    }
                    if (holder.clParent != null) {
                        holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_blue_round_border2));
                    }

                } else {  // Paused

                    if (holder.ivPlay != null) {
                        holder.ivPlay.setImageResource(R.drawable.ic_play_radio_new);
                    }
                    if (holder.clParent != null) {
                        holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_black_round_border2));
                    }


                }

                break;
        }
    }

    /**
     * Shows pause only when three things hold: a handler instance exists, it reports playing, and
     * radioChosen is set. For example, a null handler gives the play icon and black border.
     */
    private void handleCurrentlyPlayingChannel(@NonNull ViewHolder holder) {

        ExoPlayerHandler exoPlayerHandler = ExoPlayerHandler.GetExoplayerhandler();
        boolean playing = false;
        if( null != exoPlayerHandler && exoPlayerHandler.isPlaying() && RadioFragmentActivity.radioChosen){
            playing = true;
        }

        if (playing) {

            if (holder.ivPlay != null) {   // It is now playing
                holder.ivPlay.setImageResource(R.drawable.ic_pause_radio_new);
            }
            if (holder.clParent != null) {
                holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_blue_round_border2));
            }

        } else {  //Paused

            if (holder.ivPlay != null) {
                holder.ivPlay.setImageResource(R.drawable.ic_play_radio_new);
            }

            if (holder.clParent != null) {
                holder.clParent.setBackground(requireActivity.getResources().getDrawable(R.drawable.round_black_round_border2));
            }
        }
    }

    /**
     * Toggles playback for one row. A second press on the selected row, with radioChosen set,
     * stops the player and sets both selection fields to -1, which no position matches.
     * notifyDataSetChanged rebinds every row, but their icons change only if a refresh flag is set
     * by then.
     */
    private void handleChannelIconButtonPress(int currentlyPlayingChannnel, @NonNull ViewHolder holder) {

        // Pressed the channel that is already playing: stop it
        if ( RadioFragmentActivity.currentPlayingFragment == viewedFragment
                && RadioFragmentActivity.currentlyPlayingChannel == currentlyPlayingChannnel
                 && RadioFragmentActivity.radioChosen  ) {

            if(MyService.instance!=null) {
                MyService.instance.StopExoplayer();
            }
            RadioFragmentActivity.currentPlayingFragment = -1;
            RadioFragmentActivity.currentlyPlayingChannel = -1;

        } else {

            // The selection fields are updated only after this call returns, so while the listener
            // runs they still hold the previous channel.
            listner.addButton(holder.itemView, currentlyPlayingChannnel, holder.ivPlay);


            RadioFragmentActivity.currentPlayingFragment = viewedFragment;
            RadioFragmentActivity.currentlyPlayingChannel = currentlyPlayingChannnel;

        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return icon.length;
    }

    /**
     * Implemented by the host and called for every press except one that stops the selected
     * channel.
     */
    public interface AddButtonInterface {
        void addButton(View view, int channelNumber, ImageView ivPlay);
    }

    /**
     * Looks up the four views once per inflated row; any of them may be null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSongPic;
        TextView tvSongTitle;
        ImageView ivPlay;
        ConstraintLayout clParent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivSongPic = itemView.findViewById(R.id.ivSongPic);
            tvSongTitle = itemView.findViewById(R.id.tvSongTitle);
            ivPlay = itemView.findViewById(R.id.ivPlay);
            clParent = itemView.findViewById(R.id.clParent);
        }
    }
}
