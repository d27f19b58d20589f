package com.soltevio.soilTester;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}

        public static int columnNum = 2130772270;
    }
    public static final class color {
        private color() {}

        public static int bg_color = 2131034145;
        public static int black = 2131034146;
        public static int gray = 2131034207;
        public static int humi = 2131034210;
        public static int temp = 2131034857;
        public static int warning = 2131034860;
        public static int white = 2131034861;
    }
    public static final class drawable {
        private drawable() {}

        public static int back = 2131165306;
        public static int border = 2131165307;
        public static int dash_border = 2131165316;
        public static int dash_border_gray = 2131165317;
        public static int divider = 2131165323;
        public static int ec = 2131165324;
        public static int f = 2131165325;
        public static int h = 2131165326;
        public static int header = 2131165327;
        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int k = 2131165348;
        public static int n = 2131165408;
        public static int p = 2131165423;
        public static int ph = 2131165424;
        public static int setting = 2131165425;
        public static int t = 2131165426;
    }
    public static final class id {
        private id() {}

        public static int backView = 2131230809;
        public static int calibration_btn = 2131230824;
        public static int ecIcon = 2131230895;
        public static int ecUnit = 2131230896;
        public static int ecValue = 2131230897;
        public static int ecView = 2131230898;
        public static int ec_offset = 2131230899;
        public static int excel_path = 2131230909;
        public static int fIcon = 2131230913;
        public static int fUnit = 2131230914;
        public static int fValue = 2131230915;
        public static int fView = 2131230916;
        public static int humidityIcon = 2131230950;
        public static int humidityValue = 2131230951;
        public static int humidityView = 2131230952;
        public static int imgHeader = 2131230959;
        public static int imgSetting = 2131230960;
        public static int kIcon = 2131230971;
        public static int kUnit = 2131230972;
        public static int kValue = 2131230973;
        public static int kView = 2131230974;
        public static int k_offset = 2131230975;
        public static int lan_group = 2131230977;
        public static int language_btn = 2131230978;
        public static int language_tab = 2131230979;
        public static int line1 = 2131230984;
        public static int line2 = 2131230985;
        public static int line3 = 2131230986;
        public static int line4 = 2131230987;
        public static int line5 = 2131230988;
        public static int main = 2131230993;
        public static int moisture_offset = 2131231022;
        public static int nIcon = 2131231054;
        public static int nUnit = 2131231055;
        public static int nValue = 2131231056;
        public static int nView = 2131231057;
        public static int n_offset = 2131231058;
        public static int offset_tab = 2131231078;
        public static int openView = 2131231081;
        public static int pIcon = 2131231099;
        public static int pUnit = 2131231100;
        public static int pValue = 2131231101;
        public static int pView = 2131231102;
        public static int p_offset = 2131231103;
        public static int phIcon = 2131231115;
        public static int phUnit = 2131231116;
        public static int phValue = 2131231117;
        public static int phView = 2131231118;
        public static int ph_offset = 2131231119;
        public static int radio_arabic = 2131231127;
        public static int radio_bengali = 2131231128;
        public static int radio_chinese = 2131231129;
        public static int radio_english = 2131231130;
        public static int radio_french = 2131231131;
        public static int radio_german = 2131231132;
        public static int radio_hebrew = 2131231133;
        public static int radio_indonesia = 2131231134;
        public static int radio_italian = 2131231135;
        public static int radio_japanese = 2131231136;
        public static int radio_korean = 2131231137;
        public static int radio_polski = 2131231138;
        public static int radio_portuguese = 2131231139;
        public static int radio_russian = 2131231140;
        public static int radio_spanish = 2131231141;
        public static int radio_thai = 2131231142;
        public static int radio_vietnamese = 2131231143;
        public static int saveView = 2131231154;
        public static int setting = 2131231178;
        public static int tabsView = 2131231218;
        public static int tempIcon = 2131231232;
        public static int tempView = 2131231233;
        public static int temperatureValue = 2131231234;
        public static int temperature_offset = 2131231235;
        public static int textView = 2131231243;
        public static int textView2 = 2131231244;
        public static int ver = 2131231275;
        public static int writeTV = 2131231294;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_setting = 2131427357;
        public static int item_list = 2131427376;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int calibration = 2131689508;
        public static int cancel = 2131689516;
        public static int confirm = 2131689521;
        public static int ec = 2131689522;
        public static int ec_unit = 2131689523;
        public static int f = 2131689527;
        public static int f_unit = 2131689528;
        public static int file_not_exist = 2131689531;
        public static int header = 2131689532;
        public static int hum_unit = 2131689534;
        public static int humidity = 2131689535;
        public static int input_project_name = 2131689537;
        public static int k = 2131689539;
        public static int k_unit = 2131689540;
        public static int language = 2131689541;
        public static int moisture = 2131689580;
        public static int n = 2131689643;
        public static int n_unit = 2131689644;
        public static int no_excel_app = 2131689645;
        public static int offset_tip = 2131689646;
        public static int openData = 2131689647;
        public static int open_type = 2131689648;
        public static int p = 2131689649;
        public static int p_unit = 2131689650;
        public static int permission_denied = 2131689656;
        public static int permission_granted = 2131689657;
        public static int ph = 2131689658;
        public static int ph_unit = 2131689659;
        public static int project_name = 2131689660;
        public static int run_error = 2131689661;
        public static int saveData = 2131689662;
        public static int save_fail = 2131689663;
        public static int save_success = 2131689664;
        public static int setting = 2131689669;
        public static int setup_offset = 2131689670;
        public static int temp = 2131689674;
        public static int temp_unit = 2131689675;
        public static int time = 2131689676;
        public static int tip = 2131689677;
        public static int zero = 2131689678;
    }
    public static final class style {
        private style() {}

        public static int Base_Theme_CwtRs485Sensor = 2131755097;
        public static int Base_Theme_SoilTester = 2131755129;
        public static int Theme_SoilTester = 2131755635;
    }
    public static final class styleable {
        private styleable() {}

        public static int[] GridRadioGroup = new int[] {
            2130772270,
        };
        public static int GridRadioGroup_columnNum = 0;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_filter = 2131886082;
        public static int file_paths = 2131886083;
    }
}
