/*
 * Shows one page of health records, filtered by a type argument and a family member id, and opens
 * the record a user taps. newInstance stores type and titleTag as arguments; applyTagConfig reads
 * them and builds the server URL. refreshIfChanged rebuilds that URL and reloads whenever the user
 * id or the RECORDLIST data version differs from the last value seen. Rows and taps both switch on
 * the 档案类型 field: 1 opens a self-check detail screen, 2 downloads and opens a PDF through
 * PdfDownloader, and 3 opens a custom-record detail screen.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.app_common.ui.fragment.SwipeRefreshPgListFragment;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.hlth_manage.hlth_records.info.CustHlthRecordInfoActivity;
import com.lorrazo.hlth_manage.hlth_records.info.SelfCheckRecordInfoActivity;

import java.util.Map;

public class RecordListFragment extends SwipeRefreshPgListFragment {
    String recordType;
    /**
     * Empty at first, and curStat is never empty, so the first onResume always loads.
     */
    private String lastState = "";
    private String titleTag = "";
    /**
     * Starts as the signed-in user's JRID and is overwritten by HlthRecordsListActivity when
     * another family member is picked.
     */
    String jrId;

    public RecordListFragment(){
        this.jrId = UserApp.getInstance().getUserValue("JRID");
    }
    public static RecordListFragment newInstance(String type, String titleTag) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("titleTag", titleTag);
        RecordListFragment f = new RecordListFragment();
        f.setArguments(bundle);
        return f;

    }


    @Override
    protected void initDataHolders() {
        dataHolder = new com.lorrazo.fragment.pglist.PgListDataLoader();
        listAdapter = new com.lorrazo.fragment.pglist.PgListAdapter(){
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View v = super.getView(position, view, parent);
                try {
                    TextView tvType = (TextView) v.findViewById(R.id.tv_type);
                    // Values other than 1, 2 or 3, including a missing field read as 0, leave the
                    // label untouched.
                    int recordType = StringCodec.toInt(getItemMap(position).get("档案类型"), 0);
                    if (recordType == 1) {
                        tvType.setText("自查");
                    } else if (recordType == 2) {
                        tvType.setText("红外");
                    } else if (recordType == 3) {
                        tvType.setText("自建");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return v;
            }
        };
    }

    @Override
    public void applyTagConfig() {
        listAdapter.setItemLayoutId(R.layout.act_hlth_recordslist_item);
        if (getArguments() != null) {
            // Type defaults to "0", the first tab's index, when the argument is absent.
            recordType = getArguments().getString("type", "0");
            titleTag = getArguments().getString("titleTag", "");
        } else {
            recordType = "0";
        }
        this.urlHeader = "/ct/cvt.nx?isWM=1&cvtId=111710&addparam_jrId="+jrId+ "&addparam_type=" + recordType;
        super.applyTagConfig();
    }
    @Override
    public void onResume() {
        super.onResume();
        //只有在数据变化时才刷新
        refreshIfChanged();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    public void refreshIfChanged() {
        // The strings match only if both the user id and the data version match; for example,
        // UID=7&RECORD=3 against UID=7&RECORD=4 triggers a reload.
        String curStat = "UID=" + UserApp.getInstance().getUserId() + "&RECORD=" + UserApp.getInstance().getDataVersion("RECORDLIST"); //后面那段代表缓存的数据版本号，如果有变化，也需要刷新；
        if (!lastState.equals(curStat)) {
            lastState = curStat;
            // Rebuilt because jrId may have changed since applyTagConfig, then copied into
            // dataHolder, which keeps its own urlHeader.
            this.urlHeader = "/ct/cvt.nx?isWM=1&cvtId=111710&addparam_jrId="+jrId+ "&addparam_type=" + recordType;
            this.dataHolder.urlHeader = this.urlHeader;
            loadUrl("type=1");
            refresh(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The row id, not the position, indexes the item list; out-of-range ids are ignored.
            if ((id < 0) || (id >= listAdapter.getItemList().size()))
                return;
            Map<String, Object> itemMap = listAdapter.getItemMap((int) id);
            int recordType = StringCodec.toInt(itemMap.get("档案类型"), 0);
            Intent intent = new Intent();
            intent.putExtra("itemId", itemMap.get("ID") + "");
            if (recordType == 1) {
                //自查
                intent.setClass(getActivity(), SelfCheckRecordInfoActivity.class);
                startActivity(intent);
            } else if (recordType == 2) {
                // Type 2 builds a full URL and passes isFullUrl true, so PdfDownloader adds no
                // prefix; the local file name comes from 档案编码.
                String path = UserApp.getServerUrl() + "ct/utf8cv.nx?cvId=114921&addparam_P_IMGDN=1&itemId="+itemMap.get("ID") ;
                String fileName = itemMap.get("档案编码") + ".pdf";
                new PdfDownloader(getActivity(), path, fileName, "pdf",true).start();
            } else if (recordType == 3) {
                intent.setClass(getActivity(), CustHlthRecordInfoActivity.class);
                startActivity(intent);

            }
        } catch (Exception e) {
        }
    }
}
