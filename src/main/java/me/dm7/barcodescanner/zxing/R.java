package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class attr {
        public static final int shouldScaleToFill = 2130772151;
    }
    public static final class color {
        public static final int viewfinder_border = 2131755270;
        public static final int viewfinder_laser = 2131755271;
        public static final int viewfinder_mask = 2131755272;
    }
    public static final class integer {
        public static final int viewfinder_border_length = 2131558400;
        public static final int viewfinder_border_width = 2131558401;
    }
    public static final class styleable {
        public static final int[] BarcodeScannerView = new int[]{ 2130772151 };
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    }
}
