package com.example.android.fichaje

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import org.json.JSONArray
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

/**
 * Main Activity
 *
 * Wellcome screen после успешной авторизации [Bienvenida]
 * Присутствует session manager [Bienvenida]
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    private val activity = this@MainActivity
    /** UI element*/
    private lateinit var appCompatButtonLogin: Button
    private lateinit var txt_userName: EditText
    private lateinit var textInputEditTextNie: EditText
    private lateinit var textInputEditTextPassword: EditText
    private lateinit var gif: GifImageView
    private lateinit var body: LinearLayout
    private lateinit var sesioncheckbox: CheckBox
    private lateinit var errorCompatTextView: AppCompatTextView

    private var mAlarmManager: AlarmManager? = null

    /**
     * Create notification channel
     */
    private fun createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Fichaje"
            val descriptionText = "Notificaciones para la app Fichaje"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("Fich", name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     *  Create activity
     *  Create [SharedPreference]
     *  Initialisation of UI elements [initViews]
     *
     */
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        createNotificationChannel()
        initViews()
        // SharedPreference creation
        val sharedPreference = SharedPreference(this)

        // Check if credentials in SharedPreference, if yes => [verifyFromServer] without initialisation
        // if no => init listeners
        if (sharedPreference.getValueString("user") != null){
            textInputEditTextNie.setText(sharedPreference.getValueString("user"))
            textInputEditTextPassword.setText(sharedPreference.getValueString("password"))
            sesioncheckbox.isChecked = true
            verifyFromServer(false)
        }else {
            initListeners()
        }
    }

    /**
     * implement listeners
     */
    private fun initListeners() {
        appCompatButtonLogin.setOnClickListener(this)
        body.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val inputManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        })
    }

    private fun initObjects() {
    }





    /**
     * Implement onClick events
     */
    override fun onClick(v: View){
        verifyFromServer(true)
        val inputManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        appCompatButtonLogin.isClickable = false
    }


    /**
     * Check the credentials against the login server
     * @param clicked comes from [onClick] action
     */
    private  fun verifyFromServer(clicked:Boolean){
        gif.visibility = View.VISIBLE

        val postData = JSONObject()
        val sharedPreference = SharedPreference(this)

        /**
         * Why "clicked" here?
         * You can close app on Bienvenida screen, but this activity continue to have a listeners
         * If not check onClick vs Shared credentials
         * the onClick listeners will catch your click and will reinitialise ur credentials values
         *
         */
        if (sharedPreference.getValueString("user") == null || clicked){
            postData.put("nif",textInputEditTextNie.text.toString() )
            postData.put("password", textInputEditTextPassword.text.toString())
        } else {
            postData.put("nif", sharedPreference.getValueString("user") )
            postData.put("password", sharedPreference.getValueString("password"))
        }

        HttpTask(
            {result: String? ->

            // no answer (or one that isn't JSON): handled as a refusal with a connection error
            val json_res = if (result == null) {
                println("connection error")
                JSONObject().put("status", "false").put("message", "Error de conexión")
            } else {
                JSONObject(result)
            }

            println(result)

            // if status success => save credentials in SharedPreference
            if (json_res.getString("status").equals("true")) {

                if (clicked) {
                    if (sesioncheckbox.isChecked) {

                        sharedPreference.save("user", textInputEditTextNie.text.toString())
                        sharedPreference.save("password", textInputEditTextPassword.text.toString())
                    }
                }

                // update userdata
                val userdata = User();
                val jsonArray = JSONArray(json_res.getString("data"));
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i);
                    userdata.setNif(obj.getString("nif"))
                    userdata.setNombre(obj.getString("valid_user"))
                    userdata.setFecha(obj.getString("fecha"))
                }

                // passing to Bienvenida activity params
                // if success

                emptyInputEditText()
                // the login button works again when the user comes back here, after a remembered sign-in too
                initListeners()
                val accountsIntent = Intent(activity, Bienvenida::class.java)
                accountsIntent.putExtra("nif", userdata.getNif())
                accountsIntent.putExtra("nombre", userdata.getNombre())
                accountsIntent.putExtra("email", userdata.getEmail())
                accountsIntent.putExtra("tlf", userdata.getTlf())
                accountsIntent.putExtra("fecha", userdata.getFecha())
                startActivity(accountsIntent)
                Log.d("userdata Data:::::::", userdata.toString())
            }else{
                // display message
                Log.d("psot Data:::::::", json_res.getString("message"))
                initListeners()
                errorCompatTextView.text = json_res.getString("message")
                appCompatButtonLogin.isClickable = true
                gif.visibility = View.INVISIBLE

            }


        }).execute("POST", "https://server.example/red/loginapp.php", postData.toString())
    }

    /**
     * Empty input fields
     */
    private fun emptyInputEditText() {
        textInputEditTextNie.text = null
        textInputEditTextPassword.text = null
    }

    /**
     * Initialisation of UI elements
     */
    private fun initViews() {

        textInputEditTextNie = findViewById(R.id.etnie)
        textInputEditTextNie.requestFocus()
        textInputEditTextPassword = findViewById(R.id.etpassword)
        sesioncheckbox = findViewById(R.id.sesioncheck)
        appCompatButtonLogin = findViewById(R.id.btn_login)
        gif = findViewById(R.id.gifcarga)
        body = findViewById(R.id.ll_main_layout)
        errorCompatTextView = findViewById(R.id.errortext);
    }
}
