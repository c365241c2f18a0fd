package com.termux.assistant;

/** App resource identifiers. */
public final class R {

    public static final class attr {
        public static final int appBg = 0x7f020001;
        public static final int appBgCard = 0x7f020002;
        public static final int appBgInput = 0x7f020003;
        public static final int appDivider = 0x7f020004;
        public static final int appTextPrimary = 0x7f020005;
        public static final int appTextSecondary = 0x7f020006;
        public static final int appAccent = 0x7f020000;
    }

    public static final class anim {
        public static final int main_slide_in = 0x7f010002;
        public static final int main_slide_out = 0x7f010003;
        public static final int hub_slide_in = 0x7f010000;
        public static final int hub_slide_out = 0x7f010001;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f0c0000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0b0002;
        public static final int AppTheme_Light = 0x7f0b0004;
        public static final int AppTheme_Dark = 0x7f0b0003;
        public static final int Card = 0x7f0b0005;
        public static final int AppTextView = 0x7f0b0001;
        public static final int AppButton = 0x7f0b0000;
        public static final int PrimaryButton = 0x7f0b000a;
        public static final int SecondaryButton = 0x7f0b000b;
        public static final int PanelButton = 0x7f0b0007;
        public static final int PanelButton_Primary = 0x7f0b0008;
        public static final int PanelButton_Secondary = 0x7f0b0009;
        public static final int InputField = 0x7f0b0006;
        public static final int SectionHeader = 0x7f0b000c;
    }

    public static final class string {
        public static final int app_name = 0x7f0a0000;
        public static final int empty_history = 0x7f0a0012;
        public static final int status_pending = 0x7f0a0022;
        public static final int status_running = 0x7f0a0023;
        public static final int status_success = 0x7f0a0024;
        public static final int status_error = 0x7f0a0021;
        public static final int reopen = 0x7f0a001c;
        public static final int retry = 0x7f0a001d;
        public static final int delete = 0x7f0a0011;
        public static final int service_label = 0x7f0a001f;
        public static final int service_description = 0x7f0a001e;
        public static final int input_hint = 0x7f0a0017;
        public static final int btn_settings = 0x7f0a0002;
        public static final int btn_run = 0x7f0a0001;
        public static final int env_ok = 0x7f0a0015;
        public static final int env_fail = 0x7f0a0014;
        public static final int env_check = 0x7f0a0013;
        public static final int theme_system = 0x7f0a0027;
        public static final int theme_light = 0x7f0a0026;
        public static final int theme_dark = 0x7f0a0025;
        public static final int theme_title = 0x7f0a0028;
        public static final int language_system = 0x7f0a001a;
        public static final int language_en = 0x7f0a0018;
        public static final int language_ru = 0x7f0a0019;
        public static final int language_title = 0x7f0a001b;
        public static final int settings_title = 0x7f0a0020;
        public static final int history_title = 0x7f0a0016;
        public static final int common_ok = 0x7f0a000c;
        public static final int common_error = 0x7f0a0009;
        public static final int common_cancel = 0x7f0a0004;
        public static final int common_later = 0x7f0a000a;
        public static final int common_open = 0x7f0a000d;
        public static final int common_copy = 0x7f0a0007;
        public static final int common_copied = 0x7f0a0006;
        public static final int common_back = 0x7f0a0003;
        public static final int common_close = 0x7f0a0005;
        public static final int common_retry = 0x7f0a000e;
        public static final int common_delete = 0x7f0a0008;
        public static final int common_yes = 0x7f0a0010;
        public static final int common_no = 0x7f0a000b;
        public static final int common_save = 0x7f0a000f;
        public static final int welcome_subtitle = 0x7f0a004c;
        public static final int welcome_title = 0x7f0a004d;
        public static final int welcome_check_termux = 0x7f0a0035;
        public static final int welcome_desc_termux = 0x7f0a003e;
        public static final int welcome_check_permissions = 0x7f0a0033;
        public static final int welcome_desc_permissions = 0x7f0a003c;
        public static final int welcome_check_env = 0x7f0a0032;
        public static final int welcome_desc_env = 0x7f0a003b;
        public static final int welcome_downloading = 0x7f0a0042;
        public static final int welcome_deploying = 0x7f0a0039;
        public static final int welcome_deploying_long = 0x7f0a003a;
        public static final int welcome_result = 0x7f0a0047;
        public static final int welcome_files_deployed = 0x7f0a0044;
        public static final int welcome_scripts_copied = 0x7f0a0048;
        public static final int welcome_server_running = 0x7f0a0049;
        public static final int welcome_check_server = 0x7f0a0034;
        public static final int welcome_desc_server = 0x7f0a003d;
        public static final int welcome_command_copied = 0x7f0a0038;
        public static final int welcome_btn_skip = 0x7f0a002f;
        public static final int welcome_btn_grant = 0x7f0a002c;
        public static final int welcome_btn_install = 0x7f0a002d;
        public static final int welcome_btn_install_short = 0x7f0a002e;
        public static final int welcome_no_storage = 0x7f0a0045;
        public static final int welcome_setup_storage_hint = 0x7f0a004a;
        public static final int welcome_cant_open_installer = 0x7f0a0031;
        public static final int welcome_all_granted = 0x7f0a0029;
        public static final int welcome_btn_deploy = 0x7f0a002a;
        public static final int welcome_btn_start_server = 0x7f0a0030;
        public static final int welcome_btn_finish = 0x7f0a002b;
        public static final int welcome_downloading_apk = 0x7f0a0043;
        public static final int welcome_download_failed = 0x7f0a0041;
        public static final int welcome_open_termux = 0x7f0a0046;
        public static final int welcome_starting_server = 0x7f0a004b;
        public static final int welcome_check_termux_boot = 0x7f0a0037;
        public static final int welcome_desc_termux_boot = 0x7f0a0040;
        public static final int welcome_check_termux_api = 0x7f0a0036;
        public static final int welcome_desc_termux_api = 0x7f0a003f;
    }

    public static final class raw {
        public static final int readme = 0x7f090002;
        public static final int install = 0x7f090001;
        public static final int user_guide = 0x7f090005;
        public static final int termux_commands = 0x7f090004;
        public static final int roadmap = 0x7f090003;
        public static final int voice_welcome = 0x7f09001c;
        public static final int voice_step_termux = 0x7f090016;
        public static final int voice_step_perms = 0x7f090014;
        public static final int voice_step_env = 0x7f090013;
        public static final int voice_step_server = 0x7f090015;
        public static final int voice_step_api = 0x7f090012;
        public static final int voice_done = 0x7f09000f;
        public static final int voice_hub_intro = 0x7f090010;
        public static final int voice_tour_1 = 0x7f090017;
        public static final int voice_tour_2 = 0x7f090018;
        public static final int voice_tour_3 = 0x7f090019;
        public static final int voice_tour_4 = 0x7f09001a;
        public static final int voice_tour_5 = 0x7f09001b;
        public static final int voice_onboard_final = 0x7f090011;
        public static final int voice_auto_start = 0x7f090007;
        public static final int voice_auto_stopped = 0x7f090008;
        public static final int voice_auth_hint = 0x7f090006;
        public static final int voice_demo_intro = 0x7f09000d;
        public static final int voice_demo_edit = 0x7f09000b;
        public static final int voice_demo_install = 0x7f09000c;
        public static final int voice_demo_run = 0x7f09000e;
        public static final int voice_demo_build = 0x7f090009;
        public static final int voice_demo_done = 0x7f09000a;
        public static final int dev_guide = 0x7f090000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f080000;
        public static final int ic_launcher_round = 0x7f080001;
    }

    public static final class layout {
        public static final int activity_main = 0x7f070003;
        public static final int activity_main_xml = 0x7f070004;
        public static final int activity_welcome = 0x7f070006;
        public static final int activity_history = 0x7f070002;
        public static final int item_task = 0x7f070009;
        public static final int dialog_task = 0x7f070007;
        public static final int activity_docs = 0x7f070001;
        public static final int item_doc = 0x7f070008;
        public static final int activity_doc_view = 0x7f070000;
        public static final int activity_vibe = 0x7f070005;
    }

    public static final class id {
        public static final int top_indicator = 0x7f06004a;
        public static final int count_label = 0x7f060021;
        public static final int btn_ds_free = 0x7f06000c;
        public static final int btn_ds_auto = 0x7f06000a;
        public static final int btn_ds_clear = 0x7f06000b;
        public static final int btn_ds_kbd = 0x7f06000e;
        public static final int btn_ds_from_clip = 0x7f06000d;
        public static final int ds_progress = 0x7f06002f;
        public static final int ds_webview = 0x7f060031;
        public static final int ds_status = 0x7f060030;
        public static final int chat_tap_flash = 0x7f060020;
        public static final int list_history = 0x7f060039;
        public static final int search_input = 0x7f06003a;
        public static final int list_docs = 0x7f060038;
        public static final int btn_close_docs = 0x7f060008;
        public static final int doc_title = 0x7f06002c;
        public static final int doc_subtitle = 0x7f06002b;
        public static final int doc_icon = 0x7f06002a;
        public static final int doc_view_text = 0x7f06002d;
        public static final int doc_view_title = 0x7f06002e;
        public static final int btn_back_doc = 0x7f060006;
        public static final int item_task = 0x7f060036;
        public static final int item_status = 0x7f060035;
        public static final int item_progress = 0x7f060034;
        public static final int item_duration = 0x7f060032;
        public static final int item_output = 0x7f060033;
        public static final int item_time = 0x7f060037;
        public static final int dlg_task = 0x7f060029;
        public static final int dlg_status_icon = 0x7f060027;
        public static final int dlg_status_text = 0x7f060028;
        public static final int dlg_output = 0x7f060025;
        public static final int dlg_duration = 0x7f060024;
        public static final int dlg_retry = 0x7f060026;
        public static final int dlg_copy = 0x7f060022;
        public static final int dlg_delete = 0x7f060023;
        public static final int step_termux = 0x7f060046;
        public static final int step_termux_status = 0x7f060048;
        public static final int step_termux_desc = 0x7f060047;
        public static final int step_permissions = 0x7f060042;
        public static final int step_permissions_status = 0x7f060043;
        public static final int step_env = 0x7f06003f;
        public static final int step_env_status = 0x7f060041;
        public static final int step_env_desc = 0x7f060040;
        public static final int step_server = 0x7f060044;
        public static final int step_server_status = 0x7f060045;
        public static final int step_boot = 0x7f06003d;
        public static final int step_boot_status = 0x7f06003e;
        public static final int step_api = 0x7f06003b;
        public static final int step_api_status = 0x7f06003c;
        public static final int btn_termux = 0x7f06001b;
        public static final int btn_permissions = 0x7f060018;
        public static final int btn_env = 0x7f06000f;
        public static final int btn_server = 0x7f060019;
        public static final int btn_boot = 0x7f060007;
        public static final int btn_api = 0x7f060005;
        public static final int btn_skip = 0x7f06001a;
        public static final int btn_finish = 0x7f060010;
        public static final int auto_panel_title = 0x7f060003;
        public static final int auto_panel_phase = 0x7f060002;
        public static final int auto_panel_log = 0x7f060001;
        public static final int auto_panel_close = 0x7f060000;
        public static final int auto_status_panel = 0x7f060004;
        public static final int chat_border = 0x7f06001f;
        public static final int btn_voice_float = 0x7f06001e;
        public static final int btn_menu = 0x7f060017;
        public static final int top_bar = 0x7f060049;
        public static final int btn_top_clear = 0x7f06001c;
        public static final int btn_top_copy = 0x7f06001d;
        public static final int btn_float_auto = 0x7f060011;
        public static final int btn_float_free = 0x7f060013;
        public static final int btn_float_fromclip = 0x7f060014;
        public static final int btn_float_kbd = 0x7f060015;
        public static final int btn_delete_all = 0x7f060009;
        public static final int vibe_project = 0x7f06004e;
        public static final int vibe_task = 0x7f060051;
        public static final int vibe_close = 0x7f06004b;
        public static final int vibe_run = 0x7f06004f;
        public static final int vibe_status = 0x7f060050;
        public static final int vibe_log_scroll = 0x7f06004d;
        public static final int vibe_log = 0x7f06004c;
        public static final int vibe_tasks = 0x7f060052;
        public static final int btn_lock_float = 0x7f060016;
        public static final int btn_float_clear = 0x7f060012;
    }

    public static final class font {
        public static final int syne = 0x7f050001;
        public static final int jetbrains_mono = 0x7f050000;
    }

    public static final class drawable {
        public static final int ic_arrow_left = 0x7f040009;
        public static final int ic_gear = 0x7f040027;
        public static final int ic_lock = 0x7f040036;
        public static final int ic_refresh = 0x7f040046;
        public static final int ic_search = 0x7f04004a;
        public static final int status_pill = 0x7f04005e;
        public static final int ic_x = 0x7f04005b;
        public static final int ic_terminal = 0x7f040056;
        public static final int ic_arrow_clockwise = 0x7f040007;
        public static final int ic_clipboard = 0x7f04001b;
        public static final int ic_book = 0x7f04000e;
        public static final int ic_book_half = 0x7f04000f;
        public static final int ic_heart = 0x7f04002d;
        public static final int ic_qr = 0x7f040044;
        public static final int ic_arrow_down = 0x7f040008;
        public static final int bg_input = 0x7f040003;
        public static final int btn_primary = 0x7f040005;
        public static final int btn_secondary = 0x7f040006;
        public static final int bg_card = 0x7f040002;
        public static final int ic_github = 0x7f040028;
        public static final int ic_habr = 0x7f04002a;
        public static final int ic_medium = 0x7f040038;
        public static final int ic_devto = 0x7f04001e;
        public static final int ic_check = 0x7f040018;
        public static final int ic_trash = 0x7f040057;
        public static final int ic_tags = 0x7f040053;
        public static final int ic_megaphone = 0x7f040039;
        public static final int ic_bar_chart = 0x7f04000c;
        public static final int ic_database = 0x7f04001d;
        public static final int ic_play = 0x7f040042;
        public static final int ic_clock = 0x7f04001c;
        public static final int ic_star = 0x7f040051;
        public static final int ic_circle_half = 0x7f04001a;
        public static final int ic_arrow_repeat = 0x7f04000a;
        public static final int ic_rocket = 0x7f040048;
        public static final int ic_keyboard = 0x7f040030;
        public static final int ic_send = 0x7f04004b;
        public static final int ic_plus = 0x7f040043;
        public static final int ic_boosty = 0x7f040011;
        public static final int ic_wrench = 0x7f04005a;
        public static final int splash_bg = 0x7f04005c;
        public static final int splash_dot = 0x7f04005d;
        public static final int ic_globe = 0x7f040029;
        public static final int ic_eye = 0x7f040020;
        public static final int ic_eye_slash = 0x7f040021;
        public static final int ic_moon = 0x7f04003c;
        public static final int ic_circle = 0x7f040019;
        public static final int ic_hash = 0x7f04002b;
        public static final int ic_box = 0x7f040012;
        public static final int ic_shield_lock = 0x7f04004e;
        public static final int ic_pause = 0x7f04003e;
        public static final int ic_unlock = 0x7f040058;
        public static final int ic_folder = 0x7f040025;
        public static final int ic_question_circle = 0x7f040045;
        public static final int ic_folder_plus = 0x7f040026;
        public static final int ic_bookmark = 0x7f040010;
        public static final int ic_fire = 0x7f040023;
        public static final int ic_share = 0x7f04004c;
        public static final int ic_pencil = 0x7f04003f;
        public static final int ic_headphones = 0x7f04002c;
        public static final int ic_robot = 0x7f040047;
        public static final int ic_person = 0x7f040040;
        public static final int ic_save = 0x7f040049;
        public static final int ic_laptop = 0x7f040033;
        public static final int ic_bell = 0x7f04000d;
        public static final int ic_speedometer = 0x7f04004f;
        public static final int ic_briefcase = 0x7f040014;
        public static final int ic_cap = 0x7f040016;
        public static final int ic_keyboard_unlock = 0x7f040032;
        public static final int ic_keyboard_hide = 0x7f040031;
        public static final int voice_float_bg = 0x7f04005f;
        public static final int ic_menu = 0x7f04003a;
        public static final int ic_box_seam = 0x7f040013;
        public static final int ic_telegram = 0x7f040055;
        public static final int ic_vk = 0x7f040059;
        public static final int ic_arrow_right = 0x7f04000b;
        public static final int ic_paperclip = 0x7f04003d;
        public static final int ic_house = 0x7f04002e;
        public static final int ic_calendar = 0x7f040015;
        public static final int ic_info = 0x7f04002f;
        public static final int ic_phone = 0x7f040041;
        public static final int ic_flask = 0x7f040024;
        public static final int ic_target = 0x7f040054;
        public static final int ic_chat = 0x7f040017;
        public static final int ic_mic = 0x7f04003b;
        public static final int ic_file_text = 0x7f040022;
        public static final int ic_shield = 0x7f04004d;
        public static final int ic_map = 0x7f040037;
        public static final int ic_sun = 0x7f040052;
        public static final int ic_square = 0x7f040050;
        public static final int bg_pill = 0x7f040004;
        public static final int ic_download = 0x7f04001f;
        public static final int ic_launcher_foreground = 0x7f040034;
        public static final int ic_launcher_monochrome = 0x7f040035;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f03000a;
        public static final int bg = 0x7f030004;
        public static final int bg_card = 0x7f030005;
        public static final int bg_input = 0x7f030006;
        public static final int accent = 0x7f030000;
        public static final int accent2 = 0x7f030001;
        public static final int accent_pressed = 0x7f030002;
        public static final int accent_soft = 0x7f030003;
        public static final int text_primary = 0x7f03000c;
        public static final int text_secondary = 0x7f03000d;
        public static final int success = 0x7f03000b;
        public static final int warm = 0x7f03000e;
        public static final int error = 0x7f030009;
        public static final int border = 0x7f030007;
        public static final int divider = 0x7f030008;
    }
}
