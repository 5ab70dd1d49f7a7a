/*
 * Shows the device's videos in a three-column grid, grouped by folder, and opens the editor for a
 * tapped video that has an audio stream. The first onResume runs loadVideos once. Its callback
 * keeps only files that still exist, picks a default folder, feeds the folder list helper and
 * fills m_videos_list through refreshData. m_videos_list is the same object the adapter holds, so
 * it is always refilled in place and the adapter notified. Tapping the title toggles the helper's
 * folder list, and its selection callback narrows the grid to one directory by path.
 */
package kr.co.galbenix.converter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.adapter.VideoPickAdapter;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.filter.FileFilter;
import kr.co.galbenix.converter.filter.callback.FilterResultCallback;
import kr.co.galbenix.converter.filter.entity.Directory;
import kr.co.galbenix.converter.filter.entity.VideoFile;
import kr.co.galbenix.converter.helper.FFmpegHelper;
import kr.co.galbenix.converter.helper.FolderListHelper;
import kr.co.galbenix.converter.listener.IFolderSelectedListener;
import kr.co.galbenix.converter.listener.RecyclerItemClickListener;

public class VideoPickActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView m_rv;
    public TextView m_tv_title;
    public TextView m_tv_empty;

    public FolderListHelper m_folder_helper;

    public GridLayoutManager m_grid_lm;

    /**
     * Every folder that has at least one existing video, replaced by loadVideos; folder selection
     * and setFolderPath search it by path.
     */
    public List<Directory<VideoFile>> m_videos_all_list = new ArrayList<>();
    /**
     * Handed to VideoPickAdapter in onCreate, so it must be cleared and refilled, never
     * reassigned, or the grid would keep showing the old list.
     */
    public ArrayList<VideoFile> m_videos_list = new ArrayList<>();
    public ArrayList<VideoFile> m_selected_list = new ArrayList<>();

    public VideoPickAdapter m_adapter;
    /**
     * Null or empty means no folder is chosen; otherwise the grid shows only the first directory
     * whose path equals it.
     */
    public String m_folder_path;
    public String m_folder_name;

    /**
     * Makes the videos load on the first resume only, not every time the activity returns to the
     * foreground.
     */
    public boolean m_b_is_loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videopick);
        initToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        m_tv_title = findViewById(R.id.tv_folder);
        m_tv_title.setOnClickListener(this);
        m_tv_empty = findViewById(R.id.tv_empty);
        m_rv = findViewById(R.id.rv_videos);
        // Ties vertical scrolling to the RecyclerView's enabled state, so disabling the view also
        // freezes scrolling.
        m_grid_lm = new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return m_rv.isEnabled();
            }
        };
        m_adapter = new VideoPickAdapter(this, m_videos_list);
        m_rv.setLayoutManager(m_grid_lm);
        m_rv.setAdapter(m_adapter);
        m_rv.addOnItemTouchListener(new RecyclerItemClickListener(this, m_rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Logger.d("[onItemClick] position = " + position);
                // The position indexes the adapter's data set, which is m_videos_list, so it
                // matches whatever refreshData last put there.
                VideoFile video_file = m_adapter.getDataSet().get(position);

                HashMap<String, String> map = FFmpegHelper.getMediaInfo(video_file.getPath());

                // An absent key becomes "", and a null or empty value counts the same, meaning the
                // file has no audio stream and the editor is not opened.
                String audio_codec = (map.containsKey(FFmpegHelper.FFMPEG_METAKEY_AUDIOCODEC)? map.get(FFmpegHelper.FFMPEG_METAKEY_AUDIOCODEC) : "");
                if(audio_codec == null || audio_codec.length() == 0) {
                    Toast.makeText(VideoPickActivity.this, R.string.toast_error_not_include_audio_stream, Toast.LENGTH_SHORT).show();
                } else {
                    // Width and height fall back to 0 when the probe did not report them.
                    int width = (map.containsKey(FFmpegHelper.FFMPEG_METAKEY_WIDTH)? Integer.parseInt(map.get(FFmpegHelper.FFMPEG_METAKEY_WIDTH)) : 0);
                    int height = (map.containsKey(FFmpegHelper.FFMPEG_METAKEY_HEIGHT)? Integer.parseInt(map.get(FFmpegHelper.FFMPEG_METAKEY_HEIGHT)) : 0);

                    Intent intent = new Intent(VideoPickActivity.this, EditorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Constants.KEYS_INTENT_PARCELABLE, video_file);
                    bundle.putString(Constants.KEYS_INTENT_AUDIO_CODEC, audio_codec);
                    bundle.putInt(Constants.KEYS_INTENT_VIDEO_WIDTH, width);
                    bundle.putInt(Constants.KEYS_INTENT_VIDEO_HEIGHT, height);

                    intent.putExtra(Constants.KEYS_INTENT_BUNDLE, bundle);
                    startActivity(intent);
                    // Finishing here takes the picker off the back stack, so leaving the editor
                    // does not return to it.
                    finish();
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {}
        }));

        m_tv_empty = findViewById(R.id.tv_empty);
        // The empty label stays visible until the first refreshData finds files and hides it.
        m_tv_empty.setVisibility(View.VISIBLE);

        m_folder_name = getString(R.string.label_recent);
        m_tv_title.setText(m_folder_name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before loading so a later resume cannot start a second load.
        if(!m_b_is_loaded) {
            m_b_is_loaded = true;
            loadVideos();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_folder: {
                if(m_folder_helper != null) {
                    m_folder_helper.toggle(m_tv_title);
                }
            } break;
        }
    }

    private void loadVideos() {
        FileFilter.getVideos(this, new FilterResultCallback<VideoFile>() {
            @Override
            public void onResult(List<Directory<VideoFile>> videos_dirs) {
                Logger.d("[loadVideos] DIR SIZE = " + videos_dirs.size());

                List<Directory<VideoFile>> videos_list = new ArrayList<>();

                for (Directory<VideoFile> video_dir: videos_dirs) {
                    Logger.d("[loadVideos] DIR NAME = " + video_dir.getName() + ", PATH = " + video_dir.getPath());
                    Logger.d("[loadVideos] FILE SIZE = " + video_dir.getFiles().size());

                    for (VideoFile video_file: video_dir.getFiles()) {
                        // Files whose path no longer exists are skipped, so a directory holding
                        // only missing files never enters the list.
                        File file = new File(video_file.getPath());

                        if(!file.exists()) {
                            continue;
                        }

                        // The first directory with an existing file becomes the default folder.
                        // Once m_folder_path is set, later directories leave it unchanged.
                        if(TextUtils.isEmpty(m_folder_path)) {
                            m_folder_name = video_dir.getName();
                            m_folder_path = video_dir.getPath();
                        }

                        // A fresh Directory with the same id, name and path is built, and
                        // contains/indexOf use Directory's equals to merge files. For example, two
                        // source directories that compare equal end up as one entry holding the
                        // existing files of both.
                        Directory<VideoFile> link = new Directory<>();
                        link.setId(video_dir.getId());
                        link.setName(video_dir.getName());
                        link.setPath(video_dir.getPath());
                        if(!videos_list.contains(link)) {
                            link.addFile(video_file);
                            videos_list.add(link);
                        } else {
                            int i = videos_list.indexOf(link);
                            videos_list.get(i).addFile(video_file);
                        }
                    }
                }

                // A raw-typed copy of the list, in the form fillData accepts.
                ArrayList<Directory> entireList = new ArrayList<>();
                entireList.addAll(videos_list);

                // Must be assigned before the path lookup below and before any folder selection,
                // both of which search this field.
                m_videos_all_list = videos_list;
                initFolderHelper();
                if(m_folder_helper != null) {
                    m_folder_helper.fillData(entireList);
                }

                // An empty m_folder_path here means no file passed the exists check, so
                // videos_list is empty too and the else branch leaves the grid empty with the
                // empty label shown.
                if(!TextUtils.isEmpty(m_folder_path)) {
                    List<Directory<VideoFile>> dirs = new ArrayList<>();
                    for (Directory<VideoFile> dir: m_videos_all_list) {
                        if(dir.getPath().equals(m_folder_path)) {
                            dirs.add(dir);
                            break;
                        }
                    }
                    refreshData(dirs);
                } else {
                    refreshData(videos_list);
                }
            }
        });
    }

    /**
     * Builds the helper only once, because m_folder_helper is kept after the first call. An
     * exception is printed rather than thrown, which is why callers test the helper for null.
     */
    private void initFolderHelper() {
        try {
            if(m_folder_helper == null) {
                m_folder_helper = new FolderListHelper();
                m_folder_helper.initFolderListView(this);
                m_folder_helper.setListener(new IFolderSelectedListener() {
                    @Override
                    public void onFolderSelected(Directory folder) {
                        // The list is hidden and the title, name and path are updated before
                        // filtering, so the grid and title stay in step.
                        m_folder_helper.hide();
                        m_tv_title.setText(folder.getName());
                        m_folder_name = folder.getName();
                        m_folder_path = folder.getPath();

                        setFolderPath(m_folder_path);

                        if(!TextUtils.isEmpty(folder.getPath())) {
                            List<Directory<VideoFile>> dirs = new ArrayList<>();
                            for (Directory<VideoFile> dir: m_videos_all_list) {
                                if(dir.getPath().equals(folder.getPath())) {
                                    dirs.add(dir);
                                    break;
                                }
                            }
                            refreshData(dirs);
                        } else {
                            // A folder with an empty path shows the files of every directory.
                            refreshData(m_videos_all_list);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens the given directories' files into m_videos_list in list order. The null check makes
     * it do nothing before onCreate has found the empty label.
     */
    private void refreshData(List<Directory<VideoFile>> list) {
        if(m_tv_empty != null) {
            m_videos_list.clear();
            for (Directory<VideoFile> dir: list) {
                m_videos_list.addAll(dir.getFiles());
            }
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            m_tv_empty.setVisibility(m_videos_list.isEmpty()? View.VISIBLE : View.INVISIBLE);
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the first directory with an equal path is shown. A path that matches none gives an
     * empty grid, and an empty or null path shows all folders.
     */
    public void setFolderPath(String path) {
        if(!TextUtils.isEmpty(path)) {
            List<Directory<VideoFile>> dirs = new ArrayList<>();
            for (Directory<VideoFile> dir: m_videos_all_list) {
                if(dir.getPath().equals(path)) {
                    dirs.add(dir);
                    break;
                }
            }
            refreshData(dirs);
        } else {
            refreshData(m_videos_all_list);
        }
    }
}
