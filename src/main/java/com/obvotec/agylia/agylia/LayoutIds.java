/*
 * Maps the names other code uses onto Android layout resource ids from the generated R.layout
 * class, so a caller can name a layout differently from its file. Each constant copies one
 * R.layout id. The class has no instances, no state and no methods. If a layout file is renamed,
 * only the right-hand side here changes, and callers keep using the name on the left.
 */
package com.obvotec.agylia.agylia;

/**
 * Layouts, by the names the code uses.
 */
public final class LayoutIds {
    /**
     * M holds the id of the fragment_notification layout. Renaming M means changing every caller
     * that uses it.
     */
    public static final int M = R.layout.fragment_notification;
    public static final int add_comment_item = R.layout.add_comment_item;
    /**
     * This name and the next differ by one letter but point to two layouts,
     * approval_comment_fragment and approval_comments_fragment. Mixing them up still compiles and
     * only shows at runtime.
     */
    public static final int approvalCommentFragment = R.layout.approval_comment_fragment;
    public static final int approvalCommentsFragment = R.layout.approval_comments_fragment;
    public static final int approval_item = R.layout.approval_item;
    public static final int choice_field_item = R.layout.choice_field_item;
    public static final int choice_item = R.layout.choice_item;
    public static final int comment_item = R.layout.comment_item;
    public static final int content_description_item = R.layout.content_description_item;
    public static final int custom_map_layout = R.layout.custom_map_layout;
    public static final int default_item = R.layout.default_item;
    public static final int details_entry = R.layout.details_entry;
    public static final int empty_field_item = R.layout.empty_field_item;
    public static final int eventItemFragment = R.layout.event_item_fragment;
    public static final int fragmentApprovals = R.layout.fragment_approvals;
    public static final int fragmentPrefList = R.layout.fragment_pref_list;
    public static final int fragmentTaskLanding = R.layout.fragment_task_landing;
    public static final int fragmentTiles = R.layout.fragment_tiles;
    public static final int fragment_account_dialog = R.layout.fragment_account_dialog;
    public static final int fragment_audio_landing = R.layout.fragment_audio_landing;
    public static final int fragment_certificate = R.layout.fragment_certificate;
    public static final int fragment_confirm_register = R.layout.fragment_confirm_register;
    public static final int fragment_download_item = R.layout.fragment_download_item;
    public static final int fragment_file_landing = R.layout.fragment_file_landing;
    public static final int fragment_forum = R.layout.fragment_forum;
    public static final int fragment_home_view = R.layout.fragment_home_view;
    public static final int fragment_image = R.layout.fragment_image;
    public static final int fragment_multi_select_dialog = R.layout.fragment_multi_select_dialog;
    public static final int fragment_profile = R.layout.fragment_profile;
    public static final int fragment_register = R.layout.fragment_register;
    public static final int fragment_rss = R.layout.fragment_rss;
    public static final int fragment_see_all = R.layout.fragment_see_all;
    public static final int fragment_tile_detail = R.layout.fragment_tile_detail;
    /**
     * Named after its content rather than its file: the layout is activity_full_screen_video, with
     * the activity_ prefix rather than fragment_.
     */
    public static final int fullScreenVideo = R.layout.activity_full_screen_video;
    public static final int login_choice = R.layout.login_choice;
    public static final int login_forms = R.layout.login_forms;
    public static final int multi_choice_field_item = R.layout.multi_choice_field_item;
    public static final int multi_choice_item = R.layout.multi_choice_item;
    public static final int multi_select_dialog_layout = R.layout.multi_select_dialog_layout;
    public static final int my_comment_item = R.layout.my_comment_item;
    public static final int postcode_dialog = R.layout.postcode_dialog;
    /**
     * This is the progress_bar layout, not a view id. Inflate it; don't look it up with
     * findViewById.
     */
    public static final int progressBar = R.layout.progress_bar;
    /**
     * r holds the id of the fragment_curriculum_landing layout. It is distinct from the generated
     * R class because Java names are case-sensitive.
     */
    public static final int r = R.layout.fragment_curriculum_landing;
    public static final int search_content_item = R.layout.search_content_item;
    public static final int search_header_item = R.layout.search_header_item;
    public static final int search_text_item = R.layout.search_text_item;
    public static final int section_item = R.layout.section_item;
    public static final int select_dialog_layout = R.layout.select_dialog_layout;
    public static final int spinner_item = R.layout.spinner_item;
    /**
     * Drops the fragment_ prefix of fragment_task_submission, so searching for the file name will
     * not find this constant.
     */
    public static final int taskSubmission = R.layout.fragment_task_submission;
    public static final int text_field_item = R.layout.text_field_item;
    public static final int text_item = R.layout.text_item;
    public static final int their_comment_item = R.layout.their_comment_item;
}
