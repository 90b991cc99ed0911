package com.jalsafen.ttfzf;

/**
 * <p>
 * Description: R类
 */
public final class R {
    public static final class id {
        public static final int your_pwd = 0x7f0c02e7;

        public static final int xlistview_header_content = 0x7f0c0066;

        public static final int xlistview_header_text = 0x7f0c0067;

        public static final int xlistview_header_arrow = 0x7f0c006a;

        public static final int xlistview_header_hint_textview = 0x7f0c0068;

        public static final int xlistview_header_time = 0x7f0c0069;

        public static final int xlistview_header_progressbar = 0x7f0c006b;

        public static final int zztx_scro = 0x7f0c036f;

        public static final int zztx_edi = 0x7f0c0372;

        public static final int zztx_tx = 0x7f0c0373;

        public static final int zztx_drkt = 0x7f0c0375;

        public static final int zztx_syje = 0x7f0c0376;

        public static final int zztx_zje = 0x7f0c0377;

        public static final int zztx_order_list = 0x7f0c03e9;
    }

    public static final class drawable {
        public static final int a14 = 0x7f020000;

        public static final int a19 = 0x7f020001;

        public static final int abc_trade = 0x7f020002;

        public static final int add = 0x7f020003;

        public static final int add_white = 0x7f020004;

        public static final int app_icon_small = 0x7f020005;

        public static final int app_list_corner_round = 0x7f020006;

        public static final int app_list_corner_round_bottom = 0x7f020007;

        public static final int app_list_corner_round_bottom_up = 0x7f020008;

        public static final int app_list_corner_round_top = 0x7f020009;

        public static final int app_list_corner_round_top_up = 0x7f02000a;

        public static final int app_list_corner_round_up = 0x7f02000b;

        public static final int app_list_corner_shape = 0x7f02000c;

        public static final int app_list_corner_shape_up = 0x7f02000d;

        public static final int app_logo = 0x7f02000e;

        public static final int arror = 0x7f02000f;

        public static final int arror_orange = 0x7f020010;

        public static final int arrow = 0x7f020011;

        public static final int autolistview_arrow = 0x7f020012;

        public static final int back_img = 0x7f020013;

        public static final int back_img_active = 0x7f020014;

        public static final int background_stroke = 0x7f020015;

        public static final int bankbackground = 0x7f020016;

        public static final int bbpos_face = 0x7f020017;

        public static final int bg_adc = 0x7f020018;

        public static final int bg_bcm = 0x7f020019;

        public static final int bg_bob = 0x7f02001a;

        public static final int bg_boc = 0x7f02001b;

        public static final int bg_bos = 0x7f02001c;

        public static final int bg_ccb = 0x7f02001d;

        public static final int bg_ceb = 0x7f02001e;

        public static final int bg_cgb = 0x7f02001f;

        public static final int bg_cib = 0x7f020020;

        public static final int bg_cmb = 0x7f020021;

        public static final int bg_cmbc = 0x7f020022;

        public static final int bg_cncb = 0x7f020023;

        public static final int bg_hxb = 0x7f020024;

        public static final int bg_icbc = 0x7f020025;

        public static final int bg_nomorl = 0x7f020026;

        public static final int bg_pab = 0x7f020027;

        public static final int bg_popup = 0x7f020028;

        public static final int bg_psbc = 0x7f020029;

        public static final int bg_round = 0x7f02002a;

        public static final int bg_round_dark_green_to_dark = 0x7f02002b;

        public static final int bg_round_light_blue_to_dark = 0x7f02002c;

        public static final int bg_round_no_stroke = 0x7f02002d;

        public static final int bg_round_red_to_dar_red = 0x7f02002e;

        public static final int bg_spdb = 0x7f02002f;

        public static final int bg_vip = 0x7f020030;

        public static final int bg_xmccb = 0x7f020031;

        public static final int black = 0x7f020215;

        public static final int blank_icon = 0x7f020032;

        public static final int bob_trade = 0x7f020033;

        public static final int boc_trade = 0x7f020034;

        public static final int btn_blue_to_dark_round = 0x7f020035;

        public static final int btn_experience = 0x7f020036;

        public static final int btn_gray_style = 0x7f020037;

        public static final int btn_gray_to_white = 0x7f020038;

        public static final int btn_intro_style = 0x7f020039;

        public static final int btn_orange_style = 0x7f02003a;

        public static final int btn_red_to_dark = 0x7f02003b;

        public static final int btn_red_to_dark_rd = 0x7f02003c;

        public static final int btn_red_to_dark_round = 0x7f02003d;

        public static final int btn_red_to_dark_round_no_padding = 0x7f02003e;

        public static final int btn_regists = 0x7f02003f;

        public static final int btn_white_to_green_round = 0x7f020040;

        public static final int btn_white_to_grey = 0x7f020041;

        public static final int btn_white_to_lightgray = 0x7f020042;

        public static final int c821 = 0x7f020043;

        public static final int c821_face = 0x7f020044;

        public static final int card = 0x7f020045;

        public static final int ccb_trade = 0x7f020046;

        public static final int ccpb_bank_list = 0x7f020047;

        public static final int ccpb_bank_list_push = 0x7f020048;

        public static final int cebb_trade = 0x7f020049;

        public static final int change_tf = 0x7f02004a;

        public static final int change_tf_selsected = 0x7f02004b;

        public static final int change_transfee = 0x7f02004c;

        public static final int chaxun = 0x7f02004d;

        public static final int chaxun_active = 0x7f02004e;

        public static final int check_blank_bg = 0x7f02004f;

        public static final int check_line = 0x7f020050;

        public static final int checking_progress = 0x7f020051;

        public static final int chongzhi = 0x7f020052;

        public static final int chongzhi_active = 0x7f020053;

        public static final int cib_trade = 0x7f020054;

        public static final int cmb_trade = 0x7f020055;

        public static final int cmbc_trade = 0x7f020056;

        public static final int common_red_blue_btn_normal = 0x7f020057;

        public static final int common_red_btn = 0x7f020058;

        public static final int common_red_btn_click = 0x7f020059;

        public static final int common_red_btn_disable = 0x7f02005a;

        public static final int contact_blank_bg = 0x7f02005b;

        public static final int contact_divider = 0x7f02005c;

        public static final int contact_normal = 0x7f02005d;

        public static final int contact_pushed = 0x7f02005e;

        public static final int contact_style = 0x7f02005f;

        public static final int corner_round = 0x7f020060;

        public static final int corner_round_orange = 0x7f020061;

        public static final int corner_round_orange_full = 0x7f020062;

        public static final int custom_dialog_btn_cancel = 0x7f020063;

        public static final int custom_dialog_btn_cancel_pressed = 0x7f020064;

        public static final int custom_dialog_btn_cancel_selector = 0x7f020065;

        public static final int denglu = 0x7f020066;

        public static final int dev_m18 = 0x7f020067;

        public static final int dia_editext = 0x7f020068;

        public static final int dingdan = 0x7f020069;

        public static final int dingdan_active = 0x7f02006a;

        public static final int droid_round = 0x7f02006b;

        public static final int drop_down_shadow = 0x7f02006c;

        public static final int edit_input_round_style = 0x7f02006d;

        public static final int edit_input_style = 0x7f02006e;

        public static final int edit_input_style_1 = 0x7f02006f;

        public static final int edit_input_style_2 = 0x7f020070;

        public static final int edittext_corner_round = 0x7f020071;

        public static final int error_icon_small = 0x7f020072;

        public static final int float_box = 0x7f020073;

        public static final int game_recharge = 0x7f020074;

        public static final int game_recharge_active = 0x7f020075;

        public static final int gray_normal = 0x7f020076;

        public static final int gray_pressed = 0x7f020077;

        public static final int gray_shape_round = 0x7f020078;

        public static final int green_normal = 0x7f020079;

        public static final int green_pressed = 0x7f02007a;

        public static final int hand_icon = 0x7f02007b;

        public static final int header_bg = 0x7f02007c;

        public static final int help_expande = 0x7f02007d;

        public static final int help_nomal = 0x7f02007e;

        public static final int hqb_question = 0x7f02007f;

        public static final int hqb_set_up = 0x7f020080;

        public static final int huoqibao = 0x7f020081;

        public static final int huoqibao_active = 0x7f020082;

        public static final int hxb_trade = 0x7f020083;

        public static final int i21b = 0x7f020084;

        public static final int i21b_face = 0x7f020085;

        public static final int ic_arrow_drop_down_black_24dp = 0x7f020086;

        public static final int ic_card_back = 0x7f020087;

        public static final int ic_card_front = 0x7f020088;

        public static final int ic_card_vertical = 0x7f020089;

        public static final int ic_launcher = 0x7f02008a;

        public static final int ic_pulltorefresh_arrow = 0x7f02008b;

        public static final int ic_pulltorefresh_arrow_up = 0x7f02008c;

        public static final int icbc_trade = 0x7f02008d;

        public static final int icon_abc = 0x7f02008e;

        public static final int icon_anquanzhongxin = 0x7f02008f;

        public static final int icon_auth_failure = 0x7f020090;

        public static final int icon_bangzhuzhongxin = 0x7f020091;

        public static final int icon_bcm = 0x7f020092;

        public static final int icon_bob = 0x7f020093;

        public static final int icon_boc = 0x7f020094;

        public static final int icon_card = 0x7f020095;

        public static final int icon_ccb = 0x7f020096;

        public static final int icon_ceb = 0x7f020097;

        public static final int icon_cgb = 0x7f020098;

        public static final int icon_choose = 0x7f020099;

        public static final int icon_cib = 0x7f02009a;

        public static final int icon_close = 0x7f02009b;

        public static final int icon_cmb = 0x7f02009c;

        public static final int icon_cmbc = 0x7f02009d;

        public static final int icon_cncb = 0x7f02009e;

        public static final int icon_debit_bj = 0x7f02009f;

        public static final int icon_empty = 0x7f0200a0;

        public static final int icon_error = 0x7f0200a1;

        public static final int icon_error_ima = 0x7f0200a2;

        public static final int icon_erweima = 0x7f0200a3;

        public static final int icon_face = 0x7f0200a4;

        public static final int icon_faqi = 0x7f0200a5;

        public static final int icon_gongshang = 0x7f0200a6;

        public static final int icon_guanlian_red = 0x7f0200a7;

        public static final int icon_guanyuwomen = 0x7f0200a8;

        public static final int icon_guize = 0x7f0200a9;

        public static final int icon_guizhe = 0x7f0200aa;

        public static final int icon_hxb = 0x7f0200ab;

        public static final int icon_icbc = 0x7f0200ac;

        public static final int icon_ishua_activity = 0x7f0200ad;

        public static final int icon_jiantou = 0x7f0200ae;

        public static final int icon_jiaoyijilu = 0x7f0200af;

        public static final int icon_jiesuantixing = 0x7f0200b0;

        public static final int icon_jijuguanli = 0x7f0200b1;

        public static final int icon_js_info = 0x7f0200b2;

        public static final int icon_jump_blue = 0x7f0200b3;

        public static final int icon_jump_gray = 0x7f0200b4;

        public static final int icon_lianxiwomenpng = 0x7f0200b5;

        public static final int icon_medal = 0x7f0200b6;

        public static final int icon_msg = 0x7f0200b7;

        public static final int icon_msg_empty = 0x7f0200b8;

        public static final int icon_notchoose = 0x7f0200b9;

        public static final int icon_notice_read = 0x7f0200ba;

        public static final int icon_notification = 0x7f0200bb;

        public static final int icon_pab = 0x7f0200bc;

        public static final int icon_point = 0x7f0200bd;

        public static final int icon_point_pre = 0x7f0200be;

        public static final int icon_prompt = 0x7f0200bf;

        public static final int icon_prompt_blue = 0x7f0200c0;

        public static final int icon_prompt_red = 0x7f0200c1;

        public static final int icon_psbc = 0x7f0200c2;

        public static final int icon_red_circle = 0x7f0200c3;

        public static final int icon_sfz_bm = 0x7f0200c4;

        public static final int icon_sfz_sc = 0x7f0200c5;

        public static final int icon_sfz_zm = 0x7f0200c6;

        public static final int icon_share = 0x7f0200c7;

        public static final int icon_shibai = 0x7f0200c8;

        public static final int icon_shoukuantongjixinxi = 0x7f0200c9;

        public static final int icon_sousuo = 0x7f0200ca;

        public static final int icon_spdb = 0x7f0200cb;

        public static final int icon_stub = 0x7f0200cc;

        public static final int icon_success = 0x7f0200cd;

        public static final int icon_tietixing = 0x7f0200ce;

        public static final int icon_wo_user = 0x7f0200cf;

        public static final int icon_xiaoxi = 0x7f0200d0;

        public static final int icon_xmccb = 0x7f0200d1;

        public static final int icon_xuanze = 0x7f0200d2;

        public static final int icon_zhongyaogomggao = 0x7f0200d3;

        public static final int icon_zizhutixianlishi = 0x7f0200d4;

        public static final int icon_zizhutixianshuoming = 0x7f0200d5;

        public static final int id_bg = 0x7f0200d6;

        public static final int img_a14 = 0x7f0200d7;

        public static final int img_a19 = 0x7f0200d8;

        public static final int img_c821 = 0x7f0200d9;

        public static final int img_face = 0x7f0200da;

        public static final int img_face_yes = 0x7f0200db;

        public static final int img_i21b = 0x7f0200dc;

        public static final int img_ld18 = 0x7f0200dd;

        public static final int img_light = 0x7f0200de;

        public static final int img_m188 = 0x7f0200df;

        public static final int img_m35 = 0x7f0200e0;

        public static final int img_me30 = 0x7f0200e1;

        public static final int img_mf60 = 0x7f0200e2;

        public static final int img_n38 = 0x7f0200e3;

        public static final int img_p27 = 0x7f0200e4;

        public static final int img_tongyong_trade = 0x7f0200e5;

        public static final int img_ty633 = 0x7f0200e6;

        public static final int img_xinyong = 0x7f0200e7;

        public static final int img_xinyong_yes = 0x7f0200e8;

        public static final int initialization_divider = 0x7f0200e9;

        public static final int ishua = 0x7f0200ea;

        public static final int ishua_active = 0x7f0200eb;

        public static final int jiantou_bom = 0x7f0200ec;

        public static final int jpush_ic_richpush_actionbar_back = 0x7f0200ed;

        public static final int jpush_ic_richpush_actionbar_divider = 0x7f0200ee;

        public static final int jpush_richpush_btn_selector = 0x7f0200ef;

        public static final int jpush_richpush_progressbar = 0x7f0200f0;

        public static final int kuang = 0x7f0200f1;

        public static final int layout_red_to_dark = 0x7f0200f2;

        public static final int light_blue_to_dark = 0x7f0200f3;

        public static final int line = 0x7f0200f4;

        public static final int list_background = 0x7f020216;

        public static final int list_divider_item = 0x7f0200f5;

        public static final int list_item_alert = 0x7f0200f6;

        public static final int list_line = 0x7f0200f7;

        public static final int list_style = 0x7f0200f8;

        public static final int listview_divider_line = 0x7f0200f9;

        public static final int listview_item_selector = 0x7f0200fa;

        public static final int lixibao = 0x7f0200fb;

        public static final int lixibao_active = 0x7f0200fc;

        public static final int loading_icon = 0x7f0200fd;

        public static final int login_icon = 0x7f0200fe;

        public static final int logo = 0x7f0200ff;

        public static final int logo_first_use = 0x7f020100;

        public static final int lottery_ticket = 0x7f020101;

        public static final int lottery_ticket_active = 0x7f020102;

        public static final int ltgray = 0x7f020217;

        public static final int ltyellow = 0x7f020218;

        public static final int m1210 = 0x7f020103;

        public static final int m188 = 0x7f020104;

        public static final int m188_face = 0x7f020105;

        public static final int m18_face = 0x7f020106;

        public static final int m35 = 0x7f020107;

        public static final int m35_face = 0x7f020108;

        public static final int main_header_back_style = 0x7f020109;

        public static final int main_header_bg_style = 0x7f02010a;

        public static final int me11 = 0x7f02010b;

        public static final int me11_face = 0x7f02010c;

        public static final int me30_face = 0x7f02010d;

        public static final int mf60 = 0x7f02010e;

        public static final int mf60_face = 0x7f02010f;

        public static final int money_box = 0x7f020110;

        public static final int msg_center_dialog_white_bground = 0x7f020111;

        public static final int msg_center_time_round = 0x7f020112;

        public static final int namcard_picker_bkg_hover = 0x7f020219;

        public static final int namcard_picker_bkg_normal = 0x7f02021a;

        public static final int nfc_bg_new = 0x7f020113;

        public static final int nfc_bg_two = 0x7f020114;

        public static final int nfc_show = 0x7f020115;

        public static final int notice_bg_round = 0x7f020116;

        public static final int notice_list = 0x7f020117;

        public static final int notice_list_active = 0x7f020118;

        public static final int cytalin_background_animation = 0x7f020119;

        public static final int cytalin_background_normal = 0x7f02011a;

        public static final int cytalin_background_warning = 0x7f02011b;

        public static final int cytalin_bottom_yitulogo = 0x7f02011c;

        public static final int cytalin_button_backgroud = 0x7f02011d;

        public static final int cytalin_camera_actionbar_translucent = 0x7f02011e;

        public static final int cytalin_camera_alt_white_48dp = 0x7f02011f;

        public static final int cytalin_camera_bg_pressed = 0x7f020120;

        public static final int cytalin_camera_bg_pressed_exit_fading = 0x7f020121;

        public static final int cytalin_camera_btn_new_shutter = 0x7f020122;

        public static final int cytalin_camera_btn_shutter_default = 0x7f020123;

        public static final int cytalin_camera_btn_shutter_pressed = 0x7f020124;

        public static final int cytalin_camera_camera_bg = 0x7f020125;

        public static final int cytalin_camera_guide_face_line = 0x7f020126;

        public static final int cytalin_camera_list_pressed_holo_light = 0x7f020127;

        public static final int cytalin_camera_setting_picker = 0x7f020128;

        public static final int cytalin_circular_progress_bar = 0x7f020129;

        public static final int cytalin_circular_progress_bar_bg_transparent = 0x7f02012a;

        public static final int cytalin_circular_progress_bar_inner = 0x7f02012b;

        public static final int cytalin_close_icon = 0x7f02012c;

        public static final int cytalin_face_black_shadow = 0x7f02012d;

        public static final int cytalin_face_black_shadow2 = 0x7f02012e;

        public static final int cytalin_face_idcard_shade_skeleton_minimum1 = 0x7f02012f;

        public static final int cytalin_face_idcard_shade_skeleton_minimum2 = 0x7f020130;

        public static final int cytalin_face_idcard_shade_skeleton_minimum3 = 0x7f020131;

        public static final int cytalin_face_login_button_backgroud = 0x7f020132;

        public static final int cytalin_face_skeleton_minimum2 = 0x7f020133;

        public static final int cytalin_face_white_36dp = 0x7f020134;

        public static final int cytalin_hint_text_wrapper = 0x7f020135;

        public static final int cytalin_image_grey600_48dp = 0x7f020136;

        public static final int cytalin_normative_gestures = 0x7f020137;

        public static final int cytalin_scan_line = 0x7f020138;

        public static final int cytalin_startcamera_button_bg = 0x7f020139;

        public static final int cytalin_word_blink = 0x7f02013a;

        public static final int orange_normal = 0x7f02013b;

        public static final int orange_pressed = 0x7f02013c;

        public static final int order_bg = 0x7f02013d;

        public static final int order_blank_bg = 0x7f02013e;

        public static final int order_list_header = 0x7f02013f;

        public static final int order_pay_blank_bg = 0x7f020140;

        public static final int other_tool = 0x7f020141;

        public static final int p27 = 0x7f020142;

        public static final int p27_face = 0x7f020143;

        public static final int pab_trade = 0x7f020144;

        public static final int paying_line = 0x7f020145;

        public static final int photo = 0x7f020146;

        public static final int pic_contrary_rg = 0x7f020147;

        public static final int pic_holder_rg = 0x7f020148;

        public static final int pic_positive_rg = 0x7f020149;

        public static final int point_right = 0x7f02014a;

        public static final int point_right_gray = 0x7f02014b;

        public static final int pos_icon_bg = 0x7f02014c;

        public static final int progressbar_list = 0x7f02014d;

        public static final int progressbar_list_load = 0x7f02014e;

        public static final int psbc_trade = 0x7f02014f;

        public static final int push_bg = 0x7f020150;

        public static final int qpos = 0x7f020151;

        public static final int qpos_a14 = 0x7f020152;

        public static final int qrcode_scan_line = 0x7f020153;

        public static final int radio_nol = 0x7f020154;

        public static final int radio_sel = 0x7f020155;

        public static final int raise_limit_ing = 0x7f020156;

        public static final int raise_limit_success = 0x7f020157;

        public static final int real_name_btn_disable = 0x7f020158;

        public static final int real_name_btn_normal = 0x7f020159;

        public static final int real_name_grey_btn = 0x7f02015a;

        public static final int real_name_red_btn = 0x7f02015b;

        public static final int real_name_rz_shape = 0x7f02015c;

        public static final int rectangle_box = 0x7f02015d;

        public static final int red_btn_disable = 0x7f02015e;

        public static final int regist_checkbox = 0x7f02015f;

        public static final int regist_checkbox_slect = 0x7f020160;

        public static final int regist_red_btn = 0x7f020161;

        public static final int regist_red_btn_disable = 0x7f020162;

        public static final int reswipe_normal = 0x7f020163;

        public static final int reswipe_pressed = 0x7f020164;

        public static final int return_bt_style = 0x7f020165;

        public static final int rz_bg = 0x7f020166;

        public static final int rz_btn = 0x7f020167;

        public static final int rz_fail = 0x7f020168;

        public static final int rz_success = 0x7f020169;

        public static final int rz_xykzm = 0x7f02016a;

        public static final int safe_changepwd = 0x7f02016b;

        public static final int selected_dev = 0x7f02016c;

        public static final int selector = 0x7f02016d;

        public static final int selector_black_to_blue = 0x7f02016e;

        public static final int selector_button_manage_bg = 0x7f02016f;

        public static final int selector_product = 0x7f020170;

        public static final int seletor_stroke_lightred = 0x7f020171;

        public static final int sfz_fm = 0x7f020172;

        public static final int sfz_zm = 0x7f020173;

        public static final int sfz_zmm = 0x7f020174;

        public static final int shadow_background = 0x7f020175;

        public static final int shape_bg_listview = 0x7f020176;

        public static final int shape_bottom_corner_no_top_line = 0x7f020177;

        public static final int shape_no_corner_without_bottom = 0x7f020178;

        public static final int shape_order_screen_title = 0x7f020179;

        public static final int shape_round_point = 0x7f02017a;

        public static final int shar_pay_one = 0x7f02017b;

        public static final int shoukuan = 0x7f02017c;

        public static final int shoukuan_active = 0x7f02017d;

        public static final int shoulder = 0x7f02017e;

        public static final int sign_pic_fail = 0x7f02017f;

        public static final int sign_pic_succ = 0x7f020180;

        public static final int slector_regist_checbox = 0x7f020181;

        public static final int spdb_trade = 0x7f020182;

        public static final int spinner_drawable = 0x7f020183;

        public static final int spinner_normal = 0x7f020184;

        public static final int spinner_pressed = 0x7f020185;

        public static final int spinner_style = 0x7f020186;

        public static final int ssdk_auth_title_back = 0x7f020187;

        public static final int ssdk_back_arr = 0x7f020188;

        public static final int ssdk_logo = 0x7f020189;

        public static final int ssdk_oks_classic_alipay = 0x7f02018a;

        public static final int ssdk_oks_classic_alipaymoments = 0x7f02018b;

        public static final int ssdk_oks_classic_bluetooth = 0x7f02018c;

        public static final int ssdk_oks_classic_check_checked = 0x7f02018d;

        public static final int ssdk_oks_classic_check_default = 0x7f02018e;

        public static final int ssdk_oks_classic_douban = 0x7f02018f;

        public static final int ssdk_oks_classic_dropbox = 0x7f020190;

        public static final int ssdk_oks_classic_email = 0x7f020191;

        public static final int ssdk_oks_classic_evernote = 0x7f020192;

        public static final int ssdk_oks_classic_facebook = 0x7f020193;

        public static final int ssdk_oks_classic_facebookmessenger = 0x7f020194;

        public static final int ssdk_oks_classic_flickr = 0x7f020195;

        public static final int ssdk_oks_classic_foursquare = 0x7f020196;

        public static final int ssdk_oks_classic_googleplus = 0x7f020197;

        public static final int ssdk_oks_classic_instagram = 0x7f020198;

        public static final int ssdk_oks_classic_instapaper = 0x7f020199;

        public static final int ssdk_oks_classic_kaixin = 0x7f02019a;

        public static final int ssdk_oks_classic_kakaostory = 0x7f02019b;

        public static final int ssdk_oks_classic_kakaotalk = 0x7f02019c;

        public static final int ssdk_oks_classic_laiwang = 0x7f02019d;

        public static final int ssdk_oks_classic_laiwangmoments = 0x7f02019e;

        public static final int ssdk_oks_classic_line = 0x7f02019f;

        public static final int ssdk_oks_classic_linkedin = 0x7f0201a0;

        public static final int ssdk_oks_classic_mingdao = 0x7f0201a1;

        public static final int ssdk_oks_classic_pinterest = 0x7f0201a2;

        public static final int ssdk_oks_classic_platform_cell_back = 0x7f0201a3;

        public static final int ssdk_oks_classic_platfrom_cell_back_nor = 0x7f02021b;

        public static final int ssdk_oks_classic_platfrom_cell_back_sel = 0x7f02021c;

        public static final int ssdk_oks_classic_pocket = 0x7f0201a4;

        public static final int ssdk_oks_classic_progressbar = 0x7f0201a5;

        public static final int ssdk_oks_classic_qq = 0x7f0201a6;

        public static final int ssdk_oks_classic_qzone = 0x7f0201a7;

        public static final int ssdk_oks_classic_renren = 0x7f0201a8;
    }
}
