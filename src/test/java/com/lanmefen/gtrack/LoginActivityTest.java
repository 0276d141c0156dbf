package com.lanmefen.gtrack;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void footerShowsVersion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Copyright © 2016 Acme S.r.l. - v1.01.000", ((TextView) activity.findViewById(R.id.login_textView2)).getText().toString());
    }
}
