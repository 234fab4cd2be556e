package com.sollario.subscriptionservice;

public final class R {
    public static final class array {
        public static final int payway_defaultProducts=0x7f0f0006;
    }
    public static final class bool {
        public static final int checkpsdatabase=0x7f0d0063;
        public static final int ps_skip_legacy=0x7f0d006c;
        public static final int universal_login=0x7f0d006f;
    }
    public static final class drawable {
        public static final int buy_gas=0x7f0200bb;
        public static final int drive=0x7f020110;
        public static final int free=0x7f020123;
        public static final int gas0=0x7f020124;
        public static final int gas1=0x7f020125;
        public static final int gas2=0x7f020126;
        public static final int gas3=0x7f020127;
        public static final int gas4=0x7f020128;
        public static final int gas_inf=0x7f020129;
        public static final int ic_action_search=0x7f02013d;
        public static final int ic_launcher=0x7f020154;
        public static final int infinite_gas=0x7f020170;
        public static final int premium=0x7f0201a2;
        public static final int title=0x7f0201e1;
        public static final int upgrade_app=0x7f0201ec;
        public static final int wait=0x7f0201f4;
    }
    public static final class id {
        public static final int accountSelection_list=0x7f10020d;
        public static final int accountSelection_title=0x7f10020c;
    }
    public static final class layout {
        public static final int activity_main=0x7f040029;
        public static final int dialog_account_selection=0x7f0400a8;
        public static final int listitem=0x7f040102;
        public static final int listitem_account=0x7f040103;
    }
    public static final class menu {
        public static final int activity_main=0x7f110001;
    }
    public static final class string {
        public static final int app_name=0x7f090084;
        public static final int config_applicationId=0x7f0900cd;
        public static final int contentType_acs_request_forgottenPassword=0x7f0900f1;
        public static final int contentType_acs_request_login=0x7f0900f2;
        public static final int hello_world=0x7f0901b4;
        public static final int menu_settings=0x7f0901fa;
        public static final int payway_account_infoProducts=0x7f090230;
        public static final int payway_account_infoRoot=0x7f090231;
        public static final int payway_sso_scope=0x7f090232;
        public static final int permissions_reasons_accounts=0x7f090233;
        public static final int permissions_request=0x7f090236;
        public static final int play_services_selectPrimary=0x7f09023d;
        public static final int str_failed_to_initialize=0x7f09030a;
        public static final int str_failed_to_initialize_google=0x7f09030b;
        public static final int subscriptions_auth_credentialsKey=0x7f090363;
        public static final int subscriptions_auth_headerKey=0x7f090364;
        public static final int subscriptions_login_node_appid=0x7f09036c;
        public static final int subscriptions_login_node_bundle=0x7f09036d;
        public static final int subscriptions_login_node_password=0x7f09036e;
        public static final int subscriptions_login_node_pubguid=0x7f09036f;
        public static final int subscriptions_login_node_udid=0x7f090370;
        public static final int subscriptions_login_node_username=0x7f090371;
        public static final int title_activity_main=0x7f09038f;
        public static final int urls_acs_domain=0x7f09042d;
        public static final int urls_acs_login_goto=0x7f09042e;
        public static final int urls_acs_root_forgottenPassword=0x7f09042f;
        public static final int urls_acs_root_login=0x7f090430;
        public static final int urls_subscriptions_apiRoot=0x7f090469;
        public static final int urls_subscriptions_apiRoot_comments=0x7f09046a;
        public static final int urls_subscriptions_endPoint_login=0x7f09046b;
        public static final int urls_subscriptions_endPoint_loginFacebook=0x7f09046c;
        public static final int urls_subscriptions_endPoint_loginVerification=0x7f09046d;
        public static final int urls_subscriptions_sollario_login=0x7f09046e;
        public static final int urls_subscriptions_sollario_password=0x7f09046f;
        public static final int urls_subscriptions_payway_accessToken=0x7f090470;
        public static final int urls_subscriptions_payway_apiRoot=0x7f090471;
        public static final int use_user_agent=0x7f090479;
    }
    public static final class style {
        public static final int AppTheme=0x7f0b000e;
    }
}
