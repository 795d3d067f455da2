package com.sellazo.acciona.em.android.resources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        /* Small notification icon */
        public static final int notify_icon_small=2131099764;


    }

}
