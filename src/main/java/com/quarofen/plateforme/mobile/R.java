package com.quarofen.plateforme.mobile;

public final class R {

    private R() {
    }

    public static final class xml {

        public static int plateforme_mobile_fichiers = 2131886090;

        private xml() {
        }
    }
}
