package com.jalsafen.ttfzf;

public final class R {
    public static final class xml {
        public static final int file_paths = 0x7f050000;
        public static final int cytalin_camera_camera_preferences = 0x7f050001;
    }

    public static final class style {

        public static final int AnimBottom = 0x7f090005;
        public static final int Dialog = 0x7f090006;
        public static final int EditTextStyle = 0x7f090007;

        public static final int FirstTitleStyle = 0x7f090008;
        public static final int Holo_ActionBar = 0x7f090000;
        public static final int MyDialogStyle = 0x7f090009;
        public static final int MyDialogs = 0x7f09000a;
        public static final int OnScreenHintTextAppearance = 0x7f09000b;
        public static final int OnScreenHintTextAppearance_Small = 0x7f09000c;
        public static final int PopupTitleSeparator = 0x7f09000d;
        public static final int PopupTitleText = 0x7f09000e;
        public static final int ReviewControlIcon = 0x7f09000f;
        public static final int SampleAppTheme = 0x7f090010;
        public static final int SettingItemList = 0x7f090011;
        public static final int SettingItemTitle = 0x7f090012;
        public static final int SettingPopupWindow = 0x7f090013;
        public static final int SettingRow = 0x7f090014;
        public static final int SubTitleStyle = 0x7f090015;
        public static final int SwitcherButton = 0x7f090001;
        public static final int Theme_Camera = 0x7f090002;
        public static final int Theme_FloatActivity = 0x7f090016;
        public static final int Theme_ProxyLauncher = 0x7f090003;
        public static final int btn_style = 0x7f090017;
        public static final int change_trans_free_styl = 0x7f090018;
        public static final int check_device_dialog = 0x7f090019;
        public static final int et_style = 0x7f09001a;
        public static final int et_style_1 = 0x7f09001b;
        public static final int line = 0x7f09001c;
        public static final int login_btn = 0x7f09001d;
        public static final int my_dialog = 0x7f09001e;
        public static final int cytalin_camera_SwitcherButton = 0x7f090004;
        public static final int regist_three_check_box = 0x7f09001f;
        public static final int router_base_btn = 0x7f090020;
        public static final int router_base_ll = 0x7f090021;
        public static final int router_base_style = 0x7f090022;
        public static final int take_photo_anim = 0x7f090023;
        public static final int text_item_style = 0x7f090024;
        public static final int text_title_style = 0x7f090025;
        public static final int user_activity_btn = 0x7f090026;
        public static final int widget_listview_style = 0x7f090027;
        public static final int widget_listview_style2 = 0x7f090028;
        public static final int widget_listview_style_n = 0x7f090029;
    }

    public static final class string {
        public static final int about_us_checkupdate = 0x7f080055;
        public static final int about_us_vosioncode = 0x7f080056;
        public static final int account = 0x7f080057;
        public static final int act_device_hint_content = 0x7f080058;
        public static final int action_cancel = 0x7f080059;
        public static final int action_code = 0x7f08005a;
        public static final int action_ok = 0x7f08005b;
        public static final int acturl_amount_title = 0x7f08005c;
        public static final int add_other_creditcard = 0x7f08005d;
        public static final int add_personal_info = 0x7f08005e;
        public static final int adout_us_officialwebsite = 0x7f08005f;
        public static final int again_rz_btn = 0x7f080060;
        public static final int aid_test_btn_text = 0x7f080061;
        public static final int app_name = 0x7f080062;
        public static final int app_question = 0x7f080063;
        public static final int app_update_btn_cancel = 0x7f080064;
        public static final int app_update_btn_dnld = 0x7f080065;
        public static final int app_update_btn_exit = 0x7f080066;
        public static final int app_update_btn_install = 0x7f080067;
        public static final int app_update_btn_next = 0x7f080068;
        public static final int app_update_check_title = 0x7f080069;
        public static final int app_update_force = 0x7f08006a;
        public static final int app_update_no_update = 0x7f08006b;
        public static final int app_update_optional = 0x7f08006c;
        public static final int app_update_percent = 0x7f08006d;
        public static final int app_update_size = 0x7f08006e;
        public static final int app_update_title = 0x7f08006f;
        public static final int at_text = 0x7f080070;
        public static final int auth_info_ing_check_msg = 0x7f080071;
        public static final int balance_ = 0x7f080072;
        public static final int balance_canuse = 0x7f080073;
        public static final int balance_cardno = 0x7f080074;
        public static final int balance_error_code_1 = 0x7f080075;
        public static final int balance_failed = 0x7f080076;
        public static final int balance_out = 0x7f080077;
        public static final int balance_result_success = 0x7f080078;
        public static final int balance_time = 0x7f080079;
        public static final int balancing = 0x7f08007a;
        public static final int bank_account = 0x7f08007b;
        public static final int bank_account_name_text = 0x7f08007c;
        public static final int bank_account_text = 0x7f08007d;
        public static final int bank_card_sequence = 0x7f08007e;
        public static final int bank_name = 0x7f08007f;
        public static final int bank_name_text = 0x7f080080;
        public static final int bind_dev_delay10 = 0x7f080081;
        public static final int bind_device_already = 0x7f080082;
        public static final int bind_device_data_lost = 0x7f080083;
        public static final int bind_device_tips_0 = 0x7f080084;
        public static final int bind_device_tips_1 = 0x7f080085;
        public static final int bind_device_tips_2 = 0x7f080086;
        public static final int bind_device_tips_3 = 0x7f080087;
        public static final int bind_device_title = 0x7f080088;
        public static final int bind_no_device = 0x7f080089;
        public static final int bind_one_device_tip = 0x7f08008a;
        public static final int bind_only_one_device = 0x7f08008b;
        public static final int bind_over = 0x7f08008c;
        public static final int bt_conn_fail = 0x7f08008d;
        public static final int bt_conn_time_out = 0x7f08008e;
        public static final int btn_back = 0x7f08008f;
        public static final int btn_cancel = 0x7f080090;
        public static final int btn_continue_swipe = 0x7f080091;
        public static final int btn_logout = 0x7f080092;
        public static final int btn_next = 0x7f080093;
        public static final int btn_ok = 0x7f080094;
        public static final int btn_pay = 0x7f080095;
        public static final int btn_pay_sure = 0x7f080096;
        public static final int btn_start_use = 0x7f080097;
        public static final int camara = 0x7f080098;
        public static final int card_no_title = 0x7f080099;
        public static final int card_type_map_credit_card = 0x7f08009a;
        public static final int card_type_map_debit_card = 0x7f08009b;
        public static final int card_type_map_prepaid_card = 0x7f08009c;
        public static final int card_type_map_semi_credit_card = 0x7f08009d;
        public static final int ccpb_bank_list1 = 0x7f08009e;
        public static final int ccpb_bank_list2 = 0x7f08009f;
        public static final int ccpb_bank_list3 = 0x7f0800a0;
        public static final int ccpb_bank_support_tips = 0x7f0800a1;
        public static final int ccpb_card_title = 0x7f0800a2;
        public static final int ccpb_edit_text_hint = 0x7f0800a3;
        public static final int ccpb_edit_text_hint_2 = 0x7f0800a4;
        public static final int ccpb_edit_text_tips = 0x7f0800a5;
        public static final int ccpb_edit_text_tips_0 = 0x7f0800a6;
        public static final int ccpb_edit_text_tips_1 = 0x7f0800a7;
        public static final int ccpb_error_code_05 = 0x7f0800a8;
        public static final int ccpb_error_code_13 = 0x7f0800a9;
        public static final int ccpb_error_code_14 = 0x7f0800aa;
        public static final int ccpb_error_code_45 = 0x7f0800ab;
        public static final int ccpb_error_code_51 = 0x7f0800ac;
        public static final int ccpb_error_code_54 = 0x7f0800ad;
        public static final int ccpb_error_code_55 = 0x7f0800ae;
        public static final int ccpb_error_code_61 = 0x7f0800af;
        public static final int ccpb_error_code_62 = 0x7f0800b0;
        public static final int ccpb_error_code_64 = 0x7f0800b1;
        public static final int ccpb_error_code_98 = 0x7f0800b2;
        public static final int ccpb_error_code_CE = 0x7f0800b3;
        public static final int ccpb_error_code_CM = 0x7f0800b4;
        public static final int ccpb_error_code_E4 = 0x7f0800b5;
        public static final int ccpb_error_code_E5 = 0x7f0800b6;
        public static final int ccpb_error_code_E7 = 0x7f0800b7;
        public static final int ccpb_error_code_T2 = 0x7f0800b8;
        public static final int ccpb_pay_continue_btn_text = 0x7f0800b9;
        public static final int ccpb_pay_result_failed = 0x7f0800ba;
        public static final int ccpb_pay_result_ok = 0x7f0800bb;
        public static final int ccpb_pay_result_unknown = 0x7f0800bc;
        public static final int ccpb_text_tips = 0x7f0800bd;
        public static final int change_pw_ing = 0x7f0800be;
        public static final int change_pwd_success = 0x7f0800bf;
        public static final int check_bt_link_status_btn_text = 0x7f0800c0;
        public static final int check_device_success = 0x7f0800c1;
        public static final int check_device_timeout = 0x7f0800c2;
        public static final int checking_device = 0x7f0800c3;
        public static final int chg_again_pwd_hint = 0x7f0800c4;
        public static final int chg_input_8_16 = 0x7f0800c5;
        public static final int chg_input_num_letter = 0x7f0800c6;
        public static final int chg_new_pwd_hint = 0x7f0800c7;
        public static final int chg_no_equal_pwd_hint = 0x7f0800c8;
        public static final int chg_not_equal_pwd_hint = 0x7f0800c9;
        public static final int chg_old_pwd_hint = 0x7f0800ca;
        public static final int chg_pwd_title = 0x7f0800cb;
        public static final int chg_success = 0x7f0800cc;
        public static final int chg_tre_btn = 0x7f0800cd;
        public static final int chg_tre_textview1 = 0x7f0800ce;
        public static final int chg_tre_titile = 0x7f0800cf;
        public static final int chose_divice_tips = 0x7f0800d0;
        public static final int chose_divice_title = 0x7f0800d1;
        public static final int clear_sign = 0x7f0800d2;
        public static final int close_bt_divice_tips = 0x7f0800d3;
        public static final int common_reason = 0x7f0800d4;
        public static final int conn_bt_divice_tips = 0x7f0800d5;
        public static final int connect_device_tips = 0x7f0800d6;
        public static final int consume = 0x7f0800d7;
        public static final int consume_ = 0x7f0800d8;
        public static final int consume_amount = 0x7f0800d9;
        public static final int consume_amount_hint = 0x7f0800da;
        public static final int consume_card_no = 0x7f0800db;
        public static final int consume_next = 0x7f0800dc;
        public static final int contact_label = 0x7f0800dd;
        public static final int content_sub_title1 = 0x7f0800de;
        public static final int content_sub_title1_2 = 0x7f0800df;
        public static final int content_sub_title2 = 0x7f0800e0;
        public static final int count_down = 0x7f0800e1;
        public static final int cp_fail_text = 0x7f0800e2;
        public static final int cp_succ_text = 0x7f0800e3;
        public static final int credit_card_verify_success = 0x7f0800e4;
        public static final int credit_done_fail = 0x7f0800e5;
        public static final int credit_done_limit = 0x7f0800e6;
        public static final int credit_done_limit_content = 0x7f0800e7;
        public static final int credit_done_nosupport = 0x7f0800e8;
        public static final int credit_done_success = 0x7f0800e9;
        public static final int credit_done_unvaldt = 0x7f0800ea;
        public static final int credit_done_unvaldt_new = 0x7f0800eb;
        public static final int credit_done_valdting = 0x7f0800ec;
        public static final int cv_card_valid_t = 0x7f0800ed;
        public static final int cv_check_code_t = 0x7f0800ee;
        public static final int cv_cvv2_t = 0x7f0800ef;
        public static final int cv_id_card_t = 0x7f0800f0;
        public static final int cv_input_t = 0x7f0800f1;
        public static final int cv_input_t2 = 0x7f0800f2;
        public static final int cv_input_t3 = 0x7f0800f3;
        public static final int cv_input_t4 = 0x7f0800f4;
        public static final int cv_input_t5 = 0x7f0800f5;
        public static final int cv_input_t6 = 0x7f0800f6;
        public static final int cv_phone_no_t = 0x7f0800f7;
        public static final int cv_phone_no_t2 = 0x7f0800f8;
        public static final int cv_title = 0x7f0800f9;
        public static final int cv_veri_code_btn_hint = 0x7f0800fa;
        public static final int cz_amount_title = 0x7f0800fb;
        public static final int cz_result_failed = 0x7f0800fc;
        public static final int deal_today = 0x7f0800fd;
        public static final int debit_info_current_debit_product = 0x7f0800fe;
        public static final int debit_info_debit_time = 0x7f0800ff;
        public static final int debit_info_friend_notice = 0x7f080100;
        public static final int debit_info_friend_notice_content = 0x7f080101;
        public static final int debit_info_friend_notice_content_2 = 0x7f080102;
        public static final int debit_info_max_debit_limit = 0x7f080103;
        public static final int debit_info_min_debit_limit = 0x7f080104;
        public static final int debit_info_no_product_notice = 0x7f080105;
        public static final int debit_info_notice = 0x7f080106;
        public static final int debit_info_out_time = 0x7f080107;
        public static final int debit_info_safe_withdraw_rule = 0x7f080108;
        public static final int debit_info_safe_withdraw_rule_content = 0x7f080109;
        public static final int debit_info_up_rz = 0x7f08010a;
        public static final int delete_card = 0x7f08010b;
        public static final int device_out = 0x7f08010c;
        public static final int enter_psw_end = 0x7f08010d;
        public static final int enter_psw_tips1 = 0x7f08010e;
        public static final int enter_psw_tips2 = 0x7f08010f;
        public static final int enter_psw_tips3 = 0x7f080110;
        public static final int enter_pwd_helper = 0x7f080111;
        public static final int ep_sign_pic_title = 0x7f080112;
        public static final int err_01 = 0x7f080113;
        public static final int err_02 = 0x7f080114;
        public static final int err_022 = 0x7f080115;
        public static final int err_03 = 0x7f080116;
        public static final int err_04 = 0x7f080117;
        public static final int err_05 = 0x7f080118;
        public static final int err_06 = 0x7f080119;
        public static final int err_07 = 0x7f08011a;
        public static final int err_08 = 0x7f08011b;
        public static final int err_09 = 0x7f08011c;
        public static final int err_10 = 0x7f08011d;
        public static final int err_100 = 0x7f08011e;
        public static final int err_101 = 0x7f08011f;
        public static final int err_102 = 0x7f080120;
        public static final int err_103 = 0x7f080121;
        public static final int err_104 = 0x7f080122;
        public static final int err_105 = 0x7f080123;
        public static final int err_106 = 0x7f080124;
        public static final int err_107 = 0x7f080125;
        public static final int err_108 = 0x7f080126;
        public static final int err_109 = 0x7f080127;
        public static final int err_11 = 0x7f080128;
        public static final int err_110 = 0x7f080129;
        public static final int err_111 = 0x7f08012a;
        public static final int err_112 = 0x7f08012b;
        public static final int err_113 = 0x7f08012c;
        public static final int err_114 = 0x7f08012d;
        public static final int err_115 = 0x7f08012e;
        public static final int err_116 = 0x7f08012f;
        public static final int err_117 = 0x7f080130;
        public static final int err_118 = 0x7f080131;
        public static final int err_119 = 0x7f080132;
        public static final int err_12 = 0x7f080133;
        public static final int err_120 = 0x7f080134;
        public static final int err_121 = 0x7f080135;
        public static final int err_122 = 0x7f080136;
        public static final int err_123 = 0x7f080137;
        public static final int err_124 = 0x7f080138;
        public static final int err_125 = 0x7f080139;
        public static final int err_126 = 0x7f08013a;
        public static final int err_127 = 0x7f08013b;
        public static final int err_128 = 0x7f08013c;
        public static final int err_129 = 0x7f08013d;
        public static final int err_13 = 0x7f08013e;
        public static final int err_130 = 0x7f08013f;
        public static final int err_131 = 0x7f080140;
        public static final int err_132 = 0x7f080141;
        public static final int err_133 = 0x7f080142;
        public static final int err_134 = 0x7f080143;
        public static final int err_135 = 0x7f080144;
        public static final int err_136 = 0x7f080145;
        public static final int err_137 = 0x7f080146;
        public static final int err_138 = 0x7f080147;
        public static final int err_14 = 0x7f080148;
        public static final int err_15 = 0x7f080149;
        public static final int err_16 = 0x7f08014a;
        public static final int err_17 = 0x7f08014b;
        public static final int err_19 = 0x7f08014c;
        public static final int err_20 = 0x7f08014d;
        public static final int err_21 = 0x7f08014e;
        public static final int err_22 = 0x7f08014f;
        public static final int err_23 = 0x7f080150;
        public static final int err_24 = 0x7f080151;
        public static final int err_25 = 0x7f080152;
        public static final int err_26 = 0x7f080153;
        public static final int err_27 = 0x7f080154;
        public static final int err_28 = 0x7f080155;
        public static final int err_51 = 0x7f080156;
        public static final int err_52 = 0x7f080157;
        public static final int err_53 = 0x7f080158;
        public static final int err_54 = 0x7f080159;
        public static final int err_55 = 0x7f08015a;
        public static final int err_56 = 0x7f08015b;
        public static final int err_57 = 0x7f08015c;
        public static final int err_58 = 0x7f08015d;
        public static final int err_60 = 0x7f08015e;
        public static final int err_68 = 0x7f08015f;
        public static final int err_69 = 0x7f080160;
        public static final int err_70 = 0x7f080161;
        public static final int err_71 = 0x7f080162;
        public static final int err_72 = 0x7f080163;
        public static final int err_73 = 0x7f080164;
        public static final int err_74 = 0x7f080165;
        public static final int err_75 = 0x7f080166;
        public static final int err_76 = 0x7f080167;
        public static final int err_77 = 0x7f080168;
        public static final int err_78 = 0x7f080169;
        public static final int err_79 = 0x7f08016a;
        public static final int err_80 = 0x7f08016b;
        public static final int err_81 = 0x7f08016c;
        public static final int err_82 = 0x7f08016d;
        public static final int err_83 = 0x7f08016e;
        public static final int err_84 = 0x7f08016f;
        public static final int err_85 = 0x7f080170;
        public static final int err_86 = 0x7f080171;
        public static final int err_87 = 0x7f080172;
        public static final int err_88 = 0x7f080173;
        public static final int err_89 = 0x7f080174;
        public static final int err_90 = 0x7f080175;
        public static final int err_91 = 0x7f080176;
        public static final int err_92 = 0x7f080177;
        public static final int err_93 = 0x7f080178;
        public static final int err_94 = 0x7f080179;
        public static final int err_95 = 0x7f08017a;
        public static final int err_96 = 0x7f08017b;
        public static final int err_97 = 0x7f08017c;
        public static final int err_98 = 0x7f08017d;
        public static final int err_99 = 0x7f08017e;
        public static final int error_call_dev = 0x7f08017f;
        public static final int error_cancel_trade_tips = 0x7f080180;
        public static final int error_code_03 = 0x7f080181;
        public static final int error_code_13 = 0x7f080182;
        public static final int error_code_15 = 0x7f080183;
        public static final int error_code_31 = 0x7f080184;
        public static final int error_code_38 = 0x7f080185;
        public static final int error_code_51 = 0x7f080186;
        public static final int error_code_54 = 0x7f080187;
        public static final int error_code_55 = 0x7f080188;
        public static final int error_code_55_1 = 0x7f080189;
        public static final int error_code_56 = 0x7f08018a;
        public static final int error_code_57 = 0x7f08018b;
        public static final int error_code_58 = 0x7f08018c;
        public static final int error_code_61 = 0x7f08018d;
        public static final int error_code_65 = 0x7f08018e;
        public static final int error_code_68 = 0x7f08018f;
        public static final int error_code_75 = 0x7f080190;
        public static final int error_code_77 = 0x7f080191;
        public static final int error_code_96 = 0x7f080192;
        public static final int error_code_96_2 = 0x7f080193;
        public static final int error_code_99 = 0x7f080194;
        public static final int error_code_A0 = 0x7f080195;
        public static final int error_conform_order = 0x7f080196;
        public static final int error_final_server = 0x7f080197;
        public static final int error_forced_out_card = 0x7f080198;
        public static final int error_illegal_param = 0x7f080199;
        public static final int error_illegal_sn = 0x7f08019a;
        public static final int error_msg_8583_mac = 0x7f08019b;
        public static final int error_net = 0x7f08019c;
        public static final int error_operator_timeout = 0x7f08019d;
        public static final int error_other = 0x7f08019e;
        public static final int error_other_code = 0x7f08019f;
        public static final int error_phone_mac = 0x7f0801a0;
        public static final int error_request = 0x7f0801a1;
        public static final int error_trade = 0x7f0801a2;
        public static final int error_trade_time_out = 0x7f0801a3;
        public static final int es_hint_text = 0x7f0801a4;
        public static final int face_recognition_fail = 0x7f0801a5;
        public static final int face_recognition_fail_hint = 0x7f0801a6;
        public static final int face_recognition_fail_hint1 = 0x7f0801a7;
        public static final int face_recognition_fail_hint3 = 0x7f0801a8;
        public static final int face_recognition_hint = 0x7f0801a9;
        public static final int face_recognition_redone = 0x7f0801aa;
        public static final int face_recognition_safe_hint = 0x7f0801ab;
        public static final int face_recognition_suc = 0x7f0801ac;
        public static final int face_recognition_title = 0x7f0801ad;
        public static final int face_recognition_use_hint = 0x7f0801ae;
        public static final int fail_label = 0x7f0801af;
        public static final int faq = 0x7f0801b0;
        public static final int faq_label = 0x7f0801b1;
        public static final int fd_01_error = 0x7f0801b2;
        public static final int fd_02_error = 0x7f0801b3;
        public static final int fd_99_error = 0x7f0801b4;
        public static final int fd_certi_hint = 0x7f0801b5;
        public static final int fd_next = 0x7f0801b6;
        public static final int fd_phone_hint = 0x7f0801b7;
        public static final int fd_success = 0x7f0801b8;
        public static final int final_err = 0x7f0801b9;
        public static final int find_ing_msg = 0x7f0801ba;
        public static final int find_pwd_certificates_hint = 0x7f0801bb;
        public static final int find_pwd_phone_hint = 0x7f0801bc;
        public static final int find_pwd_s = 0x7f0801bd;
        public static final int fu_card_hint = 0x7f0801be;
        public static final int fu_certi_hint = 0x7f0801bf;
        public static final int fu_finish = 0x7f0801c0;
        public static final int fu_finish_tip = 0x7f0801c1;
        public static final int fu_name_hint = 0x7f0801c2;
        public static final int fu_new_phone_err_tips = 0x7f0801c3;
        public static final int fu_new_phone_hint = 0x7f0801c4;
        public static final int fu_next = 0x7f0801c5;
        public static final int fu_pwd_again_hint = 0x7f0801c6;
        public static final int fu_pwd_hint = 0x7f0801c7;
        public static final int fu_sn_hint = 0x7f0801c8;
        public static final int fu_veri_code_btn_hint = 0x7f0801c9;
        public static final int fu_veri_code_err_tip = 0x7f0801ca;
        public static final int fu_veri_code_hint = 0x7f0801cb;
        public static final int fu_veri_code_succ_tip = 0x7f0801cc;
        public static final int fu_veri_code_succ_tip2 = 0x7f0801cd;
        public static final int fu_veri_minute = 0x7f0801ce;
        public static final int get_card_error = 0x7f0801cf;
        public static final int get_phonenum_failed = 0x7f0801d0;
        public static final int get_repayhistory_failed = 0x7f0801d1;
        public static final int getsign = 0x7f0801d2;
        public static final int getsign_error = 0x7f0801d3;
        public static final int getsign_timeout = 0x7f0801d4;
        public static final int gonggao_close = 0x7f0801d5;
        public static final int gonggao_first_end = 0x7f0801d6;
        public static final int gonggao_last_end = 0x7f0801d7;
        public static final int gonggao_next = 0x7f0801d8;
        public static final int gonggao_thelast = 0x7f0801d9;
        public static final int ceg_about_us_label_text = 0x7f0804b2;
        public static final int ceg_about_us_safe_about_check_text = 0x7f0804b3;
        public static final int ceg_about_us_safe_about_gfwz_text = 0x7f0804b4;
        public static final int ceg_app_update_cancel_btn_98_text = 0x7f0804b5;
        public static final int ceg_app_update_install_btn_75_text = 0x7f0804b6;
        public static final int ceg_app_update_update_btn_text = 0x7f0804b7;
        public static final int ceg_bind_dev_alert_bind_ok_text = 0x7f0804b8;
        public static final int ceg_cancelreason_cancelreason_editext_hint = 0x7f0804b9;
        public static final int ceg_cancelreason_label_text = 0x7f0804ba;
        public static final int ceg_ccpb_amount_layout_label_text = 0x7f0804bb;
        public static final int ceg_ccpb_consume_layout2_label_text = 0x7f0804bc;
        public static final int ceg_ccpoperate_deletecard_tv_text = 0x7f0804bd;
        public static final int ceg_ccpoperate_label_text = 0x7f0804be;
        public static final int ceg_chg_pwd_chg_new_pwd_001_hint = 0x7f0804bf;
        public static final int ceg_chg_pwd_chg_ok_001_text = 0x7f0804c0;
        public static final int ceg_droider_listitem_label_text = 0x7f0804c1;
        public static final int ceg_droider_ui_key_words_et_hint = 0x7f0804c2;
        public static final int ceg_droider_ui_send_key_001_text = 0x7f0804c3;
        public static final int ceg_find_pwd_regist_step03_text = 0x7f0804c4;
        public static final int ceg_find_usrname_next_btn_004_text = 0x7f0804c5;
        public static final int ceg_hqb_check_dialog_hqb_open_tv_1_text = 0x7f0804c6;
        public static final int ceg_hqb_check_dialog_hqb_open_tv_2_text = 0x7f0804c7;
        public static final int ceg_hqb_check_dialog_label_text = 0x7f0804c8;
        public static final int ceg_hqb_fist_hqb_procol_text = 0x7f0804c9;
        public static final int ceg_hqb_fist_label_text = 0x7f0804ca;
        public static final int ceg_hqb_fist_label_text2 = 0x7f0804cb;
        public static final int ceg_hqb_fist_label_text3 = 0x7f0804cc;
        public static final int ceg_hqb_fist_label_text4 = 0x7f0804cd;
        public static final int ceg_hqb_fist_label_text5 = 0x7f0804ce;
        public static final int ceg_hqb_fist_label_text6 = 0x7f0804cf;
        public static final int ceg_hqb_frg_deposit_listitem_hqb_deposit_pic_img_text = 0x7f0804d0;
        public static final int ceg_hqb_pager_huoqibao_pager_deposit_text = 0x7f0804d1;
        public static final int ceg_hqb_pager_huoqibao_rollout_text = 0x7f0804d2;
        public static final int ceg_hqb_protocol_hqb_open_checkbox_text = 0x7f0804d3;
        public static final int ceg_hqb_protocol_hqb_open_ok_text = 0x7f0804d4;
        public static final int ceg_hqb_roll_in_hqb_rollin_amount_hint = 0x7f0804d5;
        public static final int ceg_hqb_roll_in_hqb_rollin_btn_text = 0x7f0804d6;
        public static final int ceg_hqb_roll_in_label_text = 0x7f0804d7;
        public static final int ceg_hqb_rollin_fail_hqb_rollin_fail_callback_text = 0x7f0804d8;
        public static final int ceg_hqb_rollin_setup_label_text = 0x7f0804d9;
        public static final int ceg_hqb_rollin_success_label_text = 0x7f0804da;
        public static final int ceg_hqb_rollout_fail_label_text = 0x7f0804db;
        public static final int ceg_hqb_rollout_hqb_rollout_amount_hint = 0x7f0804dc;
        public static final int ceg_hqb_rollout_hqb_rollout_btn_text = 0x7f0804dd;
        public static final int ceg_hqb_rollout_label_text = 0x7f0804de;
        public static final int ceg_hqb_rollout_successl_label_text = 0x7f0804df;
        public static final int ceg_layout_show_bill_adv_close_iv_text = 0x7f0804e0;
        public static final int ceg_login_find_pwd_001_text = 0x7f0804e1;
        public static final int ceg_login_login_username_et_001_hint = 0x7f0804e2;
        public static final int ceg_my_account_label_text = 0x7f0804e3;
        public static final int ceg_my_account_label_text2 = 0x7f0804e4;
        public static final int ceg_my_account_label_text3 = 0x7f0804e5;
        public static final int ceg_mydialog_camara_mydialog_camara_camara_text = 0x7f0804e6;
        public static final int ceg_mydialog_zztx2_mydialog_zztx2_about_text = 0x7f0804e7;
        public static final int ceg_mydialog_zztx3_label_text = 0x7f0804e8;
        public static final int ceg_mydialog_zztx3_mydialog_zztx3_btn_text = 0x7f0804e9;
        public static final int ceg_regist_layout_one_label_text = 0x7f0804ea;
        public static final int ceg_regist_layout_one_label_text2 = 0x7f0804eb;
        public static final int ceg_regist_layout_one_label_text3 = 0x7f0804ec;
        public static final int ceg_regist_layout_three_regist_agree_text = 0x7f0804ed;
        public static final int ceg_regist_layout_three_regist_pwd_again_hint = 0x7f0804ee;
        public static final int ceg_regist_layout_three_regist_pwd_hint = 0x7f0804ef;
        public static final int ceg_regist_layout_three_regist_step03_text = 0x7f0804f0;
        public static final int ceg_regist_layout_two_bank_regist_account_name_hint = 0x7f0804f1;
        public static final int ceg_regist_layout_two_bank_sub_auto_complete_hint = 0x7f0804f2;
        public static final int ceg_regist_layout_two_perfect_info_text = 0x7f0804f3;
        public static final int ceg_safe_center_safe_center_changepwd_text = 0x7f0804f4;
        public static final int ceg_sjcz_main_layout_label_text = 0x7f0804f5;
        public static final int ceg_sub_main_tool_change_trans_fee_text = 0x7f0804f6;
        public static final int ceg_sub_main_tool_function_consume_text = 0x7f0804f7;
        public static final int ceg_sub_main_tool_function_game_recharge_text = 0x7f0804f8;
        public static final int ceg_sub_main_tool_function_ishua_text = 0x7f0804f9;
        public static final int ceg_sub_main_tool_function_order_text = 0x7f0804fa;
        public static final int ceg_sub_main_tool_function_super_transfer_text = 0x7f0804fb;
        public static final int ceg_sub_main_tool_function_yecx_text = 0x7f0804fc;
        public static final int ceg_sub_main_tool_function_zztx_text = 0x7f0804fd;
        public static final int ceg_sub_merchant_new_safe_center_logout_text = 0x7f0804fe;
        public static final int ceg_sub_search_1_label_text = 0x7f0804ff;
        public static final int ceg_sub_search_1_sub_serch_1_orderlist_text = 0x7f080500;
        public static final int ceg_sub_search_1_sub_serch_1_tj_text = 0x7f080501;
        public static final int ceg_sub_search_1_sub_serch_1_txsm_text = 0x7f080502;
        public static final int ceg_sub_search_1_zztx_edi_hint = 0x7f080503;
        public static final int ceg_sub_search_1_zztx_tx_text = 0x7f080504;
        public static final int ceg_welcome_five_label_text = 0x7f080505;
        public static final int ceg_welcome_five_welcome_open_text = 0x7f080506;
        public static final int ceg_welcome_four_label_text = 0x7f080507;
        public static final int ceg_welcome_one_label_text = 0x7f080508;
        public static final int ceg_welcome_three_label_text = 0x7f080509;
        public static final int ceg_welcome_two_label_text = 0x7f08050a;
        public static final int hqb = 0x7f08050b;
        public static final int hqb_at_close = 0x7f08050c;
        public static final int hqb_at_open = 0x7f08050d;
        public static final int hqb_at_open_fail = 0x7f08050e;
        public static final int hqb_at_open_success = 0x7f08050f;
        public static final int hqb_cancle_xtreason = 0x7f080510;
        public static final int hqb_getmsg_failed = 0x7f080511;
        public static final int hqb_head_histoty = 0x7f080512;
        public static final int hqb_main_title = 0x7f080513;
        public static final int hqb_money_text1 = 0x7f080514;
        public static final int hqb_money_text2 = 0x7f080515;
        public static final int hqb_open = 0x7f080516;
        public static final int hqb_open_checks = 0x7f080517;
        public static final int hqb_open_failure = 0x7f080518;
        public static final int hqb_product_introduction = 0x7f080519;
        public static final int hqb_roll_in_fail = 0x7f08051a;
        public static final int hqb_rollin_profits = 0x7f08051b;
        public static final int hqb_rollin_result = 0x7f08051c;
        public static final int hqb_rollin_revoked = 0x7f08051d;
        public static final int hqb_rollout_result = 0x7f08051e;
        public static final int hqb_rolloutlist_settlement = 0x7f08051f;
        public static final int hqb_rolloutsc_text = 0x7f080520;
        public static final int hqb_text_deposit = 0x7f080521;
        public static final int hqb_text_hintin_tips = 0x7f080522;
        public static final int hqb_text_rollout = 0x7f080523;
        public static final int hqb_zd_close = 0x7f080524;
        public static final int hqb_zd_open = 0x7f080525;
        public static final int init_device_tips = 0x7f080526;
        public static final int login_find_username = 0x7f080527;
        public static final int login_pwd_hint = 0x7f080528;
        public static final int login_register_txt = 0x7f080529;
        public static final int login_success = 0x7f08052a;
        public static final int login_text = 0x7f08052b;
        public static final int login_usname_hint = 0x7f08052c;
        public static final int login_usname_invalid_hint = 0x7f08052d;
        public static final int money_format = 0x7f08052e;
        public static final int msg_center_jiesuan = 0x7f08052f;
        public static final int msg_center_tie = 0x7f080530;
        public static final int msg_center_title = 0x7f080531;
        public static final int msg_center_zhongyaogonggao = 0x7f080532;
        public static final int network_not_connected = 0x7f080533;
        public static final int no_net_conn = 0x7f080534;
        public static final int not_support_bank = 0x7f080535;
        public static final int os_btn_input_hint = 0x7f080536;
        public static final int os_droid_tel = 0x7f080537;
        public static final int perfect_information = 0x7f080538;
        public static final int please_input_number = 0x7f080539;
        public static final int please_swip_creditcard = 0x7f08053a;
        public static final int ptr_last_update_time = 0x7f08053b;
        public static final int raise_limit_pic_cardholder = 0x7f08053c;
        public static final int raise_limit_pic_contrary = 0x7f08053d;
        public static final int raise_limit_pic_positive = 0x7f08053e;
        public static final int rcg_err_CS = 0x7f08053f;
        public static final int rcg_err_F4 = 0x7f080540;
        public static final int recharge_history = 0x7f080541;
        public static final int recharge_status_01 = 0x7f080542;
        public static final int recharge_status_02 = 0x7f080543;
        public static final int recharge_status_03 = 0x7f080544;
        public static final int refresh_at = 0x7f080545;
        public static final int regist_agree_tips = 0x7f080546;
        public static final int regist_bank_card_hint = 0x7f080547;
        public static final int regist_bank_card_rules = 0x7f080548;
        public static final int regist_bank_district_state_rules = 0x7f080549;
        public static final int regist_bank_district_state_tips = 0x7f08054a;
        public static final int regist_bank_district_tips = 0x7f08054b;
        public static final int regist_bank_owner_sub_hint = 0x7f08054c;
        public static final int regist_bank_owner_sub_hint2 = 0x7f08054d;
        public static final int regist_bank_owner_sub_hint3 = 0x7f08054e;
        public static final int regist_bank_owner_tips = 0x7f08054f;
        public static final int regist_btn = 0x7f080550;
        public static final int regist_id_card_address_hint = 0x7f080551;
        public static final int regist_id_card_hint = 0x7f080552;
        public static final int regist_id_card_rules = 0x7f080553;
        public static final int regist_ing_check_msg = 0x7f080554;
        public static final int regist_input_customer_address_err_tips = 0x7f080555;
        public static final int regist_input_customer_name_err_tips = 0x7f080556;
        public static final int regist_input_customer_name_hint = 0x7f080557;
        public static final int regist_input_store_name_rules = 0x7f080558;
        public static final int regist_input_usr_name_hint = 0x7f080559;
        public static final int regist_phone_num_rules1 = 0x7f08055a;
        public static final int regist_sms_code_hint = 0x7f08055b;
        public static final int regist_sms_code_not_match = 0x7f08055c;
        public static final int regist_sms_code_s = 0x7f08055d;
        public static final int regist_title_one = 0x7f08055e;
        public static final int repay_record = 0x7f08055f;
        public static final int req_inputf_cardno = 0x7f080560;
        public static final int req_inputf_idno_hint = 0x7f080561;
        public static final int req_inputf_idno_wrong = 0x7f080562;
        public static final int request_failed = 0x7f080563;
        public static final int requesting_data_error = 0x7f080564;
        public static final int rmb = 0x7f080565;
        public static final int safe_center_titile = 0x7f080566;
        public static final int sage_center_ab_titile = 0x7f080567;
        public static final int sc_online_service = 0x7f080568;
        public static final int search_func_title_04 = 0x7f080569;
        public static final int settle_type_map_fail = 0x7f08056a;
        public static final int settle_type_map_success = 0x7f08056b;
        public static final int sm_text02 = 0x7f08056c;
        public static final int sm_trans_today_amount_number = 0x7f08056d;
        public static final int sm_trans_today_sum_number = 0x7f08056e;
        public static final int submit_ing_msg = 0x7f08056f;
        public static final int submit_result = 0x7f080570;
        public static final int sure_delete = 0x7f080571;
        public static final int tab_titile_trans = 0x7f080572;
        public static final int tab_title_main = 0x7f080573;
        public static final int tab_title_merchant = 0x7f080574;
        public static final int tab_title_tool = 0x7f080575;
        public static final int tab_wo_aboutus = 0x7f080576;
        public static final int tab_wo_account_js = 0x7f080577;
        public static final int tab_wo_account_st = 0x7f080578;
        public static final int tab_wo_callus = 0x7f080579;
        public static final int tab_wo_helpcenter = 0x7f08057a;
        public static final int tab_wo_safecenter = 0x7f08057b;
        public static final int tool_sjcz_title = 0x7f08057c;
        public static final int tool_xykhk_title = 0x7f08057d;
        public static final int tourist = 0x7f08057e;
        public static final int user_activity_init = 0x7f08057f;
        public static final int user_activity_succ_1 = 0x7f080580;
        public static final int user_activity_succ_2 = 0x7f080581;
        public static final int waitfor = 0x7f080582;
        public static final int wrong_number = 0x7f080583;
        public static final int zztx_sm = 0x7f080584;
        public static final int bind_device_scan = 0x7f080585;
        public static final int bind_device_search = 0x7f080586;
        public static final int bind_device_sure = 0x7f080587;
        public static final int btn_back_home = 0x7f080588;
        public static final int chose_divice_ok = 0x7f080589;
        public static final int count_down_label = 0x7f08058a;
        public static final int dr_activity = 0x7f08058b;
        public static final int dr_back = 0x7f08058c;
        public static final int dr_choose = 0x7f08058d;
        public static final int dr_device = 0x7f08058e;
        public static final int dr_expand = 0x7f08058f;
        public static final int dr_line = 0x7f080590;
        public static final int dr_node = 0x7f080591;
        public static final int dr_result = 0x7f080592;
        public static final int dr_vip = 0x7f080593;
        public static final int fail_reason_label = 0x7f080594;
        public static final int get_check_code = 0x7f080595;
        public static final int help_center_no_answer = 0x7f080596;
        public static final int help_center_title = 0x7f080597;
        public static final int input_pin_hint = 0x7f080598;
        public static final int ishua_func_title2 = 0x7f080599;
        public static final int ishua_func_title4 = 0x7f08059a;
        public static final int left_day_month_none = 0x7f08059b;
        public static final int location_gps_fail_msg = 0x7f08059c;
        public static final int location_wifi_fail_msg = 0x7f08059d;
        public static final int nfc_card_data_missing = 0x7f08059e;
        public static final int nfc_tap_hint = 0x7f08059f;
        public static final int no_more_orders = 0x7f0805a0;
        public static final int no_settleed_order = 0x7f0805a1;
        public static final int od_own_dev_title = 0x7f0805a2;
        public static final int order_delete = 0x7f0805a3;
        public static final int order_type_map_init = 0x7f0805a4;
        public static final int order_type_map_settled = 0x7f0805a5;
        public static final int order_type_map_unknown = 0x7f0805a6;
        public static final int pay_confirm = 0x7f0805a7;
        public static final int pay_today = 0x7f0805a8;
        public static final int payed_success = 0x7f0805a9;
        public static final int plz_sign = 0x7f0805aa;
        public static final int py_fee_text = 0x7f0805ab;
        public static final int py_settle_text = 0x7f0805ac;
        public static final int raise_limit_not_complete = 0x7f0805ad;
        public static final int refresh_order_list = 0x7f0805ae;
        public static final int repeal_check = 0x7f0805af;
        public static final int repeal_check_failed = 0x7f0805b0;
        public static final int repeal_check_hint = 0x7f0805b1;
        public static final int repeal_check_input = 0x7f0805b2;
        public static final int repeal_check_no_login = 0x7f0805b3;
        public static final int repeal_order_uncalceled = 0x7f0805b4;
        public static final int repealed = 0x7f0805b5;
        public static final int resign_tips = 0x7f0805b6;
        public static final int resume_sign = 0x7f0805b7;
        public static final int reversale_tips = 0x7f0805b8;
        public static final int rmb2 = 0x7f0805b9;
        public static final int scan_camera_error = 0x7f0805ba;
        public static final int scan_failed = 0x7f0805bb;
        public static final int scan_hint = 0x7f0805bc;
        public static final int scan_title = 0x7f0805bd;
        public static final int second_unit = 0x7f0805be;
        public static final int settle = 0x7f0805bf;
        public static final int settle_t0 = 0x7f0805c0;
        public static final int settle_t1 = 0x7f0805c1;
        public static final int sign_again = 0x7f0805c2;
        public static final int sign_amount_label = 0x7f0805c3;
        public static final int sign_clear = 0x7f0805c4;
        public static final int sign_confirm = 0x7f0805c5;
        public static final int sign_failed = 0x7f0805c6;
        public static final int sign_merchant_label = 0x7f0805c7;
        public static final int sign_success = 0x7f0805c8;
        public static final int sign_tips = 0x7f0805c9;
        public static final int small_ticket = 0x7f0805ca;
        public static final int stroke_limit = 0x7f0805cb;
        public static final int tab_title_pay = 0x7f0805cc;
        public static final int tab_wo_jjgl = 0x7f0805cd;
        public static final int tool_consume_title = 0x7f0805ce;
        public static final int tool_ishua_title = 0x7f0805cf;
        public static final int tool_order_title = 0x7f0805d0;
        public static final int trading = 0x7f0805d1;
        public static final int trans_consume_mouey_tip = 0x7f0805d2;
        public static final int trans_fee_label = 0x7f0805d3;
        public static final int transaction_error = 0x7f0805d4;
        public static final int transaction_ing = 0x7f0805d5;
        public static final int vip_default_content = 0x7f0805d6;
        public static final int vip_info = 0x7f0805d7;
        public static final int vip_ok = 0x7f0805d8;
        public static final int vip_upgrade = 0x7f0805d9;
        public static final int init_failed = 0x7f0805da;
        public static final int init_sign_in_failed = 0x7f0805db;
        public static final int jmn_amount = 0x7f0805dc;
        public static final int jmn_back = 0x7f0805dd;
        public static final int jmn_card_no = 0x7f0805de;
        public static final int jmn_ecash_balance = 0x7f0805df;
        public static final int jmn_hand = 0x7f0805e0;
        public static final int jmn_help = 0x7f0805e1;
        public static final int jmn_ic_card = 0x7f0805e2;
        public static final int jmn_magnetic_card = 0x7f0805e3;
        public static final int jmn_reader = 0x7f0805e4;
        public static final int jmn_swipe_tip = 0x7f0805e5;
        public static final int params_update_failed = 0x7f0805e6;
        public static final int plz_enter_pin = 0x7f0805e7;
        public static final int swip_card_for_cardno = 0x7f0805e8;
        public static final int gps_ok = 0x7f0805e9;
        public static final int init_sign_in_err_03 = 0x7f0805ea;
        public static final int init_success = 0x7f0805eb;
        public static final int location_failed_tip = 0x7f0805ec;
        public static final int location_failture = 0x7f0805ed;
        public static final int location_gps_tip = 0x7f0805ee;
        public static final int location_ing = 0x7f0805ef;
        public static final int location_title = 0x7f0805f0;
        public static final int login_overdue = 0x7f0805f1;
        public static final int me11_know_t00 = 0x7f0805f2;
        public static final int me11_know_title = 0x7f0805f3;
        public static final int params_update_failed_01 = 0x7f0805f4;
        public static final int params_update_failed_02 = 0x7f0805f5;
        public static final int params_update_failed_03 = 0x7f0805f6;
        public static final int phoneno_title = 0x7f0805f7;
        public static final int plz_swipe = 0x7f0805f8;
        public static final int plz_swipe_err = 0x7f0805f9;
        public static final int read_card_failed01 = 0x7f0805fa;
        public static final int repeal_ = 0x7f0805fb;
        public static final int repeal_amount = 0x7f0805fc;
        public static final int repeal_succecss = 0x7f0805fd;
        public static final int search_and_conn = 0x7f0805fe;
        public static final int search_bt_again = 0x7f0805ff;
        public static final int search_bt_none = 0x7f080600;
        public static final int search_bt_stop = 0x7f080601;
        public static final int search_conn_ing = 0x7f080602;
        public static final int search_conn_succ = 0x7f080603;
        public static final int sign_tips_data_too_long = 0x7f080604;
        public static final int sjcz_bankcardno_title = 0x7f080605;
        public static final int sjcz_pay_result_ok = 0x7f080606;
        public static final int tool_cz_title = 0x7f080607;
        public static final int tool_function_sub_title1 = 0x7f080608;
        public static final int tool_function_sub_title2 = 0x7f080609;
        public static final int tool_function_sub_title3 = 0x7f08060a;
        public static final int trans_mode_1 = 0x7f08060b;
        public static final int user_cancle = 0x7f08060c;
        public static final int waiting = 0x7f08060d;
        public static final int yecx_result_title = 0x7f08060e;
        public static final int yecx_title = 0x7f08060f;
        public static final int cu_bad_reply = 0x7f080610;
        public static final int cu_cancel = 0x7f080611;
        public static final int cu_invalid_device = 0x7f080612;
        public static final int cu_login_expired = 0x7f080613;
        public static final int cu_login_first = 0x7f080614;
        public static final int cu_no_network = 0x7f080615;
        public static final int cu_ok = 0x7f080616;
        public static final int cu_open_location = 0x7f080617;
        public static final int cu_register_prompt = 0x7f080618;
        public static final int cu_request_failed = 0x7f080619;
        public static final int cu_waiting = 0x7f08061a;
        public static final int plz_input_pin_on_reader = 0x7f08061b;
        public static final int cytalin_detected_hint_face_down_face = 0x7f08061c;
        public static final int cytalin_detected_hint_face_not_found = 0x7f0802f8;
        public static final int cytalin_detected_hint_face_side_face = 0x7f0802f9;
        public static final int cytalin_detected_hint_face_too_large_face = 0x7f0802fa;
        public static final int cytalin_detected_hint_face_too_small_face = 0x7f0802fb;
        public static final int cytalin_detected_hint_face_up_face = 0x7f0802fc;
        public static final int cytalin_detected_hint_light_too_bright = 0x7f0802fd;
        public static final int cytalin_detected_hint_light_too_dark = 0x7f0802fe;
        public static final int cytalin_detected_hint_none = 0x7f0802ff;
        public static final int cytalin_detected_hint_normal = 0x7f08061d;
        public static final int face_recognition_start = 0x7f08061e;
        public static final int init_failed_link_title = 0x7f08061f;
        public static final int make_choice = 0x7f080620;
        public static final int mg_notice_detail_title = 0x7f080621;
        public static final int mg_notice_title = 0x7f080622;
        public static final int msg_center_clear = 0x7f080623;
        public static final int msg_center_clear_data_success = 0x7f080624;
        public static final int msg_center_close = 0x7f080625;
        public static final int msg_center_empty = 0x7f080626;
        public static final int msg_center_last_msg = 0x7f080627;
        public static final int msg_center_next_msg = 0x7f080628;
        public static final int msg_center_tip_clear_content = 0x7f080629;
        public static final int ptr_footer_empty = 0x7f08062a;
        public static final int ptr_footer_err = 0x7f08062b;
        public static final int ptr_footer_full = 0x7f08062c;
        public static final int ptr_footer_more = 0x7f08062d;
        public static final int ptr_footer_release_to_more = 0x7f08062e;
        public static final int ptr_loading = 0x7f08062f;
        public static final int ptr_release_to_refresh = 0x7f080630;
        public static final int push_msg_empty = 0x7f080631;
        public static final int push_msg_ok = 0x7f080632;
        public static final int push_msg_title = 0x7f080633;
        public static final int raise_limit_e3 = 0x7f080634;
        public static final int raise_limit_e4 = 0x7f080635;
        public static final int raise_limit_e5 = 0x7f080636;
        public static final int raise_limit_e6 = 0x7f080637;
        public static final int raise_limit_e7 = 0x7f080638;
        public static final int raise_limit_e8 = 0x7f080639;
        public static final int raise_limit_pass = 0x7f08063a;
        public static final int raise_limit_result_title = 0x7f08063b;
        public static final int raise_limit_sended_ok_tips = 0x7f08063c;
        public static final int raise_limit_submit_again = 0x7f08063d;
        public static final int raise_limit_title = 0x7f08063e;
        public static final int real_name_auth_for_credit_card_title = 0x7f08063f;
        public static final int real_name_auth_for_dedit_title = 0x7f080640;
        public static final int real_name_auth_title = 0x7f080641;
        public static final int real_name_ing_check_msg = 0x7f080642;
        public static final int rz_change_card = 0x7f080643;
        public static final int rz_change_card_succ = 0x7f080644;
        public static final int rz_my_limit_check = 0x7f080645;
        public static final int rz_my_limit_credit_rz_continue = 0x7f080646;
        public static final int rz_my_limit_credit_rz_credit_succ = 0x7f080647;
        public static final int rz_my_limit_credit_rz_fail = 0x7f080648;
        public static final int rz_my_limit_credit_rz_obtain_data_ex = 0x7f080649;
        public static final int rz_my_limit_credit_rz_obtain_day_times = 0x7f08064a;
        public static final int rz_my_limit_credit_rz_support_bank = 0x7f08064b;
        public static final int rz_my_limit_credit_rz_tip = 0x7f08064c;
        public static final int rz_my_limit_credit_rz_title = 0x7f08064d;
        public static final int rz_my_limit_credit_swip_card = 0x7f08064e;
        public static final int rz_my_limit_credit_tip = 0x7f08064f;
        public static final int rz_my_limit_credit_tip2 = 0x7f080650;
        public static final int rz_my_limit_face_tip = 0x7f080651;
        public static final int rz_real_name_title = 0x7f080652;
        public static final int rz_sms_code_s = 0x7f080653;
        public static final int rz_upload_doc = 0x7f080654;
        public static final int rz_xyk_home_title = 0x7f080655;
        public static final int sd_card_priroity = 0x7f080656;
        public static final int sd_card_seq = 0x7f080657;
        public static final int sd_settle_money = 0x7f080658;
        public static final int sd_settle_title = 0x7f080659;
        public static final int settle_card_done_fail = 0x7f08065a;
        public static final int settle_card_done_limit_content = 0x7f08065b;
        public static final int settle_card_done_nosupport = 0x7f08065c;
        public static final int settle_card_done_success = 0x7f08065d;
        public static final int settle_card_done_unvaldt_new = 0x7f08065e;
        public static final int share_qq = 0x7f08065f;
        public static final int share_save = 0x7f080660;
        public static final int share_sina = 0x7f080661;
        public static final int share_weixin = 0x7f080662;
        public static final int share_weixin_circle = 0x7f080663;
        public static final int submit_ing_real_name_msg = 0x7f080664;
        public static final int submit_verify_info = 0x7f080665;
        public static final int tab1_title_trans_detail = 0x7f080666;
        public static final int tab1_title_trans_list = 0x7f080667;
        public static final int tab1_title_trans_sum = 0x7f080668;
        public static final int td_deliver_text_0 = 0x7f080669;
        public static final int td_sending = 0x7f08066a;
        public static final int td_upload_signpic = 0x7f08066b;
        public static final int td_upload_signpic_again = 0x7f08066c;
        public static final int td_upload_signpic_failed = 0x7f08066d;
        public static final int td_upload_signpic_succ = 0x7f08066e;
        public static final int tsm_sum_amount = 0x7f08066f;
        public static final int tsm_sum_chart_title = 0x7f080670;
        public static final int tsm_sum_num = 0x7f080671;
        public static final int wx_pay_help_steps = 0x7f080672;
        public static final int wx_pay_help_title = 0x7f080673;
        public static final int zztx_sm1 = 0x7f080674;
        public static final int check_device_checking = 0x7f080675;
        public static final int dialog_cancel = 0x7f080676;
        public static final int dialog_ok = 0x7f080677;
        public static final int first_use_welcome = 0x7f080678;
        public static final int nl_err_1 = 0x7f080679;
        public static final int nl_err_1001 = 0x7f08067a;
        public static final int nl_err_1002 = 0x7f08067b;
        public static final int nl_err_1003 = 0x7f08067c;
        public static final int nl_err_2 = 0x7f08067d;
        public static final int nl_err_2001 = 0x7f08067e;
        public static final int nl_err_2002 = 0x7f08067f;
        public static final int nl_err_2003 = 0x7f080680;
        public static final int nl_err_3 = 0x7f080681;
        public static final int nl_err_3001 = 0x7f080682;
        public static final int nl_err_3002 = 0x7f080683;
        public static final int nl_err_3003 = 0x7f080684;
        public static final int nl_err_4 = 0x7f080685;
        public static final int nl_err_4002 = 0x7f080686;
        public static final int nl_err_4003 = 0x7f080687;
        public static final int nl_err_4004 = 0x7f080688;
        public static final int nl_err_4005 = 0x7f080689;
        public static final int nl_err_4006 = 0x7f08068a;
        public static final int nl_err_4007 = 0x7f08068b;
        public static final int nl_err_4008 = 0x7f08068c;
        public static final int nl_err_5 = 0x7f08068d;
        public static final int nl_err_6 = 0x7f08068e;
        public static final int nl_err_7 = 0x7f08068f;
        public static final int nl_err_8 = 0x7f080690;
        public static final int nl_err_9001 = 0x7f080691;
        public static final int nl_err_9002 = 0x7f080692;
        public static final int order_type_map_authorized = 0x7f080693;
        public static final int order_type_map_n = 0x7f080694;
        public static final int order_type_map_repeal = 0x7f080695;
        public static final int order_type_map_reversaled = 0x7f080696;
        public static final int order_type_map_success = 0x7f080697;
        public static final int order_type_map_y = 0x7f080698;
        public static final int qp_err_61 = 0x7f080699;
        public static final int qp_err_C3 = 0x7f08069a;
        public static final int qp_err_C9 = 0x7f08069b;
        public static final int qp_err_D2 = 0x7f08069c;
        public static final int qp_err_D3 = 0x7f08069d;
        public static final int qp_err_D4 = 0x7f08069e;
        public static final int qp_err_D5 = 0x7f08069f;
        public static final int qp_err_D6 = 0x7f0806a0;
        public static final int qp_err_D7 = 0x7f0806a1;
        public static final int qp_err_E1 = 0x7f0806a2;
        public static final int qp_err_E5 = 0x7f0806a3;
        public static final int qp_err_E6 = 0x7f0806a4;
        public static final int sdcard_tips = 0x7f0806a5;
        public static final int settle_type_map_suspend = 0x7f0806a6;
        public static final int settle_type_map_underway = 0x7f0806a7;
        public static final int settle_type_map_wait = 0x7f0806a8;
        public static final int st_err_01 = 0x7f0806a9;
        public static final int st_err_02 = 0x7f0806aa;
        public static final int st_err_03 = 0x7f0806ab;
        public static final int st_err_04 = 0x7f0806ac;
        public static final int st_err_05 = 0x7f0806ad;
        public static final int st_err_06 = 0x7f0806ae;
        public static final int st_err_07 = 0x7f0806af;
        public static final int st_err_08 = 0x7f0806b0;
        public static final int st_err_09 = 0x7f0806b1;
        public static final int st_err_0A = 0x7f0806b2;
        public static final int st_err_0B = 0x7f0806b3;
        public static final int st_err_0C = 0x7f0806b4;
        public static final int st_err_0E = 0x7f0806b5;
        public static final int st_err_0F = 0x7f0806b6;
        public static final int td_fail_code_title = 0x7f0806b7;
        public static final int td_signpic_err = 0x7f0806b8;
        public static final int trans_type_map_cash_recharge_quncun = 0x7f0806b9;
        public static final int trans_type_map_not_specify_quancun = 0x7f0806ba;
        public static final int trans_type_map_offline_purchase = 0x7f0806bb;
        public static final int trans_type_map_pre_auth = 0x7f0806bc;
        public static final int trans_type_map_purchase = 0x7f0806bd;
        public static final int trans_type_map_specify_quancun = 0x7f0806be;
        public static final int mac_err = 0x7f0806bf;
        public static final int pos_show_warning_01 = 0x7f0806c0;
        public static final int pos_show_warning_02 = 0x7f0806c1;
        public static final int pos_show_warning_03 = 0x7f0806c2;
        public static final int pos_show_warning_04 = 0x7f0806c3;
        public static final int pos_show_warning_05 = 0x7f0806c4;
        public static final int swipe_tips0 = 0x7f0806c5;
        public static final int dr_bind_returning = 0x7f0806c6;
        public static final int sign_here_hint = 0x7f0806c7;
        public static final int rz_play_card = 0x7f0806c8;
        public static final int rz_support_bank = 0x7f0806c9;
        public static final int rz_swip_help = 0x7f0806ca;
        public static final int shar_album = 0x7f0806cb;
        public static final int shar_weixin = 0x7f0806cc;
        public static final int fih_share = 0x7f0806cd;
        public static final int ceg_ccpb_pay_amount = 0x7f0806ce;
        public static final int dr_bind_hint = 0x7f0806cf;
        public static final int dr_paying_title = 0x7f0806d0;
        public static final int ceg_sub_search_1_sub_serch_1_history_text = 0x7f0806d1;
    }

    public static final class styleable {
        public static final int CameraFlavor_cytalin_sdktitle = 0;
        public static final int[] CameraFlavor = {
                0x7f010000
        };

        public static final int FixedAspectLayout_cytalin_aspectRatio = 0;
        public static final int FixedAspectLayout_cytalin_fixMode = 1;
        public static final int[] FixedAspectLayout = {
                0x7f010001,
                0x7f010002
        };
        public static final int IconIndicator_cytalin_icons = 0;
        public static final int IconIndicator_cytalin_modes = 1;
        public static final int[] IconIndicator = {
                0x7f010003,
                0x7f010004
        };
        public static final int NiceSpinner_arrowTint = 0;
        public static final int[] NiceSpinner = {
                0x7f010005
        };
        public static final int Picture_cytalin_icons = 0;
        public static final int Picture_cytalin_singleIcon = 1;
        public static final int Picture_cytalin_largeIcons = 2;
        public static final int Picture_cytalin_images = 3;
        public static final int[] Picture = {
                0x7f010003,
                0x7f010006,
                0x7f010007,
                0x7f010008
        };
        public static final int PowerImageView_auto_play = 0;
        public static final int[] PowerImageView = {
                0x7f010009
        };
        public static final int ShowChoices_cytalin_key = 0;
        public static final int ShowChoices_cytalin_defaultValue = 1;
        public static final int ShowChoices_cytalin_entryValues = 2;
        public static final int ShowChoices_cytalin_entries = 3;
        public static final int ShowChoices_cytalin_labelList = 4;
        public static final int[] ShowChoices = {
                0x7f01000a,
                0x7f01000b,
                0x7f01000c,
                0x7f01000d,
                0x7f01000e
        };
        public static final int esHintView_esHintText = 0;
        public static final int esHintView_esHintTextColor = 1;
        public static final int esHintView_esHintTextSize = 2;
        public static final int esHintView_esText = 3;
        public static final int esHintView_esTextColor = 4;
        public static final int esHintView_esTextSize = 5;
        public static final int[] esHintView = {
                0x7f01000f,
                0x7f010010,
                0x7f010011,
                0x7f010012,
                0x7f010013,
                0x7f010014
        };
    }

    public static final class id {
        public static final int ccpb_time_001 = 2131493039;
        public static final int ccphistory_rl = 2131493054;
        public static final int ccphistory_tv = 2131493055;
        public static final int ccpoperate = 2131493048;
        public static final int ccpoperate_ll = 2131493034;
        public static final int ccpoperate_sv = 2131493033;
        public static final int ccreqswip_bt = 2131493028;
        public static final int change_settlement_card_branch = 2131493066;
        public static final int change_settlement_card_branch_ima = 2131493067;
        public static final int change_settlement_card_cardnum = 2131493059;
        public static final int change_settlement_card_openbank = 2131493060;
        public static final int change_settlement_card_openbank_ima = 2131493061;
        public static final int change_settlement_card_opencity = 2131493064;
        public static final int change_settlement_card_opencity_ima = 2131493065;
        public static final int change_settlement_card_openprovince = 2131493062;
        public static final int change_settlement_card_openprovince_ima = 2131493063;
        public static final int change_settlement_card_send = 2131493068;
        public static final int change_settlement_card_username = 2131493058;
        public static final int change_transfree_aler = 2131492960;
        public static final int change_transfree_btn = 2131492962;
        public static final int change_transfree_list_item_checbox = 2131493069;
        public static final int change_transfree_listview = 2131492961;
        public static final int check_bt_link_status_btn = 2131493313;
        public static final int check_code_et_6 = 2131493010;
        public static final int check_small_ticket = 2131493538;
        public static final int check_sure = 2131493623;
        public static final int checkBox_t0 = 2131493100;
        public static final int checkBox_t1 = 2131493103;
        public static final int checked_result_label = 2131493079;
        public static final int checked_result_layout = 2131493076;
        public static final int checked_result_line = 2131493077;
        public static final int checked_result_status = 2131493078;
        public static final int checking = 2131493276;
        public static final int checking_bar = 2131493072;
        public static final int checking_label = 2131493074;
        public static final int checking_layout = 2131493071;
        public static final int checking_line = 2131493073;
        public static final int checking_waiting = 2131493075;
        public static final int chg_again_pwd_001 = 2131493082;
        public static final int chg_new_pwd_001 = 2131493081;
        public static final int chg_ok_001 = 2131493083;
        public static final int chg_old_pwd_001 = 2131493080;
        public static final int chooseImageTypeLayout = 2131492911;
        public static final int choose_blue_listview = 2131493681;
        public static final int choose_blue_progress_bar = 2131493682;
        public static final int choose_blue_start = 2131493683;
        public static final int choose_device_lv = 2131493085;
        public static final int choose_this_device = 2131493084;
        public static final int clear = 2131493160;
        public static final int close_iv = 2131493316;
        public static final int confirmButton = 2131492918;
        public static final int consum_textview2233 = 2131493090;
        public static final int consume_input_edit = 2131493089;
        public static final int consume_to_merchant = 2131493087;
        public static final int contact_ib = 2131493701;
        public static final int content = 2131492972;
        public static final int contrary_pic = 2131493571;
        public static final int contrary_pic_08 = 2131493601;
        public static final int count_araa = 2131493546;
        public static final int count_down = 2131492976;
        public static final int count_down_001 = 2131493705;
        public static final int credit = 2131493274;
        public static final int customer_name_090 = 2131493157;
        public static final int customer_name_rl = 2131493107;
        public static final int cvv2_et_0 = 2131493004;
        public static final int cz_amount = 2131493702;
        public static final int d_answer_001 = 2131493148;
        public static final int d_question_001 = 2131493147;
        public static final int date = 2131493774;
        public static final int dddd333 = 2131493371;
        public static final int debit_info_banmark_text = 2131493136;
        public static final int debit_min_limit = 2131493133;
        public static final int debit_min_limit2 = 2131493140;
        public static final int decode = 2131492866;
        public static final int decode_failed = 2131492867;
        public static final int decode_succeeded = 2131492868;
        public static final int delete = 2131493536;
        public static final int deletecard_rl = 2131493056;
        public static final int deletecard_tv = 2131493057;
        public static final int dev_sn_001 = 2131493541;
        public static final int dev_type_001 = 2131493540;
        public static final int device_choose_img = 2131493145;
        public static final int device_img = 2131493144;
        public static final int devider = 2131493165;
        public static final int dialog_content_tv = 2131493146;
        public static final int dialog_title_image = 2131493070;
        public static final int dnld_prgs_text = 2131493308;
        public static final int dnld_prgsbar = 2131493307;
        public static final int droider_listview = 2131493150;
        public static final int encode_failed = 2131492869;
        public static final int encode_succeeded = 2131492870;
        public static final int es_canvas_02 = 2131493162;
        public static final int expandableListView = 2131493192;
        public static final int ext_data = 2131493332;
        public static final int ext_data32 = 2131493290;
        public static final int ext_data_title = 2131493331;
        public static final int ext_data_title32 = 2131493289;
        public static final int fail_info_layout = 2131493817;
        public static final int fail_label = 2131493844;
        public static final int fail_reason = 2131493845;
        public static final int file_size = 2131492952;
        public static final int find_pwd_001 = 2131493347;
        public static final int find_pwd_wv = 2131493169;
        public static final int five = 2131493861;
        public static final int fixHeight = 2131492880;
        public static final int fixWidth = 2131492881;
        public static final int footer_0984 = 2131493159;
        public static final int four = 2131493860;
        public static final int fu_card_et_001 = 2131493173;
        public static final int fu_certi_et_001 = 2131493172;
        public static final int fu_name_et_001 = 2131493171;
        public static final int fu_phoneno_et_001 = 2131493179;
        public static final int fu_pwd_again_et_001 = 2131493185;
        public static final int fu_pwd_et_001 = 2131493184;
        public static final int fu_sn_et_001 = 2131493176;
        public static final int fu_veri_code_btn_001 = 2131493181;
        public static final int fu_veri_code_et_001 = 2131493180;
        public static final int fullWebView = 2131493304;
        public static final int func_next_001 = 2131493768;
        public static final int func_next_002 = 2131492992;
        public static final int func_next_0020 = 2131492993;
        public static final int func_next_007 = 2131492997;
        public static final int func_next_055 = 2131493699;
        public static final int func_title_001 = 2131493767;
        public static final int func_title_002 = 2131493718;
        public static final int func_title_003 = 2131493719;
        public static final int func_title_005 = 2131492995;
        public static final int func_title_006 = 2131492996;
        public static final int func_title_008 = 2131492990;
        public static final int func_title_009 = 2131492991;
        public static final int func_title_055 = 2131493698;
        public static final int get_sms_code = 2131493167;
        public static final int gonggao_buttons = 2131493189;
        public static final int gonggao_next = 2131493191;
        public static final int gonggao_thelast = 2131493190;
        public static final int gonggao_webview = 2131493188;
        public static final int gridview = 2131492871;
        public static final int gv_other_bank = 2131493640;
        public static final int gv_recommend_bank = 2131493639;
        public static final int hand = 2131493321;
        public static final int header_012 = 2131493837;
        public static final int help_center_time = 2131493194;
        public static final int help_center_titile = 2131493193;
        public static final int help_layout_11 = 2131493334;
        public static final int help_message_show_tex = 2131493195;
        public static final int hide_cardno_001 = 2131493831;
        public static final int hold_pic = 2131493574;
        public static final int holder_pic_08 = 2131493603;
        public static final int hqb_accumulate_count = 2131493210;
        public static final int hqb_deposit_money_001 = 2131493220;
        public static final int hqb_deposit_order_entity = 2131493216;
        public static final int hqb_deposit_pic_img = 2131493219;
        public static final int hqb_deposit_status_001 = 2131493218;
        public static final int hqb_deposit_time_001 = 2131493217;
        public static final int hqb_hitory_amount = 2131493222;
        public static final int hqb_hitory_createtime = 2131493221;
        public static final int hqb_income_week = 2131493211;
        public static final int hqb_mounth_income = 2131493212;
        public static final int hqb_open_checkbox = 2131493239;
        public static final int hqb_open_ima = 2131493206;
        public static final int hqb_open_ok = 2131493240;
        public static final int hqb_open_tv_1 = 2131493196;
        public static final int hqb_open_tv_2 = 2131493197;
        public static final int hqb_open_tv_3 = 2131493198;
        public static final int hqb_pager_123 = 2131493233;
        public static final int hqb_pager_124 = 2131493234;
        public static final int hqb_pager_125 = 2131493235;
        public static final int hqb_pro_itt = 2131493237;
        public static final int hqb_procol = 2131493207;
        public static final int hqb_rolin_success_reason = 2131493252;
        public static final int hqb_roll_in = 2131493201;
        public static final int hqb_roll_out = 2131493202;
        public static final int hqb_rollin_amount = 2131493243;
        public static final int hqb_rollin_btn = 2131493244;
        public static final int hqb_rollin_fail_callback = 2131493248;
        public static final int hqb_rollin_profit = 2131493242;
        public static final int hqb_rollin_set_tv = 2131493249;
        public static final int hqb_rollin_success_callback = 2131493253;
        public static final int hqb_rollin_sum_01 = 2131493241;
        public static final int hqb_rollin_web = 2131493245;
        public static final int hqb_rollinfail_reason = 2131493247;
        public static final int hqb_rollout_accountTime = 2131493262;
        public static final int hqb_rollout_amount = 2131493255;
        public static final int hqb_rollout_btn = 2131493256;
        public static final int hqb_rollout_fail_callback = 2131493260;
        public static final int hqb_rollout_fail_reason = 2131493259;
        public static final int hqb_rollout_money_003 = 2131493226;
        public static final int hqb_rollout_order_entity = 2131493223;
        public static final int hqb_rollout_status_001 = 2131493225;
        public static final int hqb_rollout_success_callback = 2131493263;
        public static final int hqb_rollout_sum_01 = 2131493254;
        public static final int hqb_rollout_time_001 = 2131493224;
        public static final int hqb_rollout_web = 2131493257;
        public static final int hqb_sum_2 = 2131493208;
        public static final int hqb_ten_thousnd_count = 2131493209;
        public static final int hqb_ytv_income_1 = 2131493205;
        public static final int huoqibao_0022 = 2131493199;
        public static final int huoqibao_deposit_listview = 2131493213;
        public static final int huoqibao_history_listview = 2131493214;
        public static final int huoqibao_pager_btns = 2131493228;
        public static final int huoqibao_pager_deposit = 2131493229;
        public static final int huoqibao_pager_history = 2131493230;
        public static final int huoqibao_pager_include = 2131493227;
        public static final int huoqibao_rollout = 2131493231;
        public static final int huoqibao_rollout_listview = 2131493215;
        public static final int huoqibao_spl = 2131493203;
        public static final int huoqibao_viewpager = 2131493236;
        public static final int i8d8k = 2131493086;
        public static final int ic_card_img = 2131493319;
        public static final int id_address = 2131493267;
        public static final int id_rl = 2131493113;
        public static final int idno_input_et = 2131493023;
        public static final int idno_input_tip_06 = 2131493025;
        public static final int imageCaptureMainLayout = 2131492906;
        public static final int imageView = 2131492938;
        public static final int imageView1 = 2131492935;
        public static final int imageView2 = 2131492936;
        public static final int imageView_19 = 2131493534;
        public static final int imgRichpushBtnBack = 2131493300;
        public static final int imgView = 2131493301;
        public static final int increase_settle_amount_msg = 2131493265;
        public static final int increase_settle_amount_tips = 2131493264;
        public static final int initialing_failed_link = 2131493279;
        public static final int initialing_label = 2131493277;
        public static final int input_customer_name = 2131493596;
        public static final int input_customer_name_devider = 2131493109;
        public static final int input_id_card = 2131493598;
        public static final int input_id_card_address = 2131493599;
        public static final int input_id_card_devider = 2131493115;
        public static final int input_pwd_32 = 2131493292;
        public static final int input_pwd_title32 = 2131493291;
        public static final int input_user_name = 2131493597;
        public static final int input_user_name_devider = 2131493112;
        public static final int install_btn_75 = 2131492959;
        public static final int item = 2131493116;
        public static final int item1 = 2131493269;
        public static final int item2 = 2131493270;
        public static final int item3 = 2131493272;
        public static final int iv_back = 2131493663;
        public static final int iv_bank_image = 2131493342;
        public static final int iv_bank_logo = 2131493584;
        public static final int iv_credit_rz = 2131493671;
        public static final int iv_device_pic = 2131492942;
        public static final int iv_face = 2131493665;
        public static final int iv_face_image = 2131492897;
        public static final int iv_icon = 2131492945;
        public static final int iv_read = 2131493348;
        public static final int iv_read_msg = 2131493369;
        public static final int iv_right_arrow = 2131493669;
        public static final int iv_right_arrow2 = 2131493675;
        public static final int iv_sfz_bm = 2131493847;
        public static final int iv_sfz_sc = 2131493848;
        public static final int iv_sfz_zm = 2131493846;
        public static final int iv_youxuan_notice_read = 2131493388;
        public static final int key_words_et = 2131493152;
        public static final int last_pay_82 = 2131493399;
        public static final int last_pay_content_01 = 2131493400;
        public static final int launch_product_query = 2131492872;
        public static final int layout_111 = 2131493530;
        public static final int layout_232 = 2131493535;
        public static final int layout_322 = 2131493200;
        public static final int layout_3545 = 2131493856;
        public static final int layout_87 = 2131493156;
        public static final int layout_91324 = 2131493258;
        public static final int layout_9612 = 2131493246;
        public static final int layout_96666 = 2131493261;
        public static final int layout_96777 = 2131493251;
        public static final int layout_choice_01 = 2131492954;
        public static final int layout_dnld_01 = 2131492957;
        public static final int layout_progress = 2131492950;
        public static final int left = 2131493268;
        public static final int left1 = 2131493271;
        public static final int letv_login_form = 2131492903;
        public static final int limit_tv = 2131493575;
        public static final int line = 2131492975;
        public static final int line_0983 = 2131493158;
        public static final int line_1001 = 2131493526;
        public static final int linear_010 = 2131493735;
        public static final int linear_011 = 2131493738;
        public static final int linear_018 = 2131493040;
        public static final int linear_019 = 2131493037;
        public static final int list1 = 2131493294;
        public static final int livenessButton = 2131492910;
        public static final int ll = 2131493094;
        public static final int llToast = 2131493127;
        public static final int ll_activity_hint = 2131492947;
        public static final int ll_device_right = 2131492943;
        public static final int ll_msg_center = 2131493367;
        public static final int ll_msg_empty = 2131493386;
        public static final int ll_product1 = 2131493130;
        public static final int ll_product2 = 2131493137;
        public static final int login = 2131492905;
        public static final int login_btn_001 = 2131493346;
        public static final int login_name_rl = 2131493163;
        public static final int login_pwd_et_001 = 2131493345;
        public static final int login_username_et_001 = 2131493344;
        public static final int logo = 2131492981;
        public static final int logout_btn_001 = 2131493716;
        public static final int lv_bind_list = 2131492893;
        public static final int lv_gonggao = 2131493385;
        public static final int lv_licai = 2131493395;
        public static final int lv_msg_group = 2131493392;
        public static final int magnetic_card_img = 2131493318;
        public static final int main_head_back = 2131493363;
        public static final int main_head_close = 2131493364;
        public static final int main_head_right = 2131493368;
        public static final int main_head_right_text = 2131493370;
        public static final int main_head_title = 2131493365;
        public static final int main_header_relativelayout = 2131493362;
        public static final int main_pull_refresh_view = 2131493527;
        public static final int me11_cbox = 2131493373;
        public static final int me11_cbox_layout = 2131493372;
        public static final int me11_know_sure = 2131493374;
        public static final int me11_tip_0 = 2131493375;
        public static final int me11_tip_1 = 2131493376;
        public static final int me11_tip_2 = 2131493377;
        public static final int me11_tip_3 = 2131493378;
        public static final int merchant_funcs_list_listvie_n = 2131493730;
        public static final int merchant_funcs_list_listview = 2131493717;
        public static final int merchant_name_84 = 2131493397;
        public static final int message = 2131493124;
        public static final int mine = 2131493360;
        public static final int mine_ll = 2131493359;
        public static final int mine_title = 2131493361;
        public static final int money_001 = 2131493835;
        public static final int mr_amount = 2131493382;
        public static final int mr_history_list = 2131493380;
        public static final int mr_history_refresh_view = 2131493379;
        public static final int mr_phone_num = 2131493381;
        public static final int mr_status = 2131493384;
        public static final int mr_time = 2131493383;
        public static final int msg_div = 2131493352;
        public static final int msg_rec = 2131493295;
        public static final int mydialog_camara_camara = 2131493408;
        public static final int mydialog_camara_ima = 2131493407;
        public static final int mydialog_camara_titile = 2131493406;
        public static final int mydialog_textview = 2131493405;
        public static final int mydialog_zztx1_sm = 2131493409;
        public static final int mydialog_zztx2_about = 2131493412;
        public static final int mydialog_zztx2_btn = 2131493413;
        public static final int mydialog_zztx3_btn = 2131493421;
        public static final int mydialog_zztx3_btn_cancle = 2131493422;
        public static final int mydialog_zztx3_cardnum = 2131493415;
        public static final int mydialog_zztx3_dzje = 2131493418;
        public static final int mydialog_zztx3_money = 2131493414;
        public static final int mydialog_zztx3_sxf = 2131493419;
        public static final int mydialog_zztx3_syje = 2131493420;
        public static final int mydialog_zztx3_time = 2131493417;
        public static final int mydialog_zztx3_username = 2131493416;
        public static final int mydialog_zzyx1_cancle = 2131493411;
        public static final int mydialog_zzyx1_ok = 2131493410;
        public static final int name_rl = 2131493110;
        public static final int negativeButton = 2131493126;
        public static final int new_tool_layout_lin3 = 2131493441;
        public static final int new_tool_layout_lin4 = 2131493443;
        public static final int nextOrExit_btn = 2131492956;
        public static final int next_bt = 2131493029;
        public static final int next_btn_001 = 2131493174;
        public static final int next_btn_002 = 2131493177;
        public static final int next_btn_003 = 2131493182;
        public static final int next_btn_004 = 2131493186;
        public static final int next_btn_121 = 2131493012;
        public static final int nfc_authentication_btn = 2131493446;
        public static final int nfc_authentication_edi = 2131493445;
        public static final int node = 2131493776;
        public static final int notice_list_listview = 2131493450;
        public static final int notice_seq_001 = 2131493447;
        public static final int notice_title_001 = 2131493448;
        public static final int ok = 2131493092;
        public static final int olivapp_word_blink_imageview = 2131493455;
        public static final int cytalinLivenessImageView = 2131493471;
        public static final int cytalinResultTextView = 2131492919;
        public static final int cytalinStartLivenessButton = 2131492937;
        public static final int cytalin_background_image = 2131493454;
        public static final int cytalin_cameraPreviewLayout = 2131493452;
        public static final int cytalin_cameraPreviewView = 2131493453;
        public static final int cytalin_camera_album_thumb = 2131493476;
        public static final int cytalin_camera_beep_title = 2131493490;
        public static final int cytalin_camera_btn_cancel = 2131493508;
        public static final int cytalin_camera_btn_done = 2131493506;
        public static final int cytalin_camera_btn_retake = 2131493507;
        public static final int cytalin_camera_camera_app_root = 2131493496;
        public static final int cytalin_camera_camera_controls = 2131493472;
        public static final int cytalin_camera_close_btn = 2131493478;
        public static final int cytalin_camera_content = 2131493511;
        public static final int cytalin_camera_count_down_title = 2131493484;
        public static final int cytalin_camera_count_down_to_capture = 2131493482;
        public static final int cytalin_camera_duration = 2131493488;
        public static final int cytalin_camera_face_guide_stub = 2131493505;
        public static final int cytalin_camera_face_guide_view = 2131493493;
        public static final int cytalin_camera_face_view = 2131493503;
        public static final int cytalin_camera_face_view_stub = 2131493502;
        public static final int cytalin_camera_flash_btn = 2131493479;
        public static final int cytalin_camera_flash_overlay = 2131493501;
        public static final int cytalin_camera_image = 2131493510;
        public static final int cytalin_camera_menuBtn = 2131493475;
        public static final int cytalin_camera_preview_container = 2131493473;
        public static final int cytalin_camera_preview_cover = 2131493499;
        public static final int cytalin_camera_preview_frame = 2131493497;
        public static final int cytalin_camera_preview_texture_view = 2131493498;
        public static final int cytalin_camera_preview_thumb = 2131493477;
        public static final int cytalin_camera_remaining_seconds = 2131493483;
        public static final int cytalin_camera_render_overlay = 2131493504;
        public static final int cytalin_camera_review_container = 2131493481;
        public static final int cytalin_camera_review_image = 2131493500;
        public static final int cytalin_camera_set_time_interval_title = 2131493487;
        public static final int cytalin_camera_settingList = 2131493495;
        public static final int cytalin_camera_shutter_button = 2131493474;
        public static final int cytalin_camera_sound_check_box = 2131493491;
        public static final int cytalin_camera_switch_btn = 2131493480;
        public static final int cytalin_camera_time_duration_picker = 2131493486;
        public static final int cytalin_camera_timer_set_button = 2131493492;
        public static final int cytalin_camera_timer_sound = 2131493489;
        public static final int cytalin_camera_title = 2131493494;
        public static final int cytalin_close_image_button = 2131493457;
        public static final int cytalin_detected_hint_text = 2131493456;
        public static final int cytalin_face_cameraPreviewView = 2131493461;
        public static final int cytalin_face_captureIDCardHintLayout = 2131493462;
        public static final int cytalin_face_captureLayout = 2131493459;
        public static final int cytalin_face_captureSemiIDCardHintLayout = 2131493514;
        public static final int cytalin_face_faceShadeBottomImageView = 2131493518;
        public static final int cytalin_face_faceShadeLeftImageView = 2131493519;
        public static final int cytalin_face_faceShadeRightImageView = 2131493520;
        public static final int cytalin_face_faceShadeTopImageView = 2131493517;
        public static final int cytalin_face_faceSkeletonImageLayout = 2131493515;
        public static final int cytalin_face_faceSkeletonImageView = 2131493516;
        public static final int cytalin_face_hintTextView = 2131493469;
        public static final int cytalin_face_idcardSkeletonImageView = 2131493463;
        public static final int cytalin_face_previewCapturedImageView = 2131493513;
        public static final int cytalin_face_previewLayout = 2131493460;
        public static final int cytalin_face_scan_line = 2131493464;
        public static final int cytalin_face_shadowBottomImageView = 2131493468;
        public static final int cytalin_face_shadowLeftImageView = 2131493465;
        public static final int cytalin_face_shadowRightImageView = 2131493466;
        public static final int cytalin_face_shadowTopImageView = 2131493467;
        public static final int cytalin_face_takePictureButton = 2131493470;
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
        public static final int account_balance = 0x7f0c03ea;
        public static final int ad_content = 0x7f0c03eb;
        public static final int addcard_rl = 0x7f0c03ec;
        public static final int amount_cardno = 0x7f0c03ed;
        public static final int amount_next = 0x7f0c03ee;
        public static final int apk_dlnd_progress = 0x7f0c03ef;
        public static final int application = 0x7f0c03f0;
        public static final int application_ll = 0x7f0c03f1;
        public static final int application_title = 0x7f0c03f2;
        public static final int auto_roll_in_20 = 0x7f0c03f3;
        public static final int bank_card_num = 0x7f0c03f4;
        public static final int bank_name = 0x7f0c03f5;
        public static final int bank_regist_account_name = 0x7f0c03f6;
        public static final int bank_select = 0x7f0c03f7;
        public static final int bank_sub_auto_complete = 0x7f0c03f8;
        public static final int bankname_tv = 0x7f0c03f9;
        public static final int bind_ok = 0x7f0c03fa;
        public static final int btn_ok = 0x7f0c03fb;
        public static final int cancel_btn_98 = 0x7f0c03fc;
        public static final int cancelreason_editext = 0x7f0c03fd;
        public static final int cancle_cancle = 0x7f0c03fe;
        public static final int cancle_ok = 0x7f0c03ff;
        public static final int ccno_input_et = 0x7f0c0400;
        public static final int ccp_no_tv = 0x7f0c0401;
        public static final int ccp_record_lv = 0x7f0c0402;
        public static final int ccp_record_rl = 0x7f0c0403;
        public static final int ccpb_amount_001 = 0x7f0c0404;
        public static final int ccpb_cardno_001 = 0x7f0c0405;
        public static final int ccpb_input_edit = 0x7f0c0406;
        public static final int ccpb_list_listview = 0x7f0c0407;
        public static final int ccpb_status_001 = 0x7f0c0408;
        public static final int ccpb_status_007 = 0x7f0c0409;
        public static final int one = 0x7f0c040a;
        public static final int pager_banner = 0x7f0c040b;
        public static final int pay_card = 0x7f0c040c;
        public static final int pay_card_ll = 0x7f0c040d;
        public static final int pay_card_title = 0x7f0c040e;
        public static final int percentage = 0x7f0c040f;
        public static final int perfect_info = 0x7f0c0410;
        public static final int phone_num = 0x7f0c0411;
        public static final int phoneno_input_et = 0x7f0c0412;
        public static final int pic_contrary_rl = 0x7f0c0413;
        public static final int pic_holder_rl = 0x7f0c0414;
        public static final int pic_positive_rl = 0x7f0c0415;
        public static final int positive_pic_08 = 0x7f0c0416;
        public static final int productNameChecked = 0x7f0c0417;
        public static final int productNameCheckedGroup = 0x7f0c0418;
        public static final int product_introduce_00 = 0x7f0c0419;
        public static final int province_select = 0x7f0c041a;
        public static final int record_amount = 0x7f0c041b;
        public static final int record_cardno = 0x7f0c041c;
        public static final int record_time = 0x7f0c041d;
        public static final int regist_agree = 0x7f0c041e;
        public static final int regist_pwd = 0x7f0c041f;
        public static final int regist_pwd_again = 0x7f0c0420;
        public static final int regist_step = 0x7f0c0421;
        public static final int regist_step03 = 0x7f0c0422;
        public static final int repay_bt = 0x7f0c0423;
        public static final int repaystatus = 0x7f0c0424;
        public static final int safe_about_check = 0x7f0c0425;
        public static final int safe_about_gfwz = 0x7f0c0426;
        public static final int safe_about_tittl2 = 0x7f0c0427;
        public static final int safe_center_changepwd = 0x7f0c0428;
        public static final int safe_center_logout = 0x7f0c0429;
        public static final int send_key_001 = 0x7f0c042a;
        public static final int serv_to_tel = 0x7f0c042b;
        public static final int sms_code = 0x7f0c042c;
        public static final int state_select = 0x7f0c042d;
        public static final int step_01_layout = 0x7f0c042e;
        public static final int step_02_layout = 0x7f0c042f;
        public static final int step_03_layout = 0x7f0c0430;
        public static final int step_04_layout = 0x7f0c0431;
        public static final int sub_main_lb = 0x7f0c0432;
        public static final int sub_main_money = 0x7f0c0433;
        public static final int sub_main_scroll = 0x7f0c0434;
        public static final int sub_main_trans_count = 0x7f0c0435;
        public static final int sub_main_webview = 0x7f0c0436;
        public static final int sub_merchant_fre = 0x7f0c0437;
        public static final int sub_merchant_new_phnum = 0x7f0c0438;
        public static final int sub_merchant_new_shopname = 0x7f0c0439;
        public static final int sub_search_1_lin12 = 0x7f0c043a;
        public static final int sub_search_1_progress_lin = 0x7f0c043b;
        public static final int sub_search_fre = 0x7f0c043c;
        public static final int sub_search_hide = 0x7f0c043d;
        public static final int sub_serch_1_history = 0x7f0c043e;
        public static final int sub_serch_1_orderlist = 0x7f0c043f;
        public static final int sub_serch_1_tj = 0x7f0c0440;
        public static final int sub_serch_1_txsm = 0x7f0c0441;
        public static final int swipe_ly_001 = 0x7f0c0442;
        public static final int three = 0x7f0c0443;
        public static final int tool_change_trans_fee = 0x7f0c0444;
        public static final int tool_function_consume = 0x7f0c0445;
        public static final int tool_function_game_recharge = 0x7f0c0446;
        public static final int tool_function_ishua = 0x7f0c0447;
        public static final int tool_function_lixibao = 0x7f0c0448;
        public static final int tool_function_order = 0x7f0c0449;
        public static final int tool_function_sjcz = 0x7f0c044a;
        public static final int tool_function_super_transfer = 0x7f0c044b;
        public static final int tool_function_xykhk = 0x7f0c044c;
        public static final int tool_function_yecx = 0x7f0c044d;
        public static final int tool_function_zztx = 0x7f0c044e;
        public static final int trans_amount_33 = 0x7f0c044f;
        public static final int trans_num_34 = 0x7f0c0450;
        public static final int two = 0x7f0c0451;
        public static final int updateTips = 0x7f0c0452;
        public static final int update_btn = 0x7f0c0453;
        public static final int update_progressbar = 0x7f0c0454;
        public static final int viewGroup = 0x7f0c0455;
        public static final int web_view = 0x7f0c0456;
        public static final int welcome_guidePages = 0x7f0c0457;
        public static final int welcome_open = 0x7f0c0458;
        public static final int activity_flag = 0x7f0c0459;
        public static final int amount = 0x7f0c045a;
        public static final int amount_title32 = 0x7f0c045b;
        public static final int amount_value32 = 0x7f0c045c;
        public static final int arrow = 0x7f0c045d;
        public static final int back = 0x7f0c045e;
        public static final int bind_device_serch = 0x7f0c045f;
        public static final int bind_device_serching = 0x7f0c0460;
        public static final int bind_feedback_tip = 0x7f0c0461;
        public static final int bind_feedback_tip02 = 0x7f0c0462;
        public static final int bind_sure = 0x7f0c0463;
        public static final int bottom = 0x7f0c0391;
        public static final int capture_hint = 0x7f0c0464;
        public static final int card_holder_id_et_01 = 0x7f0c0465;
        public static final int card_no = 0x7f0c0466;
        public static final int card_no_title = 0x7f0c0467;
        public static final int card_number132 = 0x7f0c0468;
        public static final int card_number32 = 0x7f0c0469;
        public static final int card_title132 = 0x7f0c046a;
        public static final int card_title32 = 0x7f0c046b;
        public static final int card_valid_date_et_21 = 0x7f0c046c;
        public static final int help_center_answer = 0x7f0c046d;
        public static final int order_list = 0x7f0c046e;
        public static final int order_status = 0x7f0c046f;
        public static final int order_time = 0x7f0c0470;
        public static final int own_dev_list_listview = 0x7f0c0471;
        public static final int own_dev_void_tips = 0x7f0c0472;
        public static final int pay_amount_001 = 0x7f0c0473;
        public static final int pay_ok = 0x7f0c0474;
        public static final int pay_order_list = 0x7f0c0475;
        public static final int pay_status_001 = 0x7f0c0476;
        public static final int pay_time_001 = 0x7f0c0477;
        public static final int payorder_amount = 0x7f0c0478;
        public static final int payorder_cardnum = 0x7f0c0479;
        public static final int payorder_reason = 0x7f0c047a;
        public static final int payorder_state = 0x7f0c047b;
        public static final int payorder_time = 0x7f0c047c;
        public static final int phone_no_et_03 = 0x7f0c047d;
        public static final int phone_tip = 0x7f0c047e;
        public static final int preview_view = 0x7f0c047f;
        public static final int productTips = 0x7f0c0480;
        public static final int product_tips_0 = 0x7f0c0481;
        public static final int product_type_ll = 0x7f0c0482;
        public static final int pwd_ok_btn_14 = 0x7f0c0483;
        public static final int re_check_code_btn_21 = 0x7f0c0484;
        public static final int repeal_check_password = 0x7f0c0485;
        public static final int second = 0x7f0c0486;
        public static final int secondLabel = 0x7f0c0487;
        public static final int self_help_order_item_money = 0x7f0c0488;
        public static final int self_help_order_item_state = 0x7f0c0489;
        public static final int self_help_order_item_time = 0x7f0c048a;
        public static final int settle_amount_001 = 0x7f0c048b;
        public static final int settle_fee_001 = 0x7f0c048c;
        public static final int shar_layout_qr_ima = 0x7f0c048d;
        public static final int signAgain = 0x7f0c048e;
        public static final int sign_pic_001 = 0x7f0c048f;
        public static final int sign_sure = 0x7f0c0490;
        public static final int signpic = 0x7f0c0491;
        public static final int sub_pay_list_listview = 0x7f0c0492;
        public static final int swipe_continue = 0x7f0c0493;
        public static final int swipe_ly_005 = 0x7f0c0494;
        public static final int t0_ll = 0x7f0c0495;
        public static final int t1_tips = 0x7f0c0496;
        public static final int textView = 0x7f0c0497;
        public static final int timeLineView_1 = 0x7f0c0498;
        public static final int time_line_right_lin1 = 0x7f0c0499;
        public static final int time_line_right_lin1_title = 0x7f0c049a;
        public static final int time_line_right_lin1_value = 0x7f0c049b;
        public static final int time_line_right_lin2 = 0x7f0c049c;
        public static final int time_line_right_lin2_title = 0x7f0c049d;
        public static final int time_line_right_lin2_value = 0x7f0c049e;
        public static final int time_line_right_lin3 = 0x7f0c049f;
        public static final int time_line_right_lin3_title = 0x7f0c04a0;
        public static final int time_line_right_lin3_value = 0x7f0c04a1;
        public static final int time_line_right_lin4_title = 0x7f0c04a2;
        public static final int title = 0x7f0c0103;
        public static final int today_deal_text01 = 0x7f0c04a3;
        public static final int today_pay = 0x7f0c04a4;
        public static final int top = 0x7f0c038f;
        public static final int trans_fee_select = 0x7f0c04a5;
        public static final int transaction_result = 0x7f0c04a6;
        public static final int tv_device_sn = 0x7f0c04a7;
        public static final int tv_device_type = 0x7f0c04a8;
        public static final int tv_qpos_name = 0x7f0c04a9;
        public static final int tv_vip_tip = 0x7f0c04aa;
        public static final int verify_code_layout = 0x7f0c04ab;
        public static final int vip_click = 0x7f0c04ac;
        public static final int vip_dialog_content = 0x7f0c04ad;
        public static final int vip_dialog_ok = 0x7f0c04ae;
        public static final int vip_flag = 0x7f0c04af;
        public static final int vip_image = 0x7f0c04b0;
        public static final int vip_info = 0x7f0c04b1;
        public static final int amount_layout = 0x7f0c04b2;
        public static final int amount_title = 0x7f0c04b3;
        public static final int amount_value = 0x7f0c04b4;
        public static final int card_number = 0x7f0c04b5;
        public static final int card_number1 = 0x7f0c04b6;
        public static final int card_title = 0x7f0c04b7;
        public static final int card_title1 = 0x7f0c04b8;
        public static final int ccpb_amount_title = 0x7f0c04b9;
        public static final int ccpb_amount_value = 0x7f0c04ba;
        public static final int pos_icon = 0x7f0c04bb;
        public static final int small_label = 0x7f0c04bc;
        public static final int tip = 0x7f0c04bd;
        public static final int tips1 = 0x7f0c04be;
        public static final int add_aid_btn = 0x7f0c04bf;
        public static final int add_pk_btn = 0x7f0c04c0;
        public static final int balance = 0x7f0c04c1;
        public static final int balance_cardno = 0x7f0c04c2;
        public static final int balance_ing_layout = 0x7f0c04c3;
        public static final int balance_result_layout = 0x7f0c04c4;
        public static final int balance_return = 0x7f0c04c5;
        public static final int balance_time = 0x7f0c04c6;
        public static final int payback_ing_layout = 0x7f0c04c7;
        public static final int payback_result_layout = 0x7f0c04c8;
        public static final int read_version_btn = 0x7f0c04c9;
        public static final int remote_update_btn = 0x7f0c04ca;
        public static final int result_back = 0x7f0c04cb;
        public static final int result_show_01 = 0x7f0c04cc;
        public static final int second_change = 0x7f0c04cd;
        public static final int sjcz_ing_layout = 0x7f0c04ce;
        public static final int sjcz_result_001 = 0x7f0c04cf;
        public static final int sjcz_result_layout = 0x7f0c04d0;
        public static final int title_serach_bt = 0x7f0c04d1;
        public static final int to_link_bt = 0x7f0c04d2;
        public static final int waiting_link_bt = 0x7f0c04d3;
        public static final int ID_card = 0x7f0c04d4;
        public static final int bank_account_name = 0x7f0c04d5;
        public static final int cytalin_frame_rate_text = 0x7f0c0252;
        public static final int phone_no = 0x7f0c04d6;
        public static final int pic_cardholder_rl = 0x7f0c04d7;
        public static final int please_contrary_tv = 0x7f0c04d8;
        public static final int please_hold_tv = 0x7f0c04d9;
        public static final int please_positive_tv = 0x7f0c04da;
        public static final int pop_layout = 0x7f0c04db;
        public static final int positive_pic = 0x7f0c04dc;
        public static final int push_msg_content = 0x7f0c04dd;
        public static final int push_msg_ok = 0x7f0c04de;
        public static final int qq_ll = 0x7f0c04df;
        public static final int raise_limit_refused_rl = 0x7f0c04e0;
        public static final int raise_limit_restlt_text = 0x7f0c04e1;
        public static final int raise_limit_result_img = 0x7f0c04e2;
        public static final int refused_reason = 0x7f0c04e3;
        public static final int regist_step01 = 0x7f0c04e4;
        public static final int rl_credit_rz = 0x7f0c04e5;
        public static final int rl_face_de = 0x7f0c04e6;
        public static final int rl_look_detail = 0x7f0c04e7;
        public static final int rz_banks_item_bankname = 0x7f0c04e8;
        public static final int rz_banks_listview = 0x7f0c04e9;
        public static final int rz_reserve_cardnum_phone_cardnum = 0x7f0c04ea;
        public static final int rz_resever_cardnum_phonenum_btn = 0x7f0c04eb;
        public static final int rz_resever_cardnum_phonenum_phone = 0x7f0c04ec;
        public static final int rz_rv_dia_know = 0x7f0c04ed;
        public static final int rz_send_btn = 0x7f0c04ee;
        public static final int rz_xykrz_one_banks = 0x7f0c04ef;
        public static final int rz_xykrz_one_btn = 0x7f0c04f0;
        public static final int rz_xykrz_one_nfc_btn = 0x7f0c04f1;
        public static final int rz_xykrz_one_textview1 = 0x7f0c04f2;
        public static final int rz_xykrz_one_textview2 = 0x7f0c04f3;
        public static final int rz_xykrz_one_textview3 = 0x7f0c04f4;
        public static final int rz_xykrz_one_username = 0x7f0c04f5;
        public static final int rz_xykrz_three_bankname = 0x7f0c04f6;
        public static final int rz_xykrz_three_banknum = 0x7f0c04f7;
        public static final int rz_xykrz_three_lin2 = 0x7f0c04f8;
        public static final int rz_xykrz_three_lin6 = 0x7f0c04f9;
        public static final int rz_xykrz_three_lin7 = 0x7f0c04fa;
        public static final int rz_xykrz_three_rel = 0x7f0c04fb;
        public static final int rz_xykrz_three_result_te2 = 0x7f0c04fc;
        public static final int rz_xykrz_three_resut_te1 = 0x7f0c04fd;
        public static final int rz_xykrz_three_state = 0x7f0c04fe;
        public static final int rz_xykrz_three_state_btn = 0x7f0c04ff;
        public static final int rz_xykrz_three_state_ima = 0x7f0c0500;
        public static final int rz_xykrz_three_state_msg = 0x7f0c0501;
        public static final int rz_xykrz_two_btn = 0x7f0c0502;
        public static final int rz_xykrz_two_cardnum = 0x7f0c0503;
        public static final int rz_xykrz_two_xykzm_ima = 0x7f0c0504;
        public static final int settle_card = 0x7f0c0505;
        public static final int settle_card_list_listview = 0x7f0c0506;
        public static final int shar_layout_weixin = 0x7f0c0507;
        public static final int shar_layout_xc = 0x7f0c0508;
        public static final int sina_ll = 0x7f0c0509;
        public static final int sk_verification_btn = 0x7f0c050a;
        public static final int sk_verification_edi = 0x7f0c050b;
        public static final int sk_verification_finish = 0x7f0c050c;
        public static final int sk_verification_unget = 0x7f0c050d;
        public static final int sk_verificationcode_phonenum = 0x7f0c050e;
        public static final int stc_amount_001 = 0x7f0c050f;
        public static final int stc_bank_001 = 0x7f0c0510;
        public static final int stc_card_no_001 = 0x7f0c0511;
        public static final int stc_priroity_001 = 0x7f0c0512;
        public static final int stc_seq_001 = 0x7f0c0513;
        public static final int submit_apply = 0x7f0c0514;
        public static final int swipe_ly_003 = 0x7f0c0515;
        public static final int swipe_ly_004 = 0x7f0c0516;
        public static final int td_accounted_001 = 0x7f0c0517;
        public static final int td_authorize_no_001 = 0x7f0c0518;
        public static final int td_batch_no_001 = 0x7f0c0519;
        public static final int td_card_bank_001 = 0x7f0c051a;
        public static final int td_card_no_001 = 0x7f0c051b;
        public static final int td_card_type_001 = 0x7f0c051c;
        public static final int td_fail_code_001 = 0x7f0c051d;
        public static final int td_fail_msg_001 = 0x7f0c051e;
        public static final int td_fee_001 = 0x7f0c051f;
        public static final int td_merchant_no_001 = 0x7f0c0520;
        public static final int td_money_001 = 0x7f0c0521;
        public static final int td_refer_no_001 = 0x7f0c0522;
        public static final int td_status_001 = 0x7f0c0523;
        public static final int td_status_icon_001 = 0x7f0c0524;
        public static final int td_systrack_no_001 = 0x7f0c0525;
        public static final int td_terminal_no_001 = 0x7f0c0526;
        public static final int td_time_001 = 0x7f0c0527;
        public static final int td_type_001 = 0x7f0c0528;
        public static final int td_upload_btn_001 = 0x7f0c0529;
        public static final int trans_order_item_n_money = 0x7f0c052a;
        public static final int trans_order_item_n_sigin = 0x7f0c052b;
        public static final int trans_order_item_n_state = 0x7f0c052c;
        public static final int trans_order_item_n_time = 0x7f0c052d;
        public static final int trans_order_list_listview = 0x7f0c052e;
        public static final int trans_sum_list_listview = 0x7f0c052f;
        public static final int tsm_chart = 0x7f0c0530;
        public static final int tsm_company_001 = 0x7f0c0531;
        public static final int tsm_money_001 = 0x7f0c0532;
        public static final int tsm_sum_001 = 0x7f0c0533;
        public static final int tsm_time_001 = 0x7f0c0534;
        public static final int tv_bank_name = 0x7f0c0535;
        public static final int tv_bank_pin = 0x7f0c0536;
        public static final int tv_cancel = 0x7f0c0537;
        public static final int tv_change_card = 0x7f0c0538;
        public static final int tv_content = 0x7f0c0539;
        public static final int tv_credit_status = 0x7f0c053a;
        public static final int tv_credit_tip = 0x7f0c053b;
        public static final int tv_ct_pic = 0x7f0c053c;
        public static final int tv_ct_pic2 = 0x7f0c053d;
        public static final int tv_ct_tip = 0x7f0c053e;
        public static final int tv_current_debit_product = 0x7f0c053f;
        public static final int tv_current_debit_product2 = 0x7f0c0540;
        public static final int tv_debit_info_no_product_notice = 0x7f0c0541;
        public static final int tv_debit_time = 0x7f0c0542;
        public static final int tv_debit_time2 = 0x7f0c0543;
        public static final int tv_empty_text = 0x7f0c0544;
        public static final int tv_face_fail_hint = 0x7f0c0545;
        public static final int tv_face_hint = 0x7f0c0546;
        public static final int tv_face_hint_content = 0x7f0c0547;
        public static final int tv_face_safe_hint = 0x7f0c0548;
        public static final int tv_face_start = 0x7f0c0549;
        public static final int tv_face_status = 0x7f0c054a;
        public static final int tv_face_tip = 0x7f0c054b;
        public static final int tv_ic_tip = 0x7f0c054c;
        public static final int tv_limit = 0x7f0c054d;
        public static final int tv_look_detail = 0x7f0c054e;
        public static final int tv_max_debit_limit = 0x7f0c054f;
        public static final int tv_max_debit_limit2 = 0x7f0c0550;
        public static final int tv_name = 0x7f0c0551;
        public static final int tv_no_open = 0x7f0c0552;
        public static final int tv_out_time = 0x7f0c0553;
        public static final int tv_out_time2 = 0x7f0c0554;
        public static final int tv_play_card = 0x7f0c0555;
        public static final int tv_see = 0x7f0c0556;
        public static final int tv_sfz_no = 0x7f0c0557;
        public static final int tv_sfz_yz = 0x7f0c0558;
        public static final int tv_sh_status = 0x7f0c0559;
        public static final int tv_support_bank = 0x7f0c055a;
        public static final int tv_swip_card = 0x7f0c055b;
        public static final int tv_swip_help = 0x7f0c055c;
        public static final int tv_time = 0x7f0c055d;
        public static final int tv_tip = 0x7f0c055e;
        public static final int tv_title = 0x7f0c055f;
        public static final int tv_to_start = 0x7f0c0560;
        public static final int tv_yz_status = 0x7f0c0561;
        public static final int ui_wv_001 = 0x7f0c0562;
        public static final int weixin_circle_ll = 0x7f0c0563;
        public static final int weixin_ll = 0x7f0c0564;
        public static final int wv_main_progressbar = 0x7f0c0565;
        public static final int wx_pay_help_text = 0x7f0c0566;
        public static final int xlistview_footer_content = 0x7f0c0567;
        public static final int xlistview_footer_hint_textview = 0x7f0c0568;
        public static final int xlistview_footer_progressbar = 0x7f0c0569;
        public static final int first_use_logo = 0x7f0c056a;
        public static final int first_use_start = 0x7f0c056b;
        public static final int first_use_welcome = 0x7f0c056c;
        public static final int positiveButton = 0x7f0c056d;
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
        public static final int ssdk_oks_classic_shortmessage = 0x7f0201a9;
        public static final int ssdk_oks_classic_sinaweibo = 0x7f0201aa;
        public static final int ssdk_oks_classic_tencentweibo = 0x7f0201ab;
        public static final int ssdk_oks_classic_tumblr = 0x7f0201ac;
        public static final int ssdk_oks_classic_twitter = 0x7f0201ad;
        public static final int ssdk_oks_classic_vkontakte = 0x7f0201ae;
        public static final int ssdk_oks_classic_wechat = 0x7f0201af;
        public static final int ssdk_oks_classic_wechatfavorite = 0x7f0201b0;
        public static final int ssdk_oks_classic_wechatmoments = 0x7f0201b1;
        public static final int ssdk_oks_classic_whatsapp = 0x7f0201b2;
        public static final int ssdk_oks_classic_yixin = 0x7f0201b3;
        public static final int ssdk_oks_classic_yixinmoments = 0x7f0201b4;
        public static final int ssdk_oks_classic_youdao = 0x7f0201b5;
        public static final int ssdk_oks_ptr_ptr = 0x7f0201b6;
        public static final int ssdk_title_div = 0x7f0201b7;
        public static final int start_play = 0x7f0201b8;
        public static final int stoke_blue_soild_gray = 0x7f0201b9;
        public static final int stoke_darkred_soild_white = 0x7f0201ba;
        public static final int stoke_fresh_red_soild_black = 0x7f0201bb;
        public static final int stoke_fresh_red_soild_white = 0x7f0201bc;
        public static final int stoke_green_soild_gray = 0x7f0201bd;
        public static final int stoke_red_full_soild_gray = 0x7f0201be;
        public static final int stoke_red_soild_gray = 0x7f0201bf;
        public static final int stoke_white_soild_white = 0x7f0201c0;
        public static final int sub_main = 0x7f0201c1;
        public static final int sub_main_slected = 0x7f0201c2;
        public static final int sub_message = 0x7f0201c3;
        public static final int sub_message_slected = 0x7f0201c4;
        public static final int sub_trans = 0x7f0201c5;
        public static final int sub_trans_selected = 0x7f0201c6;
        public static final int success = 0x7f0201c7;
        public static final int success_icon_small = 0x7f0201c8;
        public static final int super_transfer = 0x7f0201c9;
        public static final int super_transfer_active = 0x7f0201ca;
        public static final int swipe_continue_pressed = 0x7f0201cb;
        public static final int tab_merchant_normal = 0x7f0201cc;
        public static final int tab_merchant_pressed = 0x7f0201cd;
        public static final int tab_search_normal = 0x7f0201ce;
        public static final int tab_search_pressed = 0x7f0201cf;
        public static final int tab_tools_normal = 0x7f0201d0;
        public static final int tab_tools_pressed = 0x7f0201d1;
        public static final int tips_bg = 0x7f0201d2;
        public static final int toast_bg = 0x7f0201d3;
        public static final int tool_consume_style = 0x7f0201d4;
        public static final int tool_game_recharge_sytle = 0x7f0201d5;
        public static final int tool_lixibao_sytle = 0x7f0201d6;
        public static final int tool_lottery_ticket_sytle = 0x7f0201d7;
        public static final int tool_myishua_style = 0x7f0201d8;
        public static final int tool_order_sytle = 0x7f0201d9;
        public static final int tool_sjcz_style = 0x7f0201da;
        public static final int tool_super_transfer_sytle = 0x7f0201db;
        public static final int tool_xykhk_style = 0x7f0201dc;
        public static final int tool_yecx_style = 0x7f0201dd;
        public static final int toos_changetransfee_style = 0x7f0201de;
        public static final int traded_success_bg = 0x7f0201df;
        public static final int trans_history = 0x7f0201e0;
        public static final int trans_more_im = 0x7f0201e1;
        public static final int transparent = 0x7f02021d;
        public static final int transparent_background = 0x7f02021e;
        public static final int ty633 = 0x7f0201e2;
        public static final int ty633_face = 0x7f0201e3;
        public static final int umeng_socialize_fav = 0x7f0201e4;
        public static final int umeng_socialize_more = 0x7f0201e5;
        public static final int umeng_socialize_qq = 0x7f0201e6;
        public static final int umeng_socialize_qzone = 0x7f0201e7;
        public static final int umeng_socialize_share_music = 0x7f0201e8;
        public static final int umeng_socialize_share_pic = 0x7f0201e9;
        public static final int umeng_socialize_share_video = 0x7f0201ea;
        public static final int umeng_socialize_shareboard_item_background = 0x7f0201eb;
        public static final int umeng_socialize_sina = 0x7f0201ec;
        public static final int umeng_socialize_title_back_bt = 0x7f0201ed;
        public static final int umeng_socialize_title_back_bt_normal = 0x7f0201ee;
        public static final int umeng_socialize_title_back_bt_selected = 0x7f0201ef;
        public static final int umeng_socialize_title_right_bt = 0x7f0201f0;
        public static final int umeng_socialize_title_right_bt_normal = 0x7f0201f1;
        public static final int umeng_socialize_title_right_bt_selected = 0x7f0201f2;
        public static final int umeng_socialize_wechat = 0x7f0201f3;
        public static final int umeng_socialize_window_shadow_pad = 0x7f0201f4;
        public static final int umeng_socialize_wxcircle = 0x7f0201f5;
        public static final int umeng_socialize_x_button = 0x7f0201f6;
        public static final int undo_btn_style = 0x7f0201f7;
        public static final int undo_normal = 0x7f0201f8;
        public static final int undo_pressed = 0x7f0201f9;
        public static final int user_activity_btn = 0x7f0201fa;
        public static final int user_activity_btn_disable = 0x7f0201fb;
        public static final int verify_code_refresh_normal = 0x7f0201fc;
        public static final int verify_code_refresh_pressed = 0x7f0201fd;
        public static final int verify_code_style = 0x7f0201fe;
        public static final int vip = 0x7f0201ff;
        public static final int vip_flag = 0x7f020200;
        public static final int vip_title = 0x7f020201;
        public static final int waiting_link_img_1 = 0x7f020202;
        public static final int waiting_link_img_2 = 0x7f020203;
        public static final int waiting_link_img_3 = 0x7f020204;
        public static final int wd_ima_logo = 0x7f020205;
        public static final int welcome = 0x7f020206;
        public static final int welcome_nomal = 0x7f020207;
        public static final int welcome_pressd = 0x7f020208;
        public static final int widget_edit_block_bg_normal = 0x7f02021f;
        public static final int wo = 0x7f020209;
        public static final int wo_selected = 0x7f02020a;
        public static final int words_floor = 0x7f02020b;
        public static final int wrong = 0x7f02020c;
        public static final int wx_pay_one = 0x7f02020d;
        public static final int wx_rz_bg = 0x7f02020e;
        public static final int xiao_jian_tou = 0x7f02020f;
        public static final int xinyongka = 0x7f020210;
        public static final int xinyongka_active = 0x7f020211;
        public static final int zhucezhanghao = 0x7f020212;
        public static final int zztx = 0x7f020213;
        public static final int zztx_active = 0x7f020214;
        public static final int ceg_arrow = 0x7f020220;
        public static final int ceg_contact = 0x7f020221;
        public static final int ceg_head_back = 0x7f020222;
        public static final int ceg_photo_slot = 0x7f020223;
        public static final int ceg_swipe = 0x7f020224;
        public static final int dr_activity_flag = 0x7f020225;
        public static final int dr_back = 0x7f020226;
        public static final int dr_btn_bg = 0x7f020227;
        public static final int dr_line = 0x7f020228;
        public static final int dr_unchecked = 0x7f020229;
        public static final int jmn_back = 0x7f02022a;
        public static final int jmn_hand = 0x7f02022b;
        public static final int jmn_ic_card = 0x7f02022c;
        public static final int jmn_magnetic_card = 0x7f02022d;
        public static final int cu_bank_logo = 0x7f02022e;
        public static final int fih_back = 0x7f02022f;
        public static final int fih_face_anim = 0x7f020230;
        public static final int fih_placeholder = 0x7f020231;
        public static final int me30 = 0x7f020232;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070060;
        public static final int activity_vertical_margin = 0x7f070061;
        public static final int bg_vip_height = 0x7f070000;
        public static final int blb_banner_height = 0x7f070001;
        public static final int blb_bottom_height = 0x7f070002;
        public static final int blb_edit_height = 0x7f070003;
        public static final int blb_hu_height = 0x7f070004;
        public static final int blb_hu_width = 0x7f070005;
        public static final int blb_olympics_height = 0x7f070006;
        public static final int blb_olympics_radius = 0x7f070007;
        public static final int blb_seek_height = 0x7f070008;
        public static final int bottom_tab_font_size = 0x7f070062;
        public static final int bottom_tab_padding_drawable = 0x7f070063;
        public static final int bottom_tab_padding_up = 0x7f070064;
        public static final int btn_container_height = 0x7f070009;
        public static final int button_font_size = 0x7f07000a;
        public static final int button_height = 0x7f07000b;
        public static final int common_btn_height = 0x7f070065;
        public static final int common_large_margin = 0x7f070066;
        public static final int common_margin = 0x7f070067;
        public static final int corners_radius = 0x7f070068;
        public static final int d0_5 = 0x7f070069;
        public static final int d1 = 0x7f07006a;
        public static final int d10 = 0x7f07006b;
        public static final int d100 = 0x7f07006c;
        public static final int d100_5 = 0x7f07006d;
        public static final int d101 = 0x7f07006e;
        public static final int d101_5 = 0x7f07006f;
        public static final int d102 = 0x7f070070;
        public static final int d102_5 = 0x7f070071;
        public static final int d103 = 0x7f070072;
        public static final int d103_5 = 0x7f070073;
        public static final int d104 = 0x7f070074;
        public static final int d104_5 = 0x7f070075;
        public static final int d105 = 0x7f070076;
        public static final int d105_5 = 0x7f070077;
        public static final int d106 = 0x7f070078;
        public static final int d106_5 = 0x7f070079;
        public static final int d107 = 0x7f07007a;
        public static final int d107_5 = 0x7f07007b;
        public static final int d108 = 0x7f07007c;
        public static final int d108_5 = 0x7f07007d;
        public static final int d109 = 0x7f07007e;
        public static final int d109_5 = 0x7f07007f;
        public static final int d10_5 = 0x7f070080;
        public static final int d11 = 0x7f070081;
        public static final int d110 = 0x7f070082;
        public static final int d110_5 = 0x7f070083;
        public static final int d111 = 0x7f070084;
        public static final int d111_5 = 0x7f070085;
        public static final int d112 = 0x7f070086;
        public static final int d112_5 = 0x7f070087;
        public static final int d113 = 0x7f070088;
        public static final int d113_5 = 0x7f070089;
        public static final int d114 = 0x7f07008a;
        public static final int d114_5 = 0x7f07008b;
        public static final int d115 = 0x7f07008c;
        public static final int d115_5 = 0x7f07008d;
        public static final int d116 = 0x7f07008e;
        public static final int d116_5 = 0x7f07008f;
        public static final int d117 = 0x7f070090;
        public static final int d117_5 = 0x7f070091;
        public static final int d118 = 0x7f070092;
        public static final int d118_5 = 0x7f070093;
        public static final int d119 = 0x7f070094;
        public static final int d119_5 = 0x7f070095;
        public static final int d11_5 = 0x7f070096;
        public static final int d12 = 0x7f070097;
        public static final int d120 = 0x7f070098;
        public static final int d120_5 = 0x7f070099;
        public static final int d121 = 0x7f07009a;
        public static final int d121_5 = 0x7f07009b;
        public static final int d122 = 0x7f07009c;
        public static final int d122_5 = 0x7f07009d;
        public static final int d123 = 0x7f07009e;
        public static final int d123_5 = 0x7f07009f;
        public static final int d124 = 0x7f0700a0;
        public static final int d124_5 = 0x7f0700a1;
        public static final int d125 = 0x7f0700a2;
        public static final int d125_5 = 0x7f0700a3;
        public static final int d126 = 0x7f0700a4;
        public static final int d126_5 = 0x7f0700a5;
        public static final int d127 = 0x7f0700a6;
        public static final int d127_5 = 0x7f0700a7;
        public static final int d128 = 0x7f0700a8;
        public static final int d128_5 = 0x7f0700a9;
        public static final int d129 = 0x7f0700aa;
        public static final int d129_5 = 0x7f0700ab;
        public static final int d12_5 = 0x7f0700ac;
        public static final int d13 = 0x7f0700ad;
        public static final int d130 = 0x7f0700ae;
        public static final int d130_5 = 0x7f0700af;
        public static final int d131 = 0x7f0700b0;
        public static final int d131_5 = 0x7f0700b1;
        public static final int d132 = 0x7f0700b2;
        public static final int d132_5 = 0x7f0700b3;
        public static final int d133 = 0x7f0700b4;
        public static final int d133_5 = 0x7f0700b5;
        public static final int d134 = 0x7f0700b6;
        public static final int d134_5 = 0x7f0700b7;
        public static final int d135 = 0x7f0700b8;
        public static final int d135_5 = 0x7f0700b9;
        public static final int d136 = 0x7f0700ba;
        public static final int d136_5 = 0x7f0700bb;
        public static final int d137 = 0x7f0700bc;
        public static final int d137_5 = 0x7f0700bd;
        public static final int d138 = 0x7f0700be;
        public static final int d138_5 = 0x7f0700bf;
        public static final int d139 = 0x7f0700c0;
        public static final int d139_5 = 0x7f0700c1;
        public static final int d13_5 = 0x7f0700c2;
        public static final int d14 = 0x7f0700c3;
        public static final int d140 = 0x7f0700c4;
        public static final int d140_5 = 0x7f0700c5;
        public static final int d141 = 0x7f0700c6;
        public static final int d141_5 = 0x7f0700c7;
        public static final int d142 = 0x7f0700c8;
        public static final int d142_5 = 0x7f0700c9;
        public static final int d143 = 0x7f0700ca;
        public static final int d143_5 = 0x7f0700cb;
        public static final int d144 = 0x7f0700cc;
        public static final int d144_5 = 0x7f0700cd;
        public static final int d145 = 0x7f0700ce;
        public static final int d145_5 = 0x7f0700cf;
        public static final int d146 = 0x7f0700d0;
        public static final int d146_5 = 0x7f0700d1;
        public static final int d147 = 0x7f0700d2;
        public static final int d147_5 = 0x7f0700d3;
        public static final int d148 = 0x7f0700d4;
        public static final int d148_5 = 0x7f0700d5;
        public static final int d149 = 0x7f0700d6;
        public static final int d149_5 = 0x7f0700d7;
        public static final int d14_5 = 0x7f0700d8;
        public static final int d15 = 0x7f0700d9;
        public static final int d150 = 0x7f0700da;
        public static final int d150_5 = 0x7f0700db;
        public static final int d151 = 0x7f0700dc;
        public static final int d151_5 = 0x7f0700dd;
        public static final int d152 = 0x7f0700de;
        public static final int d152_5 = 0x7f0700df;
        public static final int d153 = 0x7f0700e0;
        public static final int d153_5 = 0x7f0700e1;
        public static final int d154 = 0x7f0700e2;
        public static final int d154_5 = 0x7f0700e3;
        public static final int d155 = 0x7f0700e4;
        public static final int d155_5 = 0x7f0700e5;
        public static final int d156 = 0x7f0700e6;
        public static final int d156_5 = 0x7f0700e7;
        public static final int d157 = 0x7f0700e8;
        public static final int d157_5 = 0x7f0700e9;
        public static final int d158 = 0x7f0700ea;
        public static final int d158_5 = 0x7f0700eb;
        public static final int d159 = 0x7f0700ec;
        public static final int d159_5 = 0x7f0700ed;
        public static final int d15_5 = 0x7f0700ee;
        public static final int d16 = 0x7f0700ef;
        public static final int d160 = 0x7f0700f0;
        public static final int d160_5 = 0x7f0700f1;
        public static final int d161 = 0x7f0700f2;
        public static final int d161_5 = 0x7f0700f3;
        public static final int d162 = 0x7f0700f4;
        public static final int d162_5 = 0x7f0700f5;
        public static final int d163 = 0x7f0700f6;
        public static final int d163_5 = 0x7f0700f7;
        public static final int d164 = 0x7f0700f8;
        public static final int d164_5 = 0x7f0700f9;
        public static final int d165 = 0x7f0700fa;
        public static final int d165_5 = 0x7f0700fb;
        public static final int d166 = 0x7f0700fc;
        public static final int d166_5 = 0x7f0700fd;
        public static final int d167 = 0x7f0700fe;
        public static final int d167_5 = 0x7f0700ff;
        public static final int d168 = 0x7f070100;
        public static final int d168_5 = 0x7f070101;
        public static final int d169 = 0x7f070102;
        public static final int d169_5 = 0x7f070103;
        public static final int d16_5 = 0x7f070104;
        public static final int d17 = 0x7f070105;
        public static final int d170 = 0x7f070106;
        public static final int d170_5 = 0x7f070107;
        public static final int d171 = 0x7f070108;
        public static final int d171_5 = 0x7f070109;
        public static final int d172 = 0x7f07010a;
        public static final int d172_5 = 0x7f07010b;
        public static final int d173 = 0x7f07010c;
        public static final int d173_5 = 0x7f07010d;
        public static final int d174 = 0x7f07010e;
        public static final int d174_5 = 0x7f07010f;
        public static final int d175 = 0x7f070110;
        public static final int d175_5 = 0x7f070111;
        public static final int d176 = 0x7f070112;
        public static final int d176_5 = 0x7f070113;
        public static final int d177 = 0x7f070114;
        public static final int d177_5 = 0x7f070115;
        public static final int d178 = 0x7f070116;
        public static final int d178_5 = 0x7f070117;
        public static final int d179 = 0x7f070118;
        public static final int d179_5 = 0x7f070119;
        public static final int d17_5 = 0x7f07011a;
        public static final int d18 = 0x7f07011b;
        public static final int d180 = 0x7f07011c;
        public static final int d180_5 = 0x7f07011d;
        public static final int d181 = 0x7f07011e;
        public static final int d181_5 = 0x7f07011f;
        public static final int d182 = 0x7f070120;
        public static final int d182_5 = 0x7f070121;
        public static final int d183 = 0x7f070122;
        public static final int d183_5 = 0x7f070123;
        public static final int d184 = 0x7f070124;
        public static final int d184_5 = 0x7f070125;
        public static final int d185 = 0x7f070126;
        public static final int d185_5 = 0x7f070127;
        public static final int d186 = 0x7f070128;
        public static final int d186_5 = 0x7f070129;
        public static final int d187 = 0x7f07012a;
        public static final int d187_5 = 0x7f07012b;
        public static final int d188 = 0x7f07012c;
        public static final int d188_5 = 0x7f07012d;
        public static final int d189 = 0x7f07012e;
        public static final int d189_5 = 0x7f07012f;
        public static final int d18_5 = 0x7f070130;
        public static final int d19 = 0x7f070131;
        public static final int d190 = 0x7f070132;
        public static final int d190_5 = 0x7f070133;
        public static final int d191 = 0x7f070134;
        public static final int d191_5 = 0x7f070135;
        public static final int d192 = 0x7f070136;
        public static final int d192_5 = 0x7f070137;
        public static final int d193 = 0x7f070138;
        public static final int d193_5 = 0x7f070139;
        public static final int d194 = 0x7f07013a;
        public static final int d194_5 = 0x7f07013b;
        public static final int d195 = 0x7f07013c;
        public static final int d195_5 = 0x7f07013d;
        public static final int d196 = 0x7f07013e;
        public static final int d196_5 = 0x7f07013f;
        public static final int d197 = 0x7f070140;
        public static final int d197_5 = 0x7f070141;
        public static final int d198 = 0x7f070142;
        public static final int d198_5 = 0x7f070143;
        public static final int d199 = 0x7f070144;
        public static final int d199_5 = 0x7f070145;
        public static final int d19_5 = 0x7f070146;
        public static final int d1_5 = 0x7f070147;
        public static final int d2 = 0x7f070148;
        public static final int d20 = 0x7f070149;
        public static final int d200 = 0x7f07014a;
        public static final int d20_5 = 0x7f07014b;
        public static final int d21 = 0x7f07014c;
        public static final int d21_5 = 0x7f07014d;
        public static final int d22 = 0x7f07014e;
        public static final int d22_5 = 0x7f07014f;
        public static final int d23 = 0x7f070150;
        public static final int d23_5 = 0x7f070151;
        public static final int d24 = 0x7f070152;
        public static final int d24_5 = 0x7f070153;
        public static final int d25 = 0x7f070154;
        public static final int d25_5 = 0x7f070155;
        public static final int d26 = 0x7f070156;
        public static final int d26_5 = 0x7f070157;
        public static final int d27 = 0x7f070158;
        public static final int d27_5 = 0x7f070159;
        public static final int d28 = 0x7f07015a;
        public static final int d28_5 = 0x7f07015b;
        public static final int d29 = 0x7f07015c;
        public static final int d29_5 = 0x7f07015d;
        public static final int d2_5 = 0x7f07015e;
        public static final int d3 = 0x7f07015f;
        public static final int d30 = 0x7f070160;
        public static final int d30_5 = 0x7f070161;
        public static final int d31 = 0x7f070162;
        public static final int d31_5 = 0x7f070163;
        public static final int d32 = 0x7f070164;
        public static final int d32_5 = 0x7f070165;
        public static final int d33 = 0x7f070166;
        public static final int d33_5 = 0x7f070167;
        public static final int d34 = 0x7f070168;
        public static final int d34_5 = 0x7f070169;
        public static final int d35 = 0x7f07016a;
        public static final int d35_5 = 0x7f07016b;
        public static final int d36 = 0x7f07016c;
        public static final int d36_5 = 0x7f07016d;
        public static final int d37 = 0x7f07016e;
        public static final int d37_5 = 0x7f07016f;
        public static final int d38 = 0x7f070170;
        public static final int d38_5 = 0x7f070171;
        public static final int d39 = 0x7f070172;
        public static final int d39_5 = 0x7f070173;
        public static final int d3_5 = 0x7f070174;
        public static final int d4 = 0x7f070175;
        public static final int d40 = 0x7f070176;
        public static final int d40_5 = 0x7f070177;
        public static final int d41 = 0x7f070178;
        public static final int d41_5 = 0x7f070179;
        public static final int d42 = 0x7f07017a;
        public static final int d42_5 = 0x7f07017b;
        public static final int d43 = 0x7f07017c;
        public static final int d43_5 = 0x7f07017d;
        public static final int d44 = 0x7f07017e;
        public static final int d44_5 = 0x7f07017f;
        public static final int d45 = 0x7f070180;
        public static final int d45_5 = 0x7f070181;
        public static final int d46 = 0x7f070182;
        public static final int d46_5 = 0x7f070183;
        public static final int d47 = 0x7f070184;
        public static final int d47_5 = 0x7f070185;
        public static final int d48 = 0x7f070186;
        public static final int d48_5 = 0x7f070187;
        public static final int d49 = 0x7f070188;
        public static final int d49_5 = 0x7f070189;
        public static final int d4_5 = 0x7f07018a;
        public static final int d5 = 0x7f07018b;
        public static final int d50 = 0x7f07018c;
        public static final int d50_5 = 0x7f07018d;
        public static final int d51 = 0x7f07018e;
        public static final int d51_5 = 0x7f07018f;
        public static final int d52 = 0x7f070190;
        public static final int d52_5 = 0x7f070191;
        public static final int d53 = 0x7f070192;
        public static final int d53_5 = 0x7f070193;
        public static final int d54 = 0x7f070194;
        public static final int d54_5 = 0x7f070195;
        public static final int d55 = 0x7f070196;
        public static final int d55_5 = 0x7f070197;
        public static final int d56 = 0x7f070198;
        public static final int d56_5 = 0x7f070199;
        public static final int d57 = 0x7f07019a;
        public static final int d57_5 = 0x7f07019b;
        public static final int d58 = 0x7f07019c;
        public static final int d58_5 = 0x7f07019d;
        public static final int d59 = 0x7f07019e;
        public static final int d59_5 = 0x7f07019f;
        public static final int d5_5 = 0x7f0701a0;
        public static final int d6 = 0x7f0701a1;
        public static final int d60 = 0x7f0701a2;
        public static final int d60_5 = 0x7f0701a3;
        public static final int d61 = 0x7f0701a4;
        public static final int d61_5 = 0x7f0701a5;
        public static final int d62 = 0x7f0701a6;
        public static final int d62_5 = 0x7f0701a7;
        public static final int d63 = 0x7f0701a8;
        public static final int d63_5 = 0x7f0701a9;
        public static final int d64 = 0x7f0701aa;
        public static final int d64_5 = 0x7f0701ab;
        public static final int d65 = 0x7f0701ac;
        public static final int d65_5 = 0x7f0701ad;
        public static final int d66 = 0x7f0701ae;
        public static final int d66_5 = 0x7f0701af;
        public static final int d67 = 0x7f0701b0;
        public static final int d67_5 = 0x7f0701b1;
        public static final int d68 = 0x7f0701b2;
        public static final int d68_5 = 0x7f0701b3;
        public static final int d69 = 0x7f0701b4;
        public static final int d69_5 = 0x7f0701b5;
        public static final int d6_5 = 0x7f0701b6;
        public static final int d7 = 0x7f0701b7;
        public static final int d70 = 0x7f0701b8;
        public static final int d70_5 = 0x7f0701b9;
        public static final int d71 = 0x7f0701ba;
        public static final int d71_5 = 0x7f0701bb;
        public static final int d72 = 0x7f0701bc;
        public static final int d72_5 = 0x7f0701bd;
        public static final int d73 = 0x7f0701be;
        public static final int d73_5 = 0x7f0701bf;
        public static final int d74 = 0x7f0701c0;
        public static final int d74_5 = 0x7f0701c1;
        public static final int d75 = 0x7f0701c2;
        public static final int d75_5 = 0x7f0701c3;
        public static final int d76 = 0x7f0701c4;
        public static final int d76_5 = 0x7f0701c5;
        public static final int d77 = 0x7f0701c6;
        public static final int d77_5 = 0x7f0701c7;
        public static final int d78 = 0x7f0701c8;
        public static final int d78_5 = 0x7f0701c9;
        public static final int d79 = 0x7f0701ca;
        public static final int d79_5 = 0x7f0701cb;
        public static final int d7_5 = 0x7f0701cc;
        public static final int d8 = 0x7f0701cd;
        public static final int d80 = 0x7f0701ce;
        public static final int d80_5 = 0x7f0701cf;
        public static final int d81 = 0x7f0701d0;
        public static final int d81_5 = 0x7f0701d1;
        public static final int d82 = 0x7f0701d2;
        public static final int d82_5 = 0x7f0701d3;
        public static final int d83 = 0x7f0701d4;
        public static final int d83_5 = 0x7f0701d5;
        public static final int d84 = 0x7f0701d6;
        public static final int d84_5 = 0x7f0701d7;
        public static final int d85 = 0x7f0701d8;
        public static final int d85_5 = 0x7f0701d9;
        public static final int d86 = 0x7f0701da;
        public static final int d86_5 = 0x7f0701db;
        public static final int d87 = 0x7f0701dc;
        public static final int d87_5 = 0x7f0701dd;
        public static final int d88 = 0x7f0701de;
        public static final int d88_5 = 0x7f0701df;
        public static final int d89 = 0x7f0701e0;
        public static final int d89_5 = 0x7f0701e1;
        public static final int d8_5 = 0x7f0701e2;
        public static final int d9 = 0x7f0701e3;
        public static final int d90 = 0x7f0701e4;
        public static final int d90_5 = 0x7f0701e5;
        public static final int d91 = 0x7f0701e6;
        public static final int d91_5 = 0x7f0701e7;
		public static final int dialog_margin = 0x7f07000c;
		public static final int dimens_1 = 0x7f07000d;
		public static final int dimens_10 = 0x7f07000e;
		public static final int dimens_11 = 0x7f07000f;
		public static final int dimens_12 = 0x7f070010;
		public static final int dimens_13 = 0x7f070011;
		public static final int dimens_14 = 0x7f070012;
		public static final int dimens_15 = 0x7f070013;
		public static final int dimens_2 = 0x7f070014;
		public static final int dimens_2_3 = 0x7f070015;
		public static final int dimens_3 = 0x7f070016;
		public static final int dimens_4 = 0x7f070017;
		public static final int dimens_5 = 0x7f070018;
		public static final int dimens_6 = 0x7f070019;
		public static final int dimens_7 = 0x7f07001a;
		public static final int dimens_8 = 0x7f07001b;
		public static final int dimens_9 = 0x7f07001c;
		public static final int divider_height_1 = 0x7f07001d;
		public static final int edit_text_height = 0x7f07001e;
		public static final int font_size_0 = 0x7f07001f;
		public static final int font_size_1 = 0x7f070020;
		public static final int font_size_10 = 0x7f070021;
		public static final int font_size_11 = 0x7f070022;
		public static final int font_size_12 = 0x7f070023;
		public static final int font_size_13 = 0x7f070024;
		public static final int font_size_14 = 0x7f070025;
		public static final int font_size_15 = 0x7f070026;
		public static final int font_size_16 = 0x7f070027;
		public static final int font_size_17 = 0x7f070028;
		public static final int font_size_18 = 0x7f070029;
		public static final int font_size_19 = 0x7f07002a;
		public static final int font_size_1_2 = 0x7f07002b;
		public static final int font_size_2 = 0x7f07002c;
		public static final int font_size_20 = 0x7f07002d;
		public static final int font_size_21 = 0x7f07002e;
		public static final int font_size_22 = 0x7f07002f;
		public static final int font_size_23 = 0x7f070030;
		public static final int font_size_24 = 0x7f070031;
		public static final int font_size_3 = 0x7f070032;
		public static final int font_size_4 = 0x7f070033;
		public static final int font_size_5 = 0x7f070034;
		public static final int font_size_6 = 0x7f070035;
		public static final int font_size_7 = 0x7f070036;
		public static final int font_size_8 = 0x7f070037;
		public static final int font_size_9 = 0x7f070038;
		public static final int font_size_button = 0x7f070039;
		public static final int font_size_forget = 0x7f07003a;
		public static final int font_size_title = 0x7f07003b;
		public static final int fund_detail_round = 0x7f07003c;
		public static final int fund_detail_top_height = 0x7f07003d;
		public static final int fund_listitem_height = 0x7f07003e;
		public static final int fund_main_tips_text_size = 0x7f07003f;
		public static final int fund_main_top10_height = 0x7f070040;
		public static final int fund_main_top_height = 0x7f070041;
		public static final int fund_my_buy = 0x7f070042;
		public static final int fund_my_item_height = 0x7f070043;
		public static final int fund_my_top = 0x7f070044;
		public static final int fund_my_top1 = 0x7f070045;
		public static final int fund_my_top2 = 0x7f070046;
		public static final int fund_navigation_height = 0x7f070047;
		public static final int fund_radius = 0x7f070048;
		public static final int invest_item_height = 0x7f070049;
		public static final int item_height = 0x7f07004a;
		public static final int key_height = 0x7f07004b;
		public static final int line_length = 0x7f07004c;
		public static final int line_spacing = 0x7f07004d;
		public static final int list_item_height = 0x7f07004e;
		public static final int nv_text_size = 0x7f07004f;
		public static final int cytalin_activity_horizontal_margin = 0x7f07024d;
		public static final int cytalin_activity_vertical_margin = 0x7f07024e;
		public static final int pie_padding = 0x7f070050;
		public static final int project_blb_item_height = 0x7f070051;
		public static final int project_item_adv = 0x7f070052;
		public static final int project_item_height = 0x7f070053;
		public static final int project_lxb_top_height = 0x7f070054;
		public static final int project_top_height = 0x7f070055;
		public static final int radio_item_height = 0x7f070056;
		public static final int radius = 0x7f070057;
		public static final int rebate_title_height = 0x7f070058;
		public static final int result_item_height = 0x7f070059;
		public static final int td_width_1 = 0x7f07005a;
		public static final int td_width_2 = 0x7f07005b;
		public static final int tips_height = 0x7f07005c;
		public static final int title_height = 0x7f07005d;
		public static final int top_content_height = 0x7f07005e;
		public static final int top_line_height = 0x7f07005f;
		public static final int d92 = 0x7f0701e8;
		public static final int d92_5 = 0x7f0701e9;
		public static final int d93 = 0x7f0701ea;
		public static final int d93_5 = 0x7f0701eb;
		public static final int d94 = 0x7f0701ec;
		public static final int d94_5 = 0x7f0701ed;
		public static final int d95 = 0x7f0701ee;
		public static final int d95_5 = 0x7f0701ef;
		public static final int d96 = 0x7f0701f0;
		public static final int d96_5 = 0x7f0701f1;
		public static final int d97 = 0x7f0701f2;
		public static final int d97_5 = 0x7f0701f3;
		public static final int d98 = 0x7f0701f4;
		public static final int d98_5 = 0x7f0701f5;
		public static final int d99 = 0x7f0701f6;
		public static final int d99_5 = 0x7f0701f7;
		public static final int d9_5 = 0x7f0701f8;
		public static final int devider_height = 0x7f0701f9;
		public static final int emotion_item_view_height = 0x7f0701fa;
		public static final int f1 = 0x7f0701fb;
		public static final int f10 = 0x7f0701fc;
		public static final int f11 = 0x7f0701fd;
		public static final int f12 = 0x7f0701fe;
		public static final int f13 = 0x7f0701ff;
		public static final int f14 = 0x7f070200;
		public static final int f15 = 0x7f070201;
		public static final int f16 = 0x7f070202;
		public static final int f17 = 0x7f070203;
		public static final int f18 = 0x7f070204;
		public static final int f19 = 0x7f070205;
		public static final int f2 = 0x7f070206;
		public static final int f20 = 0x7f070207;
		public static final int f21 = 0x7f070208;
		public static final int f22 = 0x7f070209;
		public static final int f23 = 0x7f07020a;
		public static final int f24 = 0x7f07020b;
		public static final int f25 = 0x7f07020c;
		public static final int f26 = 0x7f07020d;
		public static final int f27 = 0x7f07020e;
		public static final int f28 = 0x7f07020f;
		public static final int f29 = 0x7f070210;
		public static final int f3 = 0x7f070211;
		public static final int f30 = 0x7f070212;
		public static final int f31 = 0x7f070213;
		public static final int f32 = 0x7f070214;
		public static final int f33 = 0x7f070215;
		public static final int f34 = 0x7f070216;
		public static final int f35 = 0x7f070217;
		public static final int f36 = 0x7f070218;
		public static final int f37 = 0x7f070219;
		public static final int f38 = 0x7f07021a;
		public static final int f39 = 0x7f07021b;
		public static final int f4 = 0x7f07021c;
		public static final int f40 = 0x7f07021d;
		public static final int f41 = 0x7f07021e;
		public static final int f42 = 0x7f07021f;
		public static final int f43 = 0x7f070220;
		public static final int f44 = 0x7f070221;
		public static final int f45 = 0x7f070222;
		public static final int f46 = 0x7f070223;
		public static final int f47 = 0x7f070224;
		public static final int f48 = 0x7f070225;
		public static final int f49 = 0x7f070226;
		public static final int f5 = 0x7f070227;
		public static final int f50 = 0x7f070228;
		public static final int f51 = 0x7f070229;
		public static final int f52 = 0x7f07022a;
		public static final int f53 = 0x7f07022b;
		public static final int f54 = 0x7f07022c;
		public static final int f55 = 0x7f07022d;
		public static final int f56 = 0x7f07022e;
		public static final int f57 = 0x7f07022f;
		public static final int f58 = 0x7f070230;
		public static final int f59 = 0x7f070231;
		public static final int f6 = 0x7f070232;
		public static final int f60 = 0x7f070233;
		public static final int f7 = 0x7f070234;
		public static final int f8 = 0x7f070235;
		public static final int f9 = 0x7f070236;
		public static final int first_use_buttom_text_margin_top = 0x7f070237;
		public static final int height = 0x7f070238;
		public static final int item_arrow_size = 0x7f070239;
		public static final int item_content_to_left = 0x7f07023a;
		public static final int item_img_size = 0x7f07023b;
		public static final int large_padding_length = 0x7f07023c;
		public static final int large_word_size = 0x7f07023d;
		public static final int login_btn_height = 0x7f07023e;
		public static final int login_buttom_text_margin = 0x7f07023f;
		public static final int login_buttom_text_margin_top = 0x7f070240;
		public static final int login_buttom_text_padding = 0x7f070241;
		public static final int login_input_edit_height = 0x7f070242;
		public static final int login_input_edit_height_modify = 0x7f070243;
		public static final int login_input_margin = 0x7f070244;
		public static final int login_input_margin_bottom = 0x7f070245;
		public static final int login_input_margin_top = 0x7f070246;
		public static final int login_title_size = 0x7f070247;
		public static final int logo_size = 0x7f070248;
		public static final int middle_word_size = 0x7f070249;
		public static final int new_blog_size = 0x7f07024a;
		public static final int no_result_padding_length = 0x7f07024b;
		public static final int normal_padding_length = 0x7f07024c;
		public static final int cytalin_camera_big_setting_popup_window_width = 0x7f07024f;
		public static final int cytalin_camera_camera_controls_size = 0x7f070250;
		public static final int cytalin_camera_capture_border = 0x7f070251;
		public static final int cytalin_camera_capture_margin_right = 0x7f070252;
		public static final int cytalin_camera_capture_margin_top = 0x7f070253;
		public static final int cytalin_camera_capture_size = 0x7f070254;
		public static final int cytalin_camera_effect_setting_clear_text_min_height = 0x7f070255;
		public static final int cytalin_camera_effect_setting_clear_text_size = 0x7f070256;
		public static final int cytalin_camera_effect_setting_item_icon_width = 0x7f070257;
		public static final int cytalin_camera_effect_setting_item_text_size = 0x7f070258;
		public static final int cytalin_camera_effect_setting_type_text_left_padding = 0x7f070259;
		public static final int cytalin_camera_effect_setting_type_text_min_height = 0x7f07025a;
		public static final int cytalin_camera_effect_setting_type_text_size = 0x7f07025b;
		public static final int cytalin_camera_face_circle_stroke = 0x7f07025c;
		public static final int cytalin_camera_focus_inner_offset = 0x7f07025d;
		public static final int cytalin_camera_focus_inner_stroke = 0x7f07025e;
		public static final int cytalin_camera_focus_outer_stroke = 0x7f07025f;
		public static final int cytalin_camera_focus_radius_offset = 0x7f070260;
		public static final int cytalin_camera_indicator_bar_width = 0x7f070261;
		public static final int cytalin_camera_onscreen_exposure_indicator_text_size = 0x7f070262;
		public static final int cytalin_camera_onscreen_indicators_height = 0x7f070263;
		public static final int cytalin_camera_pie_progress_radius = 0x7f070264;
		public static final int cytalin_camera_pie_progress_width = 0x7f070265;
		public static final int cytalin_camera_pie_radius_increment = 0x7f070266;
		public static final int cytalin_camera_pie_radius_start = 0x7f070267;
		public static final int cytalin_camera_pie_touch_offset = 0x7f070268;
		public static final int cytalin_camera_pie_touch_slop = 0x7f070269;
		public static final int cytalin_camera_popup_title_frame_min_height = 0x7f07026a;
		public static final int cytalin_camera_popup_title_text_size = 0x7f07026b;
		public static final int cytalin_camera_setting_item_icon_width = 0x7f07026c;
		public static final int cytalin_camera_setting_item_list_margin = 0x7f07026d;
		public static final int cytalin_camera_setting_item_text_size = 0x7f07026e;
		public static final int cytalin_camera_setting_item_text_width = 0x7f07026f;
		public static final int cytalin_camera_setting_popup_right_margin = 0x7f070270;
		public static final int cytalin_camera_setting_popup_window_width = 0x7f070271;
		public static final int cytalin_camera_setting_row_height = 0x7f070272;
		public static final int cytalin_camera_shutter_offset = 0x7f070273;
		public static final int cytalin_camera_switcher_size = 0x7f070274;
		public static final int cytalin_camera_zoom_font_size = 0x7f070275;
		public static final int cytalin_camera_zoom_ring_min = 0x7f070276;
		public static final int one_and_a_half_grid_unit = 0x7f070277;
		public static final int real_name_verify_padding = 0x7f070278;
		public static final int regitst_get_verificat_code = 0x7f070279;
		public static final int regitst_margin = 0x7f07027a;
		public static final int regitst_text_size = 0x7f07027b;
		public static final int size_13 = 0x7f07027c;
		public static final int size_14 = 0x7f07027d;
		public static final int size_15 = 0x7f07027e;
		public static final int size_16 = 0x7f07027f;
		public static final int size_17 = 0x7f070280;
		public static final int size_18 = 0x7f070281;
		public static final int splash_test_center_margin_right = 0x7f070282;
		public static final int splash_test_top_margin_top = 0x7f070283;
		public static final int sta_height = 0x7f070284;
		public static final int switch_logo_bottom_padding = 0x7f070285;
		public static final int three_grid_unit = 0x7f070286;
		public static final int title_text_size = 0x7f070287;
		public static final int togglebutton_height = 0x7f070288;
		public static final int togglebutton_width = 0x7f070289;
		public static final int ui_help_margin = 0x7f07028a;
		public static final int verify_code_height = 0x7f07028b;
		public static final int verify_code_width = 0x7f07028c;
		public static final int widget_content_margin_left = 0x7f07028d;
		public static final int widget_content_margin_top = 0x7f07028e;
		public static final int widget_height = 0x7f07028f;
		public static final int widget_logo_size = 0x7f070290;
		public static final int widget_write_margin_left = 0x7f070291;
		public static final int widget_write_margin_top = 0x7f070292;
    }

    public static final class color {
		public static final int white = 0x7f0b0071;
		public static final int red = 0x7f0b0066;
		public static final int black = 0x7f0b0012;
		public static final int green = 0x7f0b0033;
		public static final int light_gray = 0x7f0b003a;
		public static final int light_blue = 0x7f0b0039;
		public static final int light_gray2 = 0x7f0b003b;
		public static final int light_orange = 0x7f0b003d;
		public static final int blue = 0x7f0b0015;
		public static final int dark_blue = 0x7f0b0027;
		public static final int grey = 0x7f0b0034;
		public static final int half_transparent = 0x7f0b0035;
		public static final int transparent = 0x7f0b006e;
		public static final int full_transparent = 0x7f0b002b;
		public static final int text_color = 0x7f0b006b;
		public static final int text_color_n = 0x7f0b006c;
		public static final int colorPrimary = 0x7f0b0020;
		public static final int colorPrimaryDark = 0x7f0b0021;
		public static final int colorAccent = 0x7f0b001f;
		public static final int line = 0x7f0b003f;
		public static final int title_bg = 0x7f0b006d;
		public static final int gray = 0x7f0b002c;
		public static final int red_text = 0x7f0b0067;
		public static final int red_text_dark = 0x7f0b0068;
		public static final int cls = 0x7f0b001e;
		public static final int listTitle = 0x7f0b0040;
		public static final int btn_green = 0x7f0b0019;
		public static final int btn_green_light = 0x7f0b001a;
		public static final int main_red = 0x7f0b0044;
		public static final int layout_round = 0x7f0b0038;
		public static final int btn_next = 0x7f0b001b;
		public static final int blue_light = 0x7f0b0016;
		public static final int btn_blue = 0x7f0b0017;
		public static final int btn_white = 0x7f0b001d;
		public static final int gray_text = 0x7f0b0030;
		public static final int gray_bg = 0x7f0b002d;
		public static final int viewfinder_mask = 0x7f0b006f;
		public static final int result_view = 0x7f0b006a;
		public static final int possible_result_points = 0x7f0b0063;
		public static final int white_light = 0x7f0b0073;
		public static final int gray_title = 0x7f0b0031;
		public static final int bg_list = 0x7f0b0010;
		public static final int main_tab_text = 0x7f0b0045;
		public static final int fresh_red = 0x7f0b002a;
		public static final int common_red_color = 0x7f0b0026;
		public static final int orange = 0x7f0b0062;
		public static final int listitem_text_black = 0x7f0b0041;
		public static final int dark_red_rz = 0x7f0b0028;
		public static final int light_red_rz = 0x7f0b003e;
		public static final int blak_rz = 0x7f0b0014;
		public static final int regist_red_btn_disable = 0x7f0b0069;
		public static final int btn_blue_pressed = 0x7f0b0018;
		public static final int btn_red_light = 0x7f0b001c;
		public static final int gray_rz = 0x7f0b002f;
		public static final int gray_deliver = 0x7f0b002e;
		public static final int light_gray_div_rz = 0x7f0b003c;
		public static final int white_rz = 0x7f0b0074;
		public static final int gray_title_deliver = 0x7f0b0032;
		public static final int _CCCCCC = 0x7f0b0008;
		public static final int _999999 = 0x7f0b0007;
		public static final int _666666 = 0x7f0b0005;
		public static final int _333333 = 0x7f0b0001;
		public static final int _3A7CF3 = 0x7f0b0003;
		public static final int _EBEBEB = 0x7f0b000a;
		public static final int _39404D = 0x7f0b0002;
		public static final int _EF483F = 0x7f0b000b;
		public static final int _FF323C = 0x7f0b000f;
		public static final int _F5C88C = 0x7f0b000d;
		public static final int _6ABDED = 0x7f0b0006;
		public static final int _0096FF = 0x7f0b0000;
		public static final int _EB4637 = 0x7f0b0009;
		public static final int non_vip = 0x7f0b0055;
		public static final int open_title = 0x7f0b0060;
		public static final int vip_background = 0x7f0b0070;
		public static final int hqb_open_at_success = 0x7f0b0037;
		public static final int hqb_open_at_fail = 0x7f0b0036;
		public static final int _F4F5F7 = 0x7f0b000c;
		public static final int btn_text_black_to_white = 0x7f0b0075;
		public static final int btn_text_white_to_black = 0x7f0b0076;
		public static final int first_use_login_color = 0x7f0b0029;
		public static final int login_orange = 0x7f0b0042;
		public static final int login_text_color_hint = 0x7f0b0043;
		public static final int open_view = 0x7f0b0061;
		public static final int open_text = 0x7f0b005f;
		public static final int black_text = 0x7f0b0013;
		public static final int bg_main = 0x7f0b0011;
		public static final int ofs = 0x7f0b0056;
		public static final int _F5F5F5 = 0x7f0b000e;
		public static final int _3A90FB = 0x7f0b0004;
		public static final int msg_center_text_black = 0x7f0b0050;
		public static final int msg_center_text_gray = 0x7f0b0051;
		public static final int msg_center_bg_black = 0x7f0b0046;
		public static final int msg_center_bg_white = 0x7f0b0048;
		public static final int msg_center_bg_gray = 0x7f0b0047;
		public static final int msg_center_transparent = 0x7f0b0054;
		public static final int msg_center_content_div_color = 0x7f0b0049;
		public static final int msg_center_time_round_gray = 0x7f0b0053;
		public static final int msg_center_red = 0x7f0b004e;
		public static final int msg_center_red_text = 0x7f0b004f;
		public static final int msg_center_text_red = 0x7f0b0052;
		public static final int msg_center_div_color = 0x7f0b004c;
		public static final int msg_center_div_color_2 = 0x7f0b004d;
		public static final int white_color = 0x7f0b0072;
		public static final int msg_center_dialog_div = 0x7f0b004a;
		public static final int msg_center_dialog_text = 0x7f0b004b;
		public static final int real_name_light_gray = 0x7f0b0065;
		public static final int real_name_light_bule = 0x7f0b0064;
		public static final int common_button_login_click_bg_color = 0x7f0b0023;
		public static final int common_button_login_focus_bg_color = 0x7f0b0024;
		public static final int common_button_login_normal_bg_color = 0x7f0b0025;
		public static final int common_button_lock_bg_color = 0x7f0b0022;
		public static final int main_header_text_change = 0x7f0b0077;
		public static final int rz_text_change = 0x7f0b0079;
		public static final int cytalin_camera_face_detect_success = 0x7f0b005b;
		public static final int cytalin_camera_popup_title_color = 0x7f0b005e;
		public static final int cytalin_camera_gray = 0x7f0b005c;
		public static final int cytalin_camera_primary_text = 0x7f0b0078;
		public static final int cytalin_camera_face_detect_fail = 0x7f0b0059;
		public static final int cytalin_camera_popup_background = 0x7f0b005d;
		public static final int cytalin_camera_bright_foreground_holo_dark = 0x7f0b0058;
		public static final int cytalin_camera_bright_foreground_disabled_holo_dark = 0x7f0b0057;
		public static final int cytalin_camera_face_detect_start = 0x7f0b005a;
        public static final int ceg_head_bg = 0x7f0b007a;
        public static final int ceg_page_bg = 0x7f0b007b;
        public static final int ceg_text = 0x7f0b007c;
        public static final int a_button_blue = 0x7f0b007d;
        public static final int a_dialog_bg = 0x7f0b007e;
        public static final int a_text_dark = 0x7f0b007f;
    }

    public static final class attr {
		public static final int cytalin_sdktitle = 0x7f010000;
		public static final int cytalin_aspectRatio = 0x7f010001;
		public static final int cytalin_fixMode = 0x7f010002;
		public static final int cytalin_icons = 0x7f010003;
		public static final int cytalin_modes = 0x7f010004;
		public static final int cytalin_singleIcon = 0x7f010006;
		public static final int arrowTint = 0x7f010005;
		public static final int cytalin_images = 0x7f010008;
		public static final int cytalin_key = 0x7f01000a;
		public static final int cytalin_defaultValue = 0x7f01000b;
		public static final int cytalin_entryValues = 0x7f01000c;
		public static final int cytalin_entries = 0x7f01000d;
		public static final int cytalin_labelList = 0x7f01000e;

		public static final int esTextSize = 0x7f010014;
		public static final int esTextColor = 0x7f010013;
		public static final int cytalin_largeIcons = 0x7f010007;
		public static final int auto_play = 0x7f010009;
		public static final int esText = 0x7f010012;
		public static final int esHintTextSize = 0x7f010011;
		public static final int esHintText = 0x7f01000f;
		public static final int esHintTextColor = 0x7f010010;
    }

    public static final class array {
		public static final int single_chose_image = 0x7f0a001e;
		public static final int dedit_status = 0x7f0a0000;
		public static final int dedit_status_value = 0x7f0a0001;
		public static final int province_array = 0x7f0a001c;
		public static final int recharge_amount = 0x7f0a001d;
		public static final int language_setting = 0x7f0a0002;

		public static final int cytalin_camera_pref_camera_picturesize_entries=0x7f0a0015;
		public static final int cytalin_camera_pref_camera_picturesize_entryvalues=0x7f0a0016;
		public static final int cytalin_camera_pref_camera_flashmode_entries=0x7f0a000a;
		public static final int cytalin_camera_pref_camera_flashmode_entryvalues=0x7f0a000b;
		public static final int cytalin_camera_pref_camera_focusmode_entries=0x7f0a000e;
		public static final int cytalin_camera_pref_camera_focusmode_entryvalues=0x7f0a000f;
		public static final int cytalin_camera_pref_camera_hdr_plus_entries = 0x7f0a0013;
		public static final int cytalin_camera_pref_camera_hdr_plus_entryvalues = 0x7f0a0014;
		public static final int cytalin_camera_pref_camera_focusmode_default_array = 0x7f0a000d;
		public static final int cytalin_camera_pref_camera_flashmode_labels=0x7f0a000c;
		public static final int cytalin_camera_pref_camera_focusmode_labels=0x7f0a0010;
		public static final int cytalin_camera_pref_camera_hdr_entries = 0x7f0a0011;
		public static final int cytalin_camera_pref_camera_hdr_entryvalues = 0x7f0a0012;
		public static final int cytalin_camera_pref_camera_timer_sound_entries=0x7f0a0019;
		public static final int cytalin_camera_pref_camera_timer_sound_entryvalues=0x7f0a001a;

		public static final int cytalin_camera_pref_camera_recordlocation_entries=0x7f0a0017;
		public static final int cytalin_camera_pref_camera_recordlocation_entryvalues=0x7f0a0018;
		public static final int cytalin_camera_pref_camera_exposure_icons = 0x7f0a0009;
		public static final int cytalin_camera_camera_flashmode_icons = 0x7f0a0003;
		public static final int pref_camera_countdown_labels = 0x7f0a001b;
		public static final int cytalin_camera_camera_flashmode_largeicons = 0x7f0a0004;
		public static final int cytalin_camera_camera_id_entries = 0x7f0a0005;
		public static final int cytalin_camera_camera_id_icons = 0x7f0a0006;
		public static final int cytalin_camera_camera_id_labels = 0x7f0a0007;
		public static final int cytalin_camera_camera_id_largeicons = 0x7f0a0008;
        public static final int ceg_provinces = 0x7f0a001f;
        public static final int bank_codes = 0x7f0a0020;
        public static final int bank_names = 0x7f0a0021;
    }

    public static final class anim {
		public static final int pop_enter_anim = 0x7f040004;
		public static final int pop_exit_anim = 0x7f040005;
		public static final int push_bottom_in = 0x7f040006;
		public static final int push_bottom_out = 0x7f040007;
		public static final int shake = 0x7f04000a;
		public static final int umeng_socialize_fade_in = 0x7f04000b;
		public static final int umeng_socialize_fade_out = 0x7f04000c;
		public static final int right_in = 0x7f040008;
		public static final int right_out = 0x7f040009;
		public static final int left_in = 0x7f040001;
		public static final int left_out = 0x7f040002;
		public static final int cycle_3 = 0x7f040000;
		public static final int umeng_socialize_shareboard_animation_in = 0x7f04000d;
		public static final int umeng_socialize_shareboard_animation_out = 0x7f04000e;
		public static final int umeng_socialize_slide_in_from_bottom = 0x7f04000f;
		public static final int umeng_socialize_slide_out_from_bottom = 0x7f040010;
		public static final int waiting_link_bt_anim = 0x7f040011;

		public static final int cytalin_camera_count_down_exit=0x7f040003;
    }

    public static final class layout {
        public static final int about_us = 0x7f030088;
        public static final int app_update = 0x7f030089;
        public static final int auto_complete_item = 0x7f03008a;
        public static final int bind_dev_alert = 0x7f03008b;
        public static final int cancelreason = 0x7f03008c;
        public static final int ccp_record_item = 0x7f03008d;
        public static final int ccp_record_layout = 0x7f03008e;
        public static final int ccpb_amount_layout = 0x7f03008f;
        public static final int ccpb_consume_layout1 = 0x7f030090;
        public static final int ccpb_consume_layout2 = 0x7f030091;
        public static final int ccpb_listitem = 0x7f030092;
        public static final int ccpb_main = 0x7f030093;
        public static final int ccpoperate = 0x7f030094;
        public static final int chg_pwd = 0x7f030095;
        public static final int droider_listitem = 0x7f030096;
        public static final int droider_ui = 0x7f030097;
        public static final int find_pwd = 0x7f030098;
        public static final int find_usrname = 0x7f030099;
        public static final int hqb_check_dialog = 0x7f03009a;
        public static final int hqb_fist = 0x7f03009b;
        public static final int hqb_fragment_deposit = 0x7f03009c;
        public static final int hqb_fragment_history = 0x7f03009d;
        public static final int hqb_fragment_rollout = 0x7f03009e;
        public static final int hqb_frg_deposit_listitem = 0x7f03009f;
        public static final int hqb_frg_history_item = 0x7f0300a0;
        public static final int hqb_frg_rollout_listitem = 0x7f0300a1;
        public static final int hqb_pager = 0x7f0300a2;
        public static final int hqb_product_introduction = 0x7f0300a3;
        public static final int hqb_protocol = 0x7f0300a4;
        public static final int hqb_roll_in = 0x7f0300a5;
        public static final int hqb_rollin_fail = 0x7f0300a6;
        public static final int hqb_rollin_setup = 0x7f0300a7;
        public static final int hqb_rollin_success = 0x7f0300a8;
        public static final int hqb_rollout = 0x7f0300a9;
        public static final int hqb_rollout_fail = 0x7f0300aa;
        public static final int hqb_rollout_successl = 0x7f0300ab;
        public static final int layout_show_bill_adv = 0x7f0300ac;
        public static final int letou_web_show = 0x7f0300ad;
        public static final int login = 0x7f0300ae;
        public static final int main_bottom = 0x7f0300af;
        public static final int mobile_recharge_history_layout = 0x7f0300b0;
        public static final int mr_history_list_item = 0x7f0300b1;
        public static final int msg_center_home = 0x7f0300b2;
        public static final int my_account = 0x7f0300b3;
        public static final int mydialog = 0x7f0300b4;
        public static final int mydialog_camara = 0x7f0300b5;
        public static final int mydialog_zztx1 = 0x7f0300b6;
        public static final int mydialog_zztx2 = 0x7f0300b7;
        public static final int mydialog_zztx3 = 0x7f0300b8;
        public static final int regist_layout_one = 0x7f0300b9;
        public static final int regist_layout_three = 0x7f0300ba;
        public static final int regist_layout_two = 0x7f0300bb;
        public static final int safe_center = 0x7f0300bc;
        public static final int simple_list_item_1 = 0x7f0300bd;
        public static final int sjcz_main_layout = 0x7f0300be;
        public static final int spinner_cz_item = 0x7f0300bf;
        public static final int sub_main = 0x7f0300c0;
        public static final int sub_merchant_listitem = 0x7f0300c1;
        public static final int sub_merchant_listitem_about_us = 0x7f0300c2;
        public static final int sub_merchant_new = 0x7f0300c3;
        public static final int sub_search_1 = 0x7f0300c4;
        public static final int view_banner_content = 0x7f0300c5;
        public static final int welcome_five = 0x7f0300c6;
        public static final int welcome_four = 0x7f0300c7;
        public static final int welcome_main = 0x7f0300c8;
        public static final int welcome_one = 0x7f0300c9;
        public static final int welcome_three = 0x7f0300ca;
        public static final int welcome_two = 0x7f0300cb;
        public static final int activity_bind_list = 0x7f0300cc;
        public static final int activity_capture = 0x7f0300cd;
        public static final int activity_check_small_ticket = 0x7f0300ce;
        public static final int adapter_bind_list = 0x7f0300cf;
        public static final int bind_device_layout = 0x7f0300d0;
        public static final int card_holder_verify_layout = 0x7f0300d1;
        public static final int chose_device_layout = 0x7f0300d2;
        public static final int consume_layout_vip = 0x7f0300d3;
        public static final int device_list_item = 0x7f0300d4;
        public static final int dialog_content = 0x7f0300d5;
        public static final int elec_sign_layout = 0x7f0300d6;
        public static final int getsign_layout = 0x7f0300d7;
        public static final int help_center = 0x7f0300d8;
        public static final int help_center_message = 0x7f0300d9;
        public static final int input_pwd_layout = 0x7f0300da;
        public static final int ishua_layout = 0x7f0300db;
        public static final int list_group_item = 0x7f0300dc;
        public static final int list_item = 0x7f0300dd;
        public static final int nfc_pay = 0x7f0300de;
        public static final int order_layout = 0x7f0300df;
        public static final int order_list_item = 0x7f0300e0;
        public static final int own_dev_listitem = 0x7f0300e1;
        public static final int own_dev_main = 0x7f0300e2;
        public static final int main_head = 0x7f0300e3;
        public static final int pay_order = 0x7f0300e4;
        public static final int paying_layout = 0x7f0300e5;
        public static final int payment_layout = 0x7f0300e6;
        public static final int payorder_list_item1 = 0x7f0300e7;
        public static final int repeal_check_layout = 0x7f0300e8;
        public static final int search_bt_listview_item = 0x7f0300e9;
        public static final int self_help_order_item = 0x7f0300ea;
        public static final int sign_pic_layout = 0x7f0300eb;
        public static final int sub_pay = 0x7f0300ec;
        public static final int sub_pay_listitem = 0x7f0300ed;
        public static final int time_line = 0x7f0300ee;
        public static final int time_line_left = 0x7f0300ef;
        public static final int time_line_middle = 0x7f0300f0;
        public static final int time_line_right = 0x7f0300f1;
        public static final int transaction_layout = 0x7f0300f2;
        public static final int vip_dialog = 0x7f0300f3;
        public static final int zztx_order = 0x7f0300f4;
        public static final int ldswipcard_layout = 0x7f0300f5;
        public static final int balance_query = 0x7f0300f6;
        public static final int balance_query_result = 0x7f0300f7;
        public static final int ccpb_transaction_layout = 0x7f0300f8;
        public static final int initialization_layout = 0x7f0300f9;
        public static final int initialization_result_layout = 0x7f0300fa;
        public static final int key_test_layout = 0x7f0300fb;
        public static final int me11_knows = 0x7f0300fc;
        public static final int me11swipcard_layout = 0x7f0300fd;
        public static final int search_bt_conn = 0x7f0300fe;
        public static final int sjcz_sending_layout = 0x7f0300ff;
        public static final int activity_face_recogntion = 0x7f030100;
        public static final int ask_change_transfree = 0x7f030101;
        public static final int auto_listview_footer = 0x7f030102;
        public static final int auto_listview_header = 0x7f030103;
        public static final int change_transfree_list_item = 0x7f030104;
        public static final int credit_card_verify = 0x7f030105;
        public static final int cytalin_activity_liveness_detection_main = 0x7f030079;
        public static final int debit_info = 0x7f030106;
        public static final int find_pwd_layout = 0x7f030107;
        public static final int gonggao = 0x7f030108;
        public static final int increase_settle_amount = 0x7f030109;
        public static final int list_item_support_bank_list = 0x7f03010a;
        public static final int lv_msg_group_item = 0x7f03010b;
        public static final int msg_center_gong_gao = 0x7f03010c;
        public static final int msg_center_gong_gao_item = 0x7f03010d;
        public static final int msg_center_home_dialog = 0x7f03010e;
        public static final int msg_center_li_cai_item = 0x7f03010f;
        public static final int msg_center_ti_e = 0x7f030110;
        public static final int nfc_authentication = 0x7f030111;
        public static final int notice_listitem = 0x7f030112;
        public static final int notice_main = 0x7f030113;
        public static final int popwindow_share = 0x7f030114;
        public static final int popwindow_wx = 0x7f030115;
        public static final int push_msg = 0x7f030116;
        public static final int raise_limit_request_layout = 0x7f030117;
        public static final int raise_limit_result = 0x7f030118;
        public static final int real_name = 0x7f030119;
        public static final int rz_banks = 0x7f03011a;
        public static final int rz_banks_item = 0x7f03011b;
        public static final int rz_credit_home = 0x7f03011c;
        public static final int rz_credit_succ = 0x7f03011d;
        public static final int rz_reserve_cardnum_phonenum = 0x7f03011e;
        public static final int rz_rv_dia = 0x7f03011f;
        public static final int rz_support_bank = 0x7f030120;
        public static final int rz_xykrz_one = 0x7f030121;
        public static final int rz_xykrz_three = 0x7f030122;
        public static final int rz_xykrz_two = 0x7f030123;
        public static final int rz_zyk_home = 0x7f030124;
        public static final int settle_card_listitem = 0x7f030125;
        public static final int settle_card_main = 0x7f030126;
        public static final int shar_layout = 0x7f030127;
        public static final int sk_verificationcode = 0x7f030128;
        public static final int swip_card_help = 0x7f030129;
        public static final int trans_detail = 0x7f03012a;
        public static final int trans_order_new_item = 0x7f03012b;
        public static final int trans_orders = 0x7f03012c;
        public static final int trans_sum = 0x7f03012d;
        public static final int trans_sum_listitem = 0x7f03012e;
        public static final int upload_doc = 0x7f03012f;
        public static final int web_show = 0x7f030130;
        public static final int wx_pay_help = 0x7f030131;
        public static final int check_device_dialog = 0x7f030132;
        public static final int custom_dialog_layout = 0x7f030133;
        public static final int first_use = 0x7f030134;
        public static final int start = 0x7f030135;
    }

    public static final class raw {
        public static final int d010lefum35x01_071_20140725 = 0x7f060006;
        public static final int cytalin_face_model = 0x7f060004;
    }
}
