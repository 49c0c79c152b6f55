package com.ralledor.assistant.wear;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131558417;
    public static int action_app_permissions = 2131558400;
    public static int action_system_voice = 2131558406;
    public static int action_grant_mic = 2131558402;
    public static int action_open_settings = 2131558403;
    public static int action_send = 2131558405;
    public static int action_type = 2131558407;
    public static int action_close = 2131558401;
    public static int back_to_chat = 2131558419;
    public static int open_assistant_settings = 2131558463;
    public static int settings_title = 2131558470;
    public static int server_url_label = 2131558468;
    public static int auth_token_label = 2131558418;
    public static int speech_language_label = 2131558471;
    public static int tts_enabled_label = 2131558486;
    public static int save_button = 2131558466;
    public static int status_configured = 2131558479;
    public static int status_not_configured = 2131558480;
    public static int state_ready = 2131558475;
    public static int state_listening = 2131558473;
    public static int state_processing = 2131558474;
    public static int state_thinking = 2131558477;
    public static int state_speaking = 2131558476;
    public static int state_error = 2131558472;
    public static int error_speech = 2131558443;
    public static int error_speech_unavailable = 2131558450;
    public static int error_speech_busy = 2131558445;
    public static int error_speech_generic = 2131558446;
    public static int error_no_response = 2131558441;
    public static int error_network = 2131558440;
    public static int error_voice_timeout = 2131558453;
    public static int error_voice_language = 2131558452;
    public static int error_speech_network = 2131558447;
    public static int error_speech_no_match = 2131558448;
    public static int error_speech_audio = 2131558444;
    public static int error_speech_permission = 2131558449;
    public static int error_voice_cancelled = 2131558451;
    public static int error_config_required = 2131558435;
    public static int error_mic_blocked = 2131558437;
    public static int error_mic_denied = 2131558438;
    public static int error_mic_missing = 2131558439;
    public static int error_open_settings = 2131558442;
    public static int error_last_crash = 2131558436;
    public static int notification_session_channel_name = 2131558458;
    public static int notification_session_title = 2131558460;
    public static int notification_session_content = 2131558459;
    public static int action_retry = 2131558404;
    public static int alarm_set_at = 2131558415;
    public static int alarm_cancelled = 2131558409;
    public static int alarm_not_found = 2131558414;
    public static int alarm_none = 2131558413;
    public static int alarm_fired = 2131558411;
    public static int alarm_error = 2131558410;
    public static int alarm_list_query = 2131558412;
    public static int alarm_cancel_query = 2131558408;
    public static int settings_saved = 2131558469;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131755008;
    public static int voice_interaction_service = 2131755009;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131099716;
    public static int ic_launcher_foreground = 2131099717;
    public static int nova_anim_idle = 2131099731;
    public static int nova_anim_talking = 2131099732;
    public static int nova_anime_idle = 2131099733;
    public static int nova_anime_talking = 2131099734;
    public static int nova_c1_blush = 2131099735;
    public static int nova_c1_escuchando = 2131099736;
    public static int nova_c1_happy = 2131099737;
    public static int nova_c1_mosqueada = 2131099738;
    public static int nova_c1_neutral = 2131099739;
    public static int nova_c1_talking = 2131099740;
    public static int nova_c1_triste = 2131099741;
    public static int nova_c2_blush = 2131099742;
    public static int nova_c2_escuchando = 2131099743;
    public static int nova_c2_happy = 2131099744;
    public static int nova_c2_mosqueada = 2131099745;
    public static int nova_c2_neutral = 2131099746;
    public static int nova_c2_talking = 2131099747;
    public static int nova_c2_triste = 2131099748;
    public static int nova_c3_blush = 2131099749;
    public static int nova_c3_escuchando = 2131099750;
    public static int nova_c3_happy = 2131099751;
    public static int nova_c3_mosqueada = 2131099752;
    public static int nova_c3_neutral = 2131099753;
    public static int nova_c3_talking = 2131099754;
    public static int nova_c3_triste = 2131099755;
    public static int nova_c4_blush = 2131099756;
    public static int nova_c4_escuchando = 2131099757;
    public static int nova_c4_happy = 2131099758;
    public static int nova_c4_mosqueada = 2131099759;
    public static int nova_c4_neutral = 2131099760;
    public static int nova_c4_talking = 2131099761;
    public static int nova_c4_triste = 2131099762;
    public static int nova_c5_blush = 2131099763;
    public static int nova_c5_escuchando = 2131099764;
    public static int nova_c5_happy = 2131099765;
    public static int nova_c5_mosqueada = 2131099766;
    public static int nova_c5_neutral = 2131099767;
    public static int nova_c5_talking = 2131099768;
    public static int nova_c5_triste = 2131099769;
  }

  public static final class raw {
    private raw() {}

    public static int nova_anime_idle_anim = 2131492864;
    public static int nova_anime_talking_anim = 2131492865;
    public static int nova_idle_anim = 2131492866;
    public static int nova_talking_anim = 2131492867;
  }

  public static final class color {
    private color() {}

    public static int color_idle = 2130968586;
    public static int color_listening = 2130968587;
    public static int color_thinking = 2130968589;
    public static int color_speaking = 2130968588;
    public static int color_error = 2130968585;
    public static int ic_launcher_background = 2130968590;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131427328;
    public static int ic_launcher_round = 2131427329;
  }
}
