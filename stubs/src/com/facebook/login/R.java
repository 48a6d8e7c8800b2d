// Stand-in for the real Facebook SDK, kept in stubs/: the one resource of its login library the
// app uses, pointing at a platform drawable.
package com.facebook.login;

public final class R {

    public static final class drawable {
        public static int com_facebook_profile_picture_blank_square = android.R.drawable.ic_menu_gallery;
    }
}
