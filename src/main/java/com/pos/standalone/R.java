package com.pos.standalone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int amber = 0x7f05001b;

        public static int amber_soft = 0x7f05001c;

        public static int bg_page = 0x7f050023;

        public static int bg_page_deep = 0x7f050024;

        public static int brand = 0x7f050025;

        public static int brand_dark = 0x7f050026;

        public static int brand_deep = 0x7f050027;

        public static int brand_light = 0x7f050028;

        public static int brand_soft = 0x7f050029;

        public static int brand_softer = 0x7f05002a;

        public static int btn_ghost_pressed = 0x7f050031;

        public static int btn_neutral_normal = 0x7f050032;

        public static int btn_neutral_pressed = 0x7f050033;

        public static int btn_primary_disabled = 0x7f050034;

        public static int btn_primary_normal = 0x7f050035;

        public static int btn_primary_pressed = 0x7f050036;

        public static int btn_secondary_normal = 0x7f050037;

        public static int btn_secondary_pressed = 0x7f050038;

        public static int btn_secondary_stroke = 0x7f050039;

        public static int danger = 0x7f050047;

        public static int danger_soft = 0x7f050048;

        public static int deco_white_06 = 0x7f050049;

        public static int deco_white_10 = 0x7f05004a;

        public static int deco_white_16 = 0x7f05004b;

        public static int info_soft = 0x7f050056;

        public static int line = 0x7f050057;

        public static int line_strong = 0x7f050058;

        public static int login_bg_bottom = 0x7f050059;

        public static int login_light = 0x7f05005a;

        public static int login_mid = 0x7f05005b;

        public static int login_top = 0x7f05005c;

        public static int menu_feedback = 0x7f050069;

        public static int menu_flow = 0x7f05006a;

        public static int menu_goods = 0x7f05006b;

        public static int menu_member = 0x7f05006c;

        public static int menu_pos = 0x7f05006d;

        public static int menu_report = 0x7f05006e;

        public static int menu_role = 0x7f05006f;

        public static int menu_setting = 0x7f050070;

        public static int menu_stock = 0x7f050071;

        public static int menu_supplier = 0x7f050072;

        public static int rose = 0x7f05007f;

        public static int rose_soft = 0x7f050080;

        public static int success = 0x7f050085;

        public static int success_soft = 0x7f050086;

        public static int surface = 0x7f050087;

        public static int surface_alt = 0x7f050088;

        public static int teal = 0x7f05008f;

        public static int teal_soft = 0x7f050090;

        public static int text_hint = 0x7f050091;

        public static int text_on_brand = 0x7f050092;

        public static int text_primary = 0x7f050093;

        public static int text_secondary = 0x7f050094;

        public static int violet = 0x7f050097;

        public static int violet_soft = 0x7f050098;

        public static int warning = 0x7f050099;

        public static int warning_soft = 0x7f05009a;
    }

    public static final class dimen {
        private dimen() {}

        public static int elev_card = 0x7f06005a;

        public static int elev_raised = 0x7f06005b;

        public static int fs_body = 0x7f06005f;

        public static int fs_caption = 0x7f060060;

        public static int fs_display = 0x7f060061;

        public static int fs_label = 0x7f060062;

        public static int fs_subtitle = 0x7f060063;

        public static int fs_title = 0x7f060064;

        public static int h_btn = 0x7f060065;

        public static int h_btn_sm = 0x7f060066;

        public static int h_input = 0x7f060067;

        public static int h_menu_card = 0x7f060068;

        public static int h_topbar = 0x7f060069;

        public static int login_card_pad = 0x7f060074;

        public static int login_card_w = 0x7f060075;

        public static int radius_lg = 0x7f060085;

        public static int radius_md = 0x7f060086;

        public static int radius_pill = 0x7f060087;

        public static int radius_sm = 0x7f060088;

        public static int radius_xl = 0x7f060089;

        public static int radius_xs = 0x7f06008a;

        public static int sp_lg = 0x7f06008b;

        public static int sp_md = 0x7f06008c;

        public static int sp_sm = 0x7f06008d;

        public static int sp_xl = 0x7f06008e;

        public static int sp_xs = 0x7f06008f;

        public static int sp_xxl = 0x7f060090;

        public static int sp_xxs = 0x7f060091;

        public static int sp_xxxl = 0x7f060092;

        public static int stroke_thin = 0x7f060093;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_badge_new = 0x7f07004f;

        public static int bg_barcode_card = 0x7f070050;

        public static int bg_benefit_soft = 0x7f070051;

        public static int bg_brand_panel = 0x7f070052;

        public static int bg_brand_soft_circle = 0x7f070053;

        public static int bg_card = 0x7f070054;

        public static int bg_danger_soft_circle = 0x7f070055;

        public static int bg_edit_amount = 0x7f070056;

        public static int bg_input = 0x7f070057;

        public static int bg_list_item = 0x7f070058;

        public static int bg_login_page = 0x7f070059;

        public static int bg_page_soft = 0x7f07005a;

        public static int bg_reply = 0x7f07005b;

        public static int bg_success_circle = 0x7f07005c;

        public static int bg_tag = 0x7f07005d;

        public static int bg_tag_brand = 0x7f07005e;

        public static int bg_tag_danger = 0x7f07005f;

        public static int bg_tag_on_brand = 0x7f070060;

        public static int bg_tag_success = 0x7f070061;

        public static int bg_tag_warning = 0x7f070062;

        public static int bg_topbar = 0x7f070063;

        public static int btn_danger = 0x7f070068;

        public static int btn_danger_soft = 0x7f070069;

        public static int btn_ghost = 0x7f07006a;

        public static int btn_inverse = 0x7f07006b;

        public static int btn_menu = 0x7f07006c;

        public static int btn_neutral = 0x7f07006d;

        public static int btn_on_brand = 0x7f07006e;

        public static int btn_outline = 0x7f07006f;

        public static int btn_primary = 0x7f070070;

        public static int btn_secondary = 0x7f070075;

        public static int ic_add_cross = 0x7f07008b;

        public static int ic_alert_badge = 0x7f07008c;

        public static int ic_btn_back = 0x7f07008d;

        public static int ic_btn_member = 0x7f07008e;

        public static int ic_btn_orders = 0x7f07008f;

        public static int ic_btn_shift = 0x7f070090;

        public static int ic_chevron_right = 0x7f070091;

        public static int ic_close = 0x7f070092;

        public static int ic_edit_pencil = 0x7f070093;

        public static int ic_key = 0x7f070094;

        public static int ic_keyboard = 0x7f070095;

        public static int ic_launcher_background = 0x7f070096;

        public static int ic_lock = 0x7f070097;

        public static int ic_logo_badge = 0x7f070098;

        public static int ic_menu_camera = 0x7f070099;

        public static int ic_menu_feedback = 0x7f07009a;

        public static int ic_menu_flow = 0x7f07009b;

        public static int ic_menu_goods = 0x7f07009c;

        public static int ic_menu_member = 0x7f07009d;

        public static int ic_menu_pos = 0x7f07009e;

        public static int ic_menu_report = 0x7f07009f;

        public static int ic_menu_role = 0x7f0700a0;

        public static int ic_menu_setting = 0x7f0700a1;

        public static int ic_menu_stock = 0x7f0700a2;

        public static int ic_menu_supplier = 0x7f0700a3;

        public static int ic_success_check = 0x7f0700a4;

        public static int ic_update = 0x7f0700a5;
    }

    public static final class id {
        private id() {}

        public static int boxCheckItems = 0x7f080044;

        public static int boxCheckoutPays = 0x7f080045;

        public static int boxLines = 0x7f080046;

        public static int boxList = 0x7f080047;

        public static int boxRefundLines = 0x7f080048;

        public static int btnAdd = 0x7f080049;

        public static int btnAddAlias = 0x7f08004a;

        public static int btnAddCategory = 0x7f08004b;

        public static int btnAddRole = 0x7f08004c;

        public static int btnAddRule = 0x7f08004d;

        public static int btnAddUnit = 0x7f08004e;

        public static int btnAddUser = 0x7f08004f;

        public static int btnAlphaA = 0x7f080050;

        public static int btnAlphaB = 0x7f080051;

        public static int btnAlphaBack = 0x7f080052;

        public static int btnAlphaC = 0x7f080053;

        public static int btnAlphaClear = 0x7f080054;

        public static int btnAlphaD = 0x7f080055;

        public static int btnAlphaE = 0x7f080056;

        public static int btnAlphaF = 0x7f080057;

        public static int btnAlphaG = 0x7f080058;

        public static int btnAlphaH = 0x7f080059;

        public static int btnAlphaI = 0x7f08005a;

        public static int btnAlphaJ = 0x7f08005b;

        public static int btnAlphaK = 0x7f08005c;

        public static int btnAlphaL = 0x7f08005d;

        public static int btnAlphaM = 0x7f08005e;

        public static int btnAlphaN = 0x7f08005f;

        public static int btnAlphaO = 0x7f080060;

        public static int btnAlphaP = 0x7f080061;

        public static int btnAlphaQ = 0x7f080062;

        public static int btnAlphaR = 0x7f080063;

        public static int btnAlphaS = 0x7f080064;

        public static int btnAlphaT = 0x7f080065;

        public static int btnAlphaU = 0x7f080066;

        public static int btnAlphaV = 0x7f080067;

        public static int btnAlphaW = 0x7f080068;

        public static int btnAlphaX = 0x7f080069;

        public static int btnAlphaY = 0x7f08006a;

        public static int btnAlphaZ = 0x7f08006b;

        public static int btnApply = 0x7f08006c;

        public static int btnBack = 0x7f08006d;

        public static int btnBarcodeKeyboard = 0x7f08006e;

        public static int btnBatchAdd = 0x7f08006f;

        public static int btnBatchClear = 0x7f080070;

        public static int btnBatchPick = 0x7f080071;

        public static int btnBatchSelectAll = 0x7f080072;

        public static int btnCapture = 0x7f080073;

        public static int btnCartEditCancel = 0x7f080074;

        public static int btnCartEditOk = 0x7f080075;

        public static int btnCartLineDel = 0x7f080076;

        public static int btnCategories = 0x7f080077;

        public static int btnCfgCancel = 0x7f080078;

        public static int btnCfgSave = 0x7f080079;

        public static int btnChangePwd = 0x7f08007a;

        public static int btnChargeCancel = 0x7f08007b;

        public static int btnChargeOk = 0x7f08007c;

        public static int btnCheckAdd = 0x7f08007d;

        public static int btnCheckDetailClose = 0x7f08007e;

        public static int btnCheckKeyboard = 0x7f08007f;

        public static int btnCheckLogQuery = 0x7f080080;

        public static int btnCheckLogToday = 0x7f080081;

        public static int btnCheckLogYesterday = 0x7f080082;

        public static int btnCheckSubmit = 0x7f080083;

        public static int btnCheckUpdate = 0x7f080084;

        public static int btnCheckoutCancel = 0x7f080085;

        public static int btnCheckoutConfirm = 0x7f080086;

        public static int btnCheckoutMember = 0x7f080087;

        public static int btnCheckoutPayFill = 0x7f080088;

        public static int btnClear = 0x7f080089;

        public static int btnClearDraft = 0x7f08008a;

        public static int btnConfig = 0x7f08008b;

        public static int btnConfirmCancel = 0x7f08008c;

        public static int btnConfirmOk = 0x7f08008d;

        public static int btnCopyMc = 0x7f08008e;

        public static int btnCreateCancel = 0x7f08008f;

        public static int btnCreateOk = 0x7f080090;

        public static int btnDelete = 0x7f080091;

        public static int btnDetail = 0x7f080092;

        public static int btnDetailClose = 0x7f080093;

        public static int btnExMinus = 0x7f080094;

        public static int btnExPlus = 0x7f080095;

        public static int btnExchangeCancel = 0x7f080096;

        public static int btnExchangeOk = 0x7f080097;

        public static int btnExport = 0x7f080098;

        public static int btnFailOk = 0x7f080099;

        public static int btnFlow30d = 0x7f08009a;

        public static int btnFlow7d = 0x7f08009b;

        public static int btnFlowClear = 0x7f08009c;

        public static int btnFlowClose = 0x7f08009d;

        public static int btnFlowQuery = 0x7f08009e;

        public static int btnFlowToday = 0x7f08009f;

        public static int btnFlowYesterday = 0x7f0800a0;

        public static int btnForgot = 0x7f0800a1;

        public static int btnFormCancel = 0x7f0800a2;

        public static int btnFormSubmit = 0x7f0800a3;

        public static int btnGoodsPickCancel = 0x7f0800a4;

        public static int btnHang = 0x7f0800a5;

        public static int btnHangPickCancel = 0x7f0800a6;

        public static int btnHistory = 0x7f0800a7;

        public static int btnImport = 0x7f0800a8;

        public static int btnKey0 = 0x7f0800a9;

        public static int btnKey1 = 0x7f0800aa;

        public static int btnKey2 = 0x7f0800ab;

        public static int btnKey3 = 0x7f0800ac;

        public static int btnKey4 = 0x7f0800ad;

        public static int btnKey5 = 0x7f0800ae;

        public static int btnKey6 = 0x7f0800af;

        public static int btnKey7 = 0x7f0800b0;

        public static int btnKey8 = 0x7f0800b1;

        public static int btnKey9 = 0x7f0800b2;

        public static int btnKeyBack = 0x7f0800b3;

        public static int btnKeyClear = 0x7f0800b4;

        public static int btnKeyboard = 0x7f0800b5;

        public static int btnLineDel = 0x7f0800b6;

        public static int btnLinePick = 0x7f0800b7;

        public static int btnLogin = 0x7f0800b8;

        public static int btnLogout = 0x7f0800b9;

        public static int btnMaCancel = 0x7f0800ba;

        public static int btnMaCharge = 0x7f0800bb;

        public static int btnMaFlow = 0x7f0800bc;

        public static int btnMaSave = 0x7f0800bd;

        public static int btnMbiBind = 0x7f0800be;

        public static int btnMbiCancel = 0x7f0800bf;

        public static int btnMbiCharge = 0x7f0800c0;

        public static int btnMbiExchange = 0x7f0800c1;

        public static int btnMember = 0x7f0800c2;

        public static int btnMemberAlpha = 0x7f0800c3;

        public static int btnMemberClose = 0x7f0800c4;

        public static int btnMemberIme = 0x7f0800c5;

        public static int btnMemberQuickAdd = 0x7f0800c6;

        public static int btnOpenDrawer = 0x7f0800c7;

        public static int btnOrders = 0x7f0800c8;

        public static int btnPayConfirmCancel = 0x7f0800c9;

        public static int btnPayConfirmOk = 0x7f0800ca;

        public static int btnPayableEditCancel = 0x7f0800cb;

        public static int btnPayableEditOk = 0x7f0800cc;

        public static int btnPermAll = 0x7f0800cd;

        public static int btnPermClear = 0x7f0800ce;

        public static int btnPickPrinter = 0x7f0800cf;

        public static int btnPromptCancel = 0x7f0800d0;

        public static int btnPromptOk = 0x7f0800d1;

        public static int btnQaAddCategory = 0x7f0800d2;

        public static int btnQaAddUnit = 0x7f0800d3;

        public static int btnQaCfmCancel = 0x7f0800d4;

        public static int btnQaCfmOk = 0x7f0800d5;

        public static int btnQaFormCancel = 0x7f0800d6;

        public static int btnQaFormSave = 0x7f0800d7;

        public static int btnQuery = 0x7f0800d8;

        public static int btnQueryReset = 0x7f0800d9;

        public static int btnQuickKeyboard = 0x7f0800da;

        public static int btnRecheck = 0x7f0800db;

        public static int btnRefreshFeedback = 0x7f0800dc;

        public static int btnRefund = 0x7f0800dd;

        public static int btnRefundAddGoods = 0x7f0800de;

        public static int btnRefundClear = 0x7f0800df;

        public static int btnRefundConfirmCancel = 0x7f0800e0;

        public static int btnRefundConfirmOk = 0x7f0800e1;

        public static int btnRefundPickOrder = 0x7f0800e2;

        public static int btnRefundSubmit = 0x7f0800e3;

        public static int btnRegister = 0x7f0800e4;

        public static int btnReprint = 0x7f0800e5;

        public static int btnReset = 0x7f0800e6;

        public static int btnRoleDelete = 0x7f0800e7;

        public static int btnRoleEditCancel = 0x7f0800e8;

        public static int btnRoleEditSave = 0x7f0800e9;

        public static int btnRuleCancel = 0x7f0800ea;

        public static int btnRuleDelete = 0x7f0800eb;

        public static int btnRuleEdit = 0x7f0800ec;

        public static int btnRuleQuery = 0x7f0800ed;

        public static int btnRuleSave = 0x7f0800ee;

        public static int btnRules = 0x7f0800ef;

        public static int btnRulesDone = 0x7f0800f0;

        public static int btnSave = 0x7f0800f1;

        public static int btnSearch = 0x7f0800f2;

        public static int btnSharedNew = 0x7f0800f3;

        public static int btnShift = 0x7f0800f4;

        public static int btnShiftConfirm = 0x7f0800f5;

        public static int btnShiftView = 0x7f0800f6;

        public static int btnSubmit = 0x7f0800f7;

        public static int btnSubmitFeedback = 0x7f0800f8;

        public static int btnSubmitRequest = 0x7f0800f9;

        public static int btnSuccessOk = 0x7f0800fa;

        public static int btnSupDetail = 0x7f0800fb;

        public static int btnSupPay = 0x7f0800fc;

        public static int btnTake = 0x7f0800fd;

        public static int btnTestPrint = 0x7f0800fe;

        public static int btnToday = 0x7f0800ff;

        public static int btnUnbindMember = 0x7f080100;

        public static int btnUserActClose = 0x7f080101;

        public static int btnUserResetPwd = 0x7f080102;

        public static int btnUserToggle = 0x7f080103;

        public static int btnUsers = 0x7f080104;

        public static int btnUsersDone = 0x7f080105;

        public static int btnYeepayAlipay = 0x7f080106;

        public static int btnYeepayCancel = 0x7f080107;

        public static int btnYeepayWechat = 0x7f080108;

        public static int btnYesterday = 0x7f080109;

        public static int cardShowToggles = 0x7f08010b;

        public static int cbAutoPrint = 0x7f08010c;

        public static int cbBatch = 0x7f08010d;

        public static int cbCatMemberPrice = 0x7f08010e;

        public static int cbDisabled = 0x7f08010f;

        public static int cbManageStock = 0x7f080110;

        public static int cbShowDiscount = 0x7f080111;

        public static int cbShowMember = 0x7f080112;

        public static int cbShowOperator = 0x7f080113;

        public static int cbShowPayMethod = 0x7f080114;

        public static int cbShowTime = 0x7f080115;

        public static int cbSync = 0x7f080116;

        public static int cbWeight = 0x7f080117;

        public static int colContent = 0x7f08011c;

        public static int dateBar = 0x7f080123;

        public static int dialogContent = 0x7f080126;

        public static int etAddress = 0x7f08012b;

        public static int etAliasBarcode = 0x7f08012c;

        public static int etBarcode = 0x7f08012d;

        public static int etCartEditPrice = 0x7f08012e;

        public static int etCartEditQty = 0x7f08012f;

        public static int etCartEditTotal = 0x7f080130;

        public static int etCatDiscount = 0x7f080131;

        public static int etCatName = 0x7f080132;

        public static int etChargeAmount = 0x7f080133;

        public static int etCheckBarcode = 0x7f080134;

        public static int etCheckDateFrom = 0x7f080135;

        public static int etCheckDateTo = 0x7f080136;

        public static int etCheckDlgQty = 0x7f080137;

        public static int etCheckoutPayAmount = 0x7f080138;

        public static int etCost = 0x7f080139;

        public static int etDateFrom = 0x7f08013a;

        public static int etDateTo = 0x7f08013b;

        public static int etDlgPrice = 0x7f08013c;

        public static int etDlgQty = 0x7f08013d;

        public static int etFbText = 0x7f08013e;

        public static int etFilter = 0x7f08013f;

        public static int etFlowBarcode = 0x7f080140;

        public static int etFlowDateFrom = 0x7f080141;

        public static int etFlowDateTo = 0x7f080142;

        public static int etFlowFrom = 0x7f080143;

        public static int etFlowTo = 0x7f080144;

        public static int etFooter = 0x7f080145;

        public static int etFrom = 0x7f080146;

        public static int etKeyword = 0x7f080147;

        public static int etLineName = 0x7f080148;

        public static int etLinePrice = 0x7f080149;

        public static int etLineQty = 0x7f08014a;

        public static int etMaName = 0x7f08014b;

        public static int etMemberKeyword = 0x7f08014c;

        public static int etMemberPrice = 0x7f08014d;

        public static int etName = 0x7f08014e;

        public static int etNewCategory = 0x7f08014f;

        public static int etNewUnit = 0x7f080150;

        public static int etNewUserName = 0x7f080151;

        public static int etNewUserPwd = 0x7f080152;

        public static int etOrderNo = 0x7f080153;

        public static int etPassword = 0x7f080154;

        public static int etPayAmount = 0x7f080155;

        public static int etPayRemark = 0x7f080156;

        public static int etPayableEdit = 0x7f080157;

        public static int etPhone = 0x7f080158;

        public static int etPickSearch = 0x7f080159;

        public static int etPickerKeyword = 0x7f08015a;

        public static int etPlu = 0x7f08015b;

        public static int etPriceLimit = 0x7f08015c;

        public static int etPromptInput = 0x7f08015d;

        public static int etQaCost = 0x7f08015e;

        public static int etQaName = 0x7f08015f;

        public static int etQaNewCategory = 0x7f080160;

        public static int etQaNewUnit = 0x7f080161;

        public static int etQaSale = 0x7f080162;

        public static int etQuickInput = 0x7f080163;

        public static int etRechargeAmount = 0x7f080164;

        public static int etRefundPrice = 0x7f080165;

        public static int etRefundQty = 0x7f080166;

        public static int etRefundReason = 0x7f080167;

        public static int etRefundRemark = 0x7f080168;

        public static int etRemark = 0x7f080169;

        public static int etRoleName = 0x7f08016a;

        public static int etRuleP1 = 0x7f08016b;

        public static int etRuleP2 = 0x7f08016c;

        public static int etSale = 0x7f08016d;

        public static int etSearch = 0x7f08016e;

        public static int etShopName = 0x7f08016f;

        public static int etShortName = 0x7f080170;

        public static int etSupContact = 0x7f080171;

        public static int etSupName = 0x7f080172;

        public static int etSupPhone = 0x7f080173;

        public static int etSupRemark = 0x7f080174;

        public static int etSupplier = 0x7f080175;

        public static int etTo = 0x7f080176;

        public static int etUserNewPwd = 0x7f080177;

        public static int etUsername = 0x7f080178;

        public static int etWarn = 0x7f080179;

        public static int filterBar = 0x7f08017c;

        public static int flIconBg = 0x7f08017d;

        public static int glRefundMethods = 0x7f080180;

        public static int gridMenu = 0x7f080181;

        public static int ivIcon = 0x7f08018e;

        public static int ivScanPaySuccess = 0x7f08018f;

        public static int ivYeepayQr = 0x7f080190;

        public static int keypadAlpha = 0x7f080191;

        public static int keypadNumeric = 0x7f080192;

        public static int linDetOrders = 0x7f080194;

        public static int linDetPayments = 0x7f080195;

        public static int llAliasSection = 0x7f08019a;

        public static int llAliases = 0x7f08019b;

        public static int llBatchCats = 0x7f08019c;

        public static int llCatList = 0x7f08019d;

        public static int llCategories = 0x7f08019e;

        public static int llDetailInfo = 0x7f08019f;

        public static int llDetailItems = 0x7f0801a0;

        public static int llDetailItemsHead = 0x7f0801a1;

        public static int llDetailSum = 0x7f0801a2;

        public static int llFbReplies = 0x7f0801a3;

        public static int llFeedbackList = 0x7f0801a4;

        public static int llGoodsPickRows = 0x7f0801a5;

        public static int llHangRows = 0x7f0801a6;

        public static int llMbiExtra = 0x7f0801a7;

        public static int llPayMethods = 0x7f0801a8;

        public static int llPhoneReadonly = 0x7f0801a9;

        public static int llPtList = 0x7f0801aa;

        public static int llRcList = 0x7f0801ab;

        public static int llRecharge = 0x7f0801ac;

        public static int llRolePerms = 0x7f0801ad;

        public static int llRuleGoods = 0x7f0801ae;

        public static int llRuleList = 0x7f0801af;

        public static int llRuleP1Row = 0x7f0801b0;

        public static int llUserList = 0x7f0801b1;

        public static int lvBatchGoods = 0x7f0801b2;

        public static int lvCart = 0x7f0801b3;

        public static int lvCheckDetail = 0x7f0801b4;

        public static int lvExchangeItem = 0x7f0801b5;

        public static int lvGoods = 0x7f0801b6;

        public static int lvMemberResult = 0x7f0801b7;

        public static int lvPickResult = 0x7f0801b8;

        public static int lvPickerGoods = 0x7f0801b9;

        public static int lvQuickResult = 0x7f0801ba;

        public static int lvRows = 0x7f0801bb;

        public static int lvSales = 0x7f0801bc;

        public static int panelCheck = 0x7f0801c8;

        public static int panelCheckLog = 0x7f0801c9;

        public static int panelFlow = 0x7f0801ca;

        public static int panelIn = 0x7f0801cb;

        public static int panelRefund = 0x7f0801cc;

        public static int panelSuppliers = 0x7f0801cd;

        public static int panelWarning = 0x7f0801ce;

        public static int pbScanPaying = 0x7f0801d0;

        public static int rbCharge = 0x7f0801d5;

        public static int rbChargeCash = 0x7f0801d6;

        public static int rbChargeYee = 0x7f0801d7;

        public static int rbRechargeCash = 0x7f0801d8;

        public static int rbRechargeYee = 0x7f0801d9;

        public static int rbRefund = 0x7f0801da;

        public static int rgChargePay = 0x7f0801db;

        public static int rgChargeType = 0x7f0801dc;

        public static int rgRechargePay = 0x7f0801dd;

        public static int rvCheckOrders = 0x7f0801e0;

        public static int rvFlow = 0x7f0801e1;

        public static int rvGoods = 0x7f0801e2;

        public static int rvMembers = 0x7f0801e3;

        public static int rvRoles = 0x7f0801e4;

        public static int rvWarning = 0x7f0801e5;

        public static int scrollCheckoutPays = 0x7f0801e7;

        public static int scrollRefundBody = 0x7f0801ea;

        public static int scrollShiftBody = 0x7f0801eb;

        public static int spCategory = 0x7f0801fc;

        public static int spCharset = 0x7f0801fd;

        public static int spMaCategory = 0x7f0801fe;

        public static int spNewUserRole = 0x7f0801ff;

        public static int spQaCategory = 0x7f080200;

        public static int spQaUnit = 0x7f080201;

        public static int spRuleGift = 0x7f080202;

        public static int spRuleType = 0x7f080203;

        public static int spStatus = 0x7f080204;

        public static int spUnit = 0x7f080205;

        public static int spWidth = 0x7f080206;

        public static int svCartEditBody = 0x7f080210;

        public static int svCatList = 0x7f080211;

        public static int svChargeBody = 0x7f080212;

        public static int svDetailBody = 0x7f080213;

        public static int svFlowBody = 0x7f080214;

        public static int svForm = 0x7f080215;

        public static int svGoodsPickBody = 0x7f080216;

        public static int svHangPickBody = 0x7f080217;

        public static int svMaForm = 0x7f080218;

        public static int svQaFormBody = 0x7f080219;

        public static int svRolePerms = 0x7f08021a;

        public static int svRuleBody = 0x7f08021b;

        public static int svRuleList = 0x7f08021c;

        public static int svUserList = 0x7f08021d;

        public static int tabCheck = 0x7f08021e;

        public static int tabCheckLog = 0x7f08021f;

        public static int tabFlow = 0x7f080220;

        public static int tabIn = 0x7f080221;

        public static int tabRefund = 0x7f080223;

        public static int tabSuppliers = 0x7f080224;

        public static int tabWarning = 0x7f080225;

        public static int tbHeader = 0x7f080233;

        public static int tbTotal = 0x7f080234;

        public static int tbTotalBox = 0x7f080235;

        public static int tvAliasHint = 0x7f080240;

        public static int tvApiStatus = 0x7f080241;

        public static int tvApplyState = 0x7f080242;

        public static int tvBalance = 0x7f080243;

        public static int tvBarcode = 0x7f080244;

        public static int tvBarcodeStatus = 0x7f080245;

        public static int tvBatchEmpty = 0x7f080246;

        public static int tvBatchMeta = 0x7f080247;

        public static int tvBatchName = 0x7f080248;

        public static int tvBenefit = 0x7f080249;

        public static int tvBizNo = 0x7f08024a;

        public static int tvBizType = 0x7f08024b;

        public static int tvCartEditGoods = 0x7f08024c;

        public static int tvCartEditHint = 0x7f08024d;

        public static int tvCartEditTitle = 0x7f08024e;

        public static int tvCartLineName = 0x7f08024f;

        public static int tvCartLinePrice = 0x7f080250;

        public static int tvCartLineSubtotal = 0x7f080251;

        public static int tvCartTitle = 0x7f080252;

        public static int tvCatBenefit = 0x7f080253;

        public static int tvCatCount = 0x7f080254;

        public static int tvCatEmpty = 0x7f080255;

        public static int tvCatHint = 0x7f080256;

        public static int tvCatName = 0x7f080257;

        public static int tvCategory = 0x7f080258;

        public static int tvChargeHint = 0x7f080259;

        public static int tvChargeInfo = 0x7f08025a;

        public static int tvCheckAdjusted = 0x7f08025b;

        public static int tvCheckDetailEmpty = 0x7f08025c;

        public static int tvCheckDetailMeta = 0x7f08025d;

        public static int tvCheckDetailSummary = 0x7f08025e;

        public static int tvCheckDetailTitle = 0x7f08025f;

        public static int tvCheckDlgName = 0x7f080260;

        public static int tvCheckItems = 0x7f080261;

        public static int tvCheckLogEmpty = 0x7f080262;

        public static int tvCheckMeta = 0x7f080263;

        public static int tvCheckNo = 0x7f080264;

        public static int tvCheckRowBarcode = 0x7f080265;

        public static int tvCheckRowName = 0x7f080266;

        public static int tvCheckRowQty = 0x7f080267;

        public static int tvCheckoutMember = 0x7f080268;

        public static int tvCheckoutPayName = 0x7f080269;

        public static int tvCheckoutPayable = 0x7f08026a;

        public static int tvCheckoutRemain = 0x7f08026b;

        public static int tvConfirmMsg = 0x7f08026c;

        public static int tvConfirmTitle = 0x7f08026d;

        public static int tvCost = 0x7f08026e;

        public static int tvDate = 0x7f08026f;

        public static int tvDetContact = 0x7f080270;

        public static int tvDetName = 0x7f080271;

        public static int tvDetOrdersEmpty = 0x7f080272;

        public static int tvDetPaymentsEmpty = 0x7f080273;

        public static int tvDetRemark = 0x7f080274;

        public static int tvDetSummary = 0x7f080275;

        public static int tvDetailItemsCount = 0x7f080276;

        public static int tvDetailLabel = 0x7f080277;

        public static int tvDetailSub = 0x7f080278;

        public static int tvDetailTitle = 0x7f080279;

        public static int tvDetailValue = 0x7f08027a;

        public static int tvDisabledTag = 0x7f08027b;

        public static int tvDlgName = 0x7f08027c;

        public static int tvEditTitle = 0x7f08027d;

        public static int tvEmpty = 0x7f08027e;

        public static int tvError = 0x7f08027f;

        public static int tvExMeta = 0x7f080280;

        public static int tvExName = 0x7f080281;

        public static int tvExPoints = 0x7f080282;

        public static int tvExQty = 0x7f080283;

        public static int tvExchangeSub = 0x7f080284;

        public static int tvExchangeSum = 0x7f080285;

        public static int tvFailReason = 0x7f080286;

        public static int tvFbShopInfo = 0x7f080287;

        public static int tvFbState = 0x7f080288;

        public static int tvFbText = 0x7f080289;

        public static int tvFbTime = 0x7f08028a;

        public static int tvFeedbackEmpty = 0x7f08028b;

        public static int tvFilterLabel = 0x7f08028c;

        public static int tvFlowMember = 0x7f08028d;

        public static int tvFlowTip = 0x7f08028e;

        public static int tvFlowTitle = 0x7f08028f;

        public static int tvFormTitle = 0x7f080290;

        public static int tvGoodsEmpty = 0x7f080291;

        public static int tvGreet = 0x7f080292;

        public static int tvLicenseInfo = 0x7f080293;

        public static int tvLineAmount = 0x7f080294;

        public static int tvLineNotes = 0x7f080295;

        public static int tvLineState = 0x7f080296;

        public static int tvMaBalance = 0x7f080297;

        public static int tvMaBenefit = 0x7f080298;

        public static int tvMaPoints = 0x7f080299;

        public static int tvMaReg = 0x7f08029a;

        public static int tvMaSub = 0x7f08029b;

        public static int tvMaTitle = 0x7f08029c;

        public static int tvMachineCode = 0x7f08029d;

        public static int tvMbiBalance = 0x7f08029e;

        public static int tvMbiBound = 0x7f08029f;

        public static int tvMbiCategory = 0x7f0802a0;

        public static int tvMbiName = 0x7f0802a1;

        public static int tvMbiPhone = 0x7f0802a2;

        public static int tvMbiPoints = 0x7f0802a3;

        public static int tvMbiReg = 0x7f0802a4;

        public static int tvMember = 0x7f0802a5;

        public static int tvMemberEmpty = 0x7f0802a6;

        public static int tvMemberPrice = 0x7f0802a7;

        public static int tvMemberSearchHint = 0x7f0802a8;

        public static int tvMenuBadge = 0x7f0802a9;

        public static int tvMessage = 0x7f0802aa;

        public static int tvName = 0x7f0802ab;

        public static int tvNewBadge = 0x7f0802ac;

        public static int tvPayConfirmAmount = 0x7f0802ad;

        public static int tvPayConfirmHint = 0x7f0802ae;

        public static int tvPayConfirmMethod = 0x7f0802af;

        public static int tvPayCurrent = 0x7f0802b0;

        public static int tvPaySupName = 0x7f0802b1;

        public static int tvPayable = 0x7f0802b2;

        public static int tvPayableEditAmountLabel = 0x7f0802b3;

        public static int tvPayableEditDelta = 0x7f0802b4;

        public static int tvPayableEditDeltaLabel = 0x7f0802b5;

        public static int tvPayableEditHint = 0x7f0802b6;

        public static int tvPayableEditTitle = 0x7f0802b7;

        public static int tvPayableEditTotal = 0x7f0802b8;

        public static int tvPayableEditTotalLabel = 0x7f0802b9;

        public static int tvPermCount = 0x7f0802ba;

        public static int tvPhone = 0x7f0802bb;

        public static int tvPhoneError = 0x7f0802bc;

        public static int tvPhoneLabel = 0x7f0802bd;

        public static int tvPhoneReadonly = 0x7f0802be;

        public static int tvPhoneTag = 0x7f0802bf;

        public static int tvPickBalance = 0x7f0802c0;

        public static int tvPickCategory = 0x7f0802c1;

        public static int tvPickEmpty = 0x7f0802c2;

        public static int tvPickName = 0x7f0802c3;

        public static int tvPickPhone = 0x7f0802c4;

        public static int tvPickPoints = 0x7f0802c5;

        public static int tvPickTitle = 0x7f0802c6;

        public static int tvPickerEmpty = 0x7f0802c7;

        public static int tvPoints = 0x7f0802c8;

        public static int tvPrice = 0x7f0802c9;

        public static int tvPrinterState = 0x7f0802ca;

        public static int tvPromptMsg = 0x7f0802cb;

        public static int tvPromptTitle = 0x7f0802cc;

        public static int tvPtCount = 0x7f0802cd;

        public static int tvPtEmpty = 0x7f0802ce;

        public static int tvQaBarcode = 0x7f0802cf;

        public static int tvQaCfmBarcode = 0x7f0802d0;

        public static int tvQty = 0x7f0802d1;

        public static int tvQuickHint = 0x7f0802d2;

        public static int tvRcCount = 0x7f0802d3;

        public static int tvRcEmpty = 0x7f0802d4;

        public static int tvRecActual = 0x7f0802d5;

        public static int tvRecBarcode = 0x7f0802d6;

        public static int tvRecBook = 0x7f0802d7;

        public static int tvRecDiff = 0x7f0802d8;

        public static int tvRecName = 0x7f0802d9;

        public static int tvRefundAmount = 0x7f0802da;

        public static int tvRefundBarcode = 0x7f0802db;

        public static int tvRefundConfirmAmount = 0x7f0802dc;

        public static int tvRefundConfirmCount = 0x7f0802dd;

        public static int tvRefundConfirmMember = 0x7f0802de;

        public static int tvRefundConfirmTotal = 0x7f0802df;

        public static int tvRefundName = 0x7f0802e0;

        public static int tvRefundOrderInfo = 0x7f0802e1;

        public static int tvRefundTotals = 0x7f0802e2;

        public static int tvRefundable = 0x7f0802e3;

        public static int tvRegInfo = 0x7f0802e4;

        public static int tvRequestState = 0x7f0802e5;

        public static int tvRoleDetail = 0x7f0802e6;

        public static int tvRoleEditSub = 0x7f0802e7;

        public static int tvRoleEditTitle = 0x7f0802e8;

        public static int tvRoleName = 0x7f0802e9;

        public static int tvRoleTag = 0x7f0802ea;

        public static int tvRowAmount = 0x7f0802eb;

        public static int tvRowHint = 0x7f0802ec;

        public static int tvRowSub = 0x7f0802ed;

        public static int tvRowTitle = 0x7f0802ee;

        public static int tvRuleDesc = 0x7f0802ef;

        public static int tvRuleGiftLabel = 0x7f0802f0;

        public static int tvRuleGoodsMeta = 0x7f0802f1;

        public static int tvRuleGoodsName = 0x7f0802f2;

        public static int tvRuleHint = 0x7f0802f3;

        public static int tvRuleP1Label = 0x7f0802f4;

        public static int tvRuleP2Label = 0x7f0802f5;

        public static int tvRuleTag = 0x7f0802f6;

        public static int tvRuleTitle = 0x7f0802f7;

        public static int tvRulesEmpty = 0x7f0802f8;

        public static int tvSaveHint = 0x7f0802f9;

        public static int tvScanPayAmount = 0x7f0802fa;

        public static int tvScanPayHint = 0x7f0802fb;

        public static int tvScanPayTitle = 0x7f0802fc;

        public static int tvShiftHead = 0x7f0802fd;

        public static int tvShiftSummary = 0x7f0802fe;

        public static int tvShiftTip = 0x7f0802ff;

        public static int tvShopName = 0x7f080300;

        public static int tvStatus = 0x7f080301;

        public static int tvStatusHint = 0x7f080302;

        public static int tvStock = 0x7f080303;

        public static int tvSub = 0x7f080304;

        public static int tvSubmitState = 0x7f080305;

        public static int tvSuccessAmount = 0x7f080306;

        public static int tvSuccessCountdown = 0x7f080307;

        public static int tvSuccessMember = 0x7f080308;

        public static int tvSuccessMethod = 0x7f080309;

        public static int tvSuccessOrder = 0x7f08030a;

        public static int tvSummary = 0x7f08030b;

        public static int tvSupContact = 0x7f08030c;

        public static int tvSupName = 0x7f08030d;

        public static int tvSupPayable = 0x7f08030e;

        public static int tvSupPayableTag = 0x7f08030f;

        public static int tvTime = 0x7f080310;

        public static int tvTips = 0x7f080311;

        public static int tvTitle = 0x7f080312;

        public static int tvTotal = 0x7f080313;

        public static int tvTotals = 0x7f080314;

        public static int tvTrialInfo = 0x7f080315;

        public static int tvUser = 0x7f080316;

        public static int tvUserActMeta = 0x7f080317;

        public static int tvUserActTitle = 0x7f080318;

        public static int tvUserEmpty = 0x7f080319;

        public static int tvUserMeta = 0x7f08031a;

        public static int tvUserName = 0x7f08031b;

        public static int tvUserState = 0x7f08031c;

        public static int tvVersion = 0x7f08031d;

        public static int tvWeightTag = 0x7f08031e;

        public static int tvYeepayAmount = 0x7f08031f;

        public static int tvYeepayStatus = 0x7f080320;

        public static int typeBar = 0x7f080321;
    }

    public static final class layout {
        private layout() {}

        public static int activity_feedback = 0x7f0b001c;

        public static int activity_forgot_password = 0x7f0b001d;

        public static int activity_goods_manage = 0x7f0b001e;

        public static int activity_login = 0x7f0b001f;

        public static int activity_main = 0x7f0b0020;

        public static int activity_member = 0x7f0b0021;

        public static int activity_pos = 0x7f0b0022;

        public static int activity_receipt_settings = 0x7f0b0023;

        public static int activity_register = 0x7f0b0024;

        public static int activity_report = 0x7f0b0025;

        public static int activity_role = 0x7f0b0026;

        public static int activity_sale_flow = 0x7f0b0027;

        public static int activity_stock = 0x7f0b0028;

        public static int activity_trial_expired = 0x7f0b0029;

        public static int dialog_batch_pick = 0x7f0b002b;

        public static int dialog_cart_edit = 0x7f0b002c;

        public static int dialog_check_detail = 0x7f0b002d;

        public static int dialog_check_qty = 0x7f0b002e;

        public static int dialog_checkout = 0x7f0b002f;

        public static int dialog_checkout_success = 0x7f0b0030;

        public static int dialog_confirm = 0x7f0b0031;

        public static int dialog_exchange = 0x7f0b0032;

        public static int dialog_flow_detail = 0x7f0b0033;

        public static int dialog_goods_edit = 0x7f0b0034;

        public static int dialog_goods_picker = 0x7f0b0035;

        public static int dialog_input_confirm = 0x7f0b0036;

        public static int dialog_member_actions = 0x7f0b0037;

        public static int dialog_member_categories = 0x7f0b0038;

        public static int dialog_member_category_edit = 0x7f0b0039;

        public static int dialog_member_charge = 0x7f0b003a;

        public static int dialog_member_flow = 0x7f0b003b;

        public static int dialog_member_form = 0x7f0b003c;

        public static int dialog_member_info = 0x7f0b003d;

        public static int dialog_member_pick = 0x7f0b003e;

        public static int dialog_member_rule_edit = 0x7f0b003f;

        public static int dialog_member_rules = 0x7f0b0040;

        public static int dialog_pay_confirm = 0x7f0b0041;

        public static int dialog_pay_status = 0x7f0b0042;

        public static int dialog_payable_edit = 0x7f0b0043;

        public static int dialog_pos_checkout_fail = 0x7f0b0044;

        public static int dialog_pos_goods_pick = 0x7f0b0045;

        public static int dialog_pos_hang_pick = 0x7f0b0046;

        public static int dialog_pos_quick_add = 0x7f0b0047;

        public static int dialog_pos_quick_add_confirm = 0x7f0b0048;

        public static int dialog_qty_price = 0x7f0b0049;

        public static int dialog_refund_confirm = 0x7f0b004a;

        public static int dialog_role_config = 0x7f0b004b;

        public static int dialog_role_edit = 0x7f0b004c;

        public static int dialog_role_user_actions = 0x7f0b004d;

        public static int dialog_role_user_create = 0x7f0b004e;

        public static int dialog_role_users = 0x7f0b004f;

        public static int dialog_search_list = 0x7f0b0050;

        public static int dialog_shift = 0x7f0b0051;

        public static int dialog_supplier_detail = 0x7f0b0052;

        public static int dialog_supplier_edit = 0x7f0b0053;

        public static int dialog_supplier_pay = 0x7f0b0054;

        public static int dialog_yeepay_qr = 0x7f0b0055;

        public static int item_batch_pick = 0x7f0b0056;

        public static int item_cart_line = 0x7f0b0057;

        public static int item_check_item = 0x7f0b0058;

        public static int item_check_order = 0x7f0b0059;

        public static int item_check_record = 0x7f0b005a;

        public static int item_checkout_pay = 0x7f0b005b;

        public static int item_exchange_goods = 0x7f0b005c;

        public static int item_feedback = 0x7f0b005d;

        public static int item_flow_detail_row = 0x7f0b005e;

        public static int item_goods = 0x7f0b005f;

        public static int item_goods_grid = 0x7f0b0060;

        public static int item_member = 0x7f0b0061;

        public static int item_member_category = 0x7f0b0062;

        public static int item_member_flow = 0x7f0b0063;

        public static int item_member_pick = 0x7f0b0064;

        public static int item_member_rule = 0x7f0b0065;

        public static int item_menu_card = 0x7f0b0066;

        public static int item_purchase_line = 0x7f0b0067;

        public static int item_refund_line = 0x7f0b0068;

        public static int item_role = 0x7f0b0069;

        public static int item_role_user = 0x7f0b006a;

        public static int item_stock_flow = 0x7f0b006b;

        public static int item_supplier = 0x7f0b006c;

        public static int keypad_alpha = 0x7f0b006d;

        public static int keypad_numeric = 0x7f0b006e;

        public static int spinner_dropdown_item_qd = 0x7f0b0078;

        public static int spinner_item_qd = 0x7f0b0079;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_mono = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;

        public static int back = 0x7f0d001d;

        public static int cancel = 0x7f0d001e;

        public static int close = 0x7f0d001f;

        public static int confirm = 0x7f0d0032;

        public static int license_dated_fmt = 0x7f0d0033;

        public static int license_expired_fmt = 0x7f0d0034;

        public static int license_perpetual = 0x7f0d0035;

        public static int license_revoked = 0x7f0d0036;

        public static int license_trial_expired = 0x7f0d0037;

        public static int license_trial_fmt = 0x7f0d0038;

        public static int receipt_title = 0x7f0d0039;
    }

    public static final class style {
        private style() {}

        public static int Text_QD_Body = 0x7f0e00bc;

        public static int Text_QD_Caption = 0x7f0e00bd;

        public static int Text_QD_Caption_OnBrand = 0x7f0e00be;

        public static int Text_QD_Display = 0x7f0e00bf;

        public static int Text_QD_Label = 0x7f0e00c0;

        public static int Text_QD_Label_OnBrand = 0x7f0e00c1;

        public static int Text_QD_Section = 0x7f0e00c2;

        public static int Text_QD_Subtitle = 0x7f0e00c3;

        public static int Text_QD_Title = 0x7f0e00c4;

        public static int Text_QD_TopTitle = 0x7f0e00c5;

        public static int Text_QD_TopTitle_OnBrand = 0x7f0e00c6;

        public static int Theme_QingDie = 0x7f0e0115;

        public static int Theme_QingDie_Dialog = 0x7f0e0116;

        public static int Widget_QD_BadgeNew = 0x7f0e016b;

        public static int Widget_QD_Button = 0x7f0e016c;

        public static int Widget_QD_Button_Danger = 0x7f0e016d;

        public static int Widget_QD_Button_DangerSoft = 0x7f0e016f;

        public static int Widget_QD_Button_DangerSoft_Small = 0x7f0e0170;

        public static int Widget_QD_Button_Danger_Small = 0x7f0e016e;

        public static int Widget_QD_Button_Ghost = 0x7f0e0171;

        public static int Widget_QD_Button_Inverse_Small = 0x7f0e0172;

        public static int Widget_QD_Button_Neutral = 0x7f0e0173;

        public static int Widget_QD_Button_Neutral_Small = 0x7f0e0174;

        public static int Widget_QD_Button_OnBrand_Small = 0x7f0e0175;

        public static int Widget_QD_Button_Outline = 0x7f0e0176;

        public static int Widget_QD_Button_Outline_Small = 0x7f0e0177;

        public static int Widget_QD_Button_Primary = 0x7f0e0178;

        public static int Widget_QD_Button_Primary_Small = 0x7f0e0179;

        public static int Widget_QD_Button_Secondary = 0x7f0e017a;

        public static int Widget_QD_Button_Secondary_Small = 0x7f0e017b;

        public static int Widget_QD_Button_Small = 0x7f0e017c;

        public static int Widget_QD_Card = 0x7f0e017d;

        public static int Widget_QD_DialogButton = 0x7f0e017e;

        public static int Widget_QD_Input = 0x7f0e017f;

        public static int Widget_QD_Key = 0x7f0e0180;

        public static int Widget_QD_Key_Alpha = 0x7f0e0181;

        public static int Widget_QD_Key_Func = 0x7f0e0182;

        public static int Widget_QD_ListItem = 0x7f0e0183;

        public static int Widget_QD_MenuCard = 0x7f0e0184;

        public static int Widget_QD_Tag = 0x7f0e0185;

        public static int Widget_QD_Tag_OnBrand = 0x7f0e0186;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
    }
}
