package com.lorrazo.hlth_manage;

/**
 * Resource ids of the hlth_manage screens, name for name the same as com.lorrazo.hlth_manage.R.
 */
public final class HlthManageResources {

    public static final class LayoutIds {
        public static final int act_hlth_appointlist = com.lorrazo.hlth_manage.R.layout.act_hlth_appointlist;
        public static final int act_hlth_recordslist = com.lorrazo.hlth_manage.R.layout.act_hlth_recordslist;
        public static final int act_hlth_recordslist_item = com.lorrazo.hlth_manage.R.layout.act_hlth_recordslist_item;
        public static final int act_make_appoint = com.lorrazo.hlth_manage.R.layout.act_make_appoint;
        public static final int act_my_appointlist = com.lorrazo.hlth_manage.R.layout.act_my_appointlist;
        public static final int dialog_date_time = com.lorrazo.hlth_manage.R.layout.dialog_date_time;
        public static final int progress_updatesoft = com.lorrazo.hlth_manage.R.layout.progress_updatesoft;
    }

    public static final class ViewIds {
        public static final int btn_cancel = com.lorrazo.hlth_manage.R.id.btn_cancel;
        public static final int btn_goHome = com.lorrazo.hlth_manage.R.id.btn_goHome;
        public static final int btn_goHospital = com.lorrazo.hlth_manage.R.id.btn_goHospital;
        public static final int btn_ok = com.lorrazo.hlth_manage.R.id.btn_ok;
        public static final int datepicker = com.lorrazo.hlth_manage.R.id.datepicker;
        public static final int et_address = com.lorrazo.hlth_manage.R.id.et_address;
        public static final int frg_wxlist = com.lorrazo.hlth_manage.R.id.frg_wxlist;
        public static final int tabs = com.lorrazo.hlth_manage.R.id.tabs;
        public static final int timepicker = com.lorrazo.hlth_manage.R.id.timepicker;
        public static final int tv_free = com.lorrazo.hlth_manage.R.id.tv_free;
        public static final int tv_grade = com.lorrazo.hlth_manage.R.id.tv_grade;
        public static final int tv_sex = com.lorrazo.hlth_manage.R.id.tv_sex;
        public static final int tv_time = com.lorrazo.hlth_manage.R.id.tv_time;
        public static final int tv_type = com.lorrazo.hlth_manage.R.id.tv_type;
        public static final int update_progress = com.lorrazo.hlth_manage.R.id.update_progress;
        public static final int userPatrat = com.lorrazo.hlth_manage.R.id.userPatrat;
        public static final int username = com.lorrazo.hlth_manage.R.id.username;
        public static final int viewpager = com.lorrazo.hlth_manage.R.id.viewpager;
    }

    public static final class DrawableIds {
        public static final int icon_appoint_layer = com.lorrazo.hlth_manage.R.drawable.icon_appoint_layer;
        public static final int logo_round_corner = com.lorrazo.hlth_manage.R.drawable.logo_round_corner;
    }

    public static final class ColorIds {
        public static final int lr_grayD2 = com.lorrazo.hlth_manage.R.color.lr_grayD2;
        public static final int lr_grayD3 = com.lorrazo.hlth_manage.R.color.lr_grayD3;
        public static final int theme_color = com.lorrazo.hlth_manage.R.color.theme_color;
    }

    public static final class StyleIds {
        public static final int TimePickTransparentDialog = com.lorrazo.hlth_manage.R.style.TimePickTransparentDialog;
    }
}
