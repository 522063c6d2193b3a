/*
 * Activity that lets the user pick up to 9 images or videos from the external media store.
 * initViews builds an all-items folder plus one MediaDir per parent directory found by the
 * MediaStore query. It gives the current folder to MediaAdapter and the folder list to
 * DirPopupWindow. Choosing a folder in the popup swaps the adapter's folder. The selection lives
 * in selectedPaths, which the adapter edits in place, and ok returns it to the caller under
 * "intent_selected_picture".
 */
package com.lorrazo.app_common.selectlist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.app_common.R2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectMediaActivity extends Activity {

    /**
     * 显示的媒体类型,图片或视频
     */
    private int mediaType;

    /**
     * 记录目录路径在目录列表中的索引
     */
    private HashMap<String, Integer> dirIndexMap = new HashMap<String, Integer>();
    /**
     * Index 0 is allMediaDir, added before loading; the other folders follow in the order their
     * first item appears in the query.
     */
    private ArrayList<MediaDir> dirs = new ArrayList<MediaDir>();
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * Each loaded MediaItem is added both here and to its own folder, so the same object sits in
     * two lists.
     */
    private MediaDir allMediaDir;

    private MediaAdapter adapter;
    DirPopupWindow dirPopup;
    private MediaDir currentDir;
    private ContentResolver resolver;

    private Button selectButton;
    private Button okButton;
    private TextView titleView;
    private GridView gridView;
    int screenHeight;

    /**
     * When non-null and a result comes back OK, this path is appended to the selection and
     * returned at once.
     */
    private String pendingPath = null;//准备拍照的文件地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R2.layout.act_select_media);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        // Type 2 means video; a missing extra gives 1, and any value other than 2 loads images.
        mediaType = getIntent().getIntExtra("intent_media_type", 1);
        resolver = getContentResolver();
        initViews();
    }

    /**
     * 选择图片文件夹
     *
     * @param v
     */
    public void select(View v) {
        // Showing the popup dims the window to alpha 0.3. The dismiss listener set in initViews
        // restores 1.0, so every way of closing the popup undoes the dimming.
        if (dirPopup.isShowing()) {
            dirPopup.dismiss();
        } else {
            dirPopup.showAsDropDown(v, 0, 0);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.3f;
            getWindow().setAttributes(params);
        }
    }

    public void ok(View v) {
        Intent intent = new Intent();
        intent.putExtra("intent_selected_picture", selectedPaths);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        okButton = (Button) findViewById(R2.id.btn_ok);
        selectButton = (Button) findViewById(R2.id.btn_select);
        titleView = (TextView) findViewById(R2.id.middle_title);
        gridView = (GridView) findViewById(R2.id.gridview);
        okButton.setText("完成(0/9)");
        // The all-items folder is created, made current and put first in dirs before loading, so
        // the grid starts on it and the loaders can append to it.
        allMediaDir = new MediaDir();
        allMediaDir.setPath("/所有图片");
        currentDir = allMediaDir;
        dirs.add(allMediaDir);
        // The adapter receives the activity's own selectedPaths list, so clicks in the grid change
        // the list that ok returns without any copying.
        adapter = new MediaAdapter(SelectMediaActivity.this, mediaType, selectedPaths, currentDir);
        adapter.setOnSelectionChangedListener(new MediaAdapter.OnSelectionChangedListener() {

            @Override
            public void onSelectionChanged() {
                // At 0 selected the button is disabled; e.g. with 3 selected it is enabled and its
                // text shows 3/9.
                okButton.setEnabled(selectedPaths.size() > 0);
                okButton.setText("完成( "+selectedPaths.size() + "/9)");
            }
        });
        gridView.setAdapter(adapter);
        dirPopup = new DirPopupWindow(this, mediaType);
        // The popup takes 60% of the screen height, e.g. 1920 px gives 1152 px.
        dirPopup.setHeight((int) (screenHeight * 0.6));
        dirPopup.setAnimationStyle(R2.anim.anim_popup_dir);
        dirPopup.setDirs(dirs, currentDir);
        dirPopup.setOnDirSelectListener(new DirPopupWindow.OnDirSelectListener() {

            @Override
            public void onDirSelect(MediaDir dir, int position) {
                // Only the grid's folder and the button label change; the selection survives
                // folder changes because it is stored by path.
                currentDir = dir;
                adapter.setDir(currentDir);
                adapter.notifyDataSetChanged();
                selectButton.setText(currentDir.getName());
            }
        });
        dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });

        // 2: 视频, 其他: 图片
        switch (mediaType) {
            case 2: {
                loadVideos();
                // Set after loadVideos, so for videos the all-items folder gets the video label.
                allMediaDir.setPath("/所有视频");
                titleView.setText("视频");
                break;
            }
            case 1:
            default: {
                loadImages();
            }
            break;
        }
    }

    /**
     * 调用相机拍照的回调函数。
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result with a pending path finishes with the selection plus that path, whatever
        // the requestCode.
        if (resultCode == Activity.RESULT_OK && pendingPath != null) {
            selectedPaths.add(pendingPath);
            Intent intent = new Intent();
            intent.putExtra("intent_selected_picture", selectedPaths);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    /**
     * 加载图片数据
     */
    private void loadImages() {
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                String path = cursor.getString(index);
                File file = new File(path);
                File parent = file.getParentFile();
                // Files with no parent directory are skipped; continue inside a do-while jumps to
                // moveToNext, so the cursor still advances.
                if (parent == null) {
                    continue;
                }
                MediaItem item = new MediaItem(1, path);
                allMediaDir.items.add(item);
                String dirPath = parent.getAbsolutePath();
                MediaDir dir;
                if (!dirIndexMap.containsKey(dirPath)) {
                    dir = new MediaDir();
                    dir.setPath(dirPath);

                    dirs.add(dir);
                    // The folder was just appended, so indexOf returns the last index; later items
                    // from the same directory find the folder through the map instead of a scan.
                    dirIndexMap.put(dirPath, dirs.indexOf(dir));
                } else {
                    dir = dirs.get(dirIndexMap.get(dirPath));
                }
                dir.items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dirIndexMap = null;
    }

    /**
     * 加载视频数据
     */
    private void loadVideos() {
        String[] mediaColumns = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE,
        };
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns,
                "", null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        // Grouping works as in loadImages, but each MediaItem is created with type 2.
        if (cursor.moveToFirst()) {
            int indexData = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int indexId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int indexTitle = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            do {
                // Get the field values
                String path = cursor.getString(indexData);
                String id = cursor.getString(indexId);
                String title = cursor.getString(indexTitle);
                File file = new File(path);
                File parent = file.getParentFile();
                if (parent == null) {
                    continue;
                }
                MediaItem item = new MediaItem(2, path);
                allMediaDir.items.add(item);
                String dirPath = parent.getAbsolutePath();
                MediaDir dir;
                if (!dirIndexMap.containsKey(dirPath)) {
                    dir = new MediaDir();
                    dir.setPath(dirPath);

                    dirs.add(dir);
                    dirIndexMap.put(dirPath, dirs.indexOf(dir));
                } else {
                    dir = dirs.get(dirIndexMap.get(dirPath));
                }
                dir.items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dirIndexMap = null;
    }

}
