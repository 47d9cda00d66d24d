package app.push2

import de.tordevo.android.app.spon.application.MainApplication

/**
 * The push API's password, from the configuration (assets/application.properties).
 */
object ConstantStrings {
    fun assembleString(): String = MainApplication.instance.getConfigProperty("push_api_secret")
}
