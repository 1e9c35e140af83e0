package enrol

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obvotec.agylia.agylia.R

class EnrolActionDialogFragment : DialogFragment() {
    // Use this instance of the interface to deliver action events
    private lateinit var listener: EnrolActionDialogListener

    /* The target fragment of this dialog must implement this interface
     * in order to receive the selected action. */
    interface EnrolActionDialogListener {
        fun onActionSelected(sessionId: String, actionKey: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { activity ->
            val context = context
            val builder = AlertDialog.Builder(activity)
            val arguments = arguments
            // A "message" argument, even null, overrides the default string; with no arguments at
            // all the message is null.
            val message = arguments?.getString("message", context?.getString(R.string.enrol_action_message))
            val positiveLabel = arguments?.getString("positiveAction", context?.getString(R.string.enrol_action_positive))
            builder
                .setMessage(message)
                .setPositiveButton(positiveLabel) { _, _ ->
                    val sessionId = arguments?.getString(KEY_SESSION_ID)!!
                    val actionKey = arguments?.getString(KEY_ACTION_KEY)!!
                    listener.onActionSelected(sessionId, actionKey)
                }
                .setNegativeButton(arguments?.getString("negativeAction",
                    if (arguments != null) context?.getString(R.string.enrol_action_negative) else null),
                    DialogInterface.OnClickListener { dialog, id ->
                         // Nothing to do
                    })
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the target fragment implements the callback interface
        try {
            // A missing or non-implementing target fragment fails here at attach time, not later
            // on a click.
            listener = targetFragment as EnrolActionDialogListener
        } catch (e: ClassCastException) {
            // The target fragment doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement EnrolActionDialogListener"))
        }
    }

    /**
     * Keys under which callers put the session id and action key into the dialog's arguments.
     */
    companion object {
        const val KEY_SESSION_ID = "sessionId"
        const val KEY_ACTION_KEY = "actionKey"
    }
}
