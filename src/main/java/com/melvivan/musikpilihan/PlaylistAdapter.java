package com.melvivan.musikpilihan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, from the screen's row layout: the title, the description, and
 * on the current track a mark of the play state. A tap goes to the screen's ItemClickListener; a
 * long press lets its ContextMenuListener fill the row's context menu.
 */
public class PlaylistAdapter
	extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null when there is no playlist or no track there.
	 */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	/**
	 * The state mark shows only on the current track: the play sign while it plays or is being
	 * prepared, the pause sign while paused, and the plain mark while stopped.
	 */
	@Override
	public void onBindViewHolder(RowHolder row, int position)
	{
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		row.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		boolean current = position == playlist.getCurrentIndex();
		AudioService.PlaybackState state = playlist.playerState;
		row.itemView.setActivated(current);
		row.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
			row.state.setImageResource(R.drawable.ic_play_24dp);
		else if(state == AudioService.PlaybackState.Paused)
			row.state.setImageResource(R.drawable.ic_pause_24dp);
		else
			row.state.setImageResource(R.drawable.ic_state_24dp);
	}

	class RowHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, description;
		final ImageView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			state = (ImageView) row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
