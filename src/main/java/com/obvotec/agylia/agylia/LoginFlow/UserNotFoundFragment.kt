/*
 * Shows an error text and sends the user back to login. The text comes from the "message" argument
 * if it is non-empty; otherwise the layout's own text is kept. In either case it goes through
 * BaseActivity's translation. The system back press, try again and done all call navigateAway, so
 * each of them leads to the same place.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

class UserNotFoundFragment : Fragment() {

    lateinit var message: String
    lateinit var done: TextView
    lateinit var tryAgain: TextView
    lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no arguments at all; a missing key yields "".
        message = arguments?.getString("message", "")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.user_not_found_user, container, false)

        done = view.findViewById(R.id.done_btn)
        tryAgain = view.findViewById(R.id.try_again_btn)
        text = view.findViewById(R.id.error_txt)

        // An empty message keeps the layout's default text, which is still translated below.
        if (message.length > 0)
            text.setText(message)

        (activity as BaseActivity).translateTextView(text)

        // The callback is enabled from the start and bound to the view lifecycle, so it stops
        // intercepting back once the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateAway()
                }
            }
        )

        tryAgain.setOnClickListener(this::onTryAgainClicked)
        done.setOnClickListener(this::onDoneClicked)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * popUpTo fragment_login, inclusive, removes that entry and everything above it before opening
     * login, so repeated trips do not stack up login screens.
     */
    fun navigateAway() {
        findNavController().navigate(
            R.id.login,
            null,
            NavOptions.Builder().setPopUpTo(R.id.fragment_login, true).build()
        )
    }

    private fun onTryAgainClicked(view: View) {
        navigateAway()
    }

    private fun onDoneClicked(view: View) {
        navigateAway()
    }
}
