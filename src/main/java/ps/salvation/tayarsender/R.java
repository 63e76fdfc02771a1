package ps.salvation.tayarsender;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black=2131034145;
        public static int blue=2131034146;
        public static int border=2131034147;
        public static int green=2131034166;
        public static int green_dark=2131034167;
        public static int ic_launcher_background=2131034170;
        public static int orange=2131034185;
        public static int purple=2131034194;
        public static int red=2131034195;
        public static int surface=2131034202;
        public static int text_secondary=2131034209;
        public static int white=2131034212;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge_sent=2131165263;
        public static int bg_badge_unsent=2131165264;
        public static int bg_button_gray=2131165265;
        public static int bg_button_green=2131165266;
        public static int bg_card=2131165267;
        public static int bg_input=2131165268;
        public static int ic_launcher_background=2131165283;
        public static int ic_launcher_foreground=2131165284;
    }

    public static final class id {
        private id() {}
        public static int accountText=2131230759;
        public static int clearSelectionButton=2131230791;
        public static int estimateText=2131230804;
        public static int itemCheck=2131230820;
        public static int itemMeta=2131230821;
        public static int itemName=2131230822;
        public static int itemReading=2131230823;
        public static int itemStatus=2131230824;
        public static int loginButton=2131230830;
        public static int loginMessage=2131230831;
        public static int loginProgress=2131230832;
        public static int logoImage=2131230833;
        public static int logoutButton=2131230834;
        public static int mainScroll=2131230835;
        public static int passwordInput=2131230848;
        public static int progressCard=2131230850;
        public static int progressText=2131230851;
        public static int progressTitle=2131230852;
        public static int refreshButton=2131230856;
        public static int searchInput=2131230864;
        public static int selectAllButton=2131230875;
        public static int sendNowButton=2131230877;
        public static int sendProgressBar=2131230878;
        public static int showSampleButton=2131230882;
        public static int simHint=2131230884;
        public static int simSpinner=2131230885;
        public static int sortSpinner=2131230886;
        public static int statusFilterSpinner=2131230893;
        public static int subscribersCountText=2131230896;
        public static int subscribersRecycler=2131230897;
        public static int summaryText=2131230898;
        public static int templateNameText=2131230915;
        public static int titleText=2131230923;
        public static int usernameInput=2131230931;
    }

    public static final class layout {
        private layout() {}
        public static int activity_home=2131427356;
        public static int activity_login=2131427357;
        public static int item_subscriber=2131427361;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864;
        public static int ic_launcher_foreground=2131492865;
        public static int ic_launcher_round=2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name=2131558428;
        public static int login=2131558436;
        public static int login_title=2131558437;
        public static int logout=2131558438;
        public static int password=2131558439;
        public static int username=2131558442;
    }

    public static final class style {
        private style() {}
        public static int Theme_TayarSender=2131624202;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config=2131755008;
    }
}
