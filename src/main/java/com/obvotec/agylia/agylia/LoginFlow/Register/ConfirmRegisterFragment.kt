/*
 * Shows the entered registration values for the user to confirm, and on the register button sends
 * them to the server and then asks for the registration status. onCreate reads the VALUES and
 * FIELDS maps from the arguments, and onViewCreated binds both to the list and wires the button.
 * submitRegistration disables the button, posts the body built by buildRegisterBody, and on
 * success passes the id from the Location header to checkStatus. Every answer or error is shown
 * through the login controller, so the hosting activity must be a HomeActivity.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import com.obvotec.agylia.agylia.services.PAPIEndpoint.GetStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.profile.ConfirmValuesAdapter

class ConfirmRegisterFragment : Fragment() {

    /**
     * Entered values keyed by field label, kept in insertion order; fields maps a label to the key
     * it is sent under.
     */
    private var values: LinkedHashMap<String, String> = LinkedHashMap()
    private var fields: LinkedHashMap<String, String> = LinkedHashMap()
    lateinit var valuesList: RecyclerView
    lateinit var adaptor: ConfirmValuesAdapter

    private val statusRegistered = 1
    private val statusAwaitingApproval = 2
    private val statusRefused = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments must be present as LinkedHashMaps, since a missing one makes this cast
        // throw.
        values = arguments?.getSerializable("VALUES") as LinkedHashMap<String, String>
        fields = arguments?.getSerializable("FIELDS") as LinkedHashMap<String, String>
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.fragment_confirm_register, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the adapter gets the map, so Username is listed and sent under the key
        // username; on a recreated view it just overwrites the same entry.
        fields["Username"] = "username"
        valuesList = view.findViewById(ResourceIds.values_list)
        adaptor = ConfirmValuesAdapter(this, fields, values)
        valuesList.adapter = adaptor
        val layoutManager = LinearLayoutManager(context)
        valuesList.layoutManager = layoutManager
        view.findViewById<Button>(ResourceIds.register_button)
            .setOnClickListener { submitRegistration(this, it) }
    }

    /**
     * status is the id taken from the Location path; any successful answer shows the body message,
     * whatever its status code.
     */
    fun checkStatus(status: String) {
        val apiClient = ApiClient(activity?.application as AgyliaApplication)
        apiClient.getStatus(status, object : Callback<GetStatusResponse> {
            override fun onFailure(call: Call<GetStatusResponse>, t: Throwable) {
                // A screen left meanwhile shows nothing
                activity ?: return
                (activity as HomeActivity).loginController.showError(t.toString())
            }

            override fun onResponse(
                call: Call<GetStatusResponse>,
                response: Response<GetStatusResponse>
            ) {
                activity ?: return
                when {
                    // An unsuccessful answer has no body and shows its HTTP message.
                    !response.isSuccessful -> (activity as HomeActivity).loginController.showError(response.message())

                    // Status 1 or 2 (registered, or waiting for approval) and any other status
                    // show the message from the body.
                    response.body()!!.status == statusAwaitingApproval || response.body()!!.status == statusRegistered ->
                    {
                        (activity as HomeActivity).loginController.showError(response.body()!!.message)
                    }

                    else -> {
                        (activity as HomeActivity).loginController.showError(response.body()!!.message)
                    }
                }
            }
        })
    }

    /**
     * Password is taken out of the details, and labels found in fields are renamed. For example,
     * values {Password: p, Username: u, Town: x} with fields {Username: username} give details
     * {username: u, Town: x} and password p. A missing Password makes password!! throw.
     */
    private fun buildRegisterBody(): RegisterUserBody {
        var password: String? = null
        val userDetails: HashMap<String, String> = hashMapOf()
        for (detail in values.keys.toList()) {
            when (detail) {
                "Password" -> password = values[detail]
                !in fields -> userDetails[detail] = values[detail]!!
                else -> userDetails[fields[detail]!!] = values[detail]!!
            }
        }
        return RegisterUserBody(userDetails, password!!)
    }

    /**
     * True only when the loaded scope's registration setting equals usernameIsEmail; it needs an
     * attached activity and a loaded scope, otherwise the !! throws.
     */
    fun isUsernameEmail(): Boolean {
        return (activity!!.application as AgyliaApplication).loadScope()!!.registration == "usernameIsEmail"
    }

    companion object {
        /**
         * Gets the fragment passed in explicitly, because the companion object has no instance of
         * its own.
         */
        private fun submitRegistration(self: ConfirmRegisterFragment, v: View) {
            // Disabled so that a second request cannot start while this one is in flight; only the
            // failure paths turn it back on.
            self.requireView().findViewById<Button>(ResourceIds.register_button).isEnabled = false
            val apiClient = ApiClient(self.activity?.application as AgyliaApplication)
            val body = self.buildRegisterBody()
            apiClient.registerUser(body, object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // A screen left meanwhile has nothing to show or turn back on
                    self.view ?: return
                    (self.activity as HomeActivity).loginController.showError(t.toString())
                    self.requireView().findViewById<Button>(ResourceIds.register_button).isEnabled = true
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    self.view ?: return
                    if (response.isSuccessful) {
                        // The Location header carries the path of the registration status
                        val statusUrl = response.headers()["Location"]!!
                        // Every /status/ piece is removed, so a Location of /status/42 passes 42
                        // on to checkStatus; a missing header makes the !! throw.
                        self.checkStatus(statusUrl.replace("/status/", ""))
                    } else {
                        (self.activity as HomeActivity).loginController.showError(response.message())
                        // Turned back on so the user can submit again after a refused request.
                        self.requireView().findViewById<Button>(ResourceIds.register_button).isEnabled = true
                    }
                }
            })
        }
    }
}
