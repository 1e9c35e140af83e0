/*
 * Shows a profile form as a RecyclerView list, with one row per entry in fields.fields, and saves
 * what the user enters through the EditProfileFragment. The adapter turns each field's type into a
 * layout id. The view holder then wires that row as a spinner (Choice), a multi-select dialog
 * (MultiChoice) or a text input (Text). Choice rows, multi-select rows and text rows on losing
 * focus each save a one-entry map through fragment.saveProfile. Typed text is also checked and
 * kept in the values map that the adapter and every holder share, keyed by field label. Postcode
 * fields hand off to HomeActivity and fill in through a map dialog, whose collected location data
 * goes to fragment.submitUpdate when it closes.
 */
package app.profile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.location.Location
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ColorRes
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.LoginFlow.EditProfileFragment
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.StringResourceIds
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeData
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import postcode.PostcodeApi
import postcode.PostcodeResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no state of its own beyond its constructor arguments. The same profile, values map,
 * fragment and context are passed on to every holder it creates.
 */
class ProfileFieldAdapter (private val context: Context, private var profile: UserProfile?, private val fragment: EditProfileFragment, private val fields: Field, private val values: HashMap<String, Any?>) : RecyclerView.Adapter<ProfileFieldAdapter.ProfileViewHolder>(){
    override fun onBindViewHolder(holder: ProfileFieldAdapter.ProfileViewHolder, position: Int) {
        var field = fields.fields[position]
        return holder.bind(field)
    }

    /**
     * The viewType received here is the layout resource id picked by getItemViewType, so it is
     * inflated as is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)

        return ProfileViewHolder(itemView, profile, values, fragment, context)
    }

    override fun getItemCount() = fields.fields.size

    /**
     * The layout id doubles as the view type, so rows of the same field type share recycled views.
     * For example, a field of type "Text" gives LayoutIds.text_item, while any unknown type such
     * as "Date" gives default_item, which bind then leaves untouched.
     */
    override fun getItemViewType(position: Int): Int {
        var field = fields.fields[position]
        when (field.type) {
            "Choice" -> return LayoutIds.choice_item
            "Text" -> return LayoutIds.text_item
            "MultiChoice" -> return LayoutIds.multi_choice_item
            else -> {
                return LayoutIds.default_item
            }
        }
    }

    /**
     * Every bind method dereferences profile with !!, so a holder must not be bound while the
     * profile is null.
     */
    class ProfileViewHolder(view: View, private var profile: UserProfile?, private val values: HashMap<String, Any?>, private val fragment: EditProfileFragment, private val context: Context) : RecyclerView.ViewHolder(view) {
        // The watcher of this row's last text bind, removed before the row is bound again
        private var textWatcher: TextWatcher? = null

        /**
         * A type other than the three handled ones falls through with no branch, so the row keeps
         * its inflated layout with no data or listeners.
         */
        fun bind(field: ProfileField){
            when(field.type){
                "Choice" -> bindChoice(context, field)
                "Text" -> bindText(field, itemView)
                "MultiChoice" -> bindMultiChoice(context, field)
            }
        }

        /**
         * Called from the text watcher's timer task, which runs on a Timer thread and needs the
         * context to post back to the UI thread.
         */
        fun getContext(): Context{
            return context
        }

        /**
         * Gives the timer task the shared values map, so validation results land in the same map
         * the adapter holds.
         */
        fun getValues(): HashMap<String, Any?>{
            return values
        }

        fun bindChoice(context: Context, field: ProfileField){

            // A missing key and a stored null both read as null here, so the title falls back to
            // the field label.
            itemView.findViewById<TextView>(ResourceIds.choice_title).text = if(profile!!.profile[field.key] == null) field.label else profile!!.profile[field.key].toString()
            // choices and the spinner's adapter are the same list, so a spinner position indexes
            // straight into it when saving.
            var choices = field.supportedValues
            val spinner: Spinner = itemView.findViewById<Spinner>(ResourceIds.choice_spinner)
            itemView.tag = field.label
            val adapter = ArrayAdapter(context, LayoutIds.spinner_item, field.supportedValues)
            adapter.setDropDownViewResource(LayoutIds.spinner_item)
            spinner.setAdapter(adapter)
            // The stored choice is selected, so the spinner shows it and does not start at the
            // first option.
            if (choices.indexOf(profile!!.profile[field.key].toString()) >= 0) spinner.setSelection(choices.indexOf(profile!!.profile[field.key].toString()))


            // Spinners report their selection once they are laid out, so this listener also
            // fires on bind: it saves the stored choice again, or the first option when none of
            // the options is stored.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    try {
                        // Saves only this field, as a one-entry map holding the option text at the
                        // chosen position. Any exception thrown while saving is swallowed.
                        fragment.saveProfile(linkedMapOf<String, Any>(field.key to choices[position]))
                    } catch(e: Exception){}

                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    parent.toString()
                }
            }

        }
        fun bindMultiChoice(context: Context, field: ProfileField){
            val selectedItems = ArrayList<Int>()
            // The stored value is turned into a list of option texts by normalising ", " to ","
            // and splitting. For example, "Running, Swimming" becomes ["Running", "Swimming"]. A
            // missing key gives the string "null", which matches no option unless one is literally
            // named "null".
            var currentItems = profile!!.profile[field.key].toString().replace(", ", ",").split(",")
            // These collections are created once per bind and captured by the click listener.
            // Every dialog opened from this row therefore shares them until the row is bound
            // again.
            var selectedInAdaptor = LinkedHashMap<String,Int>()
            var valuesToAdd: ArrayList<Any?> = ArrayList()
            var fieldValues: java.util.ArrayList<String> = field.supportedValues

            if(profile!!.profile.containsKey(field.key)){
                // The text is only replaced when the key exists, and an empty or null value shows
                // the label instead.
                itemView.findViewById<TextView>(ResourceIds.multi_choice_text).text = if(profile!!.profile[field.key] == null || profile!!.profile[field.key] == "") field.label else profile!!.profile[field.key].toString()
            }
            itemView.setOnClickListener(){
                showMultiChoiceDialog(context, field, fieldValues, currentItems, selectedInAdaptor, selectedItems, valuesToAdd, this, it)
            }
        }

        private fun showMultiChoiceDialog(context: Context, field: ProfileField, fieldValues: java.util.ArrayList<String>, currentItems: List<String>, selectedInAdaptor: LinkedHashMap<String, Int>, selectedItems: ArrayList<Int>, valuesToAdd: ArrayList<Any?>, holder: ProfileViewHolder, it: View?) {
            // Declared before the toolbar listener so the closure can refer to it. It is assigned
            // at create() before show(), so it is set by the time the back icon can be tapped.
            var alertDialog: AlertDialog? = null
            val builder = AlertDialog.Builder(context, StringResourceIds.STRING_FIRST)
            // The context must be a BaseActivity, or this cast throws.
            val inflater: LayoutInflater = (context as BaseActivity).getLayoutInflater()
            val dialogView: View = inflater.inflate(LayoutIds.select_dialog_layout, null)
            builder.setView(dialogView)
            val layout = LinearLayoutManager(context)
            val toolbar = dialogView.findViewById<Toolbar>(ResourceIds.toolbar)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setTitle(field.label)
            toolbar.setNavigationIcon(DrawableRes.back_icon)
            toolbar.setNavigationOnClickListener(){
                dismissMultiChoiceDialog(alertDialog, it)
            }

            alertDialog = builder.create()

            // This marks each option that was present in the stored value, mapping the option text
            // to its index in field.supportedValues. Because matching is by exact text, a stored value
            // that was changed elsewhere just stays unselected.
            for (i in 0 until fieldValues.count()) {
                if (currentItems.contains(fieldValues[i])) {
                    selectedInAdaptor.set(fieldValues[i], i)

                }
            }
            // The adapter starts from the options found in the stored value, plus whatever
            // selectedInAdaptor still held from an earlier opening.
            val adapter = MultiChoiceAdapter(selectedInAdaptor, field.supportedValues.toTypedArray())

            val field_data = dialogView.findViewById<RecyclerView>(ResourceIds.field_list)
            dialogView.findViewById<Button>(ResourceIds.ok_button).setOnClickListener() {
                onMultiChoiceConfirm(selectedItems, valuesToAdd, adapter, alertDialog, it)
            }
            dialogView.findViewById<Button>(ResourceIds.cancel_button).setOnClickListener() {
                onMultiChoiceCancel(adapter, alertDialog, it)
            }
            field_data.setAdapter(adapter)
            field_data.setLayoutManager(layout)
            val deco = DividerItemDecoration(context,layout.orientation)
            field_data.addItemDecoration(deco)

            // Runs on every way the dialog closes: OK, Cancel, the toolbar back icon, or any other
            // dismissal. The shown text and the save are decided only from selectedItems.
            alertDialog!!.setOnDismissListener() {
                onMultiChoiceDismissed(selectedItems, field, holder, context, it)
            }
            alertDialog!!.show()
        }

        /**
         * Joins the chosen options in selectedItems order with ", ". For example, options [A, B,
         * C] with selectedItems [2, 0] give "C, A", which is shown in black and saved as the list
         * ["C", "A"]. With nothing chosen, the label comes back in the hint colour and nothing is
         * saved.
         */
        private fun onMultiChoiceDismissed(selectedItems: ArrayList<Int>, field: ProfileField, holder: ProfileViewHolder, context: Context, it: DialogInterface?) {
            var values = ""
            if (selectedItems.size > 0) {
                for (i in 0 until selectedItems.size) {
                    values += field.supportedValues[selectedItems[i]]
                    if (i + 1 != selectedItems.size) {
                        values += ", "
                    }
                }
            }
            // After a cancel, selectedItems still holds the last confirmed choices, so the same
            // selection is shown and saved again.
            if (selectedItems.size > 0) {

                holder.itemView.findViewById<TextView>(ResourceIds.multi_choice_text).text = values
                holder.itemView.findViewById<TextView>(ResourceIds.multi_choice_text).setTextColor(Color.BLACK)
                holder.fragment.saveProfile(linkedMapOf<String, Any>(field.key to values.split(", ")))
            } else {
                holder.itemView.findViewById<TextView>(ResourceIds.multi_choice_text).text = field.label
                holder.itemView.findViewById<TextView>(ResourceIds.multi_choice_text).setTextColor(ContextCompat.getColor(context, ColorRes.hint_text))
            }
        }
        private fun dismissMultiChoiceDialog(alertDialog: AlertDialog?, it: View?) {
            alertDialog!!.dismiss()
        }

        /**
         * Rebuilds selectedItems from the adapter's selected map in its iteration order. It then
         * empties the map and dismisses, which hands the result to onMultiChoiceDismissed.
         */
        private fun onMultiChoiceConfirm(selectedItems: ArrayList<Int>, valuesToAdd: ArrayList<Any?>, adapter: MultiChoiceAdapter, alertDialog: AlertDialog?, it: View?) {
            selectedItems.clear()
            valuesToAdd.clear()

            for (entry in adapter.selectedMap) {
                selectedItems.add(entry.value)
            }

            adapter.selectedMap.clear()
            alertDialog!!.dismiss()
        }

        /**
         * Leaves selectedItems as it was, so cancelling does not discard an earlier confirmed
         * choice.
         */
        private fun onMultiChoiceCancel(adapter: MultiChoiceAdapter, alertDialog: AlertDialog?, it: View?) {
            adapter.selectedMap.clear()
            alertDialog!!.dismiss()
        }
        /**
         * Restores the text before the new watcher is attached, so filling in a recycled row does
         * not start a validation run.
         */
        fun bindText(field: ProfileField, item_view: View){
            // A recycled row drops the watcher of its earlier field before its text is set
            item_view.findViewById<TextInputEditText>(ResourceIds.text_input).removeTextChangedListener(textWatcher)

            if(item_view.findViewById<TranslatedTextInputLayout>(ResourceIds.text_input_layout) != null){
                item_view.findViewById<TranslatedTextInputLayout>(ResourceIds.text_input_layout).hint = field.label
                // A value kept in the shared map is shown first. A stored profile value for the
                // same field then overwrites it, so the profile wins when both exist.
                if(values.containsKey(field.label)){
                    item_view.findViewById<TextInputEditText>(ResourceIds.text_input).setText(values[field.label].toString())
                }
                if(profile!!.profile.containsKey(field.key)){
                    // A stored null turns into the text "null" through toString, which is shown as
                    // an empty field instead.
                    item_view.findViewById<TextInputEditText>(ResourceIds.text_input).setText(if (profile!!.profile[field.key].toString() == "null") "" else profile!!.profile[field.key].toString())
                }
            }

            // The shared map always gets an entry for this label on bind, even an empty string
            // when there is no text.
            values[field.label] = item_view.findViewById<TextInputEditText>(ResourceIds.text_input).text.toString()

            // Postcode fields are filled in through the map dialog instead of by typing
            if(field.key.toLowerCase() == "postcode")
            {
                // Postcode rows get no text watcher. Their value arrives through the postcode
                // dialog, which writes into the input itself.
                item_view.findViewById<TextInputEditText>(ResourceIds.text_input).onFocusChangeListener = OnFocusChangeListener() { v: View, hasFocus: Boolean ->
                    onPostcodeFocusChanged(this, field, item_view, v, hasFocus)
                }
            } else {

                item_view.findViewById<TextInputEditText>(ResourceIds.text_input).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

                item_view.findViewById<TextInputEditText>(ResourceIds.text_input).onFocusChangeListener = OnFocusChangeListener() { v: View, hasFocus: Boolean ->
                    onTextFocusChanged(item_view, field, this, v, hasFocus)
                }


                // Debounces typing: each change cancels the pending Timer and schedules a new
                // check. For example, keystrokes at 0 ms and 300 ms cancel the first check, and
                // validation runs once at 1300 ms.
                textWatcher = object : TextWatcher {
                    private var timer = Timer()
                    private var delay = 1000L

                        // Validates the entry once typing has paused for the delay
                        override fun afterTextChanged(s: Editable) {
                            timer.cancel()
                            timer = Timer()
                            timer.schedule(
                                object : TimerTask() {
                                    // Runs on the Timer's own thread. The text is read and trimmed
                                    // here, but every view and map change is posted to the UI
                                    // thread.
                                    override fun run() {
                                        val text: String = s.toString().trim()
                                        val length: Int = text.length
                                        (getContext() as BaseActivity).runOnUiThread {

                                            // Non-empty text clears the error and stores the
                                            // untrimmed text under the label. Empty text sets the
                                            // error and removes the label from the map.
                                            if (length > 0) {
                                                item_view.findViewById<TranslatedTextInputLayout>(ResourceIds.text_input_layout).error =
                                                    null
                                                if (item_view.findViewById<TranslatedTextInputLayout>(ResourceIds.text_input_layout).error == null) {
                                                    getValues()
                                                        .put(
                                                            field.label,
                                                            item_view.findViewById<TextInputEditText>(
                                                                ResourceIds.text_input
                                                            ).text.toString()
                                                        )
                                                }
                                            } else {
                                                item_view.findViewById<TranslatedTextInputLayout>(ResourceIds.text_input_layout)
                                                    .error = "${field.label} is not valid"
                                                getValues().remove(field.label)
                                            }
                                            // The pattern must match the whole trimmed text and is
                                            // checked after the step above, so it can undo that
                                            // step. For example, pattern "\\d{5}" with " 1234 "
                                            // gives "1234": this is stored, then removed again
                                            // with the error set.
                                            if (field.regex != null && length > 0 && !Pattern.matches(
                                                    field.regex,
                                                    text
                                                )
                                            ) {
                                                item_view.findViewById<TranslatedTextInputLayout>(
                                                    ResourceIds.text_input_layout
                                                ).error =
                                                    "${field.label} is not valid"
                                                getValues().remove(field.label)
                                            }
                                        }
                                    }
                                },
                                delay
                            )
                        }
                        override fun beforeTextChanged(
                            s: CharSequence, p1: Int, p2: Int, p3: Int
                        ) {

                        }
                        override fun onTextChanged(
                            s: CharSequence, p1: Int, p2: Int, p3: Int
                        ) {

                        }

                    }
                // Kept in textWatcher so the next bind of this holder can remove exactly this
                // watcher.
                item_view.findViewById<TextInputEditText>(ResourceIds.text_input).addTextChangedListener(textWatcher)
                }
        }

        /**
         * The length test uses the untrimmed text, so whitespace-only input counts as non-empty
         * and is saved when the field has no pattern. Unlike the watcher, which only updates the
         * values map, this writes to the fragment.
         */
        private fun onTextFocusChanged(item_view: View, field: ProfileField, holder: ProfileViewHolder, v: View?, hasFocus: Boolean) {
            // This saves only when focus leaves a non-empty field whose trimmed text matches the
            // field's pattern, if it has one. Clearing a field therefore never writes an empty value.
            if(!hasFocus && item_view.findViewById<TextInputEditText>(ResourceIds.text_input).text!!.length != 0 && (field.regex == null || Pattern.matches(field.regex, item_view.findViewById<TextInputEditText>(ResourceIds.text_input).text.toString().trim()))) holder.fragment.saveProfile(linkedMapOf<String, Any>(field.key to item_view.findViewById<TextInputEditText>(ResourceIds.text_input).text.toString()))
        }

        /**
         * Registers this holder, field and input with HomeActivity before asking it to open the
         * postcode dialog. The context must therefore be a HomeActivity.
         */
        private fun onPostcodeFocusChanged(holder: ProfileViewHolder, field: ProfileField, item_view: View, view: View?, hasFocus: Boolean) {
            if(hasFocus){

                (holder.context as HomeActivity).setActiveHolder(holder)
                (holder.context as HomeActivity).setActiveField(field)
                (holder.context as HomeActivity).setItemView(item_view.findViewById<TextInputEditText>(ResourceIds.text_input))
                (holder.context as HomeActivity).openPostcodeDialog()
                // Dropping focus straight away means the next tap gives focus again and opens the
                // dialog again.
                item_view.findViewById<TextInputEditText>(ResourceIds.text_input).clearFocus()

            }
        }

        /**
         * locationValues collects the chosen postcode under the field key and under "postCode",
         * the coordinates as "lat,lng" under "geoLocation", and district data under
         * "geoAdmin_district" and "geoCcg". The whole map is submitted when the dialog closes.
         */
        fun showPostcodeDialog(field: ProfileField, postcodeInputField: TextInputEditText){
            // A fresh map for each dialog. Each successful lookup overwrites the same keys, so the
            // last successful one is what gets submitted.
            var locationValues = LinkedHashMap<String,Any?>()
            // May be null, in which case the map starts without a position or a reverse lookup.
            var location = (context as HomeActivity).getCurrentLocation()
            var api = PostcodeApi()
            // Shared by every lookup callback in this dialog, so each new result removes the
            // previous marker before adding its own.
            var marker: Marker? = null
            var dialog = Dialog(context, StringResourceIds.STRING_FIRST)
            dialog.getWindow()!!.getAttributes().windowAnimations = StringResourceIds.STRING_SECOND
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.getWindow()!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setContentView(LayoutIds.postcode_dialog)
            var postTxt: TextInputEditText = dialog.findViewById<TextInputEditText>(ResourceIds.postcode_txt)
            var mapView = dialog.findViewById<View>(ResourceIds.map_view) as MapView;
            // Initialises the Maps SDK before the map view is used.
            MapsInitializer.initialize(context);
            val toolbar = dialog.findViewById<Toolbar>(ResourceIds.toolbar)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setTitle(field.label)
            toolbar.setNavigationIcon(DrawableRes.back_icon)
            toolbar.setNavigationOnClickListener() {
                dismissMapDialog(dialog, it)
            }

            // A MapView only draws once its lifecycle calls are forwarded. Here it is created from
            // the dialog's saved state bundle and resumed right away.
            mapView.onCreate(dialog.onSaveInstanceState());
            mapView.onResume();
            var myLocation = dialog.findViewById<View>(ResourceIds.my_location_button)
            var searchBtn = dialog.findViewById<View>(ResourceIds.search_button)

            // Reverse lookup that passes longitude first, then latitude. It always uses the
            // location captured when the dialog opened, not a new fix. It is only wired up when
            // that location is non-null.
            fun searchPostcodeAtLocation(api: PostcodeApi, location: Location?,
                                         map: GoogleMap, st: LatLng, locationValues: LinkedHashMap<String, Any?>, field: ProfileField, postTxt: TextInputEditText, postcodeInputField: TextInputEditText, it: View?) {
                api.findByLocation(location!!.longitude.toString(), location!!.latitude.toString(), object : Callback<PostcodeResponse> {
                    override fun onFailure(call: Call<PostcodeResponse>, t: Throwable) {
                        call.toString()
                    }

                    override fun onResponse(
                        postcodecall: Call<PostcodeResponse>,
                        resp: Response<PostcodeResponse>
                    ) {
                        if (resp.isSuccessful) {
                            marker?.remove()
                            // The camera moves before the result list is checked, so it recentres
                            // even when no postcode is found.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(st, 15f));

                            // Only the first match is used; with no postcode near the place nothing
                            // more changes.
                            var locres = resp.body()?.result?.firstOrNull() ?: return
                            locationValues[field.key] = locres.postcode
                            locationValues["postCode"] = locres.postcode
                            locationValues["geoLocation"] = locres.latitude + "," + locres.longitude
                            locationValues["geoAdmin_district"] = locres.admin_district
                            locationValues["geoCcg"] = locres.ccg

                            marker = map.addMarker(
                                MarkerOptions().position(st).title(locres.postcode)
                            )
                            // Unlike the text search, this lookup fills both the dialog's own text
                            // box and the profile input.
                            postTxt.setText(locres.postcode)
                            postcodeInputField.setText(locres.postcode)


                        }
                    }
                })
            }

            // Forward lookup of whatever is typed in the dialog's box. A network failure is
            // ignored, and a non-successful response shows a "not found" alert while leaving
            // locationValues as it was.
            fun searchPostcode(api: PostcodeApi, postTxt: TextInputEditText, locationValues: LinkedHashMap<String, Any?>, field: ProfileField, map: GoogleMap, postcodeInputField: TextInputEditText, holder: ProfileViewHolder, it: View?) {
                api.findByPostcode(postTxt.text.toString(), object : Callback<PostcodeResult> {
                    override fun onFailure(
                        postcodecall: Call<PostcodeResult>,
                        t: Throwable
                    ) {
                        postcodecall.toString()
                    }

                    override fun onResponse(
                        postcodecall: Call<PostcodeResult>,
                        resp: Response<PostcodeResult>
                    ) {
                        Log.v("POOSTCODE", "postcode")
                        val resres = resp.body()
                        if (resp.isSuccessful) {
                            // The coordinates come back as text and are parsed here. A success
                            // with a missing body or results throws at these !! dereferences.
                            var lat = resres!!.results!!.latitude.toDouble()
                            var lng = resres!!.results!!.longitude.toDouble()

                            print(lat)
                            print(lng)

                            Log.v("POOSTCODE", lat.toString())
                            Log.v("POOSTCODE", lng.toString())

                            var st: LatLng = LatLng(lat, lng)

                            marker?.remove()
                            locationValues.put(field.key, resres!!.results!!.postcode)
                            locationValues.put("postCode", resres!!.results!!.postcode)
                            locationValues.put(
                                "geoLocation",
                                resres!!.results!!.latitude + "," + resres!!.results!!.longitude
                            )
                            locationValues.put("geoAdmin_district", resres!!.results!!.admin_district)
                            locationValues.put("geoCcg", resres!!.results!!.ccg)

                            marker = map.addMarker(
                                MarkerOptions().position(st).title(resres!!.results!!.postcode)
                            )
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(st, 15f));
                            // Only the profile input is filled, since the dialog box already holds
                            // the typed postcode.
                            postcodeInputField.setText(resres!!.results!!.postcode)
                        } else {
                            val builder = AlertDialog.Builder(holder.getContext())
                            builder.setTitle("Requested postcode not found")

                            // add a button
                            builder.setPositiveButton(
                                android.R.string.ok
                            ) { dialog, which -> }
                            // create and show the alert dialog
                            val dialog = builder.show()

                        }
                    }
                })
            }

            // Runs once the map is ready. With a known location, it starts a reverse lookup,
            // centres the camera on it at zoom 15 and wires the my-location button. Without one,
            // the map is left unmoved and the button gets no listener. The search button is wired
            // in both cases.
            fun setupPostcodeMap(location: Location?, api: PostcodeApi, myLocation: View?, searchBtn: View?, locationValues: LinkedHashMap<String, Any?>, field: ProfileField, postTxt: TextInputEditText, postcodeInputField: TextInputEditText, holder: ProfileViewHolder, map: GoogleMap) {

                if(location != null){
                    val st = LatLng(location!!.latitude, location.longitude)
                    api.findByLocation(location.longitude.toString(), location.latitude.toString(), object : Callback<PostcodeResponse> {
                        override fun onFailure(call: Call<PostcodeResponse>, t: Throwable) {
                            call.toString()
                        }

                        override fun onResponse(
                            postcodecall: Call<PostcodeResponse>,
                            resp: Response<PostcodeResponse>
                        ) {
                            if (resp.isSuccessful) {
                                    marker?.remove()

                                    var locres = resp.body()?.result?.firstOrNull() ?: return
                                    locationValues[field.key] = locres.postcode
                                    locationValues["postCode"] = locres.postcode
                                    locationValues["geoLocation"] = locres.latitude + "," + locres.longitude
                                    locationValues["geoAdmin_district"] = locres.admin_district
                                    locationValues["geoCcg"] = locres.ccg

                                    marker = map.addMarker(
                                    MarkerOptions().position(st).title(locres.postcode)
                                    )
                                    postTxt.setText(locres.postcode)
                                    postcodeInputField.setText(locres.postcode)


                            }
                        }
                    })

                    // Runs right after the request is sent, so the camera centres before the
                    // response arrives.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(st, 15f));


                    myLocation!!.setOnClickListener(){
                        searchPostcodeAtLocation(api, location, map, st, locationValues, field, postTxt, postcodeInputField, it)
                    }
                }
                searchBtn!!.setOnClickListener(){
                    searchPostcode(api, postTxt, locationValues, field, map, postcodeInputField, holder, it)
                }
            }

            mapView.getMapAsync() { map: GoogleMap ->
                setupPostcodeMap(location, api, myLocation, searchBtn, locationValues, field, postTxt, postcodeInputField, this, map)
            }
            // Submits locationValues on any dismissal. If no lookup succeeded, the map is empty.
            dialog.setOnDismissListener() {
                onMapDialogDismissed(this, locationValues, it)
            }

            dialog.show()

        }

        private fun dismissMapDialog(dialog: Dialog, it: View?) {
            dialog.dismiss()
        }

        /**
         * Sends every collected location key in one update, rather than the one-entry saves the
         * other rows use.
         */
        private fun onMapDialogDismissed(holder: ProfileViewHolder, locationValues: LinkedHashMap<String, Any?>, it: DialogInterface?) {
            holder.fragment.submitUpdate(locationValues)
        }
    }
}
