/*
 * Wraps single platform calls behind static overloads: building biometric prompt builders and
 * crypto objects, creating a media session, reading a dialog's back dispatcher, fetching a system
 * service by class, setting configuration and window fields, and driving a search view's
 * autocomplete field. Arguments pass straight through and results return unchanged, with no shared
 * state, so calls may come in any order.
 */
package androidx.activity

import android.content.Context
import android.content.res.Configuration
import android.hardware.biometrics.BiometricPrompt
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.Mac

/** Newer-platform API calls kept apart from their callers so they are only resolved when used. */
object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(context: Context): BiometricPrompt.Builder {
        return BiometricPrompt.Builder(context)
    }

    /**
     * These three overloads differ only by argument type, chosen by whether the caller holds a
     * Signature, Cipher or Mac.
     */
    @JvmStatic
    fun m(signature: Signature): BiometricPrompt.CryptoObject {
        return BiometricPrompt.CryptoObject(signature)
    }

    @JvmStatic
    fun m(cipher: Cipher): BiometricPrompt.CryptoObject {
        return BiometricPrompt.CryptoObject(cipher)
    }

    @JvmStatic
    fun m(mac: Mac): BiometricPrompt.CryptoObject {
        return BiometricPrompt.CryptoObject(mac)
    }

    @JvmStatic
    fun m(context: Context, tag: String, sessionToken: Bundle): MediaSession {
        return MediaSession(context, tag, sessionToken)
    }

    @JvmStatic
    fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    /**
     * Returns null when the platform offers no service for that class; callers must cast the
     * untyped result.
     */
    @JvmStatic
    fun m(context: FragmentActivity, name: Class<*>): Any? {
        return context.getSystemService(name)
    }

    @JvmStatic
    fun m() {
    }

    /**
     * Changes the caller's Configuration object in place.
     */
    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }

    @JvmStatic
    fun m(searchAutoComplete: SearchView.SearchAutoComplete) {
        searchAutoComplete.refreshAutoCompleteResults()
    }

    @JvmStatic
    fun m(searchAutoComplete: SearchView.SearchAutoComplete, mode: Int) {
        searchAutoComplete.setInputMethodMode(mode)
    }

    @JvmStatic
    fun `m$1`() {
    }
}
