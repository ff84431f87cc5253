/*
 * Opens a dialog that downloads the station's track info, parses it into a playlist and fills in
 * the current track, a history list with copy buttons and the listener count. The request starts
 * in the constructor, and the reply is posted to the UI thread before handleInfoReceived() touches
 * any view. A Signals catcher keyed by the dialog starts a new request each time the track name
 * updates, and it is removed when the dialog is dismissed. mRequestInProcess stops a new request
 * from starting while one is pending.
 */
package ru.ixtelor.dubsteponline.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.tools.HttpDownloader;
import ru.ixtelor.dubsteponline.tools.PlaylistParser;
import ru.ixtelor.dubsteponline.tools.Signals;
import ru.ixtelor.dubsteponline.tools.SongNameTool;

public class PlaylistDialog {
	private View mContent;
	private Dialog mDialog;
	private TextView mWaitLabel;
	private TextView mNowPlaying;
	private ViewGroup mTracks;
	private TextView mListenersCount;

	public PlaylistDialog(Context context) {
		Dialog d = new Dialog(context, R.style.MyDialog);
		Window window = d.getWindow();
		window.setBackgroundDrawableResource(R.drawable.dialog_background_dark);
		
		WindowManager.LayoutParams params = window.getAttributes();
		// WRAP_CONTENT lets the dialog size itself to the loaded track list.
		params.width  = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		window.setAttributes(params);
		
		View content = View.inflate(context, R.layout.playlist_dialog, null);
		d.setContentView(content);

		mContent = content.findViewById(R.id.content);
		mWaitLabel = (TextView) content.findViewById(R.id.wait_label);
		mNowPlaying = (TextView) content.findViewById(R.id.track_name);
		mTracks = (ViewGroup) content.findViewById(R.id.tracks_container);
		mListenersCount = (TextView) content.findViewById(R.id.listeners_label);
		mDialog = d;
		
		// SIGNAL_TRACK_NAME_UPDATED repeats the request while the catcher is registered.
		Signals.addCatcher(mDialog, new Signals.Catcher() {
			
			@Override
			public void onEvent(int code, Object... args) {
				if(code == Signals.SIGNAL_TRACK_NAME_UPDATED)
					performInfoRequest();
			}
		});
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Without this, track updates would keep starting requests for a closed dialog.
				Signals.removeCatcher(mDialog);
			}
		});
		
		mDialog.show();

		// The wait label stays visible until the first reply is handled.
		performInfoRequest();
	}

	private boolean mRequestInProcess;
	
	private void performInfoRequest() {
		// Skips a request while an earlier one is still pending; the flag is cleared only in
		// handleInfoReceived().
		if (mRequestInProcess)
			return;

		mRequestInProcess = true;
		HttpDownloader.getPage("http://radio.example/track.php", 
				new HttpDownloader.OnResultListener() {

					@Override
					public void onResult(final String text) {
						// View.post queues the handling on the UI thread, where the views may be
						// changed.
						mContent.post(new Runnable() {

							@Override
							public void run() {
								handleInfoReceived(text);
							}
						});
					}
				});
	}

	private void handleInfoReceived(final String info) {
		mRequestInProcess = false;
		
		final PlaylistParser.Playlist playlist = SongNameTool.getPlaylistList(info);

		if (playlist != null) {
			// Clears the rows from the previous refresh so they do not pile up.
			mTracks.removeAllViews();
			mNowPlaying.setText(playlist.mNowPlaying);
			ImageButton btn_title_track_copy = (ImageButton) mContent.findViewById(R.id.btn_copy);
			// The listener captures this refresh's playlist, so it copies the track that is
			// playing now.
			btn_title_track_copy.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ClipboardManager cm = (ClipboardManager) v.getContext()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					
					cm.setText(playlist.mNowPlaying);
					Toast.makeText(v.getContext(), R.string.name_copied, Toast.LENGTH_SHORT).show();
				}
			});
			
			String[] history = playlist.mHistory;
			
			for (int i = 0; i < history.length; i++) {
				// Each row's listener captures its own track_name, so every copy button copies its
				// own line.
				final String track_name = history[i];
				View item_view = View.inflate(mContent.getContext(),
						R.layout.playlist_item, null);
				TextView track_name_label = (TextView) item_view
						.findViewById(R.id.track_name);
				ImageButton btn_item_copy = (ImageButton) item_view
						.findViewById(R.id.btn_copy);
				btn_item_copy
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								ClipboardManager cm = (ClipboardManager) v
										.getContext()
										.getSystemService(
												Context.CLIPBOARD_SERVICE);
								cm.setText(track_name);
								Toast.makeText(v.getContext(),
										R.string.name_copied,
										Toast.LENGTH_SHORT).show();
							}
						});
				track_name_label.setText(track_name);
				mTracks.addView(item_view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			mListenersCount.setText(DubstepOnline.context.getText(R.string.listeners) + ": " + playlist.mListeners);
			mWaitLabel.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
		} else
			mWaitLabel.setText("Error occured");
	}
}
