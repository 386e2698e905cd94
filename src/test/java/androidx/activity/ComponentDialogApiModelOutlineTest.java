/*
 * Robolectric test that hands real framework, AppCompat and security-provider objects to each
 * overload of ComponentDialog$$ExternalSyntheticApiModelOutline0 and checks the outcome through
 * the platform's own getters and fields.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.Configuration;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

@RunWith(RobolectricTestRunner.class)
public class ComponentDialogApiModelOutlineTest {

    @Test
    public void helpersGiveWhatTheyName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertNotNull(ComponentDialog$$ExternalSyntheticApiModelOutline0.m(app).setTitle("指纹解锁"));
        // Signature, Cipher and Mac come from the JVM's providers; a missing algorithm throws from
        // getInstance, and the method's throws clause turns that into a test error.
        Signature signature = Signature.getInstance("SHA256withRSA");
        // assertSame, not assertEquals: the object read back must be the very instance passed in.
        assertSame(signature, ComponentDialog$$ExternalSyntheticApiModelOutline0.m(signature).getSignature());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        assertSame(cipher, ComponentDialog$$ExternalSyntheticApiModelOutline0.m(cipher).getCipher());
        Mac mac = Mac.getInstance("HmacSHA256");
        assertSame(mac, ComponentDialog$$ExternalSyntheticApiModelOutline0.m(mac).getMac());

        MediaSession session = ComponentDialog$$ExternalSyntheticApiModelOutline0.m(app, "account_book", new Bundle());
        assertNotNull(session.getSessionToken());

        // setup() runs the activity through create, start and resume, so the dialog is built on a
        // live themed activity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ComponentDialog dialog = new ComponentDialog(activity);
        assertSame(dialog.getOnBackInvokedDispatcher(), ComponentDialog$$ExternalSyntheticApiModelOutline0.m(dialog));
        assertNotNull(ComponentDialog$$ExternalSyntheticApiModelOutline0.m(activity, WindowManager.class));
        // String is no service class, so null is the expected result; the message shows only on
        // failure.
        assertNull("no service for that class", ComponentDialog$$ExternalSyntheticApiModelOutline0.m(activity, String.class));

        Configuration configuration = new Configuration();
        // Two bit fields share colorMode: wide-gamut yes is 2 and HDR no is 4, so the value is 6,
        // and comparing the whole field checks both parts.
        int colorMode = Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_YES | Configuration.COLOR_MODE_HDR_NO;
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m(configuration, colorMode);
        assertEquals(colorMode, configuration.colorMode);
        // A new LayoutParams holds the default cutout mode, so the check passes only if
        // short-edges was written.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);

        // The AppCompat view resolves its styled attributes from the theme, so the application
        // context is wrapped in Theme_AppCompat.
        SearchView.SearchAutoComplete search = new SearchView.SearchAutoComplete(
                new ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat));
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m(search);
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m(search, PopupWindow.INPUT_METHOD_NOT_NEEDED);
        assertEquals(PopupWindow.INPUT_METHOD_NOT_NEEDED, search.getInputMethodMode());
        // The two argument-free calls have no assertion: they pass as long as they return without
        // throwing.
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m();
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m$1();
    }
}
