package com.talvitec.panel;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050221;
        public static int white = 0x7f0505b1;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int battery_5_bar_24 = 0x7f07007a;
        public static int battery_android_6_24 = 0x7f07007b;
        public static int calculate24 = 0x7f070084;
        public static int card_white = 0x7f070085;
        public static int charging_50_2_24 = 0x7f070086;
        public static int chart_data_24 = 0x7f070087;
        public static int checkbook_24 = 0x7f070088;
        public static int exit_to_app_24 = 0x7f07008e;
        public static int file_save_24 = 0x7f07008f;
        public static int header_blue = 0x7f070090;
        public static int headphones_24 = 0x7f070091;
        public static int ic_launcher_background = 0x7f07009e;
        public static int ic_launcher_foreground = 0x7f07009f;
        public static int note_report_2_24 = 0x7f0700e5;
        public static int outline_account_balance_wallet_24 = 0x7f0700f3;
        public static int rayanhostlogo2 = 0x7f0700f4;
        public static int rayanhostlogo3 = 0x7f0700f5;
        public static int verified_user_24 = 0x7f0700f9;
        public static int wallet24 = 0x7f0700fa;
        public static int wallet_24 = 0x7f0700fb;
    }

    public static final class id {
        private id() {
        }

        public static int buttonCharge = 0x7f080069;
        public static int buttonLogin = 0x7f08006a;
        public static int buttonLogout = 0x7f08006b;
        public static int buttonPay = 0x7f08006d;
        public static int buttonReport = 0x7f08006e;
        public static int buttonSaveSettings = 0x7f08006f;
        public static int buttonSendTicket = 0x7f080070;
        public static int buttonTicket = 0x7f080071;
        public static int chargeScroll = 0x7f08007e;
        public static int editCampaign = 0x7f0800bb;
        public static int editDailyBudget = 0x7f0800bc;
        public static int editEmail = 0x7f0800bd;
        public static int editMaxCpc = 0x7f0800be;
        public static int editPassword = 0x7f0800bf;
        public static int editSubject = 0x7f0800c0;
        public static int editTicket = 0x7f0800c1;
        public static int editWebsite = 0x7f0800c2;
        public static int imageLogo = 0x7f0800f8;
        public static int loginScrollView = 0x7f08010d;
        public static int radioGateway = 0x7f080187;
        public static int radioPasargad = 0x7f080188;
        public static int radioZarinpal = 0x7f080189;
        public static int spinnerAmount = 0x7f0801bd;
        public static int spinnerAutoBid = 0x7f0801be;
        public static int spinnerRelation = 0x7f0801bf;
        public static int spinnerReportDays = 0x7f0801c0;
        public static int switchEnableAccount = 0x7f0801d7;
        public static int textAccountStatus = 0x7f0801ea;
        public static int textBudget = 0x7f0801eb;
        public static int textCampaign = 0x7f0801ec;
        public static int textDailyBudget = 0x7f0801ed;
        public static int textEmail = 0x7f0801ee;
        public static int textEnableAcc = 0x7f0801ef;
        public static int textRemain = 0x7f0801f1;
        public static int textTodaySpend = 0x7f0801f5;
        public static int ticketHistoryContainer = 0x7f080200;
        public static int webPayment = 0x7f080226;
        public static int webReport = 0x7f080227;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_charge = 0x7f0b001c;
        public static int activity_dashboard = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_report = 0x7f0b001f;
        public static int activity_support = 0x7f0b0020;
        public static int card_white = 0x7f0b0021;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_MyApplication = 0x7f100077;
        public static int DashboardBox = 0x7f100126;
        public static int Theme_MyApplication = 0x7f1002ba;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
