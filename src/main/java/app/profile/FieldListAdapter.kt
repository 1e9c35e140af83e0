/*
 * Shows a registration form's profile fields as RecyclerView rows and records what the user enters
 * in a shared values map and in the RegisterFragment. The adapter picks a row layout from each
 * field's type and hands the field to a FieldViewHolder, which wires up a text box, a
 * single-choice spinner or a multi-choice dialog. Every holder gets the same values map, so all
 * rows write into one place, and the fragment learns of changes through putFieldValue and
 * updateSubmitButton. Postcode text fields pass focus to HomeActivity, and showMapDialog fills the
 * postcode and related geo entries from a map and a postcode lookup service.
 */
package app.profile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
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
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterFragment
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.StringResourceIds
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText

import java.util.regex.Pattern

import postcode.PostcodeApi
import postcode.PostcodeResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the field list, the owning fragment and the values map for the whole form; the map
 * instance is passed unchanged to every holder created here, so edits in any row land in it.
 */
class FieldListAdapter(private val context: Context, private val fragment: RegisterFragment, private val fields: Field, private val values: HashMap<String, Any>)
    : RecyclerView.Adapter<FieldListAdapter.FieldViewHolder>() {

    /**
     * Binds by position into fields.fields; the same index chose the view type in getItemViewType,
     * so the holder's inflated layout already matches the field's type.
     */
    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        val field = fields.fields[position]
        holder.bind(field)
    }

    /**
     * viewType is itself a layout resource id from getItemViewType, so it is inflated directly;
     * RecyclerView attaches the row itself, hence attachToRoot is false.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent,false)
        return FieldViewHolder(view, values, fragment, context)
    }

    override fun getItemCount(): Int {
       return fields.fields.size
    }

    /**
     * The layout id doubles as the view type, so rows with the same layout are recycled for one
     * another. Example: a field of type "Choice" yields LayoutIds.choice_field_item, while a type
     * such as "Date" falls to the empty layout, and bind then does nothing for that row.
     */
    override fun getItemViewType(position: Int): Int {
        val field = fields.fields[position]
        return when(field.type) {
            "Text" -> {LayoutIds.text_field_item}
            "Choice" -> {LayoutIds.choice_field_item}
            "MultiChoice" -> {LayoutIds.multi_choice_field_item}
            else -> {
                return LayoutIds.empty_field_item
            }
        }
    }

    /**
     * One holder serves whichever field its row is bound to next, so each bind has to reset
     * listeners left by an earlier field. values is the adapter's shared map, and fragment
     * receives chosen values and submit-button refreshes.
     */
    class FieldViewHolder(view: View, val values: HashMap<String, Any>, private val fragment: RegisterFragment, val context: Context) : RecyclerView.ViewHolder(view) {
        // The watcher of this row's last text bind, removed before the row is bound again
        private var textWatcher: TextWatcher? = null

        /**
         * Dispatches on the same type strings as getItemViewType; any other type leaves the empty
         * row as inflated.
         */
        fun bind(field: ProfileField) {
            when(field.type) {
                "Text" -> {
                    bindTextField(field, itemView)
                }

                "Choice" -> {
                    bindChoiceField(context, field)
                }

                "MultiChoice" -> {
                    bindMultiChoiceField(context, field)
                }
            }

        }

        /**
         * The spinner lists field.supportedValues in order, and selecting position i sends
         * supportedValues[i] to the fragment under the field name. For example, with choices
         * ["Yes", "No"], picking position 1 stores "No".
         */
        fun bindChoiceField(context: Context, field: ProfileField) {
            itemView.findViewById<TextView>(ResourceIds.choiceLabel).text = values.get(field.name).toString()
            val choices = field.supportedValues
            val label = field.name
            val spinner = itemView.findViewById<Spinner>(ResourceIds.choiceSpinner)
            spinner.tag = field.name
            val dataAdaptor = ArrayAdapter(context, LayoutIds.spinner_item, choices)
            dataAdaptor.setDropDownViewResource(LayoutIds.spinner_item)
            spinner.adapter = dataAdaptor
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // choices and label are captured at bind time, and a rebind sets a new
                    // listener, so a recycled spinner reports to the field it was last bound to.
                    this@FieldViewHolder.fragment.putFieldValue(label, choices.get(position))
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Clearing the selection stores nothing.
                    parent.toString()
                }
            }
        }

        /**
         * The state lives in locals captured by the click listener, so it lasts as long as this
         * bind's listener and starts over when the row is bound again. selectedItems holds the
         * confirmed selection as indexes into field.supportedValues. Each tap on the row builds a
         * new dialog seeded from those indexes, and only the dismiss listener turns them into the
         * value sent to the fragment.
         */
        fun bindMultiChoiceField(context: Context, field: ProfileField) {
            val selectedItems = arrayListOf<Int>()
            var selectedInAdaptor = linkedMapOf<String, Int>()
            var valuesText = ""
            val valuesToAdd =  arrayListOf<String>()
            // Declared before the dialog exists so that the toolbar's back listener can refer to
            // it; it is assigned before show, so it is set by the time that button can be pressed.
            lateinit var alertDialog: AlertDialog
            itemView.findViewById<TextView>(ResourceIds.multiChoiceText).text = field.name

            itemView.setOnClickListener {
                // The context must be a BaseActivity for the layoutInflater cast below to succeed.
                val dialogBuilder = AlertDialog.Builder(context, StringResourceIds.STRING_FIRST)
                val inflater = (context as BaseActivity).layoutInflater
                val dialogView = inflater.inflate(LayoutIds.multi_select_dialog_layout, null)
                dialogBuilder.setView(dialogView)
                val layoutManager = LinearLayoutManager(context)
                val dialogToolbar = dialogView.findViewById<Toolbar>(ResourceIds.toolbar)
                val toolbarTitleColor = Color.BLACK
                dialogToolbar.setTitleTextColor(toolbarTitleColor)
                dialogToolbar.title = field.name
                dialogToolbar.setNavigationIcon(DrawableRes.back_arrow)
                dialogToolbar.setNavigationOnClickListener {
                   alertDialog.dismiss()
                }
                alertDialog = dialogBuilder.create()

                // Seeds the adapter map with the confirmed choices, keyed by value. For example,
                // selectedItems [0, 2] over ["Red", "Green", "Blue"] puts Red→0 and Blue→2.
                for(item in selectedItems) {
                    val value = field.supportedValues.get(item)
                    selectedInAdaptor[value] = item
                }

                val adaptor = MultiChoiceAdapter(selectedInAdaptor, field.supportedValues.toTypedArray())
                val multiSelectRecycler = dialogView.findViewById<RecyclerView>(ResourceIds.multiSelectRecycler)

                //Done button
                dialogView.findViewById<Button>(ResourceIds.doneButton).setOnClickListener {
                    // Replaces the confirmed selection with the indexes in the adapter's map, in
                    // the map's iteration order; the dismiss listener then builds the field value
                    // from them.
                    selectedItems.clear()
                    valuesToAdd.clear()
                    for((key, value) in adaptor.selectedMap) {
                        selectedItems.add(value)
                    }
                    adaptor.selectedMap.clear()
                    alertDialog.dismiss()
                }
                //Cancel button
                dialogView.findViewById<Button>(ResourceIds.cancelButton).setOnClickListener {
                    // Cancel leaves selectedItems as they were, so the dismiss listener restores
                    // the last confirmed value. The back arrow dismisses the same way but does not
                    // clear the adapter map.
                    adaptor.selectedMap.clear()
                    alertDialog.dismiss()
                }

                multiSelectRecycler.adapter = adaptor
                multiSelectRecycler.layoutManager = layoutManager

                multiSelectRecycler.addItemDecoration(
                    DividerItemDecoration(
                        context,
                        layoutManager.orientation
                    )
                )

                // Runs for Done, Cancel and back alike, and rebuilds the field value from
                // selectedItems. With ["Red", "Green", "Blue"] and selectedItems [0, 2],
                // valuesText becomes "Red, Blue", with a separator only between items, and the
                // list [Red, Blue] is stored. An empty selection stores an empty string, puts the
                // field name back as the text and shows it in the hint colour.
                alertDialog.setOnDismissListener() {
                    valuesText = ""
                    valuesToAdd.clear()
                    if(selectedItems.size > 0 ) {
                        for(i in 0..(selectedItems.size-1)) {
                            valuesToAdd.add(field.supportedValues.get(selectedItems.get(i)))
                            valuesText += field.supportedValues.get(selectedItems.get(i))
                            if(i + 1 != selectedItems.size) {
                                valuesText += ", "
                            }
                        }
                    }
                    if(valuesToAdd.size > 0) {
                        itemView.findViewById<TextView>(ResourceIds.multiChoiceText).text = valuesText
                        fragment.putFieldValue(field.name, valuesToAdd)
                        fragment.updateSubmitButton()
                        itemView.findViewById<TextView>(ResourceIds.multiChoiceText).setTextColor(Color.BLACK)
                    } else {
                        fragment.putFieldValue(field.name, "")
                        itemView.findViewById<TextView>(ResourceIds.multiChoiceText).text = field.name
                        itemView.findViewById<TextView>(ResourceIds.multiChoiceText).setTextColor(ContextCompat.getColor(context, ColorRes.hint_text))
                    }
                }
                alertDialog.show()
            }
        }

        /**
         * Order matters here: the old watcher is removed first, then the text is set, and only at
         * the end is the new watcher added. This way, setText during binding neither fires the
         * earlier field's watcher nor reports the new field as edited.
         */
        fun bindTextField(field: ProfileField, itemView: View) {
            // A recycled row drops the watcher of its earlier field before its text is set
            itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).removeTextChangedListener(textWatcher)
            if(itemView.findViewById<TranslatedTextInputLayout>(ResourceIds.textFormLayout) != null) {
                itemView.findViewById<TranslatedTextInputLayout>(ResourceIds.textFormLayout).hint = field.name
                if(values.containsKey(field.name)) {
                    itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).setText(values.get(field.name).toString())
                }
                // Checked after the local map, so when both hold a value the fragment's value is
                // the one shown.
                if(fragment.getFieldValues().containsKey(field.name)) {
                    itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).setText(fragment.getFieldValues().get(field.name).toString())
                }
            }
            //value of field set to the current text
            values.put(field.name, itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).text.toString())

            // The postcode field never keeps focus: on focus the activity is given this holder,
            // field and edit text, the postcode dialog opens and the field's focus is cleared.
            if(field.key.lowercase() == "postcode") {
                val postcodeInputField = itemView.findViewById<TranslatedTextInputLayout>(ResourceIds.textFormLayout)
                // Casts the context to HomeActivity, so a postcode field only works when the list
                // is hosted by that activity.
                itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        (context as HomeActivity).setActiveHolder(this@FieldViewHolder)
                        (context as HomeActivity).setActiveField(field)
                        (context as HomeActivity).setItemView(itemView.findViewById<TextInputEditText>(ResourceIds.textFormField))
                        (context as HomeActivity).openPostcodeDialog()

                        // Clearing focus right after opening the dialog lets the next tap focus
                        // the field again and reopen it.
                        itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).clearFocus()
                    }
                }
            } else {
                // Fields other than postcode have their compound drawables and the postcode focus
                // listener removed, since rows are reused across fields.
                itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).setOnFocusChangeListener(null)
            }

            // Each bind adds a new watcher for this field; the row's earlier one was removed above.
            textWatcher = object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                // Each change copies the whole current text into values under the field name and
                // lets the fragment re-check the submit button.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    values.put(field.name, itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).text.toString())
                    fragment.updateSubmitButton()
                }

                override fun afterTextChanged(editable: Editable) {
                    // Validation runs only when the field has a regex and works on trimmed text,
                    // and an empty or all-space entry clears the error. Pattern.matches needs the
                    // whole string to match. For example, with regex "\d+", " 12 " trims to "12",
                    // matches and clears the error, while "1a" sets it.
                    val trimmedValueLength = editable.toString().trim().length
                    if(field.regex != null) {
                        if(trimmedValueLength > 0 && Pattern.matches(field.regex, editable.toString().trim()) == false) {
                            itemView.findViewById<TranslatedTextInputLayout>(ResourceIds.textFormLayout).setError("Email address not valid")
                        } else {
                            itemView.findViewById<TranslatedTextInputLayout>(ResourceIds.textFormLayout).setError(null)
                        }
                    }
                }

            }
            itemView.findViewById<TextInputEditText>(ResourceIds.textFormField).addTextChangedListener(textWatcher)
        }

        /**
         * Opens a full-screen map dialog for picking a postcode, either from the device's last
         * known location or from a typed search. Each successful lookup writes four entries to
         * values: the postcode under the field name, "geoLocation" as "lat,lng",
         * "geoAdmin_district" and "geoCcg". It also copies the postcode into postcodeInputField.
         * oldMarker is shared by all the callbacks, so each new marker replaces the previous one.
         */
        fun showMapDialog(field: ProfileField, postcodeInputField: TextInputEditText) {
            val lastLocation = (context as HomeActivity).getCurrentLocation()
            val postcode_api = PostcodeApi()
            var oldMarker: Marker? = null
            val dialog = android.app.Dialog(context, StringResourceIds.STRING_FIRST)
            dialog.window!!.attributes.windowAnimations = StringResourceIds.STRING_SECOND
            // Must come before setContentView, because Android rejects window features requested
            // after content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE) //Removing title bar
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setContentView(LayoutIds.custom_map_layout)

            val searchPostcode = dialog.findViewById<TextInputEditText>(ResourceIds.postcode_txt)
            val mapView = dialog.findViewById<MapView>(ResourceIds.mapView)
            MapsInitializer.initialize(context)
            val dialogToolbar = dialog.findViewById<Toolbar>(ResourceIds.toolbar)
            dialogToolbar.setTitleTextColor(Color.BLACK)
            dialogToolbar.title = field.name
            dialogToolbar.setNavigationIcon(DrawableRes.back_arrow)
            dialogToolbar.setNavigationOnClickListener {
               dialog.dismiss()
            }

            // A MapView inside a dialog gets no lifecycle calls from the activity, so onCreate and
            // onResume are called here by hand before the map is requested.
            mapView.onCreate(dialog.onSaveInstanceState())
            mapView.onResume()
            val myLocationButton = dialog.findViewById<View>(ResourceIds.myLocationButton)
            val searchButton = dialog.findViewById<View>(ResourceIds.searchButton)

            // Both button listeners are attached only once the map is ready, and the location
            // button gets one only when a last location exists.
            mapView.getMapAsync { googleMap ->
                if(lastLocation != null) {
                    val currLocation1 = LatLng(lastLocation.latitude,lastLocation.longitude)
                    // The API takes longitude before latitude. For example, a last location of
                    // 51.5, -0.12 is sent as ("-0.12", "51.5").
                    postcode_api.findByLocation(lastLocation.longitude.toString(), lastLocation.latitude.toString(),
                        object : Callback<PostcodeResponse> {
                            override fun onResponse(call: Call<PostcodeResponse>, response: Response<PostcodeResponse>) {
                                if (response.isSuccessful) {
                                    oldMarker?.remove()
                                    // Only the first entry of the reverse-geocode result is used;
                                    // a missing body or no postcode near the place stores nothing.
                                    val postcodeResult = response.body()?.result?.firstOrNull() ?: return
                                    values.put(field.name, postcodeResult.postcode)
                                    values.put("geoLocation", postcodeResult.latitude.toString()+","+postcodeResult.longitude.toString())
                                    values.put("geoAdmin_district", postcodeResult.admin_district)
                                    values.put("geoCcg", postcodeResult.ccg)
                                    // The marker is placed at the device position, not at the
                                    // coordinates the lookup returned.
                                    val locMarker = googleMap.addMarker(MarkerOptions().position(currLocation1).title(postcodeResult.postcode))
                                    oldMarker = locMarker
                                    searchPostcode.setText(postcodeResult.postcode)
                                    postcodeInputField.setText(postcodeResult.postcode)
                                }
                            }

                            // A failed request leaves the map and the values unchanged.
                            override fun onFailure(call: Call<PostcodeResponse>, t: Throwable) {
                                call.toString()
                            }

                    })
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLocation1, 15f))
                    // Repeats the lookup for the same location and also recentres the camera.
                    // lastLocation is read once when the dialog opens, so later taps reuse that
                    // same position.
                    myLocationButton.setOnClickListener {
                        postcode_api.findByLocation(lastLocation.longitude.toString(), lastLocation.latitude.toString(),
                            object : Callback<PostcodeResponse> {
                                override fun onResponse(call: Call<PostcodeResponse>, response: Response<PostcodeResponse>) {
                                    if (response.isSuccessful) {
                                        oldMarker?.remove()
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLocation1, 15f))
                                        val postcodeResult = response.body()?.result?.firstOrNull() ?: return
                                        values.put(field.name, postcodeResult.postcode)
                                        values.put("geoLocation", postcodeResult.latitude.toString()+","+postcodeResult.longitude.toString())
                                        values.put("geoAdmin_district", postcodeResult.admin_district)
                                        values.put("geoCcg", postcodeResult.ccg)
                                        val locMarker = googleMap.addMarker(MarkerOptions().position(currLocation1).title(postcodeResult.postcode))
                                        oldMarker = locMarker
                                        searchPostcode.setText(postcodeResult.postcode)
                                        postcodeInputField.setText(postcodeResult.postcode)
                                    }
                                }

                                override fun onFailure(call: Call<PostcodeResponse>, t: Throwable) {
                                    call.toString()
                                }

                            })
                    }
                }

                searchButton.setOnClickListener {
                        // Looks up the typed text as a postcode. Latitude and longitude come back
                        // as strings and are parsed to doubles to place the marker and move the
                        // camera.
                        postcode_api.findByPostcode(searchPostcode.text.toString(), object : Callback<PostcodeResult> {
                            override fun onResponse(
                                call: Call<PostcodeResult>,
                                response: Response<PostcodeResult>
                            ) {
                                Log.i("POSTCODE", "Serach API")
                                val postcodeResult = response.body()
                                if (response.isSuccessful) {
                                    val postcodeResultGoogleMap = LatLng(
                                        postcodeResult!!.results!!.latitude.toDoubleOrNull()!!,
                                        postcodeResult.results!!.longitude.toDoubleOrNull()!!
                                    )
                                    oldMarker?.remove()
                                    // To place the markers in new places according to new Postcode and delete old markers
                                    values.put(field.name, postcodeResult.results!!.postcode)
                                    // geoLocation joins the latitude and longitude strings exactly
                                    // as returned, in the form "lat,lng".
                                    values.put("geoLocation", postcodeResult.results!!.latitude.toString()+","+postcodeResult.results!!.longitude.toString())
                                    values.put("geoAdmin_district", postcodeResult.results!!.admin_district)
                                    values.put("geoCcg", postcodeResult.results!!.ccg)
                                    val locMarker = googleMap.addMarker(
                                        MarkerOptions().position(postcodeResultGoogleMap)
                                            .title(response.body()!!.results!!.postcode)
                                    )// adds marker that is non-draggable
                                    oldMarker =
                                        locMarker // kept so it can be removed before the next one is added
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            postcodeResultGoogleMap,
                                            15f
                                        )
                                    )
                                    postcodeInputField.setText(postcodeResult.results!!.postcode)

                                } else {
                                    // Any unsuccessful response shows an alert with only a title
                                    // and an OK button, and changes nothing else.
                                    val alertBuilder = AlertDialog.Builder(context)// using this to create a dialog with a simple text message.
                                    alertBuilder.setTitle("Requested postcode not found")// the message is shown as the dialog title
                                    alertBuilder.setPositiveButton(android.R.string.ok, { dialog, which ->
                                    })
                                    // And show the dialog.
                                    alertBuilder.show()
                                }

                            }

                            override fun onFailure(call: Call<PostcodeResult>, t: Throwable) {
                                call.toString()
                            }

                        })
                }
            }
            // The dialog is shown at once; the map and its button listeners are set up later, when
            // getMapAsync calls back.
            dialog.show()
        }
    }
}
