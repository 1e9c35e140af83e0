/*
 * Requests a password reset for the "userId" argument as soon as its view is created, using an
 * ApiClient built from the application. The Retrofit callback reports the outcome to the
 * LoginController: a transport failure shows the throwable's text, a 2xx response calls
 * onPasswordResetSent, and any other status shows its message. A new request is sent each time
 * onCreateView runs.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.login.LoginController
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordProcessFragment : Fragment() {
    lateinit var uid: String
    lateinit var loginController: LoginController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.reset_process_fragment, container, false)
        // The activity must be a HomeActivity here, while the application below only needs a BaseActivity.
        loginController = (activity as HomeActivity).getLoginController()

        // Throws NullPointerException if the fragment has no arguments or the "userId" key is
        // missing.
        uid = arguments!!.getString("userId")!!
        val application = (activity as BaseActivity).getAgyliaApplication()
        ApiClient(application).requestPasswordReset(uid, object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                // Retrofit calls onFailure for network or conversion errors, not for HTTP error
                // statuses.
                loginController.showError(t.toString())
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Only a 2xx response moves the flow on through onPasswordResetSent; any other
                // shows its HTTP message.
                if (response.isSuccessful)
                    loginController.onPasswordResetSent()
                else
                    loginController.showError(response.message())
            }
        })
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
