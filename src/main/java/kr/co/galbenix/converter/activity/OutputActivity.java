/*
 * Lists converted audio files found by a background scan, newest first, with native ads mixed into
 * the same list. It lets the user play, share, rename or delete a file, or set it as a system
 * sound. A scan started from onCreate through the handler fills m_output_list in onResult, which
 * sorts it and then requests ads that are inserted between the files. Single-file actions go
 * through dialogs whose static listeners hold the activity weakly and call private handlers that
 * work on m_selected_data. One MediaPlayer is shared by the toggle button, the option menu and the
 * seek bar, and a self-rescheduling tick message drives its progress display; action mode swaps
 * the player bar for a multi-delete bar.
 */
package kr.co.galbenix.converter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.adapter.OutputAdapter;
import kr.co.galbenix.converter.asynctask.GetOutputFiles;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.OutputData;
import kr.co.galbenix.converter.dlg.DialogInput;
import kr.co.galbenix.converter.dlg.DialogList;
import kr.co.galbenix.converter.dlg.DialogMessage;
import kr.co.galbenix.converter.listener.IOutputFilesListener;
import kr.co.galbenix.converter.listener.RecyclerItemClickListener;
import kr.co.galbenix.converter.utils.AdNativeUtils;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.utils.FileUtils;
import kr.co.galbenix.converter.utils.WeakRefHandler;

/**
 * 
 * 기  능 : 변환된 음악 파일 목록 및 다른 앱에 전달하거나, 재생
 * 목  적 : Output activity
 */
public class OutputActivity extends BaseActivity implements ActionMode.Callback, View.OnClickListener, Handler.Callback, AudioManager.OnAudioFocusChangeListener, IOutputFilesListener {

	/**
	 * Holds both OutputData entries and UnifiedNativeAd objects, so every reader checks instanceof
	 * before casting. Ads are only inserted after sorting, which is why the comparator can cast
	 * every element to OutputData.
	 */
	public ArrayList<Object> m_output_list = new ArrayList<Object>();
	/**
	 * The HANDLER_ messages posted here are the ones handleMessage dispatches on; every UI refresh
	 * goes through it instead of calling the adapter directly.
	 */
	public WeakRefHandler<OutputActivity> m_handler = new WeakRefHandler<>(this);
	/**
	 * Non-null only between startActionMode and onDestroyActionMode; the title updates in the item
	 * click and select-all paths rely on that.
	 */
	public ActionMode m_actionmode;
	public AudioManager m_audio_manager;
	public OutputAdapter m_output_adapter;
	public TextView m_tv_empty;
	public RelativeLayout m_rl_player;
	public LinearLayout m_ll_button;
	public RecyclerView m_recyclerview;
	public LinearLayoutManager m_layout_manager;
	public ImageButton m_ib_toggle;
	public SeekBar m_seekbar;
	public TextView m_tv_current;
	public TextView m_tv_duration;
	// CheckBox 
	public View m_cb_all;
	// Output Data
	public OutputData m_selected_data = null;
	// Audio
	public MediaPlayer m_mediaplayer;
	/**
	 * Set when a seek-bar drag starts, so playback resumes after the drag only if it was running
	 * before.
	 */
	public boolean m_b_is_playing;
	// Native Ad
	public AdNativeUtils m_adnative;

	// Define
	public static final String TAG_DIALOG_OPTIONMENU = "TAG_DIALOG_OPTIONMENU";
	/**
	 * Tags let each show method find a dialog that is already attached, for example after
	 * recreation, and reuse it instead of stacking a second copy.
	 */
	public static final String TAG_DIALOG_DELETE = "TAG_DIALOG_DELETE";
	public static final String TAG_DIALOG_DELETES = "TAG_DIALOG_DELETES";
	public static final String TAG_DIALOG_WRITESETTINGS = "TAG_DIALOG_WRITESETTINGS";
	public static final String TAG_DIALOG_RINGTONE = "TAG_DIALOG_RINGTONE";
	public static final String TAG_DIALOG_RENAME = "TAG_DIALOG_RENAME";
	// UI Handler
	public static final int HANDLER_LOAD_DATA = 300;
	/**
	 * Handler message ids; HANDLER_TICK reposts itself every 100 ms until pause removes it.
	 */
	public static final int HANDLER_UI_REFRESH = 310;
	public static final int HANDLER_TICK = 320;
	/**
	 * Request code matched in onActivityResult after the system write-settings screen returns.
	 */
	public static final int REQUEST_PERMISSION_WRITE_SETTINGS = 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up after this call; findViewById before setContentView would return
		// null.
		setContentView(R.layout.activity_output);

		// Toolbar
		initToolbar(R.id.toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Title
			actionBar.setTitle(R.string.menu_output);
			// Back
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Admob
		setAdRequest(false);
		// register
		IntentFilter intent_filter = new IntentFilter();
		// Both actions are handled by m_broadcast_receiver.
		intent_filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		intent_filter.addAction(Constants.ACTION_OUTPUT_ACTIVITY_FINISH);
		// The activity can be closed by Constants.ACTION_OUTPUT_ACTIVITY_FINISH, and playback pauses on
		// ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged. The receiver is
		// unregistered in onDestroy.
		registerReceiver(m_broadcast_receiver, intent_filter);
		// Broadcast 到 其他 Activity 关闭
		sendBroadcast(new Intent(Constants.ACTION_CONVERTING_ACTIVITY_FINISH));
		// Used by play and pause to request and give up audio focus; if it is null, play never
		// starts the player.
		m_audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		m_tv_empty = findViewById(R.id.tv_empty);
		m_rl_player = findViewById(R.id.rl_player);
		m_ll_button = findViewById(R.id.ll_buttons);
		m_ib_toggle = findViewById(R.id.ib_toggle);
		m_seekbar = findViewById(R.id.sb_progress);
		m_tv_current = findViewById(R.id.tv_current);
		m_tv_duration = findViewById(R.id.tv_duration);
		// play - stop
		m_ib_toggle.setOnClickListener(this);
		// current / duration
		m_tv_current.setText("00:00");
		// Placeholder until onPrepared sets the real duration.
		m_tv_duration.setText("00:00");
		// media position
		m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; programmatic setProgress calls from the tick would
				// otherwise seek the player to where it already is.
				if (fromUser) {
					if (m_mediaplayer != null) {
						// Progress is in milliseconds because onPrepared sets the bar maximum to
						// getDuration.
						m_mediaplayer.seekTo(progress);
					}
					// 更新 时间
					m_tv_current.setText(Common.getFormatDuration(progress, false));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (m_mediaplayer != null) {
					// Pauses the player directly rather than through pause(), so audio focus is
					// kept and the tick keeps running but skips updates while not playing.
					m_b_is_playing = m_mediaplayer.isPlaying();
					// 暂停播放
					m_mediaplayer.pause();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The final position is applied once more on release so the player and the time
				// label match where the thumb stopped.
				int progress = seekBar.getProgress();
				if (m_mediaplayer != null) {
					m_mediaplayer.seekTo(progress);
				}
				// 更新 时间
				m_tv_current.setText(Common.getFormatDuration(progress, false));
				// 重新启动 播放
				if (m_b_is_playing && m_mediaplayer != null) {
					// Resumes only if playback was running when the drag began; a paused track
					// stays paused after seeking.
					m_mediaplayer.start();
				}
			}
		});
		findViewById(R.id.tv_btn_delete).setOnClickListener(this);
		m_recyclerview = findViewById(R.id.recycler_view);
		// 设置 RecyclerView 的特征 的 改进 UI 性能
		m_recyclerview.setHasFixedSize(false);
		// 设置 布局管理器
		m_layout_manager = new LinearLayoutManager(this);
		m_recyclerview.setLayoutManager(m_layout_manager);
		// 配置 Adapter
		m_output_adapter = new OutputAdapter(m_output_list);
		m_recyclerview.setAdapter(m_output_adapter);
		// Taps on ad rows do nothing; taps on files either toggle selection in action mode or open
		// the option menu.
		m_recyclerview.addOnItemTouchListener(new RecyclerItemClickListener(this, m_recyclerview, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Object object = m_output_adapter.getItem(position);
				if (object instanceof UnifiedNativeAd) {
					return;
				}
				// Remembered for every later action on this file, including the option menu,
				// rename, delete, ringtone and the toggle button.
				m_selected_data = (OutputData)object;

				if (m_output_adapter.isActionMode()) {
					m_output_adapter.setChecked(position, !m_output_adapter.isChecked(position));
					// 更新 UI
					if (m_handler != null) {
						// The refresh is delayed 100 ms rather than sent at once, giving the
						// adapter's check change time to settle before the redraw.
						m_handler.sendEmptyMessageDelayed(HANDLER_UI_REFRESH, 100);
					}
					if (m_cb_all != null) {
						((CheckBox)m_cb_all).setChecked(m_output_adapter.isCheckedAll());
					}
					// title
					String title = String.format(getString(R.string.label_selected), m_output_adapter.checkedCount());
					// The count comes from the adapter after the toggle, so the title shows the
					// new selection size.
					m_actionmode.setTitle(title);
				} else {
					// 显示 OptionMenu
					showOptionMenu();
				}
			}
			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));

		if (m_handler != null) {
			// Starts the directory scan; its result comes back through onResult.
			m_handler.sendEmptyMessage(HANDLER_LOAD_DATA);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);

		// Broadcast 到 其他 Activity 关闭
		sendBroadcast(new Intent(Constants.ACTION_CONVERTING_ACTIVITY_FINISH));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen pauses playback and gives up audio focus; nothing resumes it
		// automatically on return.
		pause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_adnative != null) {
			m_adnative.destroy();
		}
		// stopPlayer pauses first, so focus is abandoned and pending ticks are cleared before the
		// player is released.
		stopPlayer();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(m_broadcast_receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_output, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_multi) {
			// The size check includes ads, but ads only exist once there is at least one file, so
			// an empty scan blocks action mode.
			if (m_output_list != null && m_output_list.size() > 0) {
				// 启动 ActionMode
				startActionMode();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		super.onActivityResult(request_code, result_code, intent);

		if (request_code == REQUEST_PERMISSION_WRITE_SETTINGS) {
			// The user may have returned without granting the permission, so it is checked again
			// before the ringtone menu is shown.
			if (Settings.System.canWrite(this)) {
				// 显示 添加铃声菜单
				showRingtone();
			} else {
				Toast.makeText(this, R.string.toast_permission_deny_write_settings, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* implements ActionMode.Callback */
	@Override
	public boolean onCreateActionMode(ActionMode action_mode, Menu menu) {
		Logger.d("[onCreateActionMode]");
		MenuInflater menu_inflater = getMenuInflater();
		menu_inflater.inflate(R.menu.menu_actionmode_option, menu);
		// The adapter is put into selection mode before the refresh below so rows draw with their
		// check boxes.
		m_output_adapter.setActionMode(true);
		// 更新 按钮栏
		m_ll_button.startAnimation( AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom));
		m_ll_button.setVisibility(View.VISIBLE);
		// Player controls are hidden while selecting; startActionMode has already stopped any
		// playback.
		m_rl_player.setVisibility(View.GONE);
		if (m_handler != null) {
			m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
		}

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Returning false tells the framework nothing in the menu changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.menu_cancel) {
			// Finishing the mode triggers onDestroyActionMode, which restores the normal bar.
			actionMode.finish();
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		Logger.d("[onDestroyActionMode]");
		// 销毁
		m_actionmode = null;
		m_cb_all = null;
		m_output_adapter.setActionMode(false);
		// 更新 按钮栏
		m_ll_button.startAnimation( AnimationUtils.loadAnimation(this, R.anim.shrink_from_top));
		m_ll_button.setVisibility(View.GONE);
		m_rl_player.setVisibility(View.VISIBLE);
		if (m_handler != null) {
			m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
		}
	}

	/* implements View.OnClickListener */
	@Override
	public void onClick(View view) {
		// With an existing player the button toggles play and pause; without one it builds a
		// player for the last selected file.
		if (view.getId() == R.id.ib_toggle) {
			if (m_mediaplayer != null) {
				if (m_mediaplayer.isPlaying()) {
					pause();
				} else {
					play();
				}
			} else {
				// 如果 m_selected_data = null 被删除 或 没有
				if (m_selected_data != null && m_output_list.contains(m_selected_data)) {
					// 更新 最后 点击 项目
					m_output_adapter.setLastClicked(m_selected_data);
					// 更新 UI
					if (m_handler != null) {
						m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
					}
				} else {
					return;
				}
				// 预处理 音频
				try {
					// Preparation is asynchronous; m_mp_prepared_listener starts playback once the
					// file is ready.
					m_mediaplayer = new MediaPlayer();
					m_mediaplayer.setOnPreparedListener(m_mp_prepared_listener);
					m_mediaplayer.setOnCompletionListener(m_mp_completion_listener);
					m_mediaplayer.setOnErrorListener(m_mp_error_listener);
					m_mediaplayer.reset();
					m_mediaplayer.setDataSource(m_selected_data.getpath());
					m_mediaplayer.prepareAsync();
				} catch (Exception e) {
					// A file that cannot be opened leaves no player behind, and the user is told.
					m_mediaplayer.release();
					m_mediaplayer = null;
					Toast.makeText(this, R.string.toast_error_not_support, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (view.getId() == R.id.tv_btn_delete) {
			// Only reached from the action-mode bar; an empty selection shows a hint instead of
			// the confirm dialog.
			if (m_output_adapter.checkedCount() > 0) {
				showDeletes();
			} else {
				Toast.makeText(this, R.string.toast_select_files, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/* implements AudioManager.OnAudioFocusChangeListener */
	@Override
	public void onAudioFocusChange(int focus_change) {
		// Only permanent and transient losses pause; a can-duck loss or a regained focus changes
		// nothing, so playback never resumes by itself.
		if (focus_change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focus_change == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		}
	}

	/* implements Handler.Callback */
	@Override
	public boolean handleMessage(Message message) {
		// Dispatches on the message ids; returning false lets the handler continue its own default
		// processing.
		if (message.what == HANDLER_LOAD_DATA) {
			// 目录扫描
			new GetOutputFiles(this).execute();
		} else if (message.what == HANDLER_UI_REFRESH) {
			if (m_output_adapter != null) {
				m_output_adapter.notifyDataSetChanged();
			}
		} else if (message.what == HANDLER_TICK) {
			// Updates the seek bar and time label only while audio is actually playing, but the
			// tick is rescheduled either way until pause removes it.
			if (m_mediaplayer != null && m_mediaplayer.isPlaying()) {
				int position = m_mediaplayer.getCurrentPosition();
				m_seekbar.setProgress(position);
				m_tv_current.setText(Common.getFormatDuration(position, true));
			}
			// Reposting every 100 ms gives about ten progress updates per second.
			m_handler.sendEmptyMessageDelayed(HANDLER_TICK, 100);
		}
		return false;
	}

	/* IOutputFilesListener */
	@Override
	public void onResult(ArrayList<OutputData> filelist) {
		// 添加进入列表
		m_output_list.clear();
		// The list is rebuilt from scratch, which also drops any ads from an earlier load.
		m_output_list.addAll(filelist);
		// 排序
		Collections.sort(m_output_list, m_comparator_lastmodified);
		if (m_output_list == null || m_output_list.size() == 0) {
			m_tv_empty.setVisibility(View.VISIBLE);
		} else {
			// Ads
			int size = m_output_list.size();
			// One ad per eight files, rounded up and capped at five: 20 files gives 2 with
			// remainder 4, so 3 ads; 50 files gives 6, then 7, capped to 5.
			int count = size / 8;
			if (size % 8 > 0) {
				count++;
			}
			count = count <= 5 ? count : 5;
			loadNativeAd(count);
			// 显示
			m_tv_empty.setVisibility(View.GONE);
			// The player bar is shown only when there is something to play; an empty result leaves
			// it in its layout state.
			m_rl_player.setVisibility(View.VISIBLE);
			// 更新 UI
			if (m_handler != null) {
				m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
			}
		}
	}

	// ====================================================================================
	// ****************** Private functions ; Callback
	// ====================================================================================
	public final BroadcastReceiver m_broadcast_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.d("[BroadcastReceiver] ACTION = " + action);
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				pause();
			} else if (Constants.ACTION_OUTPUT_ACTIVITY_FINISH.equals(action)) {
				finish();
			}
		}
	};

	/**
	 * Orders by last-modified time, largest first, so the newest output appears at the top; equal
	 * times compare as 0 and keep their order.
	 */
	public final Comparator<Object> m_comparator_lastmodified = new Comparator<Object>() {
		@Override
		public int compare(Object ob1, Object ob2) {
			if (((OutputData)ob1).getlastmodified() > ((OutputData)ob2).getlastmodified()) {
				return -1;
			} else if (((OutputData)ob1).getlastmodified() < ((OutputData)ob2).getlastmodified()) {
				return 1;
			}
			return 0;
		}
	};

	/**
	 * Playback starts only when focus is granted and a player exists; otherwise the button icon
	 * stays unchanged.
	 */
	private void play() {
		// 获取 Audio Focus
		if (m_audio_manager != null) {
			int res = m_audio_manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			// Without focus the player is not started.
			if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				if (m_mediaplayer != null) {
					if (!m_mediaplayer.isPlaying()) {
						// The isPlaying check makes a repeated call harmless, for example when
						// onPrepared and a button tap both reach here.
						m_mediaplayer.start();
					}
					m_ib_toggle.setImageResource(R.drawable.ic_pause);
					// UI
					if (m_handler != null) {
						// Removing before sending keeps exactly one tick loop running even if play
						// is called twice.
						m_handler.removeMessages(HANDLER_TICK);
						m_handler.sendEmptyMessage(HANDLER_TICK);
					}
				}
			}
		}
	}

	/**
	 * Focus is given up even when no player exists, so this is safe to call from any lifecycle or
	 * broadcast path.
	 */
	private void pause() {
		Logger.d("[pause]");
		// 放弃 Audio Focus
		if (m_audio_manager != null) {
			m_audio_manager.abandonAudioFocus(this);
		}

		if (m_mediaplayer != null) {
			if (m_mediaplayer.isPlaying()) {
				m_mediaplayer.pause();
			}
			m_ib_toggle.setImageResource(R.drawable.ic_play);
			// UI
			if (m_handler != null) {
				// Stops the tick loop; the seek bar keeps its last position.
				m_handler.removeMessages(HANDLER_TICK);
			}
		}
	}

	/**
	 * After this the next toggle tap rebuilds the player from m_selected_data, starting the file
	 * from the beginning.
	 */
	private void stopPlayer() {
		Logger.d("[stopPlayer]");
		// 停止 播放
		pause();

		if (m_mediaplayer != null) {
			// pause() has already abandoned focus and removed ticks; stop and release then free
			// the native player and the field is cleared so the null checks elsewhere see it as
			// gone.
			m_mediaplayer.stop();
			m_mediaplayer.release();
			m_mediaplayer = null;
		}
	}

	private void loadNativeAd(int count) {
		// A count of 0 creates no loader, so m_adnative stays as it was.
		if (count > 0) {
			m_adnative = new AdNativeUtils(this, count);
			m_adnative.setListener(new AdNativeUtils.IAdNativeObjectListener() {
				@Override
				public void onResponseObjects(ArrayList<UnifiedNativeAd> ad_list) {
					// maximum: count
					int gap = 1;

					// Ads land at indexes 1, 9, 17 and so on, each index counted after earlier
					// inserts. With 10 files and 2 ads the first goes to index 1 and the second to
					// index 9 of the 11-item list.
					for (UnifiedNativeAd object : ad_list) {
						int size = m_output_list.size();
						// 边界
						if (size <= gap) {
							gap = size - 1;
						}
						// add
						m_output_list.add(gap, object);
						gap += 8;
					}
					// 更新 UI
					if (m_handler != null) {
						m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
					}
				}
			});
		}
	}

	public MediaPlayer.OnPreparedListener m_mp_prepared_listener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			// A duration of 0 or less leaves the seek bar and labels untouched and never starts
			// playback, so the player stays prepared but silent.
			int duration = mediaplayer.getDuration();
			if (duration > 0) {
				m_seekbar.setMax(duration);
				// 更新 持续播放 时间
				m_tv_duration.setText(Common.getFormatDuration(duration, true));
				// 播放
				play();
			}
		}
	};

	public MediaPlayer.OnCompletionListener m_mp_completion_listener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaplayer) {
			Logger.d("[OnCompletionListener]");
			// Releases the player at the end of the track; the toggle button then starts the same
			// file again from the beginning.
			stopPlayer();
		}
	};

	public MediaPlayer.OnErrorListener m_mp_error_listener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false marks the error as unhandled, so MediaPlayer then calls the
			// completion listener, which releases the player.
			return false;
		}
	};

	private void startActionMode() {
		Logger.d("[startActionMode]");
		// 停止 播放
		if (m_mediaplayer != null) {
			// Selection mode hides the player bar, so any playback is stopped first and the
			// duration label is reset.
			stopPlayer();
			m_tv_duration.setText("00:00");
		}
		// action mode
		m_actionmode = startSupportActionMode(this);
		// select all Checkbox
		m_cb_all = findViewById(R.id.action_mode_close_button);
		if (m_cb_all != null) {
			m_cb_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles between all selected and none selected, based on whether everything
					// is currently checked.
					boolean is_checkall = m_output_adapter.isCheckedAll();
					// 设定
					m_output_adapter.setCheckedAll(!is_checkall);
					// 更新 UI
					if (m_handler != null) {
						m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
					}

					String title = String.format(getString(R.string.label_selected), m_output_adapter.checkedCount());
					m_actionmode.setTitle(title);
				}
			});
		}
		// 标题
		String title = String.format(getString(R.string.label_selected), 0);
		// The title starts at zero because a new action mode begins with nothing selected.
		m_actionmode.setTitle(title);
	}

	private void showOptionMenu() {
		// If a dialog with this tag is already attached, it is reused and only receives a fresh
		// listener, so a recreated activity does not open a second copy.
		DialogList dialog = (DialogList) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_OPTIONMENU);
		if (dialog == null) {
			String [] option = {
					getString(R.string.label_play),
					getString(R.string.label_set_as),
					getString(R.string.label_share),
					getString(R.string.label_rename),
					getString(R.string.label_delete)
			};
			// The option order matters: onOptionMenu maps index 0 to play, 1 to set as, 2 to
			// share, 3 to rename and 4 to delete.
			dialog = DialogList.create(0, option);
			// show
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_OPTIONMENU);
		}
		dialog.setOnClickListener(new showOptionMenuListener(this));
	}

	private void showDelete() {
		DialogMessage dialog = (DialogMessage) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_DELETE);
		if (dialog == null) {
			// The confirm text names the selected file; m_selected_data must be set before this is
			// called.
			String desc = String.format(getString(R.string.label_desc_delete), m_selected_data.getname());
			dialog = DialogMessage.create(R.string.label_delete, desc, R.string.dlg_ok, R.string.dlg_cancel, false);
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_DELETE);
		}
		dialog.setOnClickListener(new showDeleteListener(this));
	}

	private void showDeletes() {
		DialogMessage dialog = (DialogMessage) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_DELETES);
		if (dialog == null) {
			dialog = DialogMessage.create(R.string.label_delete, R.string.label_desc_deletes, R.string.dlg_ok, R.string.dlg_cancel, false);
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_DELETES);
		}
		dialog.setOnClickListener(new showDeletesListener(this));
	}

	private void showWriteSettings() {
		DialogMessage dialog = (DialogMessage) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_WRITESETTINGS);
		if (dialog == null) {
			dialog = DialogMessage.create(R.string.dlg_info, R.string.dlg_permission_require_write_settings, R.string.dlg_ok, R.string.dlg_cancel, false);
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_WRITESETTINGS);
		}
		dialog.setOnClickListener(new showWriteSettingsListener(this));
	}

	private void showRingtone() {
		DialogList dialog = (DialogList) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_RINGTONE);
		if (dialog == null) {
			// Index order 0 ringtone, 1 alarm, 2 notification matches onRingtone.
			String [] option = {
					getString(R.string.label_ringtone),
					getString(R.string.label_alarm),
					getString(R.string.label_notification)
			};
			dialog = DialogList.create(0, option);
			// show
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_RINGTONE);
		}
		dialog.setOnClickListener(new showRingtoneListener(this));
	}

	private void showRename() {
		DialogInput dialog = (DialogInput) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_RENAME);
		if (dialog == null) {
			// The input is prefilled with the name without its extension; onRename adds the
			// original extension back.
			String name = FileUtils.removeExt(m_selected_data.getname());
			dialog = DialogInput.create(R.string.label_rename, name, 0, 1, R.string.dlg_ok, R.string.dlg_cancel, true);
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_RENAME);
		}
		dialog.setOnClickListener(new renameListener(this));
	}

	// 选项 菜单
	public static class showOptionMenuListener implements DialogInterface.OnClickListener {
		/**
		 * A weak reference does not keep the activity alive; if it has been collected, a click
		 * only dismisses the dialog.
		 */
		public WeakReference<OutputActivity> ref;

		public showOptionMenuListener(OutputActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OutputActivity activity = ref.get();
			if (activity != null) {
				// 选择 菜单
				activity.onOptionMenu(which);
			}
			dialog.dismiss();
		}
	}

	/**
	 * which is the index into the array built in showOptionMenu.
	 */
	private void onOptionMenu(int which) {
		if (which == 0) {
			// 播放音频
			m_output_adapter.setLastClicked(m_selected_data);
			// 更新 UI
			if (m_handler != null) {
				m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
			}
			// 预备 播放音频
			try {
				// The player is reused if one exists: a playing track is stopped, then reset
				// clears the old source before the new file is set.
				if (m_mediaplayer == null) {
					m_mediaplayer = new MediaPlayer();
					m_mediaplayer.setOnPreparedListener(m_mp_prepared_listener);
					m_mediaplayer.setOnCompletionListener(m_mp_completion_listener);
					m_mediaplayer.setOnErrorListener(m_mp_error_listener);
				} else if (m_mediaplayer.isPlaying()) {
					m_mediaplayer.stop();
				}
				m_mediaplayer.reset();
				m_mediaplayer.setDataSource(m_selected_data.getpath());
				m_mediaplayer.prepareAsync();
			} catch (Exception e) {
				// A file that cannot be opened leaves no player behind, and the user is told.
				m_mediaplayer.release();
				m_mediaplayer = null;
				Toast.makeText(this, R.string.toast_error_not_support, Toast.LENGTH_SHORT).show();
			}
		} else if (which == 1) {
			// 设置 铃声 声音 通知者
			// From Android M on, changing system ringtones needs WRITE_SETTINGS granted on the
			// system settings screen. The result returns through onActivityResult with
			// REQUEST_PERMISSION_WRITE_SETTINGS.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.System.canWrite(this)) {
					showWriteSettings();
					return;
				}
			}
			// 显示 铃声 设定
			showRingtone();
		} else if (which == 2) {
			// Sends the file as an audio stream to a chooser; the read-permission flag lets the
			// receiving app open the URI built from the file path.
			Intent intent_share = new Intent(Intent.ACTION_SEND);
			intent_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_share.setType("audio/*");
			intent_share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent_share.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromPath(this, m_selected_data.getpath()));
			startActivity(Intent.createChooser(intent_share, null));
		} else if (which == 3) {
			showRename();
		} else if (which == 4) {
			// delete filename
			showDelete();
		}
	}

	public static class showWriteSettingsListener implements DialogInterface.OnClickListener {
		public WeakReference<OutputActivity> ref;

		public showWriteSettingsListener(OutputActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OutputActivity activity = ref.get();
			if (activity != null) {
				// 系统设定 窗口
				activity.onWriteSettings(dialog, which);
			}
		}
	}

	private void onWriteSettings(DialogInterface dlg, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The package URI opens this app's own write-settings page; the outcome returns to
				// onActivityResult.
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
			}
		}
		// The dialog is dismissed for both buttons; cancel simply returns to the list.
		dlg.dismiss();
	}

	// 设定 铃声
	public static class showRingtoneListener implements DialogInterface.OnClickListener {
		public WeakReference<OutputActivity> ref;

		public showRingtoneListener(OutputActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OutputActivity activity = ref.get();
			if (activity != null) {
				// 铃声选择
				activity.onRingtone(which);
			}
			dialog.dismiss();
		}
	}

	private void onRingtone(int which) {
		if (which == 0) {
			// Each option passes the selected file path with a different RingtoneManager type.
			Common.setRingtone(this, RingtoneManager.TYPE_RINGTONE, m_selected_data.getpath());
		} else if (which == 1) {
			Common.setRingtone(this, RingtoneManager.TYPE_ALARM, m_selected_data.getpath());
		} else if (which == 2) {
			Common.setRingtone(this, RingtoneManager.TYPE_NOTIFICATION, m_selected_data.getpath());
		}
	}

	// 重新命名
	public static class renameListener implements DialogInput.OnClickListener {
		public WeakReference<OutputActivity> ref;

		public renameListener(OutputActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which, String filename) {
			OutputActivity activity = ref.get();
			if (activity != null) {
				// 输入 窗口
				activity.onRename(dialog, which, filename);
			}
		}
	}

	private void onRename(DialogInterface dlg, int which, String filename) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (filename != null && filename.length() > 0) {
				// 如果 m_selected_data = null 被删除 或 没有
				if (m_selected_data != null && m_selected_data.equals(m_output_adapter.getLastClicked())) {
					if (m_mediaplayer != null) {
						stopPlayer();
						m_tv_duration.setText("00:00");
					}
				}
				// filename (确保 没有 filename 没有修改)
				String filename_only = FileUtils.removeExt(m_selected_data.getname());
				// An unchanged base name skips the rename: for "song.mp3" the input "song" does
				// nothing, while "track" targets "track.mp3" in the output directory.
				if (!filename_only.equals(filename)) {
					// filename ext
					String ext = "." + FileUtils.getExt(m_selected_data.getname());
					// 原始 文件 和 目标 文件
					File source = new File(Constants.OUTPUT_AUDIO_DIR, m_selected_data.getname());
					File target = new File(Constants.OUTPUT_AUDIO_DIR, filename + ext);
					// 重新命名: an existing file is never replaced, and a refused rename leaves the
					// entry as it was.
					if (!target.exists() && source.renameTo(target)) {
						// 更新 m_selected_data
						m_selected_data.setname(filename + ext);
						// The entry object is updated in place, so the next refresh shows the new
						// name and later actions use the new path.
						m_selected_data.setpath(target.getAbsolutePath());
						// 更新 路径
						FileUtils.updatePaths(this, new String[]{source.getAbsolutePath()},  new String[]{target.getAbsolutePath()});
						// 更新 UI
						if (m_handler != null) {
							m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
						}
					}
				}
			}
		}
		// Dismissed in every case, including an empty name, an unchanged name or a rename that did
		// not happen.
		dlg.dismiss();
	}

	// 删除 指定 文件
	public static class showDeleteListener implements DialogInterface.OnClickListener {
		public WeakReference<OutputActivity> ref;

		public showDeleteListener(OutputActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OutputActivity activity = ref.get();
			if (activity != null) {
				// 删除 对话框
				activity.onDelete(dialog, which);
			}
		}
	}

	private void onDelete(DialogInterface dlg, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// 如果 m_selected_data = null 被删除 或 没有
			if (m_selected_data != null && m_selected_data.equals(m_output_adapter.getLastClicked())) {
				if (m_mediaplayer != null) {
					stopPlayer();
					m_tv_duration.setText("00:00");
				}
			}

			// delete prepare
			String path = m_selected_data.getpath();
			File file = new File(path);
			// If the file cannot be deleted, the list and UI are left unchanged and no message is
			// shown.
			if (file.delete()) {
				FileUtils.delete(this, new String[]{ path });
				// 删除 列表 中
				m_output_list.remove(m_selected_data);
				// The empty check uses the adapter's data count, so leftover ad rows alone do not
				// count as content.
				if (m_output_adapter.getDataCount() == 0) {
					m_tv_empty.setVisibility(View.VISIBLE);
					m_rl_player.setVisibility(View.GONE);
				}
				// 更新 UI
				if (m_handler != null) {
					m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
				}
				Toast.makeText(this, R.string.toast_deleted, Toast.LENGTH_SHORT).show();
			}
		}
		dlg.dismiss();
	}

	// 批量 删除多个文件
	public static class showDeletesListener implements DialogInterface.OnClickListener {
		public WeakReference<OutputActivity> ref;

		public showDeletesListener(OutputActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OutputActivity activity = ref.get();
			if (activity != null) {
				// 删除 对话框
				activity.onDeletes(dialog, which);
			}
		}
	}

	private void onDeletes(DialogInterface dlg, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The keys are adapter positions, which include ad rows.
			SparseBooleanArray sparsearray = m_output_adapter.getCheckedData();
			ArrayList<String> path_list = new ArrayList<>();
			boolean is_delete_once = false;

			// 删除 选择 数据
			for (int i = sparsearray.size() - 1; i >= 0; i--) {
				if (sparsearray.get(sparsearray.keyAt(i))) {
					Object object = m_output_adapter.getItem(sparsearray.keyAt(i));
					if (object instanceof UnifiedNativeAd) {
						continue;
					}

					OutputData data = (OutputData) object;
					String path = data.getpath();
					File file = new File(path);
					// 删除 文件
					if (file.delete()) {
						// Only paths whose file was actually removed are collected, so
						// FileUtils.delete later gets just those.
						path_list.add(data.getpath());
						// 删除 列表 中
						m_output_adapter.remove(sparsearray.keyAt(i));
						is_delete_once = true;
					}
				}
			}
			// 重置 Check
			m_output_adapter.clearChecked();
			// 显示 删除
			if (is_delete_once) {
				Toast.makeText(this, R.string.toast_deleted, Toast.LENGTH_SHORT).show();
				FileUtils.delete(this, path_list.toArray(new String[path_list.size()]));
				// 更新 UI
				if (m_handler != null) {
					m_handler.sendEmptyMessage(HANDLER_UI_REFRESH);
				}
				// 关闭 ActionMode Bar
				if (m_actionmode != null) {
					m_actionmode.finish();
				}
				// ------------------------------------- 重新加载 广告 -------------------------------------
				// 所有 广告 全部 删除
				m_output_adapter.clearNativeAds();
				// 重新加载 广告
				int size = m_output_adapter.getDataCount();
				if (size > 0) {
					int count = size / 8;
					if (size % 8 > 0) {
						count++;
					}
					// 最大 加载 5 个原生 广告
					count = count <= 5 ? count : 5;
					loadNativeAd(count);
				} else {
					// With no files left, the empty text replaces the player bar.
					m_tv_empty.setVisibility(View.VISIBLE);
					m_rl_player.setVisibility(View.GONE);
				}
			}
		}
		// The dialog is dismissed for both buttons, even when no file could be deleted.
		dlg.dismiss();
	}

}
