/*
 * Lists images from FileFilter grouped by folder in a three-column grid and returns the tapped
 * image's path to the caller. onResume starts loadImages once. Its callback drops entries whose
 * file no longer exists on disk and regroups the rest per folder into m_images_all_list. It then
 * fills the folder popup and picks the folder to show. refreshData flattens the chosen folders
 * into m_images_list, the list the adapter was built with, so every grid update goes through it.
 * Tapping the title toggles the folder popup; choosing a folder filters by path, and an empty path
 * shows every folder at once.
 */
package kr.co.galbenix.converter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.adapter.ImagePickAdapter;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.filter.FileFilter;
import kr.co.galbenix.converter.filter.callback.FilterResultCallback;
import kr.co.galbenix.converter.filter.entity.BaseFile;
import kr.co.galbenix.converter.filter.entity.Directory;
import kr.co.galbenix.converter.filter.entity.ImageFile;
import kr.co.galbenix.converter.helper.FolderListHelper;
import kr.co.galbenix.converter.listener.IFolderSelectedListener;
import kr.co.galbenix.converter.listener.RecyclerItemClickListener;

/**
 * Screen that shows images in a three-column grid, grouped by folder. Tapping an image returns its
 * path under KEYS_INTENT_IMAGE_PATH with RESULT_OK and closes the screen.
 */
public class ImagePickActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Toolbar title showing the current folder name; it is also the click target and anchor for
     * the folder popup.
     */
    public TextView    m_tv_title;
    public GridLayoutManager m_grid_lm;
    /**
     * Grid of images; its enabled state also decides whether the grid may scroll vertically, see
     * the layout manager built in onCreate.
     */
    public RecyclerView m_rv;
    /** Empty Text(list is empty). */
    public TextView m_tv_empty;
    /** Image list adapter */
    public ImagePickAdapter m_adapter;
    /** Current Folder Name */
    public String m_folder_name;
    /** Current Folder Path */
    public String m_folder_path;
    /** all folders */
    public List<Directory<ImageFile>> m_images_all_list = new ArrayList<>();
    /** current folder list */
    public ArrayList<ImageFile> m_images_list = new ArrayList<ImageFile>();
    /** folder list */
    public FolderListHelper m_folder_helper;
    /** is already Loaded ? */
    public boolean m_b_is_loaded = false;


    /**
     * Builds the folder popup only once; later calls keep the existing helper and its listener.
     * Exceptions are printed and swallowed; if one comes from the constructor the helper stays
     * null, which loadImages and onClick both check before using it.
     */
    private void initFolderHelper() {
        try {
            if (m_folder_helper == null ) {
                m_folder_helper = new FolderListHelper();
                m_folder_helper.initFolderListView(ImagePickActivity.this);
                m_folder_helper.setListener(new IFolderSelectedListener() {
                    @Override
                    public void onFolderSelected(Directory folder) {
                        // On selection the popup closes and the title, name and path follow the
                        // chosen folder before the grid is refreshed.
                        m_folder_helper.hide();
                        m_tv_title.setText(folder.getName());
                        m_folder_name = folder.getName();
                        m_folder_path = folder.getPath();
                        // setFolderPath already refreshes the grid for this path; the branch below
                        // repeats the same lookup and refresh with the folder's own path.
                        setFolderPath(m_folder_path);
                        if (!TextUtils.isEmpty(folder.getPath()))
                        {
                            List<Directory<ImageFile>> list = new ArrayList<>();
                            // Only the first directory whose path equals the selection is kept; if
                            // none matches, refreshData gets an empty list and the empty text
                            // shows.
                            for (Directory<ImageFile> directory : m_images_all_list) {
                                if (directory.getPath().equals(folder.getPath())) {
                                    list.add(directory);
                                    break;
                                }
                            }
                            refreshData(list);
                        } else {
                            // An empty path stands for all folders, so every image from every
                            // folder is listed together.
                            refreshData(m_images_all_list);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scan result arrives through the callback, and all grid and popup updates happen inside
     * onResult.
     */
    private void loadImages() {
        FileFilter.getImages(this, new FilterResultCallback<ImageFile>() {
            @Override
            public void onResult(List<Directory<ImageFile>> directories) {
                Logger.d("[loadImages] DIR SIZE = " + directories.size() );
                List<Directory<ImageFile>> list = new ArrayList<>();
                for (Directory<ImageFile> dir : directories) {
                    Logger.d("[loadImages] DIR NAME = " + dir.getName() + ", PATH = " + dir.getPath() );
                    Logger.d("[loadImages] FILE SIZE = " + dir.getFiles().size() );
                    // the first folder becomes the current one when none is selected yet
                    if ( TextUtils.isEmpty(m_folder_path) ) {
                        m_folder_name = dir.getName();
                        m_folder_path = dir.getPath();
                    }
                    // Files missing on disk are skipped. Example: folder A with 3 entries of which
                    // one was deleted yields an entry for A holding 2 files; if all of A's files
                    // are gone, A gets no entry, and if A was the folder chosen above, the grid
                    // ends up empty.
                    for ( ImageFile file : dir.getFiles() ) {
                        File f = new File(file.getPath());
                        if ( !f.exists() ) {
                            continue;
                        }
                        // A fresh Directory copying id, name and path is built for each file;
                        // contains and indexOf rely on Directory.equals to find the entry already
                        // made for the same folder, which then receives the file instead.
                        Directory<ImageFile> folder = new Directory<>();
                        folder.setId(dir.getId());
                        folder.setName(dir.getName());
                        folder.setPath(dir.getPath());
                        if (!list.contains(folder)) {
                            folder.addFile(file);
                            list.add(folder);
                        } else {
                            list.get(list.indexOf(folder)).addFile(file);
                        }
                    }
                }
                // The popup is given the same folder entries, held in a raw List<Directory>.
                List<Directory> folders = new ArrayList<>();
                folders.addAll(list);
                // Stored before initFolderHelper so that a folder picked from the popup filters
                // this freshly built list.
                ImagePickActivity.this.m_images_all_list = list;
                initFolderHelper();
                if ( m_folder_helper != null )  m_folder_helper.fillData(folders);
                // Shows the current folder, which is the first scanned one unless a path was
                // already set. The title is not changed here, so it keeps the text set in
                // onCreate.
                if (!TextUtils.isEmpty(ImagePickActivity.this.m_folder_path))
                {
                    List<Directory<ImageFile>> fl = new ArrayList<>();
                    for (Directory<ImageFile> directory : ImagePickActivity.this.m_images_all_list) {
                        if (directory.getPath().equals(ImagePickActivity.this.m_folder_path)) {
                            fl.add(directory);
                            break;
                        }
                    }
                    refreshData(fl);
                } else {
                    refreshData(list);
                }
            }
        });
    }

    /**
     * Flattens the given folders' files into m_images_list, then shows the empty text only when
     * nothing was added. Nothing happens before onCreate has found the empty text view.
     */
    private void refreshData(List<Directory<ImageFile>> list)
    {
        if ( null != this.m_tv_empty )
        {
            // Cleared and refilled in place rather than replaced, since m_images_list is the
            // instance handed to the adapter in onCreate.
            this.m_images_list.clear();
            for (Directory<ImageFile> directory : list) {
                this.m_images_list.addAll(directory.getFiles());
            }
            this.m_tv_empty.setVisibility(this.m_images_list.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            this.m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title is wired to this listener; taps before the popup helper exists are
        // ignored.
        if ( v.getId() == R.id.tv_folder ) {
            if ( m_folder_helper != null ) {
                m_folder_helper.toggle(m_tv_title);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepick);
        initToolbar(R.id.toolbar);
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
        m_tv_title = findViewById(R.id.tv_folder);
        m_tv_title.setOnClickListener(this);
        m_tv_empty = findViewById(R.id.tv_empty);
        m_rv = findViewById(R.id.rv_images);
        // Three columns; vertical scrolling follows m_rv.isEnabled(), so disabling the grid also
        // stops it from scrolling.
        m_grid_lm = new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return m_rv.isEnabled();
            }
        };
        m_adapter = new ImagePickAdapter(this, m_images_list);
        m_rv.setLayoutManager(m_grid_lm);
        m_rv.setAdapter(m_adapter);
        // A tap returns the image's path with RESULT_OK and closes the screen; position indexes
        // the adapter's data set. Long presses do nothing.
        m_rv.addOnItemTouchListener( new RecyclerItemClickListener(this, m_rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                Logger.d("[onItemClick] position = " + position );
                List<ImageFile> list = m_adapter.getDataSet();
                BaseFile item = list.get(position);
                Intent intent = new Intent();
                intent.putExtra(Constants.KEYS_INTENT_IMAGE_PATH, item.getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // The empty text starts visible and stays so until refreshData finds images.
        m_tv_empty = findViewById(R.id.tv_empty);
        m_tv_empty.setVisibility(View.VISIBLE);
        // The title starts with the recent label; loadImages later replaces m_folder_name but not
        // this text.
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
        // Scans only once per activity instance, so coming back to the screen does not rescan.
        if ( !m_b_is_loaded ) {
            m_b_is_loaded = true;
            loadImages();
        }
    }

    /**
     * Refreshes the grid to the folder with exactly this path, or to all folders when the path is
     * null or empty; an unknown path gives an empty grid.
     */
    public void setFolderPath(String path)
    {
        if (!TextUtils.isEmpty(path))
        {
            List<Directory<ImageFile>> fl = new ArrayList<>();
            for (Directory<ImageFile> directory : m_images_all_list) {
                if (directory.getPath().equals(path)) {
                    fl.add(directory);
                    break;
                }
            }
            refreshData(fl);
        } else {
            refreshData(m_images_all_list);
        }
    }
}
