package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang

/**
 * A bare "signing in" screen: [doLogin] hands the credentials to
 * app.onServerLogin, then leaves with the outcome as a toast.
 */
class LoginState : GameState {
    private var appRef: App? = null
    @Volatile private var line = ""
    @Volatile private var done = false

    override fun init(app: App) { appRef = app }

    /** [creds] is "user:pass"; [host] is only shown. */
    fun doLogin(creds: String, host: String) {
        val app = appRef ?: return
        line = "${Lang.s("signing_in")}  $host"
        app.onServerLogin?.invoke(creds.substringBefore(':'), creds.substringAfter(':', "")) { ok, err ->
            Diag.toast(if (ok) Lang.s("connected_to", host) else err ?: "Sign-in failed", info = ok)
            done = true
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (done || Action.BACK in actions) { done = false; app.goBack() }
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
        val s = rc.sp(16)
        rc.text(line, (rc.w - rc.measureText(line, s)) / 2f, rc.h / 2f, s, rc.textR, rc.textG, rc.textB)
    }

    override fun cleanup(app: App) { appRef = null }
}
