package com.ralrovik.capacitor.camera.preview.capacitorcamerapreview;

public final class R {
    private R() {
    }

    public static final class id {
        public static int camera_container = 2131230849;
        public static int camera_loader = 2131230850;
        public static int camera_loader_spinner = 2131230851;
        public static int frame_camera_cont = 2131230953;
        public static int frame_container = 2131230954;
        public static int frame_view = 2131230955;
        public static int picture_view = 2131231127;
        public static int video_view = 2131231281;

        private id() {
        }
    }

    public static final class layout {
        public static int camera_activity = 2131427363;

        private layout() {
        }
    }

    public static final class style {
        public static int CameraPreviewTheme = 2131755309;

        private style() {
        }
    }
}
