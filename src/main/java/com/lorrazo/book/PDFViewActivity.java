/*
 * Shows downloaded PDF reports in a screen built entirely in code: a vertical root with a title
 * line, then either a list of the PDF files in the app storage folder or the pages of one file.
 * Choosing a list item starts a new instance of the same activity with the file name as extra, so
 * the list stays beneath it on the back stack. Pages are all rendered to bitmaps during onCreate,
 * and an empty folder or a failure ends in a centered message that fills the rest of the screen.
 */
package com.lorrazo.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrazo.ba.ct.UserApp;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Report viewer. The reports are the PDF files downloaded into the app storage folder (where
 * PdfDownloader saves them). With the extra "pdfName" (a file name in that folder) it shows that
 * file, its pages rendered one under the other; without it, it lists the downloaded reports,
 * newest first, and a tap opens one. The views are built in code.
 */
public class PDFViewActivity extends Activity {

    protected LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pdfName = getIntent().getStringExtra("pdfName");
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        // 12 dp in pixels, for example 36 px on a screen of density 3.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16);
        rootView.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(rootView);
        // An empty name is treated like a missing one and shows the list.
        if (pdfName == null || pdfName.length() == 0) {
            titleView.setText("已下载的报告");
            showReportList();
        } else {
            titleView.setText(pdfName);
            showPdf(new File(getReportDir(), pdfName));
        }
    }

    protected File getReportDir() {
        return new File(UserApp.getAppStoragePath());
    }

    protected void showReportList() {
        // listFiles returns null when the folder is missing or cannot be read; that and a folder
        // without matches give the same message.
        File[] files = getReportDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // The extension test ignores case, so "a.PDF" is listed too.
                return f.isFile() && f.getName().toLowerCase().endsWith(".pdf");
            }
        });
        if (files == null || files.length == 0) {
            showMessage("还没有已下载的报告");
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Compares b to a, so larger modification times, the newest files, come first.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        final List<String> names = new ArrayList<String>();
        for (File f : files)
            names.add(f.getName());
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PDFViewActivity.this, PDFViewActivity.class);
                // Only the name is passed; the new screen resolves it again in the report folder.
                intent.putExtra("pdfName", names.get(position));
                startActivity(intent);
            }
        });
        // Height 0 with weight 1 makes the list take all the space left under the title.
        rootView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Renders every page at the screen width into an ImageView, inside a ScrollView. */
    protected void showPdf(File file) {
        // PdfRenderer exists from API 21 on; older systems get only a message.
        if (Build.VERSION.SDK_INT < 21) {
            showMessage("本机系统版本不支持显示PDF文件");
            return;
        }
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.LTGRAY);
        int width = getResources().getDisplayMetrics().widthPixels;
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(pfd);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Keeps the page's aspect ratio at the screen width; for example a 595x842 page on
                // a 1080 px wide screen gives 1080*842/595 = 1528 px, rounded down by integer
                // division.
                int height = width * page.getHeight() / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Filled white first so that parts of the page without content show as white paper
                // rather than transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                ImageView iv = new ImageView(this);
                iv.setAdjustViewBounds(true);
                iv.setImageBitmap(bitmap);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = gap;
                pages.addView(iv, lp);
            }
            renderer.close();
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
            showMessage("无法打开文件：" + file.getName());
            return;
        }
        // The pages are attached only after every page rendered, so a failed file adds nothing but
        // the message view.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        rootView.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected void showMessage(String msg) {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText(msg);
        // Like the list and the pages, the message fills the space below the title by weight.
        rootView.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
}
