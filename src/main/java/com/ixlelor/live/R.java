package com.ixlelor.live;

public final class R {
	private R() {
	}

	public static final class color {
		public static int window_bg = 2131099758;

		private color() {
		}
	}

	public static final class drawable {
		public static int live_launcher_background = 2131230917;
		public static int live_launcher_foreground = 2131230918;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_round = 2131623937;

		private mipmap() {
		}
	}

	public static final class string {
		public static int action_cancel = 2131820571;
		public static int action_confirm = 2131820572;
		public static int action_more = 2131820573;
		public static int action_mute = 2131820574;
		public static int action_unmute = 2131820575;
		public static int age_confirm = 2131820576;
		public static int age_text = 2131820577;
		public static int age_title = 2131820578;
		public static int app_name = 2131820580;
		public static int back_to_live = 2131820582;
		public static int category_all = 2131820590;
		public static int channel_settings_description = 2131820591;
		public static int channel_settings_saved = 2131820592;
		public static int channel_settings_title = 2131820593;
		public static int channel_title = 2131820594;
		public static int chat_collapse = 2131820595;
		public static int chat_delete = 2131820596;
		public static int chat_delete_failed = 2131820597;
		public static int chat_expand = 2131820598;
		public static int chat_hint = 2131820599;
		public static int chat_role_admin = 2131820600;
		public static int chat_role_host = 2131820601;
		public static int coming_soon = 2131820604;
		public static int connection_lost = 2131820624;
		public static int discover_title = 2131820628;
		public static int e2ee_notice = 2131820630;
		public static int empty_live = 2131820631;
		public static int follow = 2131820692;
		public static int forgot_password = 2131820693;
		public static int key_reset = 2131820699;
		public static int live_recording = 2131820700;
		public static int lock_error = 2131820701;
		public static int lock_message = 2131820702;
		public static int lock_title = 2131820703;
		public static int lock_unlock = 2131820704;
		public static int login_2fa_code = 2131820705;
		public static int login_2fa_title = 2131820706;
		public static int login_error = 2131820707;
		public static int login_hint = 2131820708;
		public static int login_password = 2131820709;
		public static int login_submit = 2131820710;
		public static int login_title = 2131820711;
		public static int login_username = 2131820712;
		public static int mod_applied = 2131820770;
		public static int mod_ban = 2131820771;
		public static int mod_failed = 2131820772;
		public static int mod_off = 2131820773;
		public static int mod_reason = 2131820774;
		public static int mod_slow = 2131820775;
		public static int mod_title = 2131820776;
		public static int mod_unban = 2131820777;
		public static int mod_user_id = 2131820778;
		public static int offline = 2131820781;
		public static int pc_key_2fa = 2131820782;
		public static int pc_key_error = 2131820783;
		public static int pc_key_hint = 2131820784;
		public static int pc_key_masked = 2131820785;
		public static int pc_key_reset = 2131820786;
		public static int pc_key_revealed = 2131820579;
		public static int pc_key_show = 2131820787;
		public static int pc_key_title = 2131820788;
		public static int playback_error = 2131820789;
		public static int profile_biometric = 2131820790;
		public static int profile_biometric_hint = 2131820791;
		public static int profile_biometric_unavailable = 2131820792;
		public static int profile_channel = 2131820793;
		public static int profile_channel_error = 2131820794;
		public static int profile_followers = 2131820795;
		public static int profile_language = 2131820796;
		public static int profile_language_system = 2131820797;
		public static int profile_logout = 2131820798;
		public static int profile_logout_message = 2131820799;
		public static int profile_notifications = 2131820800;
		public static int profile_notifications_hint = 2131820801;
		public static int profile_open_channel = 2131820802;
		public static int profile_title = 2131820803;
		public static int profile_version = 2131820804;
		public static int publish_channel = 2131820805;
		public static int publish_notification_title = 2131820806;
		public static int publish_stop_action = 2131820807;
		public static int push_channel = 2131820808;
		public static int reason_child = 2131820811;
		public static int reason_copyright = 2131820812;
		public static int reason_hate = 2131820813;
		public static int reason_other = 2131820814;
		public static int reason_sexual = 2131820815;
		public static int reason_spam = 2131820816;
		public static int reason_violence = 2131820817;
		public static int recording_delete = 2131820818;
		public static int recording_delete_failed = 2131820819;
		public static int recording_deleted = 2131820820;
		public static int recording_duration = 2131820821;
		public static int recording_locked = 2131820822;
		public static int recording_play_failed = 2131820823;
		public static int recordings_empty = 2131820824;
		public static int recordings_title = 2131820825;
		public static int report = 2131820826;
		public static int report_description = 2131820827;
		public static int report_title = 2131820828;
		public static int retry = 2131820829;
		public static int save = 2131820581;
		public static int search_hint = 2131820830;
		public static int send = 2131820833;
		public static int share = 2131820834;
		public static int share_text = 2131820835;
		public static int sort_label = 2131820837;
		public static int sort_new = 2131820838;
		public static int sort_viewers = 2131820839;
		public static int started_at = 2131820840;
		public static int stream_ended = 2131820845;
		public static int stream_replaced = 2131820846;
		public static int studio_audio_device = 2131820847;
		public static int studio_audio_device_none = 2131820848;
		public static int studio_audio_devices = 2131820849;
		public static int studio_camera = 2131820850;
		public static int studio_category = 2131820851;
		public static int studio_chat = 2131820852;
		public static int studio_device_audio_unsupported = 2131820853;
		public static int studio_error = 2131820854;
		public static int studio_external_camera = 2131820855;
		public static int studio_external_camera_none = 2131820856;
		public static int studio_mic = 2131820857;
		public static int studio_mode = 2131820858;
		public static int studio_mode_camera = 2131820859;
		public static int studio_mode_screen = 2131820860;
		public static int studio_need_permission = 2131820861;
		public static int studio_pc_key = 2131820862;
		public static int studio_preparing = 2131820863;
		public static int studio_projection_denied = 2131820864;
		public static int studio_quality = 2131820865;
		public static int studio_quality_auto = 2131820866;
		public static int studio_screen_hint = 2131820867;
		public static int studio_start = 2131820868;
		public static int studio_stop = 2131820869;
		public static int studio_stop_confirm = 2131820870;
		public static int studio_summary_body = 2131820871;
		public static int studio_summary_title = 2131820872;
		public static int studio_title = 2131820873;
		public static int studio_title_hint = 2131820874;
		public static int studio_warning_copyright = 2131820875;
		public static int studio_warning_record = 2131820876;
		public static int tab_channel = 2131820879;
		public static int tab_discover = 2131820880;
		public static int tab_profile = 2131820881;
		public static int tab_studio = 2131820882;
		public static int twofa_code = 2131820886;
		public static int twofa_enable = 2131820887;
		public static int twofa_enabled = 2131820888;
		public static int twofa_error = 2131820889;
		public static int twofa_hint = 2131820890;
		public static int twofa_open_app = 2131820891;
		public static int twofa_password = 2131820892;
		public static int twofa_recovery = 2131820893;
		public static int twofa_required = 2131820894;
		public static int twofa_secret = 2131820895;
		public static int twofa_setup_open = 2131820896;
		public static int twofa_start = 2131820897;
		public static int twofa_title = 2131820898;
		public static int unfollow = 2131820899;
		public static int update_available = 2131820900;
		public static int update_download = 2131820901;
		public static int update_downloading = 2131820902;
		public static int update_failed = 2131820903;
		public static int update_later = 2131820904;
		public static int update_title = 2131820905;
		public static int viewers_count = 2131820906;
		public static int web_go_back = 2131820907;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_BelgiLive = 2131886382;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 2132017152;
		public static int locales_config = 2132017153;

		private xml() {
		}
	}
}
