package com.valrovan.lmcq_dev;

public final class R {
    public static final class string {
        public static final int app_name = 2131099722;
    }
    public static final class id {
    	
    	public static final int ln_fusion_floatmenu_back_btn=2131296382;
    	public static final int ln_fusion_floatmenu_title=2131296383;
    	public static final int ln_fusion_floatmenu_close=2131296384;
    	public static final int ln_fusion_floatmenu_webview_pb=2131296385;
    	public static final int ln_fusion_floatmenu_webView=2131296386;

    	public static final int ln_fusion_notice_ok_btn=2131296404;
    	public static final int ln_fusion_notice_exit_btn=2131296403;
    	public static final int ln_fusion_notice_content_txt=2131296402;
    	public static final int ln_fusion_notice_content_web=2131296401;
    	public static final int ln_fusion_notice_title_txt=2131296400;
    	
    	public static final int ln_fusion_diffupdate_progressbar=2131296397;
    	public static final int ln_fusion_diffupdate_ok_btn=2131296399;
    	public static final int ln_fusion_diffupdate_content_txt=2131296396;
    	public static final int ln_fusion_diffupdate_exit_btn=2131296398;
    	public static final int ln_fusion_diffupdate_title_txt=2131296394;
    	public static final int ln_fusion_diffupdate_content_web=2131296395;
    	
    	public static final int ln_welcome_txt_account=2131296393;
    	public static final int ln_splash_img=2131296392;
    	public static final int progressBar1=2131296391;
    	public static final int ln_notice_content_txt=2131296390;
        public static final int ln_notice_content_web=2131296389;
        public static final int ln_notice_title_txt=2131296388;
        public static final int ln_notice_ibtn_close=2131296387;
        
    	
        public static final int floatmenu_back_btn = 2131296256;
        public static final int floatmenu_close=2131296258;
        public static final int floatmenu_title=2131296257;
        public static final int floatmenu_webView=2131296260;
        public static final int floatmenu_webview_pb=2131296259;
        
        public static final int ln_login_record_row_layout=2131296336;
        public static final int charge_title=2131296378;
    }
    public static final  class drawable {
        public final static int app_icon = 2130837504;
        
        public static final int ln_float_bbs=2130837534;
        public static final int ln_float_bg=2130837535;
        public static final int ln_float_gift=2130837536;
        public static final int ln_float_icon = 2130837537;
        public static final int ln_float_msg=2130837538;
        public static final int ln_float_ucenter=2130837539;
    }
    
    public static final class dimen{
    	public final static int background_width=0x7f040000;
    	public final static int background_height=0x7f040001;
        public final static int notice_width = 0x7f040002;
        public final static int notice_height = 0x7f040003;
    }
}
