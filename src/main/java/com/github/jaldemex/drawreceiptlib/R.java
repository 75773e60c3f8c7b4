package com.github.jaldemex.drawreceiptlib;

public final class R {

    public static final class string {
        public static int app_name = 2131755039;

        private string() {
        }
    }

    private R() {
    }
}
