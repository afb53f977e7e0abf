package com.syvivel.common;

/**
 * 框架统一资源文件
 */
public final class R {

    private R() {
    }

    public static final class anim {
        public static int rotate_anim = 2130772045;

        private anim() {
        }
    }

    public static final class attr {
        public static int controlDrawable = 2130968948;
        public static int controlLocation = 2130968949;
        public static int degree = 2130969001;
        public static int deleteDrawable = 2130969002;
        public static int deleteLocation = 2130969003;
        public static int editable = 2130969044;
        public static int frameColor = 2130969165;
        public static int framePadding = 2130969166;
        public static int frameWidth = 2130969168;
        public static int menu_is_right = 2130969465;
        public static int menu_src_icon = 2130969466;
        public static int menu_text = 2130969467;
        public static int menu_text_right = 2130969468;
        public static int scale = 2130969667;
        public static int src = 2130969750;

        private attr() {
        }
    }

    public static final class color {
        public static int app_background = 2131099677;
        public static int app_title_color = 2131099678;
        public static int app_title_color_40 = 2131099679;
        public static int black = 2131099685;
        public static int black_10 = 2131099686;
        public static int black_1d26 = 2131099687;
        public static int black_20 = 2131099688;
        public static int black_2222 = 2131099690;
        public static int black_2222_40 = 2131099691;
        public static int black_30 = 2131099694;
        public static int black_4444 = 2131099696;
        public static int black_50 = 2131099697;
        public static int black_70 = 2131099699;
        public static int black_90 = 2131099701;
        public static int blue_49C4 = 2131099704;
        public static int blue_6fe9 = 2131099708;
        public static int blue_798c = 2131099711;
        public static int blue_798c_40 = 2131099712;
        public static int blue_99d9 = 2131099713;
        public static int blue_a2fd = 2131099716;
        public static int blue_a2ff = 2131099717;
        public static int blue_a2ff_40 = 2131099718;
        public static int blue_acb3 = 2131099719;
        public static int blue_dee0 = 2131099720;
        public static int colorAccent = 2131099741;
        public static int colorPrimary = 2131099742;
        public static int colorPrimaryDark = 2131099743;
        public static int divider = 2131099797;
        public static int gray = 2131099811;
        public static int gray_0c0c = 2131099812;
        public static int gray_1d26 = 2131099813;
        public static int gray_2222 = 2131099814;
        public static int gray_3a3a = 2131099816;
        public static int gray_4444 = 2131099818;
        public static int gray_495e = 2131099819;
        public static int gray_4D5C = 2131099820;
        public static int gray_6666 = 2131099824;
        public static int gray_6767 = 2131099825;
        public static int gray_7777 = 2131099828;
        public static int gray_8888 = 2131099829;
        public static int gray_9999 = 2131099831;
        public static int gray_a5a5 = 2131099834;
        public static int gray_bbbb = 2131099835;
        public static int gray_cccc = 2131099838;
        public static int gray_d8d8 = 2131099839;
        public static int gray_dddd = 2131099840;
        public static int gray_e2e2 = 2131099841;
        public static int gray_e4e4 = 2131099842;
        public static int gray_e8e8 = 2131099843;
        public static int gray_eeee = 2131099845;
        public static int gray_f1f1 = 2131099846;
        public static int gray_f2f2 = 2131099847;
        public static int gray_f3f3 = 2131099848;
        public static int gray_f9f9 = 2131099851;
        public static int green_9900 = 2131099854;
        public static int green_9E49 = 2131099856;
        public static int green_A48C = 2131099857;
        public static int green_C1A8 = 2131099858;
        public static int green_a381 = 2131099864;
        public static int green_bb9c = 2131099865;
        public static int green_bdaa = 2131099866;
        public static int green_bdaa_50 = 2131099867;
        public static int green_ca75 = 2131099868;
        public static int green_d43f = 2131099869;
        public static int green_d676 = 2131099870;
        public static int orange_632b = 2131100532;
        public static int orange_7f31 = 2131100533;
        public static int orange_9077 = 2131100534;
        public static int orange_9077_50 = 2131100535;
        public static int orange_9900 = 2131100537;
        public static int orange_9900_50 = 2131100538;
        public static int orange_9e2a = 2131100539;
        public static int orange_9e2a_40 = 2131100540;
        public static int orange_A73E = 2131100541;
        public static int orange_A73E_50 = 2131100542;
        public static int orange_bf5f = 2131100544;
        public static int orange_c78d = 2131100545;
        public static int purple_0095 = 2131100562;
        public static int purple_5cb5 = 2131100565;
        public static int purple_64a4 = 2131100566;
        public static int purple_c9e1 = 2131100568;
        public static int red_0000 = 2131100570;
        public static int red_0081 = 2131100571;
        public static int red_354C = 2131100572;
        public static int red_4081 = 2131100575;
        public static int red_4766 = 2131100576;
        public static int red_4d42 = 2131100581;
        public static int red_868c = 2131100586;
        public static int red_868c_50 = 2131100587;
        public static int white = 2131100721;
        public static int white_00 = 2131100722;
        public static int white_20 = 2131100723;
        public static int white_40 = 2131100724;
        public static int white_50 = 2131100725;
        public static int white_70 = 2131100726;
        public static int white_80 = 2131100727;
        public static int white_90 = 2131100728;
        public static int yellow_CC00 = 2131100730;
        public static int yellow_D904 = 2131100731;
        public static int yellow_ba62 = 2131100732;
        public static int yellow_c330 = 2131100733;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn2 = 2131230865;
        public static int bg_login_submit1 = 2131230887;
        public static int bg_name_input_cancel1 = 2131230893;
        public static int bg_ssc_1_9999_ffff_16 = 2131230916;
        public static int bg_ssc_1_cccc_f2f2_10 = 2131230917;
        public static int bg_ssc_1_cccc_ffff_10 = 2131230918;
        public static int bg_sxc_1_9077_10 = 2131230920;
        public static int bg_sxc_1_cccc_10 = 2131230921;
        public static int bg_sxc_1_cccc_50 = 2131230922;
        public static int bg_sxx_1_cccc = 2131230923;
        public static int bg_sxx_2_a2fd = 2131230924;
        public static int bg_xsc_0000_50_10 = 2131230935;
        public static int bg_xsc_cccc_50 = 2131230936;
        public static int bg_xsc_ffff_8 = 2131230938;
        public static int btn_blue_rounded = 2131230939;
        public static int btn_n_ffff_p_9999 = 2131230964;
        public static int btn_n_ffff_p_cccc = 2131230965;
        public static int btn_n_ffff_p_sxc_b_798c_8 = 2131230966;
        public static int btn_n_sxc_1_4081_10_p_xsc_4081_10 = 2131230967;
        public static int btn_n_sxc_1_cccc_10_p_xsx_cccc_10 = 2131230968;
        public static int btn_n_sxc_1_cccc_50_p_xsx_cccc_50 = 2131230969;
        public static int btn_n_sxx_1_cccc_p_1_4081 = 2131230970;
        public static int btn_n_sxx_1_cccc_p_xsx_cccc = 2131230971;
        public static int btn_n_w00_p_9999 = 2131230972;
        public static int btn_n_w00_p_cccc = 2131230973;
        public static int btn_n_w00_p_e4e4 = 2131230974;
        public static int btn_text_blue = 2131230988;
        public static int btn_text_red = 2131230989;
        public static int btn_xss_n_ffff_p_cccc_lb16 = 2131230990;
        public static int btn_xss_n_ffff_p_cccc_rb16 = 2131230991;
        public static int cb_compose = 2131230994;
        public static int ic_arrow_right = 2131231125;
        public static int ic_back = 2131231126;
        public static int ic_cb_normal = 2131231139;
        public static int ic_cb_press = 2131231141;
        public static int ic_delete = 2131231156;
        public static int ic_et_delete = 2131231183;
        public static int ic_glide_error = 2131231207;
        public static int ic_move = 2131231288;
        public static int ic_ok = 2131231301;
        public static int ic_right = 2131231330;
        public static int ic_settings = 2131231346;
        public static int ic_spot = 2131231369;
        public static int ic_spot_on = 2131231370;
        public static int ic_sun = 2131231372;
        public static int ic_thumb = 2131231376;
        public static int ic_thumb_down = 2131231377;
        public static int ic_title_ad_close = 2131231378;
        public static int icon_returnbutton_nor = 2131231407;
        public static int se_play = 2131231597;
        public static int txt_g_9999_to_o_9097 = 2131232138;
        public static int txt_g_9999_to_r_4766 = 2131232139;
        public static int txt_red_4081_to_w_0000 = 2131232143;

        private drawable() {
        }
    }

    public static final class id {
        public static int bg_lly = 2131361918;
        public static int bg_rly = 2131361919;
        public static int content_rly = 2131362025;
        public static int content_tv = 2131362026;
        public static int ic_view = 2131362250;
        public static int im_back = 2131362257;
        public static int im_title_right = 2131362258;
        public static int imageView = 2131362260;
        public static int imageView2 = 2131362261;
        public static int iv_ad_close = 2131362280;
        public static int iv_bottom = 2131362282;
        public static int iv_foot_state_1 = 2131362287;
        public static int iv_foot_state_2 = 2131362288;
        public static int iv_foot_state_3 = 2131362289;
        public static int iv_foot_state_4 = 2131362290;
        public static int iv_head_state_1 = 2131362291;
        public static int iv_head_state_2 = 2131362292;
        public static int iv_head_state_3 = 2131362293;
        public static int iv_head_state_4 = 2131362294;
        public static int iv_icon = 2131362295;
        public static int iv_right = 2131362301;
        public static int left_bottom = 2131362326;
        public static int left_lly = 2131362327;
        public static int left_top = 2131362328;
        public static int lly_add_menu = 2131362340;
        public static int lly_menu = 2131362349;
        public static int menu_btn = 2131362390;
        public static int progressBar1 = 2131362502;
        public static int recyclerView = 2131362511;
        public static int right_bottom = 2131362517;
        public static int right_lly = 2131362519;
        public static int right_top = 2131362521;
        public static int rlv = 2131362522;
        public static int rly_bg = 2131362525;
        public static int rly_foot_state_1 = 2131362526;
        public static int rly_foot_state_2 = 2131362527;
        public static int rly_foot_state_3 = 2131362528;
        public static int rly_foot_state_4 = 2131362529;
        public static int rly_head = 2131362530;
        public static int rly_head_state_1 = 2131362531;
        public static int rly_head_state_2 = 2131362532;
        public static int rly_head_state_3 = 2131362533;
        public static int rly_head_state_4 = 2131362534;
        public static int rly_icon = 2131362535;
        public static int rly_refresh_foot = 2131362537;
        public static int rly_refresh_head = 2131362538;
        public static int rly_xm_ad = 2131362542;
        public static int test_tv = 2131362695;
        public static int textView = 2131362703;
        public static int text_title = 2131362711;
        public static int title_rly = 2131362724;
        public static int tv_bg = 2131362758;
        public static int tv_cancel = 2131362763;
        public static int tv_content = 2131362769;
        public static int tv_item = 2131362778;
        public static int tv_left = 2131362780;
        public static int tv_name = 2131362784;
        public static int tv_right = 2131362801;
        public static int tv_title = 2131362811;
        public static int tv_toast = 2131362812;
        public static int tv_view_title = 2131362815;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_base = 2131558428;
        public static int head_for_activity = 2131558476;
        public static int item_picker_item = 2131558486;
        public static int layout_common_menu = 2131558488;
        public static int layout_image_and_txt_buttom = 2131558489;
        public static int layout_toolbar = 2131558490;
        public static int my_refresh_layout = 2131558551;
        public static int popup_menu_bottom = 2131558573;
        public static int popup_toast = 2131558576;
        public static int popup_window_loading = 2131558584;
        public static int popup_window_menu = 2131558585;
        public static int popup_window_menu_bottom_item = 2131558586;
        public static int popup_window_menu_iteam = 2131558587;
        public static int popup_window_text_loading = 2131558590;
        public static int test_item = 2131558651;
        public static int test_refresh = 2131558652;
        public static int title_iteam_layout = 2131558653;
        public static int title_layout = 2131558654;
        public static int view_title_ad = 2131558661;

        private layout() {
        }
    }

    public static final class string {
        public static int android6_permission_denied = 2131951652;
        public static int common_btn_002 = 2131951767;
        public static int common_btn_003 = 2131951768;
        public static int common_btn_004 = 2131951769;
        public static int file_no_access_permission = 2131951961;
        public static int image_saved_to_album = 2131951984;
        public static int import_prefix = 2131951986;
        public static int no_permission_apply = 2131952124;
        public static int permission_already_has = 2131952152;
        public static int recycler_tag = 2131952188;
        public static int share = 2131952300;

        private string() {
        }
    }

    public static final class styleable {
        public static int SingleTouchView_controlDrawable = 0;
        public static int SingleTouchView_controlLocation = 1;
        public static int SingleTouchView_degree = 2;
        public static int SingleTouchView_deleteDrawable = 3;
        public static int SingleTouchView_deleteLocation = 4;
        public static int SingleTouchView_editable = 5;
        public static int SingleTouchView_frameColor = 6;
        public static int SingleTouchView_framePadding = 7;
        public static int SingleTouchView_frameWidth = 8;
        public static int SingleTouchView_scale = 9;
        public static int SingleTouchView_src = 10;
        public static int common_menu_menu_is_right = 0;
        public static int common_menu_menu_src_icon = 1;
        public static int common_menu_menu_text = 2;
        public static int common_menu_menu_text_right = 3;
        public static int[] SingleTouchView = {2130968948, 2130968949, 2130969001, 2130969002, 2130969003, 2130969044, 2130969165, 2130969166, 2130969168, 2130969667, 2130969750};
        public static int[] common_menu = {2130969465, 2130969466, 2130969467, 2130969468};

        private styleable() {
        }
    }

}
