package dravato.ezshopping_il;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static final int basic_dictionary=0x7f010000;
        public static final int spinnerItems=0x7f010001;
        public static final int spinnerItems_add=0x7f010002;
    }
    public static final class color {
        private color() {}
        public static final int my_spinner_text_color=0x7f020000;
    }
    public static final class dimen {
        private dimen() {}
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int activity_vertical_margin=0x7f030001;
    }
    public static final class drawable {
        private drawable() {}
        public static final int add2list_selector=0x7f040000;
        public static final int add_cart_enabled=0x7f040001;
        public static final int add_cart_pressed=0x7f040002;
        public static final int add_disabled=0x7f040003;
        public static final int add_enabled=0x7f040004;
        public static final int add_item_text_color_selector=0x7f040005;
        public static final int add_pressed=0x7f040006;
        public static final int add_selector=0x7f040007;
        public static final int add_to_cart_selector=0x7f040008;
        public static final int back_enabled=0x7f040009;
        public static final int back_pressed=0x7f04000a;
        public static final int back_selector=0x7f04000b;
        public static final int back_text_selector=0x7f04000c;
        public static final int background_1_1=0x7f04000d;
        public static final int background_1_2=0x7f04000e;
        public static final int background_2_1=0x7f04000f;
        public static final int background_2_2=0x7f040010;
        public static final int background_old=0x7f040011;
        public static final int clear_cart_disabled=0x7f040012;
        public static final int clear_cart_enabled=0x7f040013;
        public static final int clear_cart_pressed=0x7f040014;
        public static final int clear_cart_selector=0x7f040015;
        public static final int clear_disabled=0x7f040016;
        public static final int clear_enabled=0x7f040017;
        public static final int clear_list_selector=0x7f040018;
        public static final int clear_pressed=0x7f040019;
        public static final int clear_text_selector=0x7f04001a;
        public static final int delete_selector=0x7f04001b;
        public static final int delete_text_color_selector=0x7f04001c;
        public static final int delete_text_style_selector=0x7f04001d;
        public static final int done_text_color_selector=0x7f04001e;
        public static final int edit_disabled=0x7f04001f;
        public static final int edit_enabled=0x7f040020;
        public static final int edit_item_selector=0x7f040021;
        public static final int edit_pressed=0x7f040022;
        public static final int email_info_enabled=0x7f040023;
        public static final int email_info_pressed=0x7f040024;
        public static final int email_info_selector=0x7f040025;
        public static final int exit_disabled=0x7f040026;
        public static final int exit_enabled=0x7f040027;
        public static final int exit_pressed=0x7f040028;
        public static final int exit_selector=0x7f040029;
        public static final int gradient_1=0x7f04002a;
        public static final int gradient_2=0x7f04002b;
        public static final int gradient_3=0x7f04002c;
        public static final int gradient_4=0x7f04002d;
        public static final int gradient_5=0x7f04002e;
        public static final int gradient_6=0x7f04002f;
        public static final int gradient_item=0x7f040030;
        public static final int gradient_marked_item=0x7f040031;
        public static final int help_bg=0x7f040032;
        public static final int help_disabled=0x7f040033;
        public static final int help_enabled=0x7f040034;
        public static final int help_pressed=0x7f040035;
        public static final int help_selector=0x7f040036;
        public static final int ic_launcher=0x7f040037;
        public static final int item_gradient_bg=0x7f040038;
        public static final int item_gradient_bg_hover=0x7f040039;
        public static final int list1_disabled=0x7f04003a;
        public static final int list1_enabled=0x7f04003b;
        public static final int list1_pressed=0x7f04003c;
        public static final int list2_disabled=0x7f04003d;
        public static final int list2_enabled=0x7f04003e;
        public static final int list2_pressed=0x7f04003f;
        public static final int list_1_selector=0x7f040040;
        public static final int list_2_selector=0x7f040041;
        public static final int list_background=0x7f040042;
        public static final int list_item=0x7f040043;
        public static final int list_selector=0x7f040044;
        public static final int logo=0x7f040045;
        public static final int no_conn_enabled=0x7f040046;
        public static final int no_conn_pressed=0x7f040047;
        public static final int no_conn_selector=0x7f040048;
        public static final int note_pin=0x7f040049;
        public static final int pin_enabled=0x7f04004a;
        public static final int pin_pressed=0x7f04004b;
        public static final int pin_selector=0x7f04004c;
        public static final int red_pil_480x480=0x7f04004d;
        public static final int dravato_enabled=0x7f04004e;
        public static final int dravato_pressed=0x7f04004f;
        public static final int dravato_selector=0x7f040050;
        public static final int remove_cart_enabled=0x7f040051;
        public static final int remove_cart_pressed=0x7f040052;
        public static final int remove_disabled=0x7f040053;
        public static final int remove_enabled=0x7f040054;
        public static final int remove_from_cart_selector=0x7f040055;
        public static final int remove_history_disabled=0x7f040056;
        public static final int remove_history_enabled=0x7f040057;
        public static final int remove_history_pressed=0x7f040058;
        public static final int remove_history_selector=0x7f040059;
        public static final int remove_pressed=0x7f04005a;
        public static final int remove_selector=0x7f04005b;
        public static final int share_connected_1_enabled=0x7f04005c;
        public static final int share_connected_1_pressed=0x7f04005d;
        public static final int share_connected_1_selector=0x7f04005e;
        public static final int share_connected_2_enabled=0x7f04005f;
        public static final int share_connected_2_pressed=0x7f040060;
        public static final int share_connected_2_selector=0x7f040061;
        public static final int share_disabled=0x7f040062;
        public static final int share_enabled=0x7f040063;
        public static final int share_form_background=0x7f040064;
        public static final int share_pressed=0x7f040065;
        public static final int share_selector=0x7f040066;
        public static final int share_text_selector=0x7f040067;
        public static final int spinner_gradient_bg=0x7f040068;
        public static final int splash_background=0x7f040069;
        public static final int use_suggested_disabled=0x7f04006a;
        public static final int use_suggested_enabled=0x7f04006b;
        public static final int use_suggested_pressed=0x7f04006c;
        public static final int use_suggested_selector=0x7f04006d;
    }
    public static final class id {
        private id() {}
        public static final int addFromLastShopping=0x7f050000;
        public static final int addFromList=0x7f050001;
        public static final int addItemConfirmationToolbar=0x7f050002;
        public static final int addItemLabel=0x7f050003;
        public static final int addItemToListBt=0x7f050004;
        public static final int addItemsBt=0x7f050005;
        public static final int addItemsForm=0x7f050006;
        public static final int addItemsFromLastShoppingSection=0x7f050007;
        public static final int addItemsFromListSection=0x7f050008;
        public static final int addItemsManuallySection=0x7f050009;
        public static final int addItemsOptionsBar=0x7f05000a;
        public static final int addItemsSection=0x7f05000b;
        public static final int addItemsTop=0x7f05000c;
        public static final int addItemsTopMenu=0x7f05000d;
        public static final int addManually=0x7f05000e;
        public static final int addValue=0x7f05000f;
        public static final int add_item_bt=0x7f050010;
        public static final int back2main_bt=0x7f050011;
        public static final int back_bt=0x7f050012;
        public static final int bg_layout=0x7f050013;
        public static final int clearItemNameBt=0x7f050014;
        public static final int clear_list_bt=0x7f050015;
        public static final int delete_item_bt=0x7f050016;
        public static final int doneAddBt=0x7f050017;
        public static final int edit_item_bt=0x7f050018;
        public static final int email_info_bt=0x7f050019;
        public static final int exit_bt=0x7f05001a;
        public static final int header_layout_2=0x7f05001b;
        public static final int help_bg=0x7f05001c;
        public static final int help_bt=0x7f05001d;
        public static final int help_version_label=0x7f05001e;
        public static final int historyItemsList=0x7f05001f;
        public static final int itemCount=0x7f050020;
        public static final int itemSuggestion=0x7f050021;
        public static final int itemSuggestionSection=0x7f050022;
        public static final int item_name=0x7f050023;
        public static final int itemsList=0x7f050024;
        public static final int lastShoppingItemsList=0x7f050025;
        public static final int open_share_bt=0x7f050026;
        public static final int other_list_bt=0x7f050027;
        public static final int pin_bt=0x7f050028;
        public static final int progressBar=0x7f050029;
        public static final int dravato_bt=0x7f05002a;
        public static final int dravato_help_bt=0x7f05002b;
        public static final int relativeLayout=0x7f05002c;
        public static final int share_bt=0x7f05002d;
        public static final int share_form=0x7f05002e;
        public static final int stam=0x7f05002f;
        public static final int start_bt=0x7f050030;
        public static final int suggestedItemsList=0x7f050031;
        public static final int suggestedSpinnerItem=0x7f050032;
        public static final int toolbar_section=0x7f050033;
        public static final int useSuggestedItemBt=0x7f050034;
        public static final int user_email=0x7f050035;
        public static final int user_email_label=0x7f050036;
        public static final int user_pswd=0x7f050037;
        public static final int user_pswd_label=0x7f050038;
        public static final int version_label=0x7f050039;
    }
    public static final class layout {
        private layout() {}
        public static final int help_screen=0x7f060000;
        public static final int history_list_item=0x7f060001;
        public static final int list_item=0x7f060002;
        public static final int main_view=0x7f060003;
        public static final int spinner_item=0x7f060004;
        public static final int splash_screen=0x7f060005;
        public static final int suggested_spinner_item=0x7f060006;
    }
    public static final class menu {
        private menu() {}
        public static final int main=0x7f070000;
    }
    public static final class string {
        private string() {}
        public static final int add_item=0x7f080000;
        public static final int add_item_from_last_shopping=0x7f080001;
        public static final int add_item_from_list=0x7f080002;
        public static final int add_item_manually=0x7f080003;
        public static final int add_items_to_list=0x7f080004;
        public static final int add_title=0x7f080005;
        public static final int alert_title_attention_please=0x7f080006;
        public static final int alert_update_version=0x7f080007;
        public static final int already_in_list=0x7f080008;
        public static final int app_name=0x7f080009;
        public static final int back_bt=0x7f08000a;
        public static final int clean=0x7f08000b;
        public static final int clean_cart_title=0x7f08000c;
        public static final int clean_list_title=0x7f08000d;
        public static final int connect_share_bt=0x7f08000e;
        public static final int delete_all_q=0x7f08000f;
        public static final int delete_cart_all_q=0x7f080010;
        public static final int delete_cart_q=0x7f080011;
        public static final int delete_history_item_1=0x7f080012;
        public static final int delete_history_item_2=0x7f080013;
        public static final int delete_item_1=0x7f080014;
        public static final int delete_item_2=0x7f080015;
        public static final int delete_q=0x7f080016;
        public static final int disconnect_bt=0x7f080017;
        public static final int disconnect_list_bt=0x7f080018;
        public static final int disconnect_q=0x7f080019;
        public static final int disconnect_title=0x7f08001a;
        public static final int disconnected_alert_cancel_bt=0x7f08001b;
        public static final int disconnected_alert_msg=0x7f08001c;
        public static final int disconnected_alert_ok_bt=0x7f08001d;
        public static final int disconnected_alert_tilte=0x7f08001e;
        public static final int done=0x7f08001f;
        public static final int email=0x7f080020;
        public static final int email_info=0x7f080021;
        public static final int enter_email_and_password=0x7f080022;
        public static final int exceeded_requets_limit_toast_msg=0x7f080023;
        public static final int exit_q=0x7f080024;
        public static final int exit_title=0x7f080025;
        public static final int item_added_successfully=0x7f080026;
        public static final int never_mind=0x7f080027;
        public static final int no_bt=0x7f080028;
        public static final int no_connection_title=0x7f080029;
        public static final int no_connection_toast_msg=0x7f08002a;
        public static final int no_connection_try_later=0x7f08002b;
        public static final int ok=0x7f08002c;
        public static final int oops=0x7f08002d;
        public static final int password=0x7f08002e;
        public static final int remind_me_again=0x7f08002f;
        public static final int remove_history_item_title=0x7f080030;
        public static final int remove_item_title=0x7f080031;
        public static final int sababa=0x7f080032;
        public static final int share_list_title=0x7f080033;
        public static final int the_item=0x7f080034;
        public static final int understood_thanks=0x7f080035;
        public static final int update_item=0x7f080036;
        public static final int version=0x7f080037;
        public static final int what_to_buy=0x7f080038;
        public static final int wrong_password_msg=0x7f080039;
        public static final int yes_bt=0x7f08003a;
    }
    public static final class style {
        private style() {}
        public static final int mySpinnerItemStyle=0x7f090000;
        public static final int mytheme=0x7f090001;
    }
}
