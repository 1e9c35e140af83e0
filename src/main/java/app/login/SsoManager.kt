package app.login

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.obvotec.agylia.agylia.BaseActivity

/**
 * SSO sign-in through the scope's Auth0 tenant: the web sign-in gives an access token, with which
 * LoginController signs the user in.
 */
class SsoManager(private val activity: BaseActivity) {

    // Signs in with the scope's SSO connection
    fun startAuth() {
        // This throws when no scope is loaded or the scope names no SSO connection.
        authorize(activity.agyliaApplication.loadScope()!!.ssoConnection!!)
    }

    /**
     * Signs in as an sso:// action names it (sso://<host>/<provider>/<connection>), at the scope's
     * tenant, where LoginController then reads the user's profile.
     */
    fun startLogin(provider: String, host: String, path: String) {
        // Only auth0 is handled and other providers are ignored. path is taken as the connection
        // name.
        if (provider == "auth0") {
            authorize(path)
        }
    }

    private fun authorize(connection: String) {
        val scope = activity.agyliaApplication.loadScope()!!
        // The same account as LoginController.loginWithAccessToken's
        val account = Auth0(scope.ssoClient!!, scope.ssoTenant + ".auth0.com")
        val loginController = activity.loginController
        WebAuthProvider.login(account)
            .withConnection(connection)
            .withScope("openid profile email")
            .start(activity, object : Callback<Credentials, AuthenticationException> {
                override fun onSuccess(result: Credentials) {
                    loginController.loginWithAccessToken(result.accessToken)
                }

                override fun onFailure(error: AuthenticationException) {
                    loginController.showLoginError("Your login request failed: \"${error.message}\"")
                }
            })
    }
}
