package dev.watchapp.mobile;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int android_wear_capabilities = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_watch = 0x7f050015;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090000;
    public static int basis_machine = 0x7f090001;
    public static int basis_per_hand = 0x7f090002;
    public static int basis_total = 0x7f090003;
    public static int basis_unknown = 0x7f090004;
    public static int cached_import_error = 0x7f090005;
    public static int day_records = 0x7f090018;
    public static int day_rule = 0x7f090019;
    public static int edit_label = 0x7f09001a;
    public static int empty_day = 0x7f09001b;
    public static int estimate_note = 0x7f09001c;
    public static int export_done = 0x7f09001d;
    public static int export_error = 0x7f09001e;
    public static int export_history = 0x7f09001f;
    public static int export_note = 0x7f090020;
    public static int export_working = 0x7f090021;
    public static int history_request_error = 0x7f090022;
    public static int history_request_sent = 0x7f090023;
    public static int history_requesting = 0x7f090024;
    public static int history_requesting_short = 0x7f090025;
    public static int invalid_record_error = 0x7f090026;
    public static int label_actual_reps = 0x7f090027;
    public static int label_basis_error = 0x7f090028;
    public static int label_clear = 0x7f090029;
    public static int label_exercise = 0x7f09002a;
    public static int label_intro = 0x7f09002b;
    public static int label_none = 0x7f09002c;
    public static int label_reps = 0x7f09002d;
    public static int label_reps_error = 0x7f09002e;
    public static int label_rpe = 0x7f09002f;
    public static int label_rpe_error = 0x7f090030;
    public static int label_rpe_note = 0x7f090031;
    public static int label_rpe_value = 0x7f090032;
    public static int label_save = 0x7f090033;
    public static int label_title = 0x7f090034;
    public static int label_weight = 0x7f090035;
    public static int label_weight_error = 0x7f090036;
    public static int label_weight_value = 0x7f090037;
    public static int last_received = 0x7f090038;
    public static int movement_confirmed = 0x7f090039;
    public static int movement_false = 0x7f09003a;
    public static int movement_unknown = 0x7f09003b;
    public static int never_received = 0x7f09003c;
    public static int next_day = 0x7f09003d;
    public static int node_query_error = 0x7f09003e;
    public static int number_value = 0x7f09003f;
    public static int phone_intro = 0x7f090040;
    public static int play_services_error = 0x7f090041;
    public static int previous_day = 0x7f090042;
    public static int record_details = 0x7f090043;
    public static int record_heading = 0x7f090044;
    public static int record_interrupted = 0x7f090045;
    public static int record_rest = 0x7f090046;
    public static int request_history = 0x7f090047;
    public static int select_date = 0x7f090048;
    public static int sync_waiting = 0x7f09004a;
    public static int today = 0x7f09004b;
    public static int total_active = 0x7f09004c;
    public static int total_reps = 0x7f09004d;
    public static int total_rest = 0x7f09004e;
    public static int total_sets = 0x7f09004f;
    public static int watch_disconnected = 0x7f090050;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;
  }
}
