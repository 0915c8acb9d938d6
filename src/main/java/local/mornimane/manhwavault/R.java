package local.mornimane.manhwavault;

/** Resource references for the host Android application. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        public static int colorPrimary = 0x7f060032;
        public static int iconBackground = 0x7f06006e;
        public static int notification_icon_color = 0x7f0603aa;
        public static int splashscreen_background = 0x7f0603b9;
    
        private color() {}
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800aa;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800f3;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800f4;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f5;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f6;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f7;
        public static int rn_edit_text_material = 0x7f080109;
        public static int splashscreen_logo = 0x7f08010b;
    
        private drawable() {}
    }

    /** Integer resources. */
    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0046;
    
        private integer() {}
    }

    /** Mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    
        private mipmap() {}
    }

    /** Raw resources. */
    public static final class raw {
        public static int keep = 0x7f100001;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f100002;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f100003;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f100004;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f100005;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f100006;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f100007;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f100008;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f100009;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f10000a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f10000b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f10000c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f10000d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f10000e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f10000f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f100010;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100011;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f100012;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f100013;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f100014;
    
        private raw() {}
    }

    /** String resources. */
    public static final class string {
        public static int app_name = 0x7f11001d;
        public static int expo_system_ui_user_interface_style = 0x7f11006c;
        public static int react_native_dev_server_ip = 0x7f1100f7;
    
        private string() {}
    }

    /** Style resources. */
    public static final class style {
        public static int AppTheme = 0x7f12000d;
        public static int Theme_App_SplashScreen = 0x7f12025a;
    
        private style() {}
    }
}
