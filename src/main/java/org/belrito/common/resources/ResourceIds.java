/*
 * Maps resource names to the generated R constants of the application package, grouped into nested
 * classes by kind: view ids, strings, drawables, layouts, colours, dimensions, styles and
 * styleables. There is no logic; each constant is a plain assignment from the R field of the same
 * name, so a renamed or deleted resource stops this class from compiling. Some kinds are split
 * over two or three classes (String, string and Strings; Drawable and Drawable2; Dimen and
 * Dimens), and a caller must use the class that holds the name it needs. Inside ResourceIds the
 * nested class String hides java.lang.String, so any text type written here needs its full name.
 */
package org.belrito.common.resources;

import uk.co.hihi.connect.R;

/**
 * Resource ids under the names the code reads them by; every value is the generated R value.
 */
public final class ResourceIds {

    /**
     * View ids from R.id; each int names a view inside an inflated layout, and the view must be
     * looked up in a layout that actually contains it.
     */
    public static final class Id {
        public static final int audio_call_answer_layout = R.id.audio_call_answer_layout;
        public static final int audio_call_control_participants = R.id.audio_call_control_participants;
        public static final int badge = R.id.badge;
        public static final int btn_call_hangup = R.id.btn_call_hangup;
        public static final int btn_transfer_complete = R.id.btn_transfer_complete;
        public static final int btn_transfer_hangup = R.id.btn_transfer_hangup;
        /**
         * Ten ids named by digit, plus buttonpound and buttonstar below; nothing here makes their
         * int values consecutive, so button3 cannot be computed from button0 plus 3.
         */
        public static final int button0 = R.id.button0;
        public static final int button1 = R.id.button1;
        public static final int button2 = R.id.button2;
        public static final int button3 = R.id.button3;
        public static final int button4 = R.id.button4;
        public static final int button5 = R.id.button5;
        public static final int button6 = R.id.button6;
        public static final int button7 = R.id.button7;
        public static final int button8 = R.id.button8;
        public static final int button9 = R.id.button9;
        public static final int button_label = R.id.button_label;
        /**
         * Three separate ids whose names differ only by suffix; each must be looked up on its own.
         */
        public static final int button_negative = R.id.button_negative;
        public static final int button_neutral = R.id.button_neutral;
        public static final int button_positive = R.id.button_positive;
        public static final int buttonpound = R.id.buttonpound;
        public static final int buttonstar = R.id.buttonstar;
        /**
         * The names here keep the spelling and case of the R fields, mixing camel case and
         * underscores, and must be written exactly as they appear.
         */
        public static final int callControls = R.id.callControls;
        public static final int callFragmentContainer = R.id.callFragmentContainer;
        public static final int callOverflow = R.id.callOverflow;
        public static final int callSecurityLevelText = R.id.callSecurityLevelText;
        public static final int call_bar = R.id.call_bar;
        public static final int call_popup_dial_actions = R.id.call_popup_dial_actions;
        public static final int call_popup_digitsText = R.id.call_popup_digitsText;
        public static final int call_quality = R.id.call_quality;
        public static final int call_reject_layout = R.id.call_reject_layout;
        public static final int chat_layout = R.id.chat_layout;
        public static final int debug_txt = R.id.debug_txt;
        public static final int dialpad_container = R.id.dialpad_container;
        public static final int dialpad_dialer = R.id.dialpad_dialer;
        public static final int gridControls = R.id.gridControls;
        public static final int icon = R.id.icon;
        public static final int icon_avatar = R.id.icon_avatar;
        public static final int incallSecurityFragmentContainer = R.id.incallSecurityFragmentContainer;
        public static final int incoming_call_name = R.id.incoming_call_name;
        public static final int incoming_call_number = R.id.incoming_call_number;
        public static final int incomingcall_call_layout = R.id.incomingcall_call_layout;
        public static final int label = R.id.label;
        public static final int label_video_call_hold_status = R.id.label_video_call_hold_status;
        public static final int leftMargin = R.id.leftMargin;
        public static final int letterLayout = R.id.letterLayout;
        public static final int letterText = R.id.letterText;
        public static final int ll_voice_call_id = R.id.ll_voice_call_id;
        public static final int localVideoView = R.id.localVideoView;
        public static final int number = R.id.number;
        public static final int numberText = R.id.numberText;
        public static final int paddingMobile = R.id.paddingMobile;
        public static final int participant_count = R.id.participant_count;
        public static final int radio = R.id.radio;
        public static final int recBtn = R.id.recBtn;
        public static final int recordingControls = R.id.recordingControls;
        public static final int recordingInfo = R.id.recordingInfo;
        public static final int recordingInfoMessage = R.id.recordingInfoMessage;
        public static final int remoteVideoView = R.id.remoteVideoView;
        public static final int rightMargin = R.id.rightMargin;
        public static final int securityControls = R.id.securityControls;
        public static final int securityOverrideSpinner = R.id.securityOverrideSpinner;
        public static final int stopBtn = R.id.stopBtn;
        public static final int text = R.id.text;
        public static final int title = R.id.title;
        public static final int toggle = R.id.toggle;
        public static final int transferCallControls = R.id.transferCallControls;
        public static final int tv_call_clock = R.id.tv_call_clock;
        public static final int tv_call_displaymobile = R.id.tv_call_displaymobile;
        public static final int tv_call_displayname = R.id.tv_call_displayname;
        public static final int tv_call_status = R.id.tv_call_status;
        public static final int videoViews = R.id.videoViews;
        /**
         * A run of ids sharing the video_call_control_ prefix; the participants id here is a
         * different id from audio_call_control_participants above.
         */
        public static final int video_call_control_add_participant = R.id.video_call_control_add_participant;
        public static final int video_call_control_addvideo = R.id.video_call_control_addvideo;
        public static final int video_call_control_chat = R.id.video_call_control_chat;
        public static final int video_call_control_conference = R.id.video_call_control_conference;
        public static final int video_call_control_dialpad = R.id.video_call_control_dialpad;
        public static final int video_call_control_hold = R.id.video_call_control_hold;
        public static final int video_call_control_merge = R.id.video_call_control_merge;
        public static final int video_call_control_mute = R.id.video_call_control_mute;
        public static final int video_call_control_newcall = R.id.video_call_control_newcall;
        public static final int video_call_control_overflow = R.id.video_call_control_overflow;
        public static final int video_call_control_participants = R.id.video_call_control_participants;
        public static final int video_call_control_speaker = R.id.video_call_control_speaker;
        public static final int video_call_control_swapcall = R.id.video_call_control_swapcall;
        public static final int video_call_control_transfer = R.id.video_call_control_transfer;
        public static final int video_call_control_voiceonly = R.id.video_call_control_voiceonly;
        /**
         * The ids to the end of this class follow the same plain copy from R.id.
         */
        public static final int video_mute_light = R.id.video_mute_light;
        public static final int voicemailIcon = R.id.voicemailIcon;
        public static final int waiting_calls_layout = R.id.waiting_calls_layout;
    }

    /**
     * String resource ids from R.string; each int is an id, not text, and has to be resolved
     * through a Context or Resources to get the words.
     */
    public static final class String {
        public static final int accept = R.string.accept;
        public static final int accessibility_callrecording_pause = R.string.accessibility_callrecording_pause;
        public static final int accessibility_callrecording_recording = R.string.accessibility_callrecording_recording;
        public static final int accessibility_callrecording_resume = R.string.accessibility_callrecording_resume;
        public static final int accessibility_callrecording_start = R.string.accessibility_callrecording_start;
        public static final int accessibility_chat = R.string.accessibility_chat;
        public static final int accessibility_chatlist = R.string.accessibility_chatlist;
        public static final int accessibility_chats = R.string.accessibility_chats;
        public static final int accessibility_count_unread_items = R.string.accessibility_count_unread_items;
        public static final int accessibility_endcall = R.string.accessibility_endcall;
        public static final int accessibility_moreoptions = R.string.accessibility_moreoptions;
        public static final int accessibility_participant = R.string.accessibility_participant;
        public static final int accessibility_participants = R.string.accessibility_participants;
        /**
         * Ids only; nothing here formats or pluralises text, so any placeholders in the string
         * resources are filled wherever the id is resolved.
         */
        public static final int answering = R.string.answering;
        public static final int autohold_by_mobile_call_in_progress = R.string.autohold_by_mobile_call_in_progress;
        public static final int broadworks_anywhere_reminder = R.string.broadworks_anywhere_reminder;
        public static final int broadworks_anywhere_reminder_title = R.string.broadworks_anywhere_reminder_title;
        public static final int btn_call_add_participant = R.string.btn_call_add_participant;
        public static final int btn_call_add_video = R.string.btn_call_add_video;
        public static final int btn_call_audio_source = R.string.btn_call_audio_source;
        public static final int btn_call_bluetooth = R.string.btn_call_bluetooth;
        public static final int btn_call_handset = R.string.btn_call_handset;
        public static final int btn_call_held_remote_value = R.string.btn_call_held_remote_value;
        public static final int btn_call_hold_value = R.string.btn_call_hold_value;
        public static final int btn_call_keypad_value = R.string.btn_call_keypad_value;
        public static final int btn_call_merge_value = R.string.btn_call_merge_value;
        public static final int btn_call_mute_value = R.string.btn_call_mute_value;
        public static final int btn_call_resume_value = R.string.btn_call_resume_value;
        public static final int btn_call_speaker_value = R.string.btn_call_speaker_value;
        public static final int btn_call_swap_value = R.string.btn_call_swap_value;
        public static final int btn_manage_conference_value = R.string.btn_manage_conference_value;
        /**
         * Eight ids whose names differ only by a numeric suffix; the suffix is part of the name,
         * and the int each holds is the generated id.
         */
        public static final int bw_error_100021 = R.string.bw_error_100021;
        public static final int bw_error_100022 = R.string.bw_error_100022;
        public static final int bw_error_100026 = R.string.bw_error_100026;
        public static final int bw_error_101002 = R.string.bw_error_101002;
        public static final int bw_error_110581 = R.string.bw_error_110581;
        public static final int bw_error_110640 = R.string.bw_error_110640;
        public static final int bw_error_110648 = R.string.bw_error_110648;
        public static final int bw_error_110649 = R.string.bw_error_110649;
        public static final int call_cancel = R.string.call_cancel;
        public static final int call_completed_elsewhere = R.string.call_completed_elsewhere;
        public static final int call_duration_init = R.string.call_duration_init;
        public static final int call_ended = R.string.call_ended;
        public static final int call_establish_failure = R.string.call_establish_failure;
        public static final int call_ok = R.string.call_ok;
        public static final int call_recording_paused = R.string.call_recording_paused;
        public static final int call_recording_processing = R.string.call_recording_processing;
        public static final int call_recording_recording = R.string.call_recording_recording;
        public static final int call_recording_unavailable = R.string.call_recording_unavailable;
        public static final int call_rejected = R.string.call_rejected;
        public static final int call_unknown = R.string.call_unknown;
        /**
         * Also present in the lowercase string class; both read R.string.callingnull, so both hold
         * the same value.
         */
        public static final int callingnull = R.string.callingnull;
        public static final int callsettings_broadworks_anywhere = R.string.callsettings_broadworks_anywhere;
        public static final int change_my_classification_level = R.string.change_my_classification_level;
        public static final int conference = R.string.conference;
        public static final int conferencing = R.string.conferencing;
        public static final int decline = R.string.decline;
        public static final int dialing = R.string.dialing;
        public static final int emergency_warning_text_short = R.string.emergency_warning_text_short;
        public static final int emergency_warning_title = R.string.emergency_warning_title;
        public static final int ending = R.string.ending;
        public static final int ending_failed = R.string.ending_failed;
        public static final int handover_error_all_calls = R.string.handover_error_all_calls;
        public static final int handover_error_bg_call = R.string.handover_error_bg_call;
        public static final int handover_error_failed = R.string.handover_error_failed;
        public static final int handover_message = R.string.handover_message;
        public static final int merging = R.string.merging;
        public static final int missed_calls = R.string.missed_calls;
        /**
         * missed_calls, missed_calls_count and missed_calls_from are three distinct ids, each with
         * its own resource.
         */
        public static final int missed_calls_count = R.string.missed_calls_count;
        public static final int missed_calls_from = R.string.missed_calls_from;
        public static final int new_call = R.string.new_call;
        public static final int new_voicemail = R.string.new_voicemail;
        public static final int notify_new_voicemail_count = R.string.notify_new_voicemail_count;
        public static final int notify_new_voicemail_counts = R.string.notify_new_voicemail_counts;
        public static final int onhold_uppercase = R.string.onhold_uppercase;
        public static final int operation_failed = R.string.operation_failed;
        public static final int permission_error = R.string.permission_error;
        public static final int permission_group_audio = R.string.permission_group_audio;
        public static final int phonenumber = R.string.phonenumber;
        public static final int ringing = R.string.ringing;
        public static final int security_classification_change_failed = R.string.security_classification_change_failed;
        public static final int security_classification_disabled = R.string.security_classification_disabled;
        public static final int security_classification_updated = R.string.security_classification_updated;
        public static final int swapping = R.string.swapping;
        /**
         * The transfer-related ids from here on are distinct entries and are not grouped in any
         * way beyond their names.
         */
        public static final int text_call_will_be_transferred_to = R.string.text_call_will_be_transferred_to;
        public static final int text_transfer_to_mobile = R.string.text_transfer_to_mobile;
        public static final int transfer = R.string.transfer;
        public static final int transfer_to_new = R.string.transfer_to_new;
        public static final int transfer_to_user = R.string.transfer_to_user;
        public static final int transferring = R.string.transferring;
        public static final int upgradetovideo = R.string.upgradetovideo;
        public static final int upgradetovideo_title = R.string.upgradetovideo_title;
        public static final int user_busy = R.string.user_busy;
        public static final int video_menu_title_voiceonly = R.string.video_menu_title_voiceonly;
        public static final int voip_over_celluar_warn = R.string.voip_over_celluar_warn;
        public static final int welcome_text_short = R.string.welcome_text_short;
        public static final int welcome_title = R.string.welcome_title;
        public static final int wifi_btn_ok = R.string.wifi_btn_ok;
        /**
         * Last entry of the String class; the remaining string ids are split between the string
         * and Strings classes below.
         */
        public static final int wifi_text_short = R.string.wifi_text_short;
    }

    /**
     * A second string holder that differs from String only by case; its two ids are still R.string
     * values.
     */
    public static final class string {
        /**
         * Same value as String.callingnull, since both copy R.string.callingnull.
         */
        public static final int callingnull = R.string.callingnull;
        public static final int ongoing_call = R.string.ongoing_call;
    }

    /**
     * A third string holder with a single entry.
     */
    public static final class Strings {
        public static final int message = R.string.message;
    }

    /**
     * Drawable resource ids from R.drawable, to be resolved through Resources before they can be
     * drawn.
     */
    public static final class Drawable {
        public static final int call_btn_add = R.drawable.call_btn_add;
        public static final int call_btn_addvideo = R.drawable.call_btn_addvideo;
        /**
         * call_btn_bluetooth, call_btn_handset and call_btn_speaker appear in Drawable2 as well;
         * both copies read the same R field, so their values are equal.
         */
        public static final int call_btn_bluetooth = R.drawable.call_btn_bluetooth;
        public static final int call_btn_conference = R.drawable.call_btn_conference;
        public static final int call_btn_dialpad = R.drawable.call_btn_dialpad;
        public static final int call_btn_handset = R.drawable.call_btn_handset;
        public static final int call_btn_hold = R.drawable.call_btn_hold;
        public static final int call_btn_merge = R.drawable.call_btn_merge;
        public static final int call_btn_mute = R.drawable.call_btn_mute;
        public static final int call_btn_novideo = R.drawable.call_btn_novideo;
        public static final int call_btn_participants = R.drawable.call_btn_participants;
        public static final int call_btn_speaker = R.drawable.call_btn_speaker;
        public static final int call_btn_swapcall = R.drawable.call_btn_swapcall;
        public static final int call_btn_transfer = R.drawable.call_btn_transfer;
        public static final int current_call_button_underbar = R.drawable.current_call_button_underbar;
        public static final int incall_chat = R.drawable.incall_chat;
        public static final int incall_overflow = R.drawable.incall_overflow;
    }

    /**
     * A second drawable holder; apart from the three call_btn entries shared with Drawable, its
     * names appear only here.
     */
    public static final class Drawable2 {
        public static final int avatar_conference = R.drawable.avatar_conference;
        public static final int avatar_group = R.drawable.avatar_group;
        public static final int call_btn_bluetooth = R.drawable.call_btn_bluetooth;
        public static final int call_btn_handset = R.drawable.call_btn_handset;
        public static final int call_btn_speaker = R.drawable.call_btn_speaker;
        public static final int call_button_security_record_started = R.drawable.call_button_security_record_started;
        public static final int call_button_security_record_stopped = R.drawable.call_button_security_record_stopped;
        /**
         * Three drawables named by number; as with the dial button ids, their int values need not
         * be consecutive, so the suffix cannot be used for arithmetic.
         */
        public static final int call_quality_1 = R.drawable.call_quality_1;
        public static final int call_quality_2 = R.drawable.call_quality_2;
        public static final int call_quality_3 = R.drawable.call_quality_3;
        public static final int ic_stat_voicemail = R.drawable.ic_stat_voicemail;
        public static final int status_icon = R.drawable.status_icon;
    }

    /**
     * Layout ids from R.layout, passed to an inflater or setContentView to build views.
     */
    public static final class Layout {
        public static final int call = R.layout.call;
        public static final int call_control_grid_button = R.layout.call_control_grid_button;
        public static final int call_fragment_video = R.layout.call_fragment_video;
        public static final int call_popup = R.layout.call_popup;
        public static final int conference_participant_item = R.layout.conference_participant_item;
        public static final int current_call_mute_button = R.layout.current_call_mute_button;
        public static final int dialog_button_bar = R.layout.dialog_button_bar;
        public static final int dialpad = R.layout.dialpad;
        public static final int dialpad_button = R.layout.dialpad_button;
        public static final int incall_grid_button = R.layout.incall_grid_button;
        public static final int incall_security_layout = R.layout.incall_security_layout;
        public static final int incoming_call_layout = R.layout.incoming_call_layout;
        public static final int list_item_general = R.layout.list_item_general;
        public static final int list_item_listpreference = R.layout.list_item_listpreference;
        public static final int list_item_overflow = R.layout.list_item_overflow;
        public static final int list_item_overflow_main_screen = R.layout.list_item_overflow_main_screen;
        /**
         * Both the phone and the tablet control layouts are listed; this class holds no choice
         * between them.
         */
        public static final int phone_call_control_fragment = R.layout.phone_call_control_fragment;
        public static final int tablet_call_control_fragment = R.layout.tablet_call_control_fragment;
    }

    /**
     * Colour resource ids from R.color; each int is an id, not an ARGB value, and must be resolved
     * through Resources before use.
     */
    public static final class Color {
        public static final int CallContentBackground = R.color.CallContentBackground;
        public static final int CallMenuCellSelected = R.color.CallMenuCellSelected;
        public static final int CallPrimaryButton = R.color.CallPrimaryButton;
        public static final int CallPrimaryButtonReverse = R.color.CallPrimaryButtonReverse;
        public static final int CallPrimarySeparator = R.color.CallPrimarySeparator;
        public static final int CallSecondaryBackground = R.color.CallSecondaryBackground;
        public static final int CallSecondaryContentText = R.color.CallSecondaryContentText;
        public static final int CallSecondaryText = R.color.CallSecondaryText;
        public static final int CallSeparators = R.color.CallSeparators;
        public static final int CallSymbolicGray = R.color.CallSymbolicGray;
        public static final int CallSymbolicRed = R.color.CallSymbolicRed;
        /**
         * These names are resource names only; the actual colours live in the resource files.
         */
        public static final int call_10_percent_black = R.color.call_10_percent_black;
        public static final int call_25_percent_black = R.color.call_25_percent_black;
        public static final int call_transparent_overlay = R.color.call_transparent_overlay;
        public static final int call_transparent_white_overlay = R.color.call_transparent_white_overlay;
    }

    /**
     * Dimension ids from R.dimen; resolving one through Resources gives a size in pixels for the
     * current screen density.
     */
    public static final class Dimen {
        public static final int bottom_bar_height = R.dimen.bottom_bar_height;
        public static final int bottom_overflow_offset = R.dimen.bottom_overflow_offset;
        public static final int minDialogWidth = R.dimen.minDialogWidth;
        public static final int video_control_height = R.dimen.video_control_height;
        public static final int viewOffsetLarge = R.dimen.viewOffsetLarge;
        public static final int viewOffsetMedium = R.dimen.viewOffsetMedium;
        public static final int viewOffsetSmall = R.dimen.viewOffsetSmall;
        public static final int viewOffsetXLarge = R.dimen.viewOffsetXLarge;
        public static final int viewOffsetXXLarge = R.dimen.viewOffsetXXLarge;
    }

    /**
     * A second dimension holder; its names do not overlap with Dimen, so each name exists in
     * exactly one of the two classes.
     */
    public static final class Dimens {
        public static final int viewOffsetMicro = R.dimen.viewOffsetMicro;
        public static final int viewOffsetNano = R.dimen.viewOffsetNano;
        public static final int viewOffsetPico = R.dimen.viewOffsetPico;
        public static final int viewOffsetSmallPlus = R.dimen.viewOffsetSmallPlus;
        public static final int viewOffsetSmallish = R.dimen.viewOffsetSmallish;
    }

    /**
     * Style ids from R.style; a style written with dots in resource XML becomes underscores here,
     * so Dialog.Alert is Dialog_Alert.
     */
    public static final class Style {
        public static final int Dialog_Alert = R.style.Dialog_Alert;
        public static final int Dialog_Alert_IncomingCall = R.style.Dialog_Alert_IncomingCall;
        public static final int Dialog_Alert_Light = R.style.Dialog_Alert_Light;
        public static final int TextAppearance_DialogMessage = R.style.TextAppearance_DialogMessage;
        public static final int TextAppearance_DialogTitle = R.style.TextAppearance_DialogTitle;
        public static final int TextAppearance_Inverse_DialogMessage = R.style.TextAppearance_Inverse_DialogMessage;
        public static final int TextAppearance_Inverse_DialogTitle = R.style.TextAppearance_Inverse_DialogTitle;
    }

    /**
     * Styleable entries from R.styleable: the int[] values are attribute sets for
     * obtainStyledAttributes, and the int values named Array_attr are positions in that array for
     * reading the TypedArray, not resource ids.
     */
    public static final class Styleable {
        /**
         * Holds the same array object as R.styleable.CallControlGridButton, not a copy, so any
         * write to its elements changes both.
         */
        public static final int[] CallControlGridButton = R.styleable.CallControlGridButton;
        /**
         * Index of buttonIcon within the CallControlGridButton array; it is only meaningful with a
         * TypedArray obtained from that array.
         */
        public static final int CallControlGridButton_buttonIcon = R.styleable.CallControlGridButton_buttonIcon;
        public static final int CallControlGridButton_buttonIsToggle = R.styleable.CallControlGridButton_buttonIsToggle;
        /**
         * DialpadButton and its one index follow the same pattern as CallControlGridButton above.
         */
        public static final int[] DialpadButton = R.styleable.DialpadButton;
        public static final int DialpadButton_letters = R.styleable.DialpadButton_letters;
    }
}
